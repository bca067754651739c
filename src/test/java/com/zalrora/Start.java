package com.zalrora;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): launches MainActivity as a phone's launcher would, follows it to the screen
 * it opens, prints that screen's name and writes a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity main = AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity screen = AppHost.follow(main);
        System.out.println("Opened: " + screen.getClass().getSimpleName());
        File png = new File("target/start.png");
        AppHost.png(screen, png);
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
