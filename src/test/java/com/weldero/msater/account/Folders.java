package com.weldero.msater.account;

import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;

import java.io.File;

/**
 * SignUtils and Api fix their folders under external storage when first loaded, that is in the first test's
 * temporary folder, which Robolectric deletes after that test: made again before each test that writes there.
 */
final class Folders {
    static void make() {
        for (String dir : new String[]{SignUtils.imageDir, SignUtils.cacheDir, SignUtils.savePath, Api.detectDir.getPath()}) {
            new File(dir).mkdirs();
        }
    }
}
