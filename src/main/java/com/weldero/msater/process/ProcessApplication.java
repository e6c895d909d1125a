package com.weldero.msater.process;

import android.app.Application;
import android.content.Context;

import com.marswin89.marsdaemon.DaemonClient;
import com.marswin89.marsdaemon.DaemonConfigurations;

/**
 * @Description: 多进程 Application
 */
public class ProcessApplication extends Application {

    private DaemonClient daemon;

    private DaemonConfigurations buildDaemonConfig() {

        // Each DaemonConfiguration takes a process name, a service class name and a receiver class name. The two
        // entries differ only in the ":process1" / ":process2" suffix and the class pair.
        DaemonConfigurations.DaemonConfiguration work = new DaemonConfigurations.DaemonConfiguration("com.weldero.msater:process1", ProcessService1.class.getCanonicalName(), ProcessReceiver1.class.getCanonicalName());
        DaemonConfigurations.DaemonConfiguration daemon = new DaemonConfigurations.DaemonConfiguration("com.weldero.msater:process2", ProcessService2.class.getCanonicalName(), ProcessReceiver2.class.getCanonicalName());

        return new DaemonConfigurations(
                work,
                daemon,
                new DaemonCallback());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs after super.attachBaseContext, so the base context passed to daemon.onAttachBaseContext is already
        // attached. An Application is created in every process of the app, so this runs once per
        // process.
        daemon = new DaemonClient(buildDaemonConfig());
        daemon.onAttachBaseContext(base);
    }

    class DaemonCallback implements DaemonConfigurations.DaemonListener {
        @Override
        public void onPersistentStart(Context context) {
        }

        @Override
        public void onDaemonAssistantStart(Context context) {
        }

        @Override
        public void onWatchDaemonDaed() {
        }
    }
}
