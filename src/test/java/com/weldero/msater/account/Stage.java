package com.weldero.msater.account;

import com.weldero.msater.start.Player;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;

import org.json.JSONObject;
import org.junit.Assert;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts a test: the app's folders, the backend stand-in (from its seed or a changed copy of it), the device in Shenzhen. */
final class Stage {
    interface Change {
        void apply(JSONObject seed) throws Exception;
    }

    static void set() {
        set(null);
    }

    static void set(Change change) {
        // SignUtils and Api fix their folders when first loaded, in the first test's temporary folder, which goes with it
        for (String dir : new String[]{SignUtils.imageDir, SignUtils.cacheDir, SignUtils.savePath, Api.detectDir.getPath()}) {
            new File(dir).mkdirs();
        }
        try {
            if (change != null) {   // the stand-in reads the seed that -Dbackend.seed names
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


    /** The screen shows each of these texts. */
    static void sees(Player p, String... texts) {
        for (String t : texts) {
            Assert.assertTrue(p.screen(), p.screen().contains(t));
        }
    }
}
