/*
 * A ProgressDialog with its own layout that shows a frame animation and a message. The constructor
 * stores the text and lets a tap outside the dialog cancel it. onCreate inflates the layout and
 * looks up the image and text views, and only then starts the animation and sets the text, because
 * startAnimation reads those views.
 */
package com.weldero.msater.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;

public class LoadingDialog extends ProgressDialog {
    private String text;
    private AnimationDrawable animation;
    private ImageView imageView;
    private TextView textView;

    public LoadingDialog(Context context, String text) {
        super(context, R.style.Dialog);
        this.text = text;
        setCanceledOnTouchOutside(true);
    }

    private void startAnimation() {
        // The image view's background must be an AnimationDrawable, or this cast throws.
        animation = (AnimationDrawable) imageView.getBackground();
        // start is posted rather than called at once, so it runs on a later pass of the main
        // thread, after onCreate has returned.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
        textView.setText(text);
    }

    private void initViews() {
        setContentView(R.layout.dialog_progress);
        imageView = (ImageView) findViewById(R.id.loading_process_dialog_image);
        textView = (TextView) findViewById(R.id.loading_process_dialog_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        startAnimation();
    }
}
