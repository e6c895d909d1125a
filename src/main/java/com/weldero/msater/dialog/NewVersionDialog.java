/*
 * Update-notice dialog built from dialog_new_version that shows a version name, a message and a
 * size, plus one confirm button. Each setter stores one value. create() copies the values into
 * their views, prefixes the size with "大小：", then wires the button to the listener or hides it
 * when no label was given.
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

public class NewVersionDialog extends Dialog {

    public NewVersionDialog(Context context) {
        super(context);
    }

    public NewVersionDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String message;
        private String size;
        private String versionName;
        private String positiveText;
        /**
         * Read inside the click handler when a click happens, and called with the dialog and
         * BUTTON_POSITIVE. Nothing here dismisses the dialog afterwards.
         */
        private DialogInterface.OnClickListener positiveListener;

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
         * 设置版本名
         */
        public Builder setVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        /**
         * 设置大小
         */
        public Builder setSize(String size) {
            this.size = size;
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
         * Values are read here. An unset versionName or message leaves its view empty, but an
         * unset size is concatenated and shows as "大小：null". setSize("12.5M") shows "大小：12.5M".
         */
        public NewVersionDialog create() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }

            // instantiate the dialog with the custom Theme
            final NewVersionDialog dialog = new NewVersionDialog(context,
                    R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_new_version,
                    null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ((TextView) layout.findViewById(R.id.dialog_new_version_code)).setText(versionName);
            ((TextView) layout.findViewById(R.id.dialog_new_version_msg)).setText(message);
            ((TextView) layout.findViewById(R.id.dialog_new_version_size)).setText("大小：" + size);
            // A null label hides the confirm button. A label with a null listener leaves it
            // visible and unresponsive.
            if (positiveText != null) {
                ((TextView) layout.findViewById(R.id.dialog_new_version_sure)).setText(positiveText);
                if (positiveListener != null) {
                    ((TextView)layout.findViewById(R.id.dialog_new_version_sure))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.dialog_new_version_sure).setVisibility(
                        View.GONE);
            }

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
