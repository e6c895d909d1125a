/*
 * Counts down the shared BaseApplication.pendingCount: once created, the service hands
 * ThreadUtil.runInBackground a loop that sleeps one second and lowers the count by one, and stops
 * itself once the count is no longer positive.
 */
package com.weldero.msater.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.utils.executor.ThreadUtil;

/**
 * 倒计时任务的后台服务
 */
public class CountDownService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                //每秒递减一次计数，直到归零
                while(BaseApplication.pendingCount > 0) {
                    try {
                        Thread.sleep(1000);
                        // The decrement comes after the sleep, so a count of 3 reaches zero after
                        // about three seconds.
                        BaseApplication.pendingCount--;
                    } catch (InterruptedException e) {

                    }
                }
                //计数结束，服务结束
                CountDownService.this.stopSelf();
            }
        });
    }

}
