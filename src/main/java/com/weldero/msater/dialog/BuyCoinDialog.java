/*
 * Dialog for entering a whole amount to exchange, built from dialog_buy_coin_exchange. A
 * TextWatcher on the amount field keeps a total label and the confirm button's image and text in
 * step with the input, comparing the amount times 100 against the current user's frozen money. The
 * confirm button passes the typed string to ConfirmListener only while its label is not "余额不足".
 * The other action button passes the string to CancelListener, and a separate close view just
 * cancels the dialog. Both action buttons reject an empty field with a toast and hide the soft
 * keyboard before calling out.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.utils.toast.ToastUtils;
import com.zhy.autolayout.AutoLinearLayout;

public class BuyCoinDialog extends Dialog {
	public BuyCoinDialog(Context context) {
		super(context);
	}
	
	
	public BuyCoinDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * count is the raw text from the field, not a parsed number.
	 */
	public interface ConfirmListener {
		void onConfirm(BuyCoinDialog dialog, String count);
	}
	
	public interface CancelListener {
		void onCancel(BuyCoinDialog dialog, String count);
	}
	
	public static class Builder {
		private Context context;
		/**
		 * create() assigns these views and both the shared textWatcher and the click handlers read
		 * them, so they always point at the views of the latest create() call.
		 */
		private TextView totalText, buttonText;
		private ImageView buttonImage;
		private EditText editText;
		private ConfirmListener confirmListener;
		private CancelListener cancelListener;
		private InputMethodManager inputMethodManager;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setCancelListener(
				CancelListener listener) {
			this.cancelListener = listener;
			return this;
		}
		
		public Builder setConfirmListener(
				ConfirmListener listener) {
			this.confirmListener = listener;
			return this;
		}
		
		/**
		 * This runs on every edit and uses views that create() assigns, so it must not fire before
		 * create() has looked them all up.
		 */
		private TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText.getText().toString().equals("")) {
					buttonImage.setBackgroundResource(R.mipmap.coin_buy_select);
					buttonText.setText("余额兑换");
					totalText.setText("0.00");
				} else if (editText.getText().toString().equals("0")) {
					editText.setText("");
					buttonImage.setBackgroundResource(R.mipmap.coin_buy_select);
					buttonText.setText("余额兑换");
					totalText.setText("0.00");
				} else {
					// The field must hold digits only, or parseLong throws. For example, input "5"
					// gives 500, which exceeds a frozen money of "300", so the label reads 余额不足
					// and the image switches to coin_buy_normal.
					if (Long.parseLong(editText.getText().toString())*100 > Long.parseLong(BaseApplication.currentUser.getFrozenMoney())) {
						buttonImage.setBackgroundResource(R.mipmap.coin_buy_normal);
						buttonText.setText("余额不足");
					} else {
						buttonImage.setBackgroundResource(R.mipmap.coin_buy_select);
						buttonText.setText("余额兑换");
					}
					// The total is the parsed whole number with ".00" appended, so "5" shows
					// "5.00" and "007" shows "7.00".
					totalText.setText(Long.parseLong(editText.getText().toString())+".00");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
			}
		};
		
		public BuyCoinDialog create() {
			LayoutInflater inflater = null;
			try {
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			} catch (Exception e) {
			}
			
			final BuyCoinDialog dialog = new BuyCoinDialog(
					context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_buy_coin_exchange,
					null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			editText = (EditText)layout.findViewById(R.id.dialog_buy_coin_edit);
			// The watcher is attached before the other views are assigned, which is fine only
			// because no text change happens between here and the next lines.
			editText.addTextChangedListener(textWatcher);
			totalText = (TextView)layout.findViewById(R.id.dialog_buy_coin_text);
			buttonImage = (ImageView)layout.findViewById(R.id.dialog_buy_coin_positiveButton_image);
			buttonText = (TextView)layout.findViewById(R.id.dialog_buy_coin_positiveButton_text);
			inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			
			if (confirmListener != null) {
				((AutoLinearLayout) layout.findViewById(R.id.dialog_buy_coin_positiveButton))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (editText.getText().toString().equals("")) {
									ToastUtils.show(context,"请输入金额");
									return;
								}

								// This gate relies on the label text the watcher last set, so
								// confirming is blocked exactly when the latest check found the
								// amount larger than the frozen money.
								if (!buttonText.getText().equals("余额不足")) {
									if (inputMethodManager.isActive())
										inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0); // 强制隐藏键盘
									
									confirmListener.onConfirm(dialog, editText.getText().toString());
								}
							}
						});
			}
			
			// The second action also requires a non-empty amount and hides the keyboard before
			// handing the text on. Like confirm, it leaves closing the dialog to the listener.
			if (cancelListener != null) {
				((AutoLinearLayout) layout.findViewById(R.id.dialog_buy_coin_negativeButton))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (editText.getText().toString().equals("")) {
									ToastUtils.show(context,"请输入金额");
									return;
								}
								if (inputMethodManager.isActive())
									inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0); // 强制隐藏键盘

								cancelListener.onCancel(dialog, editText.getText().toString());
							}
						});
			}
			
			// set the cancel button
			(layout.findViewById(R.id.dialog_buy_coin_cancel)).setOnClickListener(new View.OnClickListener() {
				// The close view cancels the dialog directly and calls neither listener.
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			
			dialog.setContentView(layout);
			return dialog;
		}
	}
	
}
