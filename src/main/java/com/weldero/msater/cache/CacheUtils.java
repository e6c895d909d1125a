package com.weldero.msater.cache;

import android.content.Context;

import com.weldero.msater.utils.net.SignUtils;

import java.io.File;

/**
 * 缓存: the app's cache folders (internal and external). init makes sure they exist;
 * clearAllCache empties them and the app's own cache folder (SignUtils.cacheDir: the share picture).
 */
public class CacheUtils {

    public static void init(Context context) {
        context.getCacheDir().mkdirs();
        File external = context.getExternalCacheDir();
        if (external != null) {
            external.mkdirs();
        }
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        deleteContents(new File(SignUtils.cacheDir));
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
