// Stand-in for iFlytek's SpeechSynthesizer: keeps its parameters; speaking writes the text to the log.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    private static SpeechSynthesizer synthesizer;
    private final Map<String, String> parameters = new HashMap<String, String>();

    /** Returns the one synthesizer; the init listener is answered later on the main thread, like the SDK. */
    public static synchronized SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        if (synthesizer == null) {
            synthesizer = new SpeechSynthesizer();
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return synthesizer;
    }

    /** A null value removes the key; ("params", null) clears them all. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    /** The listener (SynthesizerListener in the SDK) is not called: there is no audio. */
    public int startSpeaking(String text, Object listener) {
        Log.i("SpeechSynthesizer", "speak (" + parameters.get("voice_name") + "): " + text);
        return 0;
    }
}
