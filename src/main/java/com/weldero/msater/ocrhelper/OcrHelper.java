/*
 * Sends an image file to the OCR SDK's bank card recognition and reports one string to the
 * caller's listener. That string is the card number, or the fixed failure text on an SDK error, a
 * null result or a blank number. The listener is called from the SDK's result callbacks.
 */
package com.weldero.msater.ocrhelper;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.BankCardParams;
import com.baidu.ocr.sdk.model.BankCardResult;

import java.io.File;

/**
 * 文字识别: hands a photo to Baidu OCR. The listener gets the card number, or "扫描失败" when
 * nothing was recognised.
 */
public class OcrHelper {

    public interface OcrResultListener {
        void onResult(String result);
    }

    private static final String FAILED = "扫描失败";

    public static void recognizeBankCard(String filePath, final OcrResultListener listener) {
        BankCardParams params = new BankCardParams();
        params.setImageFile(new File(filePath));
        OCR.getInstance().recognizeBankCard(params, new OnResultListener<BankCardResult>() {
            @Override
            public void onResult(BankCardResult result) {
                // A number made only of whitespace counts as nothing recognised; a real number is
                // passed on untrimmed.
                String number = result != null ? result.getBankCardNumber() : null;
                listener.onResult(number == null || number.trim().length() == 0 ? FAILED : number);
            }

            @Override
            public void onError(OCRError error) {
                listener.onResult(FAILED);
            }
        });
    }
}
