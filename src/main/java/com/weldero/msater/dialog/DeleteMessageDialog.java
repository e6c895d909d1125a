/*
 * Builds a delete confirmation dialog from dialog_delete_message, where one text view is both the
 * message and the confirm control. setMessage stores the text and its listener together. create()
 * shows the text on that view and forwards clicks as BUTTON_POSITIVE, or hides the view when the
 * message is null.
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

public class DeleteMessageDialog extends Dialog {
	public DeleteMessageDialog(Context context) {
		super(context);
	}
	
	
	public DeleteMessageDialog(Context context, int theme) {
		super(context, theme);
	}
	
	
	public static class Builder {
		private Context context;
		private String message;
		private DialogInterface.OnClickListener positiveListener;	//确定
		
		public Builder(Context context) {
			this.context = context;
		}
		
		/**
		 * 设置message和确定监听
		 */
		public Builder setMessage(String message, DialogInterface.OnClickListener listener) {
			this.message = message;
			this.positiveListener = listener;
			return this;
		}

		
		public DeleteMessageDialog create() {
			LayoutInflater inflater = null;
			try {
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} catch (Exception e) {
			}
			
			// instantiate the dialog with the custom Theme
			final DeleteMessageDialog dialog = new DeleteMessageDialog(context,
					R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_delete_message,
					null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// A non-null message with a null listener leaves the view visible but unclickable. A
			// click only forwards to the listener and does not dismiss the dialog.
			if (message != null) {
				((TextView) layout.findViewById(R.id.dialog_sure_delete))
						.setText(message);
				if (positiveListener != null) {
					((TextView) layout.findViewById(R.id.dialog_sure_delete))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.dialog_sure_delete).setVisibility(
						View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		
	}
}
