// Stand-in for MarsDaemon's DaemonApplication (obfuscated names as the app calls them): keeps the daemon config, forks no process.
package com.marswin89.marsdaemon;

import android.app.Application;
import android.content.Context;

public abstract class DaemonApplication extends Application {

    private a_2 daemon;

    /** The daemon configuration (DaemonConfigurations). */
    protected abstract b a();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        a(base);
    }

    /** attachBaseContext hook: builds the daemon client from the configuration. */
    public void a(Context base) {
        daemon = new a_2(a());
        daemon.a(base);
    }

    public a_2 getDaemonClient() {
        return daemon;
    }
}
