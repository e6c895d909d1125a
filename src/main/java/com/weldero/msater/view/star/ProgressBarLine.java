/*
 * Draws a horizontal progress bar over a stretched bitmap track, with a gradient fill and a
 * percentage label at the right, and animates the shown value toward a target. setProgress stores
 * the clamped target, resets the shown value to zero and posts a message; the handler then steps
 * animProgress and reschedules itself until the target is reached, while onDraw paints whatever
 * animProgress holds. Paints are built lazily in onDraw because the gradient spans the view width,
 * and setColor flags them to be rebuilt.
 */
package com.weldero.msater.view.star;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.weldero.msater.R;

/**
 * 有横向和纵向的边距之分
 */
public class ProgressBarLine extends View
{
    private Paint barPaint;
    private Paint textPaint;
    /**
     * Horizontal padding trims both ends of the bar; vertical padding is the y of the bar's centre
     * line and of the label baseline before textOffsetY is added.
     */
    private float linePaddingX;
    private float linePaddingY;
    private float lineWidth;
    /**
     * 进度条的底色
     */
    private int defaultColor;
    /**
     * 进度条的渐变色
     */
    private int gradientStartColor;
    private int gradientEndColor;
    /**
     * 进度文字颜色
     */
    private int textColor;
    /**
     * 进度文字大小
     */
    private float textSize;
    private float textOffsetY;
    private int max;
    private int progress = 0;
    private int animProgress;       // 显示到屏幕上的进度
    private int animDelay;
    /**
     * Identifies the handler's self-rescheduling animation message.
     */
    private final int messageWhat = 19930727; // 延时刷新handler
    /**
     * True while animProgress climbs toward progress, false while it falls.
     */
    private boolean forward;        //forward向前走
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the view. Each tick requests a redraw, moves animProgress by 2, or by 1 for a last
     * odd step, and reschedules after animDelay ms; when no step fits, nothing is sent and the
     * chain ends. Example: from 0 toward 5 the values go 2, 4, 5.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == messageWhat)
            {
                postInvalidate();
                if (forward)
                {
                    if ((animProgress + 2) <= progress)
                    {
                        animProgress += 2;
                        handler.sendEmptyMessageDelayed(messageWhat, animDelay);
                    } else if ((animProgress + 1) <= progress)
                    {
                        animProgress += 1;
                        handler.sendEmptyMessageDelayed(messageWhat, animDelay);
                    }
                } else
                {
                    if ((animProgress - 2) >= progress)
                    {
                        animProgress -= 2;
                        handler.sendEmptyMessageDelayed(messageWhat, animDelay);
                    } else if ((animProgress - 1) >= progress)
                    {
                        animProgress -= 1;
                        handler.sendEmptyMessageDelayed(messageWhat, animDelay);
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    public ProgressBarLine(Context context)
    {
        this(context, null);
    }

    public ProgressBarLine(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ProgressBarLine(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        forward = true;
        needsReinit = false;
        animProgress = 0;

        // Attributes are read by styleable index; each default applies when that attribute is
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressLine);

        defaultColor = a.getColor(0, Color.RED);
        gradientStartColor = a.getColor(5, Color.GREEN);
        gradientEndColor = a.getColor(4, Color.GREEN);
        lineWidth = a.getDimension(11, 15f);
        linePaddingX = a.getDimension(2, 15f);
        linePaddingY = a.getDimension(1, 15f);
        textSize = a.getDimension(10, 15f);
        textOffsetY = a.getDimension(9, 0f);
        textColor = a.getColor(8, Color.GREEN);
        max = a.getInteger(3, 100);
        animDelay = a.getInteger(7, 10);
        // Only a starting value; setProgress resets it to zero before animating.
        animProgress = a.getInteger(6, 0);

        a.recycle();
    }

    /**
     * Needs the laid-out width, so it is called from onDraw. The gradient runs from half a stroke
     * before the bar's start to half a stroke past its end, so the round caps are covered as well.
     */
    private void initPaints()
    {
        barPaint = new Paint();
        barPaint.setStrokeWidth(lineWidth);
        barPaint.setColor(gradientStartColor);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setAntiAlias(true);
        Shader mShader = new LinearGradient(linePaddingX - lineWidth / 2, linePaddingY, getWidth() - linePaddingX + lineWidth / 2, linePaddingY, gradientStartColor, gradientEndColor, Shader.TileMode.REPEAT);  //一个材质打造的渐变色
        barPaint.setShader(mShader);

        textPaint = new Paint();
        textPaint.setStrokeWidth(0);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);
    }

    public synchronized int getMax()
    {
        return max;
    }

    public synchronized int getProgress()
    {
        return progress;

    }

    //重置
    private boolean needsReinit = false;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Paints are created on the first draw, once getWidth() is known, and again after a colour
        // change.
        if (textPaint == null || barPaint == null || needsReinit)
        {
            initPaints();
            needsReinit = false;
        }

        // The track bitmap is stretched over the bar's whole extent, including the half-stroke
        // round cap at each end.
        RectF dst = new RectF(linePaddingX - lineWidth / 2, linePaddingY - lineWidth / 2, getWidth() - linePaddingX + lineWidth / 2, linePaddingY + lineWidth / 2);
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.progress_bar_line), null, dst, null);

        // Skipping zero keeps a zero-length round-capped line from leaving a dot at the start.
        if (animProgress != 0)
        {
            // The fill length is the usable width scaled by animProgress/max. Example: width 300,
            // padding 15, max 100, animProgress 50 gives an end x of 15 + 270 / 100 * 50 = 150.
            canvas.drawLine(linePaddingX, linePaddingY, linePaddingX + (getWidth() - linePaddingX * 2) / (float) max * animProgress, linePaddingY, barPaint);
        }
        //最右边的百分比

        String percent = (int) (animProgress * 100f / max) + "%";
        // The percentage is truncated to an int, e.g. 50 of 100 gives "50%"; the label is
        // right-aligned so it ends 1.25 paddings in from the right edge, 18.75 px for a padding of
        // 15.
        float textWidthTemp = textPaint.measureText(percent);
        canvas.drawText(percent, (getWidth() - linePaddingX / 4 * 5 - textWidthTemp), linePaddingY + textOffsetY, textPaint);
    }

    /**
     * Replaces the label and gradient colours, marks the paints for rebuilding and restarts the
     * animation toward the given progress.
     */
    public void setColor(int percentColor, int gradientStartColor, int gradientEndColor,int progress)
    {
        this.gradientStartColor = gradientStartColor;
        this.gradientEndColor = gradientEndColor;
        this.textColor = percentColor;
        needsReinit = true;
        setProgress(progress);
    }

    /**
     * Negative values throw; onDraw divides by max for both the fill length and the percentage.
     */
    public synchronized void setMax(int max)
    {
        if (max < 0)
        {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * Negative values throw and values above max are clamped to max. The shown value restarts from
     * zero on each call, and a message is posted to begin the handler's stepping.
     */
    public synchronized void setProgress(int progress)
    {
        if (progress < 0)
        {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max)
        {
            progress = max;
        }

        this.progress = progress;
        animProgress = 0;

        if (animProgress > progress)
        {
            forward = false;
        } else
        {
            forward = true;
        }

        // Each call posts one more message; steps after it are spaced animDelay ms apart.
        handler.sendEmptyMessageDelayed(messageWhat, animDelay);
    }

}
