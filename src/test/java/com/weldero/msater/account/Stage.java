package com.weldero.msater.account;

import com.weldero.msater.start.Player;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts a test: the backend stand-in from a changed copy of its seed, the device in Shenzhen. */
final class Stage {
    interface Change {
        void apply(JSONObject seed) throws Exception;
    }

    static void set(Change change) {
        try {
            // the stand-in reads the seed that -Dbackend.seed names
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/backend/seed.json").toPath()), StandardCharsets.UTF_8));
            change.apply(seed);
            File file = File.createTempFile("seed", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("backend.seed", file.getPath());
            Player.backend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.clearProperty("backend.seed");
        }
        Player.locate(22.5405, 113.9345, "深圳市");
    }
}
