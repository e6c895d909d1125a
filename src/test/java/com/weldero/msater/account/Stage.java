package com.weldero.msater.account;

import com.weldero.msater.start.Player;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts a test: the app's folders, the backend stand-in (from its seed, or from a changed copy of it), the device in Shenzhen. */
final class Stage {
    /**
     * SignUtils and Api fix their folders under external storage when first loaded, that is in the first test's
     * temporary folder, which Robolectric deletes after that test: made again before each test.
     */
    static void folders() {
        for (String dir : new String[]{SignUtils.imageDir, SignUtils.cacheDir, SignUtils.savePath, Api.detectDir.getPath()}) {
            new File(dir).mkdirs();
        }
    }

    interface Change {
        void apply(JSONObject seed) throws Exception;
    }

    static void set() {
        set(null);
    }

    /** The stand-in reads the seed named by -Dbackend.seed: a changed copy of seed.json for this test. */
    static void set(Change change) {
        folders();
        try {
            if (change != null) {
                JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/backend/seed.json").toPath()), StandardCharsets.UTF_8));
                change.apply(seed);
                File file = File.createTempFile("seed", ".json");
                file.deleteOnExit();
                Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
                System.setProperty("backend.seed", file.getPath());
            }
            Player.backend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.clearProperty("backend.seed");
        }
        Player.locate(22.5405, 113.9345, "深圳市");
    }
}
