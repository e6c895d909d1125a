/*
 * Vertically scrolling ticker that cycles through a list of tips using two stacked layouts. Each
 * switch puts the next tip into one layout, starts inAnimation on one layout and outAnimation on
 * the other, and brings one of them to the front. When outAnimation ends, onSwitchFinished calls
 * switchTip again, so once setTipList starts it the cycle repeats on its own. The index counter
 * both picks the tip and, by its parity, decides which layout plays which role.
 */
package com.weldero.msater.view.home;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldero.msater.R;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.List;

//滚动提示

public class TipView extends FrameLayout {

    private LayoutInflater inflater;

    private TextView textIn;
    private TextView textOut;

    private AutoRelativeLayout layoutIn;
    private AutoRelativeLayout layoutOut;

    private Animation inAnimation;
    private Animation outAnimation;

    /**
     * Time of the last accepted switch; it starts at 0, so the first animation end passes the
     * 1-second guard.
     */
    private long lastSwitchTime;

    private List<String> tips;
    /**
     * Counts tips handed out; getNextTip increments it and switchTip reads its parity.
     */
    private int index = 0;


    public TipView(Context context) {
        this(context, null);
    }

    public TipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
        initAnimations();
    }

    /***
     * 创建动画
     */

    private Animation createAnimation(float fromY, float toY) {
        // Moves only vertically, in fractions of the view's own height: 1 to 0 slides up from one
        // height below into place, and 0 to -1 slides up and out.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(500);
        // Each animation waits 3000 ms and then runs 500 ms, so a cycle takes about 3.5 s.
        animation.setStartOffset(3000);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    private void initAnimations() {
        inAnimation = createAnimation(0f, -1f);
        outAnimation = createAnimation(1f, 0f);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onSwitchFinished();
            }
        });
    }

    /***
     * 加入局部元素
     */
    private void initViews(Context context) {
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tipview, this);

        layoutIn = (AutoRelativeLayout) findViewById(R.id.tipview_layout_in);
        layoutOut = (AutoRelativeLayout) findViewById(R.id.tipview_layout_out);
        textIn = (TextView) findViewById(R.id.tipview_text_in);
        textOut = (TextView) findViewById(R.id.tipview_text_out);
    }

    /***
     * 展示文字
     */
    private void showNextTip(TextView tv) {
        String nextTip = getNextTip();
        if (!TextUtils.isEmpty(nextTip)) {
            tv.setText(nextTip);
        }
    }

    public static boolean isListEmpty(List list) {
        return list == null || list.isEmpty();
    }

    private void switchTip() {
        AutoRelativeLayout aboveView = null;
        if (index % 2 == 0) {
            showNextTip(textOut);
            layoutIn.startAnimation(inAnimation);
            layoutOut.startAnimation(outAnimation);
            aboveView = layoutIn;
        } else {
            showNextTip(textIn);
            layoutOut.startAnimation(inAnimation);
            layoutIn.startAnimation(outAnimation);
            aboveView = layoutOut;
        }
        bringChildToFront(aboveView);
    }

    private void onSwitchFinished() {
        long now = System.currentTimeMillis();
        // An animation end within 1000 ms of the last switch is ignored.
        if (now - lastSwitchTime < 1000) {
            return;
        } else {
            lastSwitchTime = now;
            switchTip();
        }
    }

    private String getNextTip() {
        if (isListEmpty(tips)) {
            return null;
        }
        // Post-increment: with three tips and index 4, this returns tips[1] and leaves index at 5.
        return tips.get(index++ % tips.size());
    }

    public int getIndex() {
        return index;
    }

    public void setTipList(List<String> tipList) {
        tips = tipList;
        index = 0;
        // Trace for tips A, B, C: textOut gets A and index becomes 1. switchTip then sees an odd
        // index, puts B in textIn (index 2), and slides layoutOut away and layoutIn in. An empty
        // or null list leaves both texts unchanged but still starts the animations.
        showNextTip(textOut);
        switchTip();
    }

}
