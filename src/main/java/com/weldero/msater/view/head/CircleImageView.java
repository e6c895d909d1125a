/*
 * Draws the image clipped to a circle with an optional ring around it. onDraw paints the drawable
 * into an offscreen layer, then draws a cached mask bitmap with DST_IN so only pixels under the
 * mask's opaque oval survive, and finally strokes the border on top. The attribute constructors
 * read the border colour and width from the CircularImage styleable.
 */
package com.weldero.msater.view.head;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weldero.msater.R;

//圆形头像

public class CircleImageView extends ImageView {

    private int borderWidth = 10;
    private int borderColor = Color.parseColor("#f2f2f2"); // 边框颜色

    private Paint maskPaint;                                // 遮罩画笔
    private static final Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN); // 设置遮罩模式
    private Bitmap maskBitmap;                              // 遮罩图片

    private boolean disableCircle = false;                  // 禁用掉圆形功能


    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, com.weldero.msater.R.styleable.CircularImage);
        borderColor = array.getColor(0, borderColor);
        // The default is 2dp rounded to whole pixels: at density 3 that is (int)(6 + 0.5) = 6.
        borderWidth = array.getDimensionPixelOffset(1, (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f));
        array.recycle();
    }

    public CircleImageView(Context context) {
        super(context);
    }

    /**
     * 绘制外框边
     */
    private void drawBorder(Canvas canvas, int width, int height) {
        if (borderWidth == 0) {
            return;
        }
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setColor(borderColor);
        p.setStrokeWidth(borderWidth);
        // The stroke is centred on radius (width - borderWidth) / 2, so with width 100 and
        // borderWidth 6 it covers radius 44 to 50.
        canvas.drawCircle(width / 2, height / 2, (width - borderWidth) / 2, p);
    }

    /**
     * 创建用于遮罩的图形<br />
     * <p/>
     * 圆外部分透明
     */
    public Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint();
        // 遮罩圆向内收缩的距离，至少为1
        int paddingIn = borderWidth > 3 ? borderWidth - 3 : 1;
        RectF rect = new RectF(paddingIn, paddingIn, width - paddingIn, height - paddingIn);

        // The default paint is opaque, so the oval is solid and everything outside stays
        // transparent, which decides what DST_IN keeps.
        canvas.drawOval(rect, paint);
        return mask;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (disableCircle) {
            super.onDraw(canvas);
            return;
        }

        Drawable drawable = getDrawable();

        if (null == drawable) {
            return;
        }
        if (drawable instanceof NinePatchDrawable) {
            return;
        }

        if (null == maskPaint) {
            maskPaint = new Paint();
            maskPaint.setFilterBitmap(false);
            maskPaint.setAntiAlias(true);
            maskPaint.setXfermode(xfermode);
        }

        // Content and mask use a square of the shorter side, anchored at the top-left corner.
        int w = getWidth() > getHeight() ? getHeight() : getWidth();
        int h = w;
        float r = w;
        // 先画一张内容图

        int saveCount = canvas.saveLayer(0, 0, r, r, null, Canvas.ALL_SAVE_FLAG);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);

        // 再画一张遮罩，放在内容图上面压着。这样两者的交集即做出了圆角
        if (null == maskBitmap || maskBitmap.isRecycled()
                || maskBitmap.getWidth() != w || maskBitmap.getHeight() != h) {
            maskBitmap = createMask(w, h);
        }
        canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        canvas.restoreToCount(saveCount);

        drawBorder(canvas, w, h);
    }
}
