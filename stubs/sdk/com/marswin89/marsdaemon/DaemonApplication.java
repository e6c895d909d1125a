// Stand-in for MarsDaemon's DaemonApplication: keeps the daemon config, forks no process.
package com.marswin89.marsdaemon;

import android.app.Application;
import android.content.Context;

public abstract class DaemonApplication extends Application {

    private DaemonClient daemon;

    /** The daemon configuration. */
    protected abstract DaemonConfigurations getDaemonConfigurations();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        attachBaseContextByDaemon(base);
    }

    /** attachBaseContext hook: builds the daemon client from the configuration. */
    public void attachBaseContextByDaemon(Context base) {
        daemon = new DaemonClient(getDaemonConfigurations());
        daemon.onAttachBaseContext(base);
    }

    public DaemonClient getDaemonClient() {
        return daemon;
    }
}
