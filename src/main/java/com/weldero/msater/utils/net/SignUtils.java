/*
 * Holds the app's storage folder paths and photo file locations, plus an MD5 helper for request
 * signatures. The static folder fields are set when the class first loads: folder creates each
 * directory under a fixed root on external storage and returns its path. The photo file getters
 * return fixed names inside the app's private files directory and create nothing. sign and
 * getSignature are other names for md5.
 */
package com.weldero.msater.utils.net;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;

/**
 * 签名与文件路径: request signatures (lowercase MD5 hex) and the folders and photo files the app
 * writes. Every folder ends with "/" so that a file name can be appended.
 */
public class SignUtils {

    /**
     * Computed at class load, so every folder below depends on external storage being reachable at
     * that moment.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/msater/";
    //拍照、压缩后的图片
    public static String imageDir = folder("image");
    /**
     * FilePath and photoDirectory start as the same string as imageDir; reassigning one field does
     * not change the others.
     */
    public static String FilePath = imageDir;
    public static String photoDirectory = imageDir;
    //签名图片与协议
    public static String savePath = folder("sign");
    //下载的合同
    public static String DOWNLOAD_DIR = folder("download");
    //二维码等缓存
    public static String cacheDir = folder("cache");

    private static String folder(String name) {
        File dir = new File(ROOT + name);
        // The result of mkdirs is ignored, so a folder that already exists or cannot be made still
        // yields its path.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public static String md5(String text) {
        try {
            // UTF-8 bytes make the digest independent of the platform charset; "abc" hashes to
            // 900150983cd24fb0d6963f7d28e17f72.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0–255 so that %02x prints two
                // digits, e.g. byte −1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // The checked exceptions become one unchecked exception, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String sign(String text) {
        return md5(text);
    }

    public static String getSignature(String text) {
        return md5(text);
    }

    private static File file(Context context, String name) {
        // These files live in the app's internal files directory, so reading and writing them
        // needs no storage permission.
        return new File(context.getFilesDir(), name);
    }

    public static File getIdCardFrontFile(Context context) {
        return file(context, "idcard_front.jpg");
    }

    public static File getIdCardBackFile(Context context) {
        return file(context, "idcard_back.jpg");
    }

    public static File getIdCardReverseFile(Context context) {
        return getIdCardBackFile(context);
    }

    public static File getElectricianCertFile(Context context) {
        return file(context, "cert_electrician.jpg");
    }

    public static File getLocksmithCertFile(Context context) {
        return file(context, "cert_locksmith.jpg");
    }

    public static File getOcrIdCardFile(Context context) {
        return file(context, "ocr_idcard.jpg");
    }

    public static File getCompanyPhotoFile(Context context) {
        return file(context, "company_license.jpg");
    }

    public static File getCameraOutputFile(Context context) {
        return file(context, "camera_output.jpg");
    }
}
