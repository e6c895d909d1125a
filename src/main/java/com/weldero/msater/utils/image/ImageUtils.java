/*
 * Scales and decodes bitmaps and saves them as JPEG files in SignUtils.imageDir. Each save method
 * names its file "NOT&" plus a timestamp down to the millisecond plus ".jpg", creates the folder
 * if it is missing, and writes there. Each returns only the file name, not the directory, and does
 * so even when writing failed. saveBitmap and compressAndSave always recycle the bitmap they wrote
 * from, so callers must not reuse it. scaleToWidth keeps the aspect ratio, while scaleBitmap
 * stretches to an exact size.
 */
package com.weldero.msater.utils.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.weldero.msater.utils.net.SignUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils {
    /**
     * 图片按比例大小压缩
     */
    public static Bitmap scaleToWidth(Bitmap image, int width) {
        // One factor, width / w, is used for both axes, so the aspect ratio is kept. For example,
        // 1080x720 scaled to width 540 gives 0.5 and a 540x360 result. On OutOfMemoryError the
        // input is returned unscaled.
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            Matrix matrix = new Matrix();
            float scale = (float) width / w;
            matrix.postScale(scale, scale); // 长和宽放大缩小的比例
            return Bitmap.createBitmap(image, 0, 0, w, h, matrix, true);
        } catch (OutOfMemoryError e) {
            return image;
        }

    }

    /**
     * Decodes the picked image behind uri and closes its stream; null if it cannot be opened or read.
     */
    public static Bitmap decodeUri(ContentResolver resolver, Uri uri) {
        try {
            InputStream in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    public static String saveBitmap(Bitmap bm) {
        String mName = null;
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        // Two saves within the same millisecond get the same name, and the later one overwrites
        // the earlier file.
        mName = "NOT&" + timeStampFormat.format(new Date());
        mName = mName + ".jpg";
        File folder = new File(SignUtils.imageDir);
        if (!folder.exists()) {
            // mkdir creates only the last directory level, so the parent directory has to exist
            // already.
            folder.mkdir();
        }
        try {

            // The bm passed in is recycled in the finally block on every path, including success.
            FileOutputStream out = new FileOutputStream(SignUtils.imageDir + mName);
            if (out != null) {
                try {
                    bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
                System.gc();
            }
        } catch (OutOfMemoryError e) {
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
                System.gc();
            }
        } finally {
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
                System.gc();
            }

        }
        return mName;
    }

    /**
     * 压缩图片尺寸并保存
     */
    public static String compressAndSave(Bitmap oldBm, int newWidth, int newHeight) {
        String mName = null;
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        mName = "NOT&" + timeStampFormat.format(new Date());
        mName = mName + ".jpg";
        File folder = new File(SignUtils.imageDir);
        if (!folder.exists()) {
            folder.mkdir();
        }
        Bitmap newBm = null;
        // Once scaling has run, the scaled bitmap is the one recycled, not the original
        Bitmap toRecycle = oldBm;
        try {
            // The stream is opened before scaling, so if opening fails, toRecycle is still oldBm
            // and the original is recycled.
            FileOutputStream out = new FileOutputStream(SignUtils.imageDir + mName);
            if (out != null) {
                try {
                    newBm = scaleBitmap(oldBm, newWidth, newHeight);
                    toRecycle = newBm;
                    // Quality is 60 here, against 50 in the other two savers.
                    newBm.compress(Bitmap.CompressFormat.JPEG, 60, out);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            if (toRecycle != null && !toRecycle.isRecycled()) {
                toRecycle.recycle();
                System.gc();
            }
        } catch (OutOfMemoryError e) {
            if (toRecycle != null && !toRecycle.isRecycled()) {
                toRecycle.recycle();
                System.gc();
            }
        } finally {
            // After a successful scale only the scaled copy is recycled, and oldBm stays with the
            // caller.
            if (toRecycle != null && !toRecycle.isRecycled()) {
                toRecycle.recycle();
                System.gc();
            }
        }
        return mName;
    }

    public static String saveSampledFile(String filePath) {
        String mName = null;
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        mName = "NOT&" + timeStampFormat.format(new Date());
        mName = mName + ".jpg";
        File folder = new File(SignUtils.imageDir);
        if (!folder.exists()) {
            folder.mkdir();
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The decoder rounds inSampleSize down to a power of two, so 5 acts as 4. For example,
            // a 4000x3000 file decodes to about 1000x750.
            options.inSampleSize = 5;
            Bitmap bm = BitmapFactory.decodeFile(filePath, options);
            FileOutputStream out = new FileOutputStream(SignUtils.imageDir + mName);
            if (out != null) {
                try {
                    bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
                } finally {
                    out.close();
                }
            }
            // Recycling happens only after a successful write; when an exception is thrown, the
            // decoded bitmap is left for the garbage collector.
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
                System.gc();
            }
        } catch (Exception | OutOfMemoryError ignored) {

        }
        return mName;
    }

    public static Bitmap scaleBitmap(Bitmap image, int width, int height) {
        // Each axis gets its own factor, so the aspect ratio can change. For example, 800x600 to
        // 400x400 gives 0.5 and about 0.667. Returns null on OutOfMemoryError.
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            Matrix matrix = new Matrix();
            float scaleW = (float) width / w;
            float scaleH = (float) height / h;
            matrix.postScale(scaleW, scaleH); // 长和宽放大缩小的比例
            return Bitmap.createBitmap(image, 0, 0, w, h, matrix, true);
        } catch (OutOfMemoryError e) {
            return null;
        }

    }
}
