/*
 * Builds a themed failure dialog that shows a caller-supplied message and one confirm button. The
 * Builder stores the message and listener, and build() reads them once, so the setters must be
 * called first. Tapping confirm calls the listener with the built dialog and -1
 * (DialogInterface.BUTTON_POSITIVE). Without a listener the button has no handler, and nothing in
 * this code ever dismisses the dialog.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.msater.R;

/**
 * 准备接单 失败弹窗
 */

public class ReadySingleFailureDialog extends Dialog {

    public ReadySingleFailureDialog(Context context) {
        super(context);
    }

    public ReadySingleFailureDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;
        private String message;
        private DialogInterface.OnClickListener confirmListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnConfirmListener(DialogInterface.OnClickListener listener){
            this.confirmListener=listener;
            return this;
        }
        /**
         * set the custom title
         */
        public Builder setMessage(String message) {
            this.message=message;
            return this;
        }

        /**
         * Create the dialog with the set up parameters
         */
        public ReadySingleFailureDialog build() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }
            // instantiate the dialog with the custom Theme
            final ReadySingleFailureDialog dialog = new ReadySingleFailureDialog(context, R.style.Dialog);
            //inflate the layout and set components state and text
            View layout = inflater.inflate(R.layout.dialog_ready_single_failure, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.dialog_ready_single_failure_title)).setText(message);
            if(confirmListener!=null){
                layout.findViewById(R.id.dialog_ready_single_failure_sure).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is handed over but not closed here, so the listener must
                        // dismiss it if it should go away.
                        confirmListener.onClick(dialog,-1);
                    }
                });
            }
            dialog.setContentView(layout);

            return dialog;
        }
    }

}
