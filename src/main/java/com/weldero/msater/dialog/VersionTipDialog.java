/*
 * Declares a dialog with default and themed constructors and a Builder that keeps only a Context
 * and has no create method.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;

public class VersionTipDialog extends Dialog {

	public VersionTipDialog(Context context) {
		super(context);
	}

	public VersionTipDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;

		public Builder(Context context) {
			this.context = context;
		}
	}
}
