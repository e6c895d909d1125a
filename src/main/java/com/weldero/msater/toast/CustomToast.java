package com.weldero.msater.toast;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weldero.msater.R;

/**
 * A centred, long-duration toast that is shown again every 3 seconds until the dismiss timer
 * finishes or cancel is called. idle is true whenever no repeat loop is running.
 */
public class CustomToast {

    private Toast toast;
    private TextView textView;
    private DismissTimer timer;
    private Handler handler;
    private boolean idle = true;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            showAndRepeat();
        }
    };

    public CustomToast(Context context, ViewGroup root) {
        this(context, root, new Handler());
    }

    public CustomToast(Context context, ViewGroup root, Handler handler) {
        this.handler = handler;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom_toast, root);
        textView = (TextView) view.findViewById(R.id.custom_toast_text);

        if (toast == null) {
            toast = new Toast(context);
        }

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
    }

    // Re-shows the toast every 3 seconds until cancelled
    private void showAndRepeat() {
        // This check ends the loop if a run is still delivered after cancel. cancel sets idle and
        // removes the pending run.
        if (idle) {
            return;
        }
        toast.show();
        handler.postDelayed(repeater, 3000);
    }

    public void cancel() {
        if (toast != null) {
            toast.cancel();
        }
        handler.removeCallbacks(repeater);
        if (timer != null) {
            timer.cancel();
        }
        idle = true;
    }

    class DismissTimer extends CountDownTimer {

        public DismissTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            CustomToast.this.cancel();
        }

    }

    /**
     * duration is in milliseconds. If the toast is already showing, only the text changes: no new
     * timer is started, so the first call's deadline still applies.
     */
    public void show(String text, int duration) {
        textView.setText(text);
        if (idle) {
            timer = new DismissTimer(duration, 1000);
            timer.start();
            idle = false;
            showAndRepeat();
        }
    }
}
