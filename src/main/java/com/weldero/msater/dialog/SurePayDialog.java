/*
 * Builds a themed confirmation dialog with a title and a single confirm button. Builder holds the
 * title, button text and listener until create() inflates the layout, fills it and returns the
 * dialog for the caller to show.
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

public class SurePayDialog extends Dialog {

	public SurePayDialog(Context context) {
		super(context);
	}

	public SurePayDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;

		private String title;
		private String sureText;

		private OnClickListener sureListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String sureText, OnClickListener listener) {
			this.sureText = sureText;
			this.sureListener = listener;
			return this;
		}

		public SurePayDialog create() {
			LayoutInflater inflater = null;
			try {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			catch (Exception e) {
			}
			// instantiate the dialog with the custom Theme
			final SurePayDialog dialog = new SurePayDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_sure_pay, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the title
			if (title != null) {
				((TextView) layout.findViewById(R.id.dialog_sure_pay_title)).setText(title);
			}
			// The title is written only when set, otherwise the layout's own text stays. A null
			// button text hides the confirm button; a text without a listener shows it, but a tap
			// calls nothing from here.
			if (sureText != null) {
				((TextView) layout.findViewById(R.id.dialog_sure_pay_sure)).setText(sureText);
				if (sureListener != null) {
					((TextView) layout.findViewById(R.id.dialog_sure_pay_sure)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Passes this dialog and BUTTON_POSITIVE so the listener can dismiss
							// it; the click handler itself never dismisses it.
							sureListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			}
			else {
				layout.findViewById(R.id.dialog_sure_pay_sure).setVisibility(View.GONE);
			}

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
