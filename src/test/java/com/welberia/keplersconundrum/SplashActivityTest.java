/*
 * Checks the start menu under Robolectric: its background panel opens with two differently
 * coloured bodies that move from the first frames and draws them on a fresh canvas. Each of three
 * buttons starts its screen and finishes the menu, and bodies that touch turn white and stop.
 */
package com.welberia.keplersconundrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static SplashActivity open() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Direction in radians, from -π to π, of the line from body 0 to body 1; orbiting turns it, so
     * a change shows motion.
     */
    private static double angle(SplashPanel bg) {
        return Math.atan2(bg.bodiesY.get(1) - bg.bodiesY.get(0), bg.bodiesX.get(1) - bg.bodiesX.get(0));
    }

    @Test
    public void menuOpensWithTwoBodiesThatOrbitAtOnce() {
        SplashActivity menu = open();
        assertEquals(2, menu.bg.bodiesX.size());
        assertNotEquals(menu.bg.colors.get(0), menu.bg.colors.get(1));
        double before = angle(menu.bg);
        Host.frames(menu, menu.bg, 10);
        // With delta 0.01 the angle must change by more than 0.01 radians over 10 frames.
        assertNotEquals(before, angle(menu.bg), 0.01);
        assertFalse(menu.bg.collided);
    }

    /**
     * Only this test renders real pixels; it draws the panel into a bitmap of the view's size and
     * reads the pixel under body 0's centre, truncated to whole pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAnimationDrawsOnTheFreshCanvasThatTheRendererGivesIt() {
        SplashPanel bg = open().bg;
        Bitmap shot = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        bg.draw(new Canvas(shot));
        assertEquals((int) bg.colors.get(0), shot.getPixel(bg.bodiesX.get(0).intValue(), bg.bodiesY.get(0).intValue()));
    }

    @Test
    public void eachButtonOpensItsScreenAndFinishesTheMenu() {
        int[] buttons = {R.id.imageView2, R.id.imageView3, R.id.imageView4};
        Class<?>[] screens = {Sandbox.class, ChallengeLauncher.class, Settings.class};
        for (int i = 0; i < buttons.length; i++) {
            SplashActivity menu = open();
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void touchingBodiesCollideAndFreeze() {
        SplashActivity menu = open();
        // Places body 1 40 px right of body 0 so a single frame finds them colliding.
        menu.bg.bodiesX.set(1, menu.bg.bodiesX.get(0) + 40);
        Host.frames(menu, menu.bg, 1);
        assertTrue(menu.bg.collided);
        assertEquals(Color.WHITE, (int) menu.bg.colors.get(0));
        assertEquals(Color.WHITE, (int) menu.bg.colors.get(1));
        double x = menu.bg.bodiesX.get(1);
        Host.frames(menu, menu.bg, 3);
        assertEquals(x, menu.bg.bodiesX.get(1), 0);
    }
}
