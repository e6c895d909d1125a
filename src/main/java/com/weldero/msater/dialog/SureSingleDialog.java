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
 * Dialog with a title and up to two buttons; each button appears only when its text was set.
 */
public class SureSingleDialog extends Dialog {
	public SureSingleDialog(Context context) {
		super(context);
	}

	public SureSingleDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;

		private String title;
		private String positiveText;
		private String negativeText;

		private OnClickListener positiveListener;
		private OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog title
		 *
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a listener to be invoked when the positive button of the dialog is pressed.
		 *
		 * @param positiveText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(String positiveText, OnClickListener listener) {
			// Null text hides the button in create(), and the listener is then ignored.
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Set a listener to be invoked when the negative button of the dialog is pressed.
		 *
		 * @param negativeText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(String negativeText,
				OnClickListener listener) {
			// Same rule as the positive button: null text hides it whatever the listener.
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public SureSingleDialog create() {
			// Builds the dialog from the stored values. The title is applied even when never set,
			// while each button is hidden when its text is null.
			LayoutInflater inflater = null;
			try {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			catch (Exception e) {
			}
			// instantiate the dialog with the custom Theme
			final SureSingleDialog dialog = new SureSingleDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_sure_single, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the title
			((TextView) layout.findViewById(R.id.delete_title)).setText(title);
			// if a positive button text is specified then set up the listener
			if (positiveText != null) {
				((TextView) layout.findViewById(R.id.delete_positiveButton)).setText(positiveText);
				// A button with text but no listener is visible yet has no click handler, so
				// tapping it leaves the dialog open.
				if (positiveListener != null) {
					((TextView) layout.findViewById(R.id.delete_positiveButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Nothing here dismisses the dialog; the listener must call dismiss()
							// if the dialog should close.
							positiveListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			}
			else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.delete_positiveButton).setVisibility(
						View.GONE);
			}

			// Follows the positive button's rules, reporting BUTTON_NEGATIVE as the which value.
			if (negativeText != null) {
				((TextView) layout.findViewById(R.id.delete_negativeButton))
						.setText(negativeText);
				if (negativeListener != null) {
					((TextView) layout.findViewById(R.id.delete_negativeButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			}
			else {
				// if no negative button just set the visibility to GONE
				layout.findViewById(R.id.delete_negativeButton).setVisibility(
						View.GONE);
			}

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
