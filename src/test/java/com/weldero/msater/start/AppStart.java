package com.weldero.msater.start;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in, then the app from its launcher, then the steps of the file named by
 * -Dsteps (with none, it prints the launcher screen and saves it as -Dpng, default target/start.png).
 * Run: mvn test -Dtest=AppStart -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Player player = Player.started();
        String steps = System.getProperty("steps", "");
        if (steps.isEmpty()) {
            player.print().png(System.getProperty("png", "target/start.png"));
        } else {
            player.play(new File(steps));
        }
    }
}
