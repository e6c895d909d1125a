/*
 * Draws a half-circle score gauge: a background arc over the top half, a coloured arc and a dotted
 * inner arc that sweep in proportion to the shown value, and a one-decimal score with an optional
 * hint line in the middle. setProgress stores a clamped target and, after 500 ms, the handler
 * starts moving displayProgress toward it in steps of 0.1, redrawing on each tick and rotating an
 * optional guide image to match. onDraw builds the paints and geometry on its first call, since
 * they depend on the view width, and clamps displayProgress to max before drawing the sweeps.
 * stopAnimation drops the pending tick, which ends the chain.
 */
package com.weldero.msater.view.star;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.weldero.msater.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class RoundProgressBar extends View {

    //最外层的圆弧
    private Paint roundPaint;
    //可动的分数弧
    private Paint progressPaint;
    //最中间的分数文字

    private Paint percentPaint;
    //标题文字
    private Paint hintPaint;
    //标题下方的很小的刻度弧圆点
    private Paint dashPaint;
    /**
     * Draws the dotted inner arc up to the shown value in the gradient colour, on top of the full
     * dotted arc drawn by dashPaint.
     */
    private Paint dashProgressPaint;
    /**
     * Bounds of the outer half-circle; innerRect bounds the smaller dotted arc.
     */
    private RectF outerRect;
    private RectF innerRect;
    /**
     * Half the view width, used as both the x and the y of the circle centre.
     */
    private int center;
    private int radius;

    private Path dashPath;
    /**
     * Rebuilt on each draw to hold the dotted arc up to displayProgress.
     */
    private Path arcPath;

    // 圆环背景底色
    private int circleColor;
    // 圆环进度颜色
    private int circleProgressColor;
    // 圆环渐变色
    private int gradientColor;
    // 中间进度百分比的字符串颜色
    private int textColor;
    // 中间进度百分比的字符串的字体
    private float textSize;
    /**
     * 满分的分数文字大小
     */
    private float hintTextSize;
    /**
     * 满分的分数文字
     */
    private String hintText;

    /**
     * Distances the score and hint baselines sit above the centre, since both are drawn at center
     * minus the offset.
     */
    private float hintOffsetY, textOffsetY;

    // 圆环的宽度
    private float roundWidth;
    // 圆点宽度
    private float dashPadding;
    /**
     * Extra inset of the dotted arc inward from the outer ring.
     */
    private float innerPadding;

    // 最大进度
    private float max;
    private float progress;
    private float displayProgress;      //重新计算显示的进度，用来动画能平滑的展现出来
    // 是否显示中间的进度
    private boolean showText;

    // 为0时显示中间文字和进度
    private int style;

    /**
     * Delay in ms between animation ticks, and also the length of each guide rotation.
     */
    private int animDuration;
    /**
     * The next guide rotation starts from this angle.
     */
    private long lastAngle;             //引导线走的角度

    /**
     * Identifies the handler's self-rescheduling message; stopAnimation removes pending ticks by
     * this id.
     */
    private final int messageWhat = 19930726; // 延时刷新handler
    private boolean forward;        //forward向前走
    /**
     * Each tick requests a redraw, rotates the guide and steps displayProgress by 0.1. The sum is
     * rounded to one decimal with BigDecimal because repeated float additions drift, e.g. 0.1f
     * added three times is not exactly 0.3. A next tick is scheduled only while the stepped value
     * has not passed progress, so from 0 toward 0.3 the values go 0.1, 0.2, 0.3 and the chain then
     * stops.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == messageWhat) {
                postInvalidate();
                // Passes the shown value times 100; toAngle turns that into displayProgress * 36
                // degrees.
                startRotation(100 * displayProgress);
                if (forward) {
                    float temp = displayProgress + 0.1f;
                    temp = new BigDecimal(temp).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                    if (temp <= progress) {
                        displayProgress = temp;
                        handler.sendEmptyMessageDelayed(messageWhat, animDuration);
                    }
                } else {
                    float temp = displayProgress - 0.1f;
                    temp = new BigDecimal(temp).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                    if (temp >= progress) {
                        displayProgress = temp;
                        handler.sendEmptyMessageDelayed(messageWhat, animDuration);
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    private ImageView guideImage;       //随进度旋转的引导图片

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        forward = true;
        lastAngle = 0;
        displayProgress = 0;

        // Attributes are read by styleable index; defaults apply when an attribute is absent, and
        // hintText stays null if unset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        //颜色
        circleColor = a.getColor(4, Color.RED);
        circleProgressColor = a.getColor(5, Color.GREEN);
        gradientColor = a.getColor(6, Color.GREEN);
        textColor = a.getColor(10, Color.GREEN);
        //文字大小
        textSize = a.getDimension(13, 15f);
        //满分多少
        hintText = a.getString(15);
        hintTextSize = a.getDimension(14, 15f);
        textOffsetY = a.getDimension(12, 15f);
        hintOffsetY = a.getDimension(16, 15f);
        //粗细幅度
        roundWidth = a.getDimension(7, 5f);
        dashPadding = a.getDimension(0, 5f);
        innerPadding = a.getDimension(1, 50f);

        max = a.getFloat(2, 100f);
        animDuration = a.getInteger(8, 10);

        // A starting shown value; later animations continue from whatever value is shown.
        displayProgress = a.getFloat(3, 0f);
        showText = a.getBoolean(11, true);
        style = a.getInt(9, 0);
        a.recycle();
    }

    /**
     * Depends on getWidth(), so it runs from onDraw after layout. The radius keeps half the stroke
     * inside the view: width 200 and roundWidth 5 give center 100 and radius (int) 97.5 = 97.
     */
    private void initPaints() {
        center = getWidth() / 2;
        radius = (int) (center - roundWidth / 2); // 圆环的半径
        //外层的圆弧上色
        roundPaint = new Paint();
        roundPaint.setStyle(Paint.Style.STROKE);
        roundPaint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        roundPaint.setColor(circleColor); // 设置圆环的颜色
        roundPaint.setAntiAlias(true); // 消除锯齿
        roundPaint.setStrokeCap(Paint.Cap.ROUND);
        outerRect = new RectF(center - radius, center - radius, center + radius, center + radius);

        //最外层的有颜色的圆点进度条
        progressPaint = new Paint();
        progressPaint.setStrokeWidth(roundWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        roundPaint.setAntiAlias(true);
        //圆点进度条的渐变色设置
        int[] colors = {circleProgressColor, gradientColor, circleProgressColor, gradientColor, circleProgressColor};//扫描渐变
        SweepGradient sweepGradient = new SweepGradient(radius, radius, colors, null);//渲染
        progressPaint.setShader(sweepGradient);

        //最中间的进度文字
        percentPaint = new Paint();
        percentPaint.setStrokeWidth(0);
        percentPaint.setColor(textColor);
        percentPaint.setTextSize(textSize);
        percentPaint.setTypeface(Typeface.DEFAULT_BOLD);

        //标题文字
        hintPaint = new Paint();
        hintPaint.setStrokeWidth(0);
        hintPaint.setColor(textColor);
        hintPaint.setTextSize(hintTextSize);
        hintPaint.setTypeface(Typeface.DEFAULT);

        //最中间的点点弧
        int dashRadius = (int) (center - dashPadding * 2 - innerPadding);
        innerRect = new RectF(center - dashRadius, center - dashRadius, center + dashRadius, center + dashRadius);
        dashPath = new Path();
        // Starts at the left (180 degrees) and sweeps 184 degrees clockwise over the top, slightly
        // past the right end.
        dashPath.addArc(innerRect, 180, 184);
        PathMeasure measure = new PathMeasure(dashPath, false);
        // A dash of step/3 followed by a gap of step*4/3 repeats every 5/3 step, so the arc holds
        // about 36 dots.
        float step = measure.getLength() / 60; //其中60自定义
        DashPathEffect effect = new DashPathEffect(new float[]{step / 3, step * 4 / 3}, 0);//其中step/3为虚线占用的一部分
        //中间虚线默认线
        dashPaint = new Paint();
        dashPaint.setStrokeWidth(dashPadding);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(effect);
        dashPaint.setColor(circleColor);
        dashPaint.setAntiAlias(true);
        //当前的虚线(可动)
        dashProgressPaint = new Paint();
        dashProgressPaint.setStrokeWidth(dashPadding);
        dashProgressPaint.setStyle(Paint.Style.STROKE);
        dashProgressPaint.setPathEffect(effect);
        dashProgressPaint.setColor(gradientColor);
        dashProgressPaint.setAntiAlias(true);
    }

    //动画停止
    public void stopAnimation() {
        if (handler != null) {
            handler.removeMessages(messageWhat);
        }
    }

    //实现旋转动画效果的
    protected void startRotation(double angle) {
        // The rotation pivots at the image's bottom-right corner and runs from lastAngle to the
        // new angle over animDuration ms; CycleInterpolator(3) makes it oscillate three times, and
        // fillAfter keeps the image in the animation's end state.
        AnimationSet animationSet = new AnimationSet(true);
        long temp = toAngle(angle);

        RotateAnimation animation = new RotateAnimation(lastAngle, temp, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(animDuration);
        CycleInterpolator cycle = new CycleInterpolator(3.0f);
        animation.setInterpolator(cycle);

        animationSet.addAnimation(animation);
        animationSet.setFillAfter(true);
        if (guideImage != null) {
            guideImage.startAnimation(animationSet);
        }
        // Stored even without a guide image, so an image set later with setGuide starts from the
        // current angle.
        lastAngle = temp;
    }

    /**
     * Maps 500 units to 180 degrees and truncates: an input of 250, from displayProgress 2.5,
     * gives 90.
     */
    public long toAngle(double angle) {
        return (long) ((angle / 500) * 180);
    }

    public int getCricleColor() {
        return circleColor;
    }

    public int getCricleProgressColor() {
        return circleProgressColor;
    }

    public synchronized float getMax() {
        return max;
    }

    public synchronized float getProgress() {
        return progress;

    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paints and rectangles are built on the first draw, once the width is known, and reused
        // after that.
        if (outerRect == null || roundPaint == null || progressPaint == null || percentPaint == null || hintPaint == null) {
            initPaints();
        }
        // Background arc: start at 180 degrees and sweep 180 clockwise, i.e. the top half of the
        // circle.
        canvas.drawArc(outerRect, 180, 180, false, roundPaint);
        //文字
        if (showText && style == 0) {
            // The score has one decimal, e.g. 7 shows as "7.0", and is centred by moving left half
            // its measured width.
            DecimalFormat df = new DecimalFormat("0.0");
            String percent = "" + df.format(displayProgress);
            float textWidth = percentPaint.measureText(percent);
            canvas.drawText("" + df.format(displayProgress), center - textWidth / 2, center - textOffsetY, percentPaint);          //最中间的分数
            if (hintText != null) {
                float hintWidth = hintPaint.measureText(hintText);
                canvas.drawText(hintText, center - hintWidth / 2, center - hintOffsetY, hintPaint);                           //底下的满分
            }
        }
        //最中间的弧
        canvas.drawPath(dashPath, dashPaint);

        switch (style) {
            case 0: {
                // Clamping keeps the sweeps within 180 and 184 degrees even when a larger starting
                // value came from the attributes.
                if (displayProgress > max) {
                    displayProgress = max;
                }
                //外层的有颜色的圆点
                canvas.drawArc(outerRect, 180, 180 * displayProgress / max, false, progressPaint);
                //最中间的虚线
                arcPath = new Path();
                // Both sweeps scale with displayProgress/max: with max 100 and displayProgress 50
                // the outer arc spans 90 degrees and the dotted arc 92.
                arcPath.addArc(innerRect, 180, 184 * displayProgress / max);
                canvas.drawPath(arcPath, dashProgressPaint);
                break;
            }
            default: {

            }
        }
    }

    public void setCricleColor(int cricleColor) {
        this.circleColor = cricleColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.circleProgressColor = cricleProgressColor;
    }

    /**
     * Sets the image that startRotation turns on each animation tick.
     */
    public void setGuide(ImageView roundGuidePortrait) {
        guideImage = roundGuidePortrait;
    }

    /**
     * Negative values throw; onDraw divides by max to scale both sweeps.
     */
    public synchronized void setMax(float max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * Negative values throw and values above max are clamped. The direction comes from comparing
     * the shown value with the new target, so the animation continues from where it is, and the
     * first tick is posted after a fixed 500 ms.
     */
    public synchronized void setProgress(float progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            if (displayProgress > progress) {
                forward = false;
            } else {
                forward = true;
            }

            handler.sendEmptyMessageDelayed(messageWhat, 500);
        }
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
