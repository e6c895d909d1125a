/*
 * Draws a two-state switch as a pill-shaped track, in one colour when on and another when off,
 * with a white knob at the right or left end. A finished touch goes through performClick, which
 * flips the state, redraws and then notifies the listener. setSwitchState changes the state and
 * redraws without notifying anyone. The default size is 50 by 28 dp.
 */
package com.weldero.msater.view.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动开关: an on/off switch drawn as a rounded track with a round knob. A tap flips it and
 * tells the listener.
 */
public class SlipSwitch extends View {

    public interface OnSwitchListener {
        void onSwitchChanged(boolean state);
    }

    private static final int COLOR_ON = 0xFF4CD964;
    private static final int COLOR_OFF = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean switchOn;
    private OnSwitchListener listener;

    public SlipSwitch(Context context) {
        super(context);
        setClickable(true);
    }

    public SlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * This sets the state for display only and never calls the listener, so a page can show a
     * saved state without running its handler.
     */
    public void setSwitchState(boolean on) {
        switchOn = on;
        invalidate();
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch declines every event, so it neither flips nor keeps the gesture.
        if (!isEnabled()) {
            return false;
        }
        // Returning true for ACTION_DOWN is what lets the view receive the later ACTION_UP. Any
        // gesture ending in ACTION_UP flips the switch, even a drag.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick, so ordinary click listeners already see the
        // new value; the switch listener is told last.
        switchOn = !switchOn;
        invalidate();
        super.performClick();
        if (listener != null) {
            listener.onSwitchChanged(switchOn);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 50 by 28 dp is turned into pixels by the density, e.g. 100 by 56 px at density 2, unless
        // the parent's spec decides otherwise.
        int width = resolveSize((int) (50 * density), widthMeasureSpec);
        int height = resolveSize((int) (28 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2;
        track.set(0, 0, width, height);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(switchOn ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        // The knob is inset by height/14. At a height of 56 px the track radius is 28 and the knob
        // radius 24, which leaves a 4 px ring of track around the knob.
        float knobRadius = radius - height / 14;
        // The knob centre sits one radius in from the end it rests on, so the knob is concentric
        // with that rounded end.
        float cx = switchOn ? width - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, knobRadius, paint);
    }
}
