/*
 * Builds a two-button confirmation dialog from the dialog_back_margin layout. The Builder's
 * chained setters only store a message, two button labels and two listeners, so all of them must
 * be called before create(). create() inflates the layout and puts the message in the title view.
 * When the message contains a fixed upgrade prompt, it also works out the difference between the
 * current user's two bond amounts and colours two fixed character ranges red. Each button then
 * either gets its label and an optional listener, or is hidden when no label was given.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;

import java.text.DecimalFormat;

public class BackMarginDialog extends Dialog {

    public BackMarginDialog(Context context) {
        super(context);
    }

    public BackMarginDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String message;
        private String positiveText,negativeText;
        private TextView titleView;
        /**
         * The click handlers pass the built dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE to these
         * listeners and never dismiss the dialog, so a listener that wants it closed must call
         * dismiss itself.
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
         * The message and labels are copied into the views here. The click handlers read the
         * listener fields when a click happens, so replacing a listener after create() changes
         * what an already wired button calls.
         */
        public BackMarginDialog create() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }

            // instantiate the dialog with the custom Theme
            final BackMarginDialog dialog = new BackMarginDialog(context,
                    R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_back_margin,
                    null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            titleView = (TextView) layout.findViewById(R.id.dialog_margin_title);
            // The message must be non-null because indexOf is called on it next; setText alone
            // would accept null.
            titleView.setText(message);
            if (message.indexOf("是否升级为企业账户，享受更多特权？升级企业立即享受以下特权：") != -1) {
                // Both bond values are parsed as whole numbers, so a non-numeric string throws
                // NumberFormatException; for example 50000 and 20000 give 30000.
                long number = Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany()) - Long.parseLong(BaseApplication.currentUser.getBondMoney());
                DecimalFormat df = new DecimalFormat("0.00");//格式化小数，不足的补0
                // Dividing by 100 and formatting with "0.00" turns 30000 into "300.00" and 1505
                // into "15.05".
                String filesize = df.format((float)number / 100 );//返回的是String类型的

                // 按固定位置把文字标红
                SpannableStringBuilder builder = new SpannableStringBuilder(titleView.getText().toString());
                ForegroundColorSpan   redSpan = new ForegroundColorSpan(Color.RED);
                // These offsets are absolute positions in the whole message, so the red spans land
                // correctly only if the wording before them is fixed. A message shorter than 118
                // characters makes setSpan throw IndexOutOfBoundsException.
                builder.setSpan(redSpan, 115, 115 + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The formatted amount is never inserted into the text; only the width of this
                // span depends on it. With "300.00" the span covers characters 126 to 133.
                builder.setSpan(new ForegroundColorSpan(Color.RED), 115 + 11, 115 + 11 + filesize.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(builder);
            }

            // A null label hides the button. A label without a listener leaves a visible button
            // that has no click handler.
            if (positiveText != null) {
                ((TextView) layout.findViewById(R.id.dialog_margin_positiveButton))
                        .setText(positiveText);
                if (positiveListener != null) {
                    ((TextView)layout.findViewById(R.id.dialog_margin_positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.dialog_margin_positiveButton).setVisibility(
                        View.GONE);
            }

            if (negativeText != null) {
                ((TextView) layout.findViewById(R.id.dialog_margin_negativeButton))
                        .setText(negativeText);
                if (negativeListener != null) {
                    ((TextView)layout.findViewById(R.id.dialog_margin_negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.dialog_margin_negativeButton).setVisibility(
                        View.GONE);
            }
            dialog.setContentView(layout);
            return dialog;
        }

    }
}
