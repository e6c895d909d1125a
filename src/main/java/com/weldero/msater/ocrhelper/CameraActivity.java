/*
 * Produces a JPEG for a caller that started this screen for a result. onCreate reads the two
 * extras and wires the two buttons: the shutter runs takePicture, and the other button cancels.
 * takePicture reads an existing image from the shared cache folder of SignUtils, or draws a blank
 * card-shaped bitmap, then writes it to the requested path and returns RESULT_OK with contentType.
 * Every branch calls setResult and then finish, so each button press ends the screen with one
 * result.
 */
package com.weldero.msater.ocrhelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weldero.msater.R;
import com.weldero.msater.utils.net.SignUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 拍照. Extras: "outputFilePath" (where the JPEG goes) and "contentType" (returned as is with
 * RESULT_OK). The camera is a device that is not here: the shutter writes what it "sees", the picture
 * file SignUtils.cacheDir + "scan.jpg" (as the QR scanner), or else a plain card-sized picture.
 */
public class CameraActivity extends Activity implements View.OnClickListener {

    private String outputFilePath;
    private String contentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Both extras may be absent. A missing outputFilePath is only caught when the shutter is
        // pressed; a missing contentType leaves the default hint and comes back as null.
        outputFilePath = getIntent().getStringExtra("outputFilePath");
        contentType = getIntent().getStringExtra("contentType");
        if ("bankCard".equals(contentType)) {
            ((TextView) findViewById(R.id.camera_hint)).setText("请将银行卡放入框内");
        }
        findViewById(R.id.camera_take_picture).setOnClickListener(this);
        findViewById(R.id.camera_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only two buttons get this listener, so any click other than the shutter is the cancel
        // button and ends with RESULT_CANCELED.
        if (v.getId() == R.id.camera_take_picture) {
            takePicture();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void takePicture() {
        if (outputFilePath == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // decodeFile gives null when the file is missing or is not an image, which falls through
        // to the drawn picture, so there is always a bitmap to write.
        Bitmap picture = BitmapFactory.decodeFile(SignUtils.cacheDir + "scan.jpg");
        if (picture == null) {
            picture = plainPicture();
        }
        File output = new File(outputFilePath);
        // Missing folders are created first, because FileOutputStream cannot create a file in a
        // directory that does not exist. A bare file name has no parent and skips this step.
        if (output.getParentFile() != null) {
            output.getParentFile().mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(output);
            // Quality 90 is on the 0–100 JPEG scale.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        // contentType is echoed back so the caller can tell which kind of capture, such as
        // bankCard, this result answers.
        data.putExtra("contentType", contentType);
        setResult(RESULT_OK, data);
        finish();
    }

    private static Bitmap plainPicture() {
        // 856 by 540 pixels keeps the proportions of a bank card. The white rectangle leaves a 40
        // pixel grey border on every side (816 = 856 − 40, 500 = 540 − 40).
        Bitmap bitmap = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(40, 40, 816, 500, paint);
        return bitmap;
    }
}
