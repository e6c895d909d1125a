// Stand-in for MarsDaemon's DaemonConfigurations (obfuscated as b): two process configurations and a listener.
package com.marswin89.marsdaemon;

import android.content.Context;

public class b {

    public final a persistentConfig;
    public final a assistantConfig;
    public final b_2 listener;

    public b(a persistentConfig, a assistantConfig, b_2 listener) {
        this.persistentConfig = persistentConfig;
        this.assistantConfig = assistantConfig;
        this.listener = listener;
    }

    /** One daemon process: its name, the service and the receiver it hosts. */
    public static class a {
        public final String processName;
        public final String serviceName;
        public final String receiverName;

        public a(String processName, String serviceName, String receiverName) {
            this.processName = processName;
            this.serviceName = serviceName;
            this.receiverName = receiverName;
        }
    }

    /** Daemon listener: a(Context) persistent started, b(Context) assistant started, a() watch started. */
    public interface b_2 {
        void a(Context context);

        void b(Context context);

        void a();
    }
}
