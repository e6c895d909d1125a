/*
 * Captures freehand strokes from touch into an offscreen bitmap, which onDraw paints with the
 * stroke in progress drawn over it. The other methods rely on the bitmap, canvas, paints and
 * stroke list that the first onMeasure creates. A touch-down starts a Path, moves extend it with
 * smoothed curves, and touch-up commits it to both the bitmap and the list. saveImage undoes the
 * last stroke by rebuilding the bitmap from the list, clearDrawing empties both, and exportPng
 * writes a rotated, scaled copy to a PNG file. A DrawListener is told of dirty-state changes and
 * export results.
 */
package com.weldero.msater.view.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.weldero.msater.utils.image.ImageUtils;
import com.weldero.msater.utils.net.SignUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrawView extends ImageView {

    /**
     * Taken from the measure spec sizes; every replacement bitmap uses them.
     */
    private int viewWidth;
    private int viewHeight;
    private Paint bitmapPaint;                                  //画笔
    private Paint strokePaint;
    /**
     * Path of the stroke in progress: set on ACTION_DOWN, nulled by finishStroke, and drawn by
     * onDraw only while set.
     */
    private Path path;
    /**
     * Holds every committed stroke; the canvas draws into it and is re-pointed with setBitmap
     * whenever the bitmap is replaced outside onMeasure.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private float lastX;                                        //记录最后点击的一点的X坐标
    private float lastY;                                        //记录最后点击的一点的Y坐标
    /**
     * Created by the first onMeasure; clearDrawing replaces it.
     */
    private List<Stroke> strokes;                               //存储手绘中的笔画
    private Stroke currentStroke;                               //正在绘制中的笔画
    /**
     * Set on touch-down and cleared by clearDrawing(true) or by saveImage when no strokes remain;
     * each change goes to the listener.
     */
    private boolean dirty = false;                              //标记用户是否修改了手绘
    private DrawListener listener;                              //暴露回调接口
    /**
     * Only compared with View.VISIBLE: while visible, every touch-down reports dirty again.
     */
    private int drawTipVisible = View.GONE;                     // 控制是否显示签名提示文字

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pairs a committed path with its paint so the bitmap can be rebuilt from the list after an
     * undo or a resize; all strokes share strokePaint.
     */
    private class Stroke {
        public Paint paint;
        public Path path;
    }

    //按指定角度旋转图片
    private Bitmap rotateBitmap(Bitmap origin, float alpha) {
        if (origin == null) {
            return null;
        }

        int width = origin.getWidth();
        int height = origin.getHeight();

        Matrix matrix = new Matrix();
        matrix.setRotate(alpha);

        // The matrix rotates the whole source, so -90 degrees turns an 800x400 bitmap into a
        // 400x800 one.
        Bitmap newBitmap = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        // createBitmap can return the source itself when nothing changes, so the source is
        // recycled only when a new bitmap was made.
        if (newBitmap.equals(origin)) {
            return newBitmap;
        }
        origin.recycle();

        return newBitmap;
    }

    private void startStroke(float x, float y) {
        // Records the start point as the last point used by extendStroke.
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void extendStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(lastY - y);
        // Moves under 4 pixels on both axes are skipped and lastX/lastY stay put, so small jitter
        // adds up until the finger travels far enough: from (10,10), a move to (12,13) is ignored
        // but (15,11) is added.
        if (dx >= 4 || dy >= 4) {
            // Curves to the midpoint of the last point and the new one, with the last point as
            // control, so segments join smoothly: from (10,10) to (16,10) the curve ends at
            // (13,10).
            path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void initStrokePaint() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);                         //设置画笔为抗锯齿
        strokePaint.setStyle(Paint.Style.STROKE);              //设置画笔样式
        strokePaint.setStrokeJoin(Paint.Join.ROUND);        //线条的转角
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);             //线条两端形状
        strokePaint.setStrokeWidth(12);                         //线条粗细
        strokePaint.setColor(Color.BLACK);                      //画笔颜色
    }

    private void enableAlpha() {
        bitmap.setHasAlpha(true);
    }

    private void finishStroke() {
        // The midpoint curves stop short of the last accepted point, so a line closes the gap
        // before the path is drawn into the bitmap. currentStroke holds the same Path object, so
        // the list keeps it after the field is nulled, and onDraw stops drawing it twice.
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, strokePaint);
        strokes.add(currentStroke);
        path = null;
    }

    /**
     * 撤销最后一笔并保存为图片到内存卡
     */
    public void saveImage() {
        // The remaining strokes are repainted onto a blank bitmap of the view's size.
        bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        enableAlpha();
        // 使用canvas在bitmap上面绘制需要更新的bitmap
        canvas.setBitmap(bitmap);
        // 移除队列中最后一个笔画
        if (strokes != null && strokes.size() > 0) {
            // With strokes [A, B, C], the rebuilt bitmap holds only A and B.
            strokes.remove(strokes.size() - 1);
            // 需要绘制的笔画
            for (Stroke stroke : strokes) {
                canvas.drawPath(stroke.path, stroke.paint);
            }
            // 确保每次修改使用invalidate()更新画布内容
            invalidate();
            // 输出位图
            String fileName = "test.png";
            // A fixed name under the external storage root, so each call overwrites the previous
            // file.
            String savePathName = Environment.getExternalStorageDirectory().toString() +
                    "/" + "android"
                    + "/" + "data"
                    + "/" + fileName;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(new File(savePathName));
                // The quality value 60 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 60, fileos);
                fileos.flush();
                fileos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing again in finally also covers a throw from compress or flush; a second
                // close on a FileOutputStream does nothing.
                if (fileos != null) {
                    try {
                        fileos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // 笔画已全部撤销时通知未修改
        if (strokes != null && strokes.size() == 0 && dirty && listener != null) {
            dirty = false;
            listener.onDirtyChanged(dirty);
        }
    }

    /**
     * 清空画板
     *
     * @param notify 是否通知回调
     */
    public void clearDrawing(boolean notify) {
        // With notify false the listener is not called and dirty keeps its value, so a later
        // touch-down reports nothing if dirty was already true.
        if (notify && dirty && listener != null) {
            dirty = false;
            listener.onDirtyChanged(dirty);
        }

        // A fresh bitmap and a new list drop every stroke; the existing canvas is re-pointed
        // rather than recreated.
        bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        enableAlpha();
        canvas.setBitmap(bitmap);
        strokes = new ArrayList<>();
        invalidate();
    }

    /**
     * 将手绘导出为PNG文件
     */
    public void exportPng() {
        // An empty list means nothing has been drawn since the last clear or measure. A listener
        // must already be set, since it is called here with no null check.
        if (strokes.size() == 0) { // 没有签名
            listener.onExported(false, null);
            return;
        }
        // 格式化文件名称
        String fileName = "DRAW&" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + ".png";
        // 先判断文件夹是否存在
        File file = new File(SignUtils.savePath);
        // mkdir creates only the last directory, so the parent of savePath must already exist.
        if (!file.exists())
            file.mkdir();
        // 输出文件
        FileOutputStream out;
        try {
            // savePath and the name are joined with no separator added.
            out = new FileOutputStream(SignUtils.savePath + fileName);
            if (out != null) {
                // The copy is turned a quarter counter-clockwise, so a 1080x600 drawing becomes
                // 600x1080, and ImageUtils then scales it to width 500. rotateBitmap recycles only
                // the copy, so the view's bitmap stays intact.
                ImageUtils.scaleToWidth(rotateBitmap(bitmap.copy(bitmap.getConfig(), false), -90f), 500).compress(Bitmap.CompressFormat.PNG, 60, out);
                // Success is reported before the stream is closed, and a failure to close is
                // ignored.
                listener.onExported(true, SignUtils.savePath + fileName);
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
            // On failure the listener still gets the path that could not be opened.
            listener.onExported(false, SignUtils.savePath + fileName);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // 0x00FFFFFF has zero alpha, so under the default SRC_OVER mode it leaves the canvas
            // unchanged.
            canvas.drawColor(0x00FFFFFF);
            // Committed strokes come from the bitmap, and the live path is drawn on top so a
            // stroke shows while it is still being drawn.
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            if (path != null) {
                canvas.drawPath(path, strokePaint);
            }

        } catch (Exception e) {
            // Any Exception or Error while drawing, such as a null bitmap before the first
            // measure, is logged, and that frame draws nothing more.
            Log.e("DrawView", "onDraw failed", e);
        } catch (Error er) {
            Log.e("DrawView", "onDraw failed", er);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The bitmap is replaced only when the size changes, and committed strokes are redrawn
        // into it. The paints are created only once.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The view takes the spec sizes exactly, whatever the spec mode, replacing the size
        // ImageView measured.
        setMeasuredDimension(viewWidth, viewHeight);
        // A new size discards the old pixels, so committed strokes are replayed into the new
        // bitmap at the same pixel coordinates.
        if (bitmap == null || bitmap.getWidth() != viewWidth || bitmap.getHeight() != viewHeight) {
            bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            enableAlpha();
            canvas = new Canvas(bitmap);
            if (strokes != null) {
                for (Stroke stroke : strokes) {
                    canvas.drawPath(stroke.path, stroke.paint);
                }
            }
        }

        if (bitmapPaint == null)
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
        if (strokePaint == null)
            initStrokePaint();
        if (strokes == null)
            strokes = new ArrayList<>();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first touch-down from a clean state reports dirty; later ones report nothing
                // unless the tip is visible.
                if (!dirty && listener != null) {
                    dirty = true;
                    listener.onDirtyChanged(dirty);
                }
                // 提示文字可见时，每次按下都通知已修改
                if (drawTipVisible == View.VISIBLE && listener != null) {
                    dirty = true;
                    listener.onDirtyChanged(dirty);
                }
                // The field and the new Stroke share one Path, so the moves and finishStroke edit
                // the object that is then stored.
                path = new Path();
                currentStroke = new Stroke();
                currentStroke.path = path;
                currentStroke.paint = strokePaint;
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                break;
            default:
                // Other actions are consumed without changing the path or redrawing.
                return true;
        }
        invalidate();
        // Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    /**
     * 接口回调
     */
    public interface DrawListener {
        /**
         * Gets true after a touch-down, and false after clearDrawing(true) or when an undo removes
         * the last stroke.
         */
        void onDirtyChanged(boolean hasSign);

        /**
         * Gets false with a null path when nothing is drawn, false with the target path when the
         * file cannot be opened, and true with the written path otherwise.
         */
        void onExported(boolean saved, String path);
    }

    /**
     * 控制是否显示签名提示文字
     *
     * @param drawTipVisible 提示文字的可见性
     */
    public void setDrawTipVisible(int drawTipVisible) {
        this.drawTipVisible = drawTipVisible;
    }

    /**
     * 设置回调接口
     *
     * @param listener 回调接口
     */
    public void setListener(DrawListener listener) {
        this.listener = listener;
    }
}
