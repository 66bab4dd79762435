package com.welberia.keplersconundrum;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: opens the start menu, does Android's part of creating
 * the animation's surface, lets it draw frames and saves the screen to target/start-menu.png.
 * Run by the README's start command, not by the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SplashActivity menu = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Bitmap shot = Host.frames(menu, menu.bg, 60);
        File png = new File("target/start-menu.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start menu after 60 frames: " + png.getAbsolutePath());
    }
}
