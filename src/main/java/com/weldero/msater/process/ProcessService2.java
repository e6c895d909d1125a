package com.weldero.msater.process;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * @Description: 守护进程服务. Runs in ":process2"; the daemon keeps it alive beside ProcessReceiver2.
 */
public class ProcessService2 extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
