/*
 * Speaks text aloud through the iFlytek speech synthesizer, but only while the voice preference is
 * on. speak registers the speech utility on every call, loads the preferences once, and creates a
 * single shared synthesizer. On the first call, the text is spoken from the init callback after
 * applyParameters has run. Later calls go straight to speakDelayed. Speaking waits 300 ms on a
 * background thread and then starts on the main thread, and errors from speaking or parameter
 * setup are swallowed.
 */
package com.weldero.msater.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.weldero.msater.utils.executor.ThreadUtil;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;

public class VoiceSpeaker {

    private static String voiceName = "xiaoyan";
    private static String engineType = "cloud";
    private static SpeechSynthesizer synthesizer;
    private static SharedPreferences prefs;

    public static void speak(final Context context, final String text) {
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
        if (prefs == null) {
            prefs = context.getSharedPreferences("Msater", Context.MODE_PRIVATE);
        }
        // The default of true means voice is on when the key has never been written; a stored
        // false makes speak return without doing anything.
        if (prefs.getBoolean("VOICE_KEY", true)) {
            if (synthesizer == null) {
                // The field is assigned as soon as createSynthesizer returns, whatever the init
                // code turns out to be. Later calls therefore always take the else branch, even if
                // this init failed and applyParameters never ran.
                synthesizer = SpeechSynthesizer.createSynthesizer(context, new InitListener() {
                    @Override
                    public void onInit(int code) {
                        if (code != 0) {
                            return;
                        }
                        applyParameters();
                        speakDelayed(text);
                    }
                });
            } else {
                speakDelayed(text);
            }
        }
    }

    /**
     * The 300 ms sleep runs off the main thread so the caller is not blocked; an interrupt only
     * cuts the wait short. startSpeaking is then posted back to the main thread.
     */
    private static void speakDelayed(final String text) {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synthesizer.startSpeaking(text, null);
                        } catch (Exception | Error ignored) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Passing null for "params" clears earlier settings before new ones are applied. In the cloud
     * branch, speed 55, pitch 50 and volume 100 are fixed values; the synthesized audio is also
     * saved as wav to msc/tts.wav under external storage.
     */
    private static void applyParameters() {
        try {
            synthesizer.setParameter("params", null);
            if (engineType.equals("cloud")) {
                synthesizer.setParameter("engine_type", "cloud");
                synthesizer.setParameter("voice_name", voiceName);
                synthesizer.setParameter("speed", "55");
                synthesizer.setParameter("pitch", "50");
                synthesizer.setParameter("volume", "100");
            } else {
                synthesizer.setParameter("engine_type", "local");
                synthesizer.setParameter("voice_name", "");
            }
            synthesizer.setParameter("stream_type", "3");
            synthesizer.setParameter("request_audio_focus", "true");
            synthesizer.setParameter("audio_format", "wav");
            synthesizer.setParameter("tts_audio_path", Environment.getExternalStorageDirectory() + "/msc/tts.wav");
        } catch (Exception | Error ignored) {
        }
    }
}
