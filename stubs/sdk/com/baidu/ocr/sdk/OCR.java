// Stand-in for Baidu OCR's OCR: there is no recognition service here, so every request answers onError.
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.BankCardParams;
import com.baidu.ocr.sdk.model.BankCardResult;

public class OCR {

    private static final OCR INSTANCE = new OCR();

    public static OCR getInstance() {
        return INSTANCE;
    }

    /** Answers later on the main thread with an OCRError: the OCR service cannot be reached. */
    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context,
                                        String ak, String sk) {
        fail(listener);
    }

    /** Recognises nothing: answers onError like initAccessTokenWithAkSk. */
    public void recognizeBankCard(BankCardParams params, OnResultListener<BankCardResult> listener) {
        fail(listener);
    }

    private static void fail(final OnResultListener<?> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new OCRError(OCRError.NETWORK_REQUEST_FAILED, "OCR service not available"));
            }
        });
    }
}
