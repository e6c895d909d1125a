/*
 * Shows a titled dialog with a QR code rendered on the device from a string via ZXing, plus an
 * optional cancel button. The Builder stores the title, QR content and cancel settings. build()
 * turns the content into a 500×500 black-and-white bitmap through createQrBitmap and then wires
 * the cancel button. All setters must be called before build().
 */
package com.weldero.msater.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码 显示弹窗
 */

public class QrCodeDialog extends Dialog {

    public QrCodeDialog(Context context) {
        super(context);
    }

    public QrCodeDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;
        private String title;
        private String qrContent;
        private String cancelText;
        private DialogInterface.OnClickListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Returns null for a null or empty string, for content ZXing cannot encode, and when the
         * bitmap cannot be allocated; the ImageView then simply shows no image.
         */
        public Bitmap createQrBitmap(String qrString) {
            try {
                if (qrString == null || "".equals(qrString) || qrString.length() < 1) {
                    return null;
                }
                Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
                // Forces UTF-8, so non-ASCII content such as Chinese text is encoded as UTF-8
                // bytes.
                hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
                BitMatrix byteMatrix = null;
                byteMatrix = new QRCodeWriter().encode(qrString,
                        BarcodeFormat.QR_CODE, 500, 500,
                        hst);
                // Row-major buffer: module (x, y) lands at y * 500 + x, so x = 3, y = 2 goes to
                // index 1003. Set modules become opaque black and all others opaque white.
                int[] pixels = new int[500 * 500];
                for (int y = 0; y < 500; y++) {
                    for (int x = 0; x < 500; x++) {
                        if (byteMatrix.get(x, y)) {
                            pixels[y * 500 + x] = 0xff000000;
                        } else {
                            pixels[y * 500 + x] = 0xffffffff;
                        }
                    }
                }
                // At ARGB_8888 this needs 500 * 500 * 4 = 1,000,000 bytes, on top of an int buffer
                // of the same size, which is why OutOfMemoryError is caught.
                Bitmap bitmap = Bitmap.createBitmap(500, 500,
                        Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, 500, 0, 0, 500, 500);
                return bitmap;
            } catch (WriterException e) {
                return null;
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        /**
         * set the cancel button text and its click listener
         */
        public Builder setCancelButton(String cancel, DialogInterface.OnClickListener listener){
            cancelText=cancel;
            cancelListener=listener;
            return this;
        }

        /**
         * set the title and the content encoded in the QR code
         */
        public Builder setTitleAndQrContent(String title, String qrContent) {
            this.title=title;
            this.qrContent=qrContent;
            return this;
        }

        /**
         * Create the dialog with the set up parameters
         */
        public QrCodeDialog build() {
            LayoutInflater inflater = null;
            try {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }
            // instantiate the dialog with the custom Theme
            final QrCodeDialog dialog = new QrCodeDialog(context, R.style.Dialog);
            //inflate the layout and set components state and text
            View layout = inflater.inflate(R.layout.dialog_qr_code, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.dialog_qr_code_title)).setText(title);
            ImageView img=(ImageView)layout.findViewById(R.id.dialog_qr_code_qc);
            Bitmap bitmap=createQrBitmap(qrContent);
            img.setImageBitmap(bitmap);
            // With no cancel text, the button is hidden entirely; text without a listener shows a
            // button that does nothing when tapped.
            if(cancelText!=null){
                ((TextView)layout.findViewById(R.id.dialog_qr_code_cancel)).setText(cancelText);
                if(cancelListener!=null){
                    ((TextView)layout.findViewById(R.id.dialog_qr_code_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE; the dialog is not dismissed
                            // here, but it is passed to the listener so that it can do so.
                            cancelListener.onClick(dialog,-2);
                        }
                    });
                }
            }else{
                layout.findViewById(R.id.dialog_qr_code_cancel).setVisibility(View.GONE);
            }
            dialog.setContentView(layout);

            return dialog;
        }
    }
}
