// Stand-in for MarsDaemon's DaemonClient (obfuscated as a_2): keeps the configuration, forks no process.
package com.marswin89.marsdaemon;

import android.content.Context;
import android.util.Log;

public class a_2 {

    private final b config;

    public a_2(b config) {
        this.config = config;
    }

    /** Would start the daemon processes; here it only logs the configured processes with their service and receiver. */
    public void a(Context base) {
        if (config == null) {
            return;
        }
        Log.i("MarsDaemon", "no daemon forked for " + name(config.persistentConfig) + " and " + name(config.assistantConfig));
    }

    private static String name(b.a process) {
        return process.processName + " (" + process.serviceName + ", " + process.receiverName + ")";
    }

    public b getConfig() {
        return config;
    }
}
