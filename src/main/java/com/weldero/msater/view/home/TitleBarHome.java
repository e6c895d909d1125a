/*
 * Top bar of the home screen that inflates base_title_bar into itself and gives callers setters
 * for its title, click listeners and indicators. The location block and the order-type block share
 * a slot: setLocationGone and setLocationVisibile each show one and hide the other. The location
 * area shows either an image or a progress bar depending on whether a refresh is running. The
 * repair badge shows a count capped at 99.
 */
package com.weldero.msater.view.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.msater.R;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

public class TitleBarHome extends AutoRelativeLayout {
	private Context context;

	private SlipSwitch slipSwitch;

	private AutoRelativeLayout repairLayout, mineLayout;
	private TextView titleText, mineTip;

	private AutoLinearLayout locationLayout;
	private AutoRelativeLayout orderTypeLayout;
	private TextView locationText;
	private ImageView locationImage;
	private ProgressBar locationProgress;
	private TextView repairTipText;

	public TitleBarHome(Context context) {
		super(context);
		init(context, null);
	}

	public TitleBarHome(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TitleBarHome(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.base_title_bar, this);

		slipSwitch = (SlipSwitch) findViewById(R.id.title_bar_work);
		// The work switch starts in the on state.
		slipSwitch.setSwitchState(true);
		mineLayout = (AutoRelativeLayout) findViewById(R.id.title_bar_mine);
		mineTip = (TextView) findViewById(R.id.title_bar_mine_tip);
		titleText = (TextView) findViewById(R.id.title_bar_title);

		locationLayout = (AutoLinearLayout) findViewById(R.id.title_bar_location_layout);
		orderTypeLayout = (AutoRelativeLayout) findViewById(R.id.title_bar_order_type);
		locationText = (TextView) findViewById(R.id.title_bar_location_text);
		locationImage = (ImageView) findViewById(R.id.title_bar_location_image);
		locationProgress = (ProgressBar) findViewById(R.id.title_bar_location_progressbar);
		repairLayout = (AutoRelativeLayout) findViewById(R.id.title_bar_repair);
		repairTipText = (TextView) findViewById(R.id.title_bar_repair_tip);
	}

	public String getTitle() {
		return titleText.getText().toString();
	}

	public void setLocationData(String locationContent, boolean refreshing) {
		// A null location keeps the previous text, while the refreshing flag is still applied.
		if (null != locationContent) {
			// The text is wrapped in 【】 brackets, so a value X shows as 【X】.
			locationText.setText("【" + locationContent + "】");
		}
		// Afterwards exactly one of the location image and the progress bar is visible; GONE
		// removes the hidden one from layout.
		if (!refreshing) {
			locationImage.setVisibility(View.VISIBLE);
			locationProgress.setVisibility(View.GONE);
		} else {
			locationImage.setVisibility(View.GONE);
			locationProgress.setVisibility(View.VISIBLE);
		}
	}

	public void setLocationGone() {
		locationLayout.setVisibility(View.GONE);
		orderTypeLayout.setVisibility(View.VISIBLE);
	}

	public void setLocationOnClickListener(View.OnClickListener listener) {
		locationLayout.setOnClickListener(listener);
	}

	public void setLocationVisibile() {
		locationLayout.setVisibility(View.VISIBLE);
		orderTypeLayout.setVisibility(View.GONE);
	}

	public void setMineOnClickListener(View.OnClickListener listener) {
		mineLayout.setOnClickListener(listener);
	}

	public void setMineTipVisibility(int visibility) {
		mineTip.setVisibility(visibility);
	}

	public void setOrderTypeOnClickListener(View.OnClickListener listener) {
		orderTypeLayout.setOnClickListener(listener);
	}

	public void setRepairClickListener(OnClickListener onClickListener) {
		repairLayout.setOnClickListener(onClickListener);
	}

	public void setRepairTip(String toString) {
		// toString must hold a decimal long; anything else makes Long.parseLong throw
		// NumberFormatException. Examples: "42" shows 42, "150" shows 99, and "0" hides the badge.
		if (Long.parseLong(toString) != 0) {
			if (Long.parseLong(toString) <= 99) {
				repairTipText.setVisibility(View.VISIBLE);
				repairTipText.setText(toString);
			} else if (Long.parseLong(toString) > 99) {
				repairTipText.setVisibility(View.VISIBLE);
				repairTipText.setText("99");
			}
		} else {
			// INVISIBLE keeps the badge's space in the layout, unlike GONE.
			repairTipText.setVisibility(View.INVISIBLE);
		}

	}

	public void setSlipSwitchOnSwitchListener(SlipSwitch.OnSwitchListener listener) {
		slipSwitch.setOnSwitchListener(listener);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setTitleOnClickListener(View.OnClickListener listener) {
		titleText.setOnClickListener(listener);
	}

}
