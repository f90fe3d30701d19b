package com.lannora.dictroid;

import com.lannora.dictroid.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): launches the app on a fresh device as its user does, lets it
 * run its own start-up, prints what the screen then shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost.newProcess();
        AndroidHost host = new AndroidHost();
        host.launch();
        host.run(60000);
        System.out.println("=== Screen: " + host.top().getClass().getSimpleName() + " ===");
        System.out.println(host.screenText());
        File png = host.screenshot(new File("target/screenshot.png"));
        System.out.println("=== Screenshot: " + png.getAbsolutePath() + " ===");
    }
}
