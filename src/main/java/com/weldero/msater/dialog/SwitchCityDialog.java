/*
 * Builds a themed dialog with a title, a message and up to two buttons. Builder stores the title,
 * message, button texts and listeners. create() inflates the layout, writes the title and message,
 * and for each button either sets its text and click handler or hides it.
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

public class SwitchCityDialog extends Dialog {

	public SwitchCityDialog(Context context) {
		super(context);
	}

	public SwitchCityDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;

		private String title;
		private String message;
		private String positiveText;
		private String negativeText;

		private OnClickListener positiveListener;
		private OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveText, OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeText,
				OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Title and message are written even when never set, unlike the optional title in the
		 * confirm-only dialog; each button's text decides whether that button is shown.
		 */
		public SwitchCityDialog create() {
			LayoutInflater inflater = null;
			try {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			catch (Exception e) {
			}
			// instantiate the dialog with the custom Theme
			final SwitchCityDialog dialog = new SwitchCityDialog(context, R.style.Dialog);
			// The dialog uses the R.style.Dialog theme, and the inflated view is sized to the
			// parent's width and its own content height.
			View layout = inflater.inflate(R.layout.dialog_switch_city, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the title and content message
			((TextView) layout.findViewById(R.id.switch_city_title)).setText(title);
			((TextView) layout.findViewById(R.id.switch_city_message)).setText(message);
			// if a positive button text is specified then set up the listener
			if (positiveText != null) {
				((TextView) layout.findViewById(R.id.switch_city_positiveButton)).setText(positiveText);
				// Only with a listener does a click do anything; it passes this dialog and
				// BUTTON_POSITIVE and does not dismiss the dialog itself.
				if (positiveListener != null) {
					((TextView) layout.findViewById(R.id.switch_city_positiveButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							positiveListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			}
			else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.switch_city_positiveButton).setVisibility(
						View.GONE);
			}

			// Mirrors the positive button: a null text sets it to GONE, so it also takes up no
			// layout space.
			if (negativeText != null) {
				((TextView) layout.findViewById(R.id.switch_city_negativeButton))
						.setText(negativeText);

				if (negativeListener != null) {
					((TextView) layout.findViewById(R.id.switch_city_negativeButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// BUTTON_NEGATIVE lets one listener set on both buttons tell
									// which was pressed.
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			}
			else {
				// if no negative button just set the visibility to GONE
				layout.findViewById(R.id.switch_city_negativeButton).setVisibility(
						View.GONE);
			}

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
