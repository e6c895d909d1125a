/*
 * Builds an ACTION_VIEW intent for a local file path. getOpenFileIntent asks mimeTypeOf for a type
 * based on the extension. It asks toUri for a content URI from the app's FileProvider, which falls
 * back to a file URI when the app context is unset or the provider rejects the file.
 * createOpenFileIntent is another name for the same call.
 */
package com.weldero.msater.utils;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.weldero.msater.base.BaseApplication;

import java.io.File;
import java.util.Locale;

/**
 * 打开本地文件: a VIEW intent for a file, typed from its extension (a .pdf opens as
 * application/pdf). The file is shared through the app's FileProvider.
 */
public class FileIntents {

    public static Intent getOpenFileIntent(String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the intent; the read grant lets the receiving
        // app open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(toUri(file), mimeTypeOf(file.getName()));
        return intent;
    }

    public static Intent createOpenFileIntent(String path) {
        return getOpenFileIntent(path);
    }

    private static String mimeTypeOf(String name) {
        // lastIndexOf takes the final extension, so "report.final.PDF" gives "pdf" after
        // lowercasing.
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Keeps PDFs typed when the platform table has no entry for them.
            if (type == null && extension.equals("pdf")) {
                type = "application/pdf";
            }
        }
        return type != null ? type : "*/*";
    }

    private static Uri toUri(File file) {
        if (BaseApplication.appContext != null) {
            try {
                // The authority must match a FileProvider declared by the app, or getUriForFile
                // throws.
                return FileProvider.getUriForFile(BaseApplication.appContext, "com.weldero.msater.ffileprovider", file);
            } catch (IllegalArgumentException e) {
                // the file lies outside the provider's paths
            }
        }
        // Reached when no app context is set or the provider refuses the file.
        return Uri.fromFile(file);
    }
}
