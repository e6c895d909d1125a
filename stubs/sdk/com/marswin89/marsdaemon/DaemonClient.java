// Stand-in for MarsDaemon's DaemonClient: keeps the configuration, forks no process.
package com.marswin89.marsdaemon;

import android.content.Context;
import android.util.Log;

public class DaemonClient {

    private final DaemonConfigurations config;

    public DaemonClient(DaemonConfigurations config) {
        this.config = config;
    }

    /** Would start the daemon processes; here it only logs the configured processes with their service and receiver. */
    public void onAttachBaseContext(Context base) {
        if (config == null) {
            return;
        }
        Log.i("MarsDaemon", "no daemon forked for " + name(config.persistentConfig) + " and " + name(config.assistantConfig));
    }

    private static String name(DaemonConfigurations.DaemonConfiguration process) {
        return process.processName + " (" + process.serviceName + ", " + process.receiverName + ")";
    }

    public DaemonConfigurations getConfig() {
        return config;
    }
}
