/*
 * Builds a themed dialog whose single image comes either from a server path loaded with Picasso or
 * from a local resource, with a cancel area below it. The Builder collects the image path and
 * click listener through chained setters, and build() reads them once. Every setter must therefore
 * be called before build(); later changes never reach a dialog that is already built. Tapping the
 * image forwards to the supplied DialogInterface listener, while the cancel area only cancels the
 * dialog.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoRelativeLayout;

/**
 * 新手任务 弹窗
 */

public class NoviceTaskDialog extends Dialog {

    public NoviceTaskDialog(Context context) {
        super(context);
    }

    public NoviceTaskDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;
        private String imageUrl;
        private int placeholderRes;
        /**
         * Called with the built dialog and -1, the value of DialogInterface.BUTTON_POSITIVE, when
         * the image is tapped; if left null, the image gets no click handler at all.
         */
        private DialogInterface.OnClickListener imageClickListener;
        /**
         * Holds the view found by the most recent build(); a second build() overwrites it.
         */
        private ImageView imageView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnImageClickListener(DialogInterface.OnClickListener listener){
            imageClickListener=listener;
            return this;
        }

        /**
         * The path is appended directly to a fixed server prefix that has no trailing separator,
         * so it must carry its own, e.g. "/img/a.png".
         */
        public Builder setImageUrl(String url){
            imageUrl=url;
            return this;
        }

        /**
         * Create the dialog with the set up parameters
         */
        public NoviceTaskDialog build() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }
            // instantiate the dialog with the custom Theme
            final NoviceTaskDialog dialog = new NoviceTaskDialog(context, R.style.Dialog);

            //inflate the layout and set components state and text
            View layout = inflater.inflate(R.layout.dialog_novice_task, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            imageView=(ImageView) layout.findViewById(R.id.novice_task_pisi);
            // Only a null path falls back to placeholderRes; an empty string still goes through
            // Picasso with the bare prefix.
            if(imageUrl!=null){
                Picasso.with(BaseApplication.appContext)
                        .load("http://www.app-server.example"+imageUrl)
                        .into(imageView);
            }else{
                imageView.setImageResource(placeholderRes);
            }
            if(imageClickListener!=null){
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        imageClickListener.onClick(dialog,-1);
                    }
                });
            }
            AutoRelativeLayout cancel=(AutoRelativeLayout)layout.findViewById(R.id.novice_task_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel() rather than dismiss(), so any cancel listener set on the returned
                    // dialog also runs.
                    dialog.cancel();
                }
            });
            dialog.setContentView(layout);

            return dialog;
        }
    }
}
