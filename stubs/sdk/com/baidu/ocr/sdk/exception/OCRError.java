// Stand-in for Baidu OCR's OCRError: an error code and message.
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {

    /** The SDK's code for a network failure. */
    public static final int NETWORK_REQUEST_FAILED = 283504;

    private final int errorCode;

    public OCRError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
