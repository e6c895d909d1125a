package com.weldero.msater.process;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @Description: 广播接收器. 可在此接收系统广播和自己定义的广播
 */

public class ProcessReceiver2 extends BroadcastReceiver{
    /**
     * Does nothing. Its class name is what DaemonConfiguration receives for ":process2".
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
