/*
 * Acts as a QR reader over a still picture rather than a live camera. Each time the screen
 * resumes, decode reads a fixed file in SignUtils.cacheDir. A code found there goes back to the
 * caller as the result and the screen closes. A miss shows a hint and leaves the screen open, so
 * the next resume reads the file again. The back button is the only other exit and reports a
 * cancel.
 */
package com.weldero.msater.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.weldero.msater.R;
import com.weldero.msater.utils.net.SignUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫描二维码. The camera is a device that is not here: what it "sees" is the picture file
 * SignUtils.cacheDir + "scan.jpg". A QR code found there is
 * returned with RESULT_OK and the extra "result" (its text); until then the page waits.
 */
public class MipcaActivityCapture extends Activity {

    private TextView hintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        hintText = (TextView) findViewById(R.id.capture_hint);
        findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once in onCreate, so a file written while another screen
        // was in front is picked up.
        String text = decode(SignUtils.cacheDir + "scan.jpg");
        if (text != null) {
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", text);
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
            finish();
        } else {
            hintText.setText("未发现二维码，请将二维码放入框内");
        }
    }

    /**
     * Returns the QR text, or null on any failure: no such file, an IOException while reading, a
     * stream BitmapFactory cannot turn into a bitmap, or no code found.
     */
    private static String decode(String path) {
        if (!new File(path).isFile()) {
            return null;
        }
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Holds one ARGB int per pixel, row by row, in the layout RGBLuminanceSource takes. A
        // 1000x800 picture needs 800,000 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing search the image more thoroughly. CHARACTER_SET makes it read the
        // code's bytes as UTF-8.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }
}
