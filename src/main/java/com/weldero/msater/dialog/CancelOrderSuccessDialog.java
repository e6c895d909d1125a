/*
 * Shows a titled notice from dialog_cancel_order_success with a single clickable area. The Builder
 * stores a title and one click listener. create() sets the title, then either wires the area to
 * report BUTTON_POSITIVE to the listener or hides the area when no listener was set. The dialog is
 * returned unshown.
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
import com.zhy.autolayout.AutoLinearLayout;

public class CancelOrderSuccessDialog extends Dialog {

    public CancelOrderSuccessDialog(Context context) {
        super(context);
    }

    public CancelOrderSuccessDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        /**
         * This listener receives the built dialog and is not followed by any dismiss call, so it
         * must close the dialog itself if needed.
         */
        private DialogInterface.OnClickListener clickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置点击监听
         */
        public Builder setClickListener(OnClickListener clickListener) {
            // OnClickListener in the parameter resolves to DialogInterface.OnClickListener,
            // inherited through Dialog, which matches the field's type.
            this.clickListener = clickListener;
            return this;
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public CancelOrderSuccessDialog create() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }

            // instantiate the dialog with the custom Theme
            final CancelOrderSuccessDialog dialog = new CancelOrderSuccessDialog(context,
                    R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_cancel_order_success,
                    null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.dialog_order_cancel_title)).setText(title);
            // Without a listener the whole clickable area is hidden, leaving the title as the only
            // content that the layout code here wires up.
            if (clickListener != null) {
                ((AutoLinearLayout) layout.findViewById(R.id.dialog_order_cancel_layout))
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                clickListener.onClick(dialog,
                                        DialogInterface.BUTTON_POSITIVE);
                            }
                        });
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.dialog_order_cancel_layout).setVisibility(
                        View.GONE);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
