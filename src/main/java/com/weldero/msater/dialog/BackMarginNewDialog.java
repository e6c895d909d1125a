/*
 * Builds a two-button confirmation dialog from dialog_back_margin_new and shows the message
 * exactly as given, with no highlighting and no user data. The Builder's setters store the
 * message, the labels and the listeners. create() inflates the layout, fills the title view, then
 * wires or hides each of the two buttons in turn. The dialog is returned unshown, so the caller
 * calls show().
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

public class BackMarginNewDialog extends Dialog {

    public BackMarginNewDialog(Context context) {
        super(context);
    }

    public BackMarginNewDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String message;
        private String positiveText,negativeText;
        /**
         * These are read inside the click handlers when a click happens, not copied at create()
         * time. They receive the dialog with BUTTON_POSITIVE or BUTTON_NEGATIVE, and nothing here
         * dismisses the dialog for them.
         */
        private DialogInterface.OnClickListener positiveListener,negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置message
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 设置positiveButton的显示内容和监听
         */
        public Builder setPositiveButton(String positiveText, DialogInterface.OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = listener;
            return this;
        }

        /**
         * 设置negativeButton的显示内容和监听
         */
        public Builder setNegativeButton(String negativeText, DialogInterface.OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        /**
         * All setters must already have been called. A null message just leaves the title empty,
         * because it goes straight to setText with no further use.
         */
        public BackMarginNewDialog create() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }

            // instantiate the dialog with the custom Theme
            final BackMarginNewDialog dialog = new BackMarginNewDialog(context,
                    R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_back_margin_new,
                    null);
            // The layout is attached before the views inside it are looked up and configured, and
            // the dialog is themed with R.style.Dialog through the constructor above.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ((TextView) layout.findViewById(R.id.dialog_new_margin_title))
                    .setText(message);

            // A null positive label hides the button. A label with a null listener shows a button
            // that ignores clicks.
            if (positiveText != null) {
                ((TextView) layout.findViewById(R.id.dialog_new_margin_positiveButton))
                        .setText(positiveText);
                if (positiveListener != null) {
                    ((TextView)layout.findViewById(R.id.dialog_new_margin_positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.dialog_new_margin_positiveButton).setVisibility(
                        View.GONE);
            }

            // The negative button follows the same rule: it is hidden when it has no label, and
            // inert when it has a label but no listener.
            if (negativeText != null) {
                ((TextView) layout.findViewById(R.id.dialog_new_margin_negativeButton))
                        .setText(negativeText);
                if (negativeListener != null) {
                    ((TextView)layout.findViewById(R.id.dialog_new_margin_negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.dialog_new_margin_negativeButton).setVisibility(
                        View.GONE);
            }
            // setContentView makes the configured layout the dialog's content, so the returned
            // dialog is ready for show().
            dialog.setContentView(layout);
            return dialog;
        }

    }
}
