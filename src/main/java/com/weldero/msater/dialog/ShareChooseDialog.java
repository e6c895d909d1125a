/*
 * Builds a themed dialog holding four share icons and plays a staggered entrance animation on
 * them. Builder collects up to four click listeners. create() inflates the layout, stores each
 * icon whose listener was set into the dialog's fields, and wires its click to that listener with
 * a fixed code from 1 to 4. show() then reads those same fields: it hides the icons, loads an
 * animation for each, and reveals them 200 ms apart.
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.weldero.msater.R;
import com.weldero.msater.utils.executor.ThreadUtil;

public class ShareChooseDialog extends Dialog {

	/**
	 * The icons are bound per dialog by Builder.create(), so show() animates this dialog's own
	 * views.
	 */
	private ImageView pyqIcon, wxIcon, xlIcon, qqIcon;
	/**
	 * Each icon gets its own Animation instance, filled in by show(), so each started animation
	 * keeps its own timing.
	 */
	private Animation pyqAnim, wxAnim, xlAnim, qqAnim;

	public ShareChooseDialog(Context context) {
		super(context);
	}

	public ShareChooseDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Waits delay milliseconds inside the runnable given to ThreadUtil.runInBackground, then posts
	 * the reveal through runOnMainThread so the view changes run on the UI thread.
	 */
	private void showAfterDelay(final ImageView icon, final Animation animation, final long delay) {

		ThreadUtil.runInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					// An interruption ends the wait early, and the icon is still revealed, only
					// sooner.
					Thread.sleep(delay);
				}
				catch (InterruptedException ex) {
				}

				ThreadUtil.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						icon.setVisibility(View.VISIBLE);
						icon.startAnimation(animation);
					}
				});
			}
		});

	}

	/**
	 * Reads all four icon fields, and create() sets a field only when that icon's listener was
	 * given, so every listener must be set before show() is called.
	 */
	@Override
	public void show() {
		super.show();
		// Icons start invisible so each stays hidden until its delayed reveal; a second show()
		// resets them before replaying.
		pyqIcon.setVisibility(View.INVISIBLE);
		wxIcon.setVisibility(View.INVISIBLE);
		xlIcon.setVisibility(View.INVISIBLE);
		qqIcon.setVisibility(View.INVISIBLE);
		// 加载动画
		AnimationUtils animationUtils = new AnimationUtils();
		pyqAnim = animationUtils.loadAnimation(getContext(), R.anim.share_choose_anim);
		// Play once and keep the final frame, so the icon stays in its end state after the
		// animation stops.
		pyqAnim.setRepeatCount(0);
		pyqAnim.setFillAfter(true);

		animationUtils = new AnimationUtils();
		wxAnim = animationUtils.loadAnimation(getContext(), R.anim.share_choose_anim);
		wxAnim.setRepeatCount(0);
		wxAnim.setFillAfter(true);

		animationUtils = new AnimationUtils();
		xlAnim = animationUtils.loadAnimation(getContext(), R.anim.share_choose_anim);
		xlAnim.setRepeatCount(0);
		xlAnim.setFillAfter(true);

		animationUtils = new AnimationUtils();
		qqAnim = animationUtils.loadAnimation(getContext(), R.anim.share_choose_anim);
		qqAnim.setRepeatCount(0);
		qqAnim.setFillAfter(true);

		// Delays step by 200 ms: pyq at 0, wx at 200, xl at 400 and qq at 600, so the last icon
		// starts 0.6 s after show().
		showAfterDelay(pyqIcon, pyqAnim, 0);
		showAfterDelay(wxIcon, wxAnim, 200);
		showAfterDelay(xlIcon, xlAnim, 400);
		showAfterDelay(qqIcon, qqAnim, 600);
	}

	public static class Builder {
		private Context context;

		private OnClickListener pyqListener;
		private OnClickListener wxListener;
		private OnClickListener xlListener;
		private OnClickListener qqListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setPyqListener(OnClickListener listener) {
			this.pyqListener = listener;
			return this;
		}

		public Builder setWxListener(OnClickListener listener) {
			this.wxListener = listener;
			return this;
		}

		public Builder setXlListener(OnClickListener listener) {
			this.xlListener = listener;
			return this;
		}

		public Builder setQqListener(OnClickListener listener) {
			this.qqListener = listener;
			return this;
		}

		public ShareChooseDialog create() {
			LayoutInflater inflater = null;
			try {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			catch (Exception e) {
			}
			// instantiate the dialog with the custom Theme
			final ShareChooseDialog dialog = new ShareChooseDialog(context, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_share_choose, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// bind each share icon whose listener was set
			if (pyqListener != null) {
				// The chained assignment puts the view into the dialog field that show() reads;
				// which = 1 marks the pyq icon, and wx, xl and qq pass 2, 3 and 4, so one shared
				// listener can tell them apart.
				final ImageView pyqIcon = dialog.pyqIcon = (ImageView) layout.findViewById(R.id.share_choose_pyq);
				pyqIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						pyqListener.onClick(dialog, 1);
					}
				});

			}
			if (wxListener != null) {
				final ImageView wxIcon = dialog.wxIcon = (ImageView) layout.findViewById(R.id.share_choose_wx);
				wxIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						wxListener.onClick(dialog, 2);
					}
				});
			}
			if (xlListener != null) {
				final ImageView xlIcon = dialog.xlIcon = (ImageView) layout.findViewById(R.id.share_choose_xl);
				xlIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						xlListener.onClick(dialog, 3);
					}
				});
			}

			if (qqListener != null) {
				final ImageView qqIcon = dialog.qqIcon = (ImageView) layout.findViewById(R.id.share_choose_qq);
				qqIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						qqListener.onClick(dialog, 4);
					}
				});
			}

			dialog.setContentView(layout);
			return dialog;
		}

	}
}
