/*
 * Shows a single title string from dialog_grab_single under R.style.Dialog, with no buttons or
 * listeners wired here. setTitle stores the text, and create() inflates the layout and places the
 * text in the title view.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.msater.R;

public class GrabSingleDialog extends Dialog {

    public GrabSingleDialog(Context context) {
        super(context);
    }

    public GrabSingleDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;


        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The argument is stored as the title. A null title shows an empty view, because
         * TextView.setText treats null as empty.
         */
        public Builder setTitle(String message) {
            this.title = message;
            return this;
        }

        public GrabSingleDialog create() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }

            // instantiate the dialog with the custom Theme
            final GrabSingleDialog dialog = new GrabSingleDialog(context,
                    R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_grab_single,
                    null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ((TextView) layout.findViewById(R.id.dialog_grab_single_title))
                    .setText(title);
            // The dialog is returned unshown, so the caller is responsible for show() and for
            // dismissing it.
            dialog.setContentView(layout);
            return dialog;
        }

    }
}
