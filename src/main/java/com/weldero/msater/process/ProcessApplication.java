package com.weldero.msater.process;

import android.app.Application;
import android.content.Context;

import com.marswin89.marsdaemon.a_2;
import com.marswin89.marsdaemon.b;

/**
 * @Description: 多进程 Application
 */
public class ProcessApplication extends Application {

    private a_2 daemon;

    private b buildDaemonConfig() {

        // Each b.a takes a process name, a service class name and a receiver class name. The two
        // entries differ only in the ":process1" / ":process2" suffix and the class pair.
        b.a work = new b.a("com.weldero.msater:process1", ProcessService1.class.getCanonicalName(), ProcessReceiver1.class.getCanonicalName());
        b.a daemon = new b.a("com.weldero.msater:process2", ProcessService2.class.getCanonicalName(), ProcessReceiver2.class.getCanonicalName());

        return new b(
                work,
                daemon,
                new DaemonCallback());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs after super.attachBaseContext, so the base context passed to daemon.a is already
        // attached. An Application is created in every process of the app, so this runs once per
        // process.
        daemon = new a_2(buildDaemonConfig());
        daemon.a(base);
    }

    class DaemonCallback implements b.b_2 {
        @Override
        public void a(Context context) {
        }

        @Override
        public void b(Context context) {
        }

        @Override
        public void a() {
        }
    }
}
