/*
 * Drives the Settings screen and the Sandbox under Robolectric to check that each switch changes
 * how the sandbox behaves or draws. Helpers open activities, tap a switch by finding its
 * preference among the list rows, place bodies with drags, and count pixels of one exact colour in
 * a rendered frame. Switch values are kept in default shared preferences, so a tick made inside a
 * test stays in force for every sandbox opened later in that test, which the looping tests rely
 * on.
 */
package com.welberia.keplersconundrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    static final String[] keys = {"largeBodies", "background", "trails", "combine"};

    @Before
    public void noHelp() {
        // Runs before each test and commits firstRun as false to default shared preferences, so
        // each activity opened afterwards finds that flag already cleared.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("firstRun", false).commit();
    }

    static Settings openSettings() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /** Taps the switch with the given key on the Settings screen. */
    static void tick(String key) {
        Settings settings = openSettings();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Compares by identity to find the row holding that exact preference object; a key
            // with no row clicks nothing.
            if (settings.findPreference(key) == list.getItemAtPosition(i)) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs any work the click posted to the main looper, so it has run before the caller goes
        // on.
        ShadowLooper.idleMainLooper();
    }

    static Sandbox sandbox() {
        return Robolectric.buildActivity(Sandbox.class).setup().get();
    }

    /** Two small bodies 120 px apart, one aimed fast upwards, run for the given frames. */
    static Bitmap runPair(Sandbox sandbox, int frames) {
        DrawingPanel panel = Sandbox.panel;
        Host.drag(panel, 100, 200, 120, 200);
        Host.drag(panel, 220, 200, 240, 200);
        Host.drag(panel, 220, 200, 220, 0);
        sandbox.findViewById(R.id.button2).performClick();
        return Host.frames(sandbox, panel, frames);
    }

    /**
     * Counts pixels whose full ARGB value equals the colour exactly, so blended or translucent
     * shades of it are not counted.
     */
    static int pixels(Bitmap shot, int color) {
        int count = 0;
        for (int x = 0; x < shot.getWidth(); x++) {
            for (int y = 0; y < shot.getHeight(); y++) {
                if (shot.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void showsTheFourSwitchesAndATickChangesTheSandbox() {
        Settings settings = openSettings();
        assertEquals(keys.length, settings.getListView().getCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(settings.findPreference(keys[i]), settings.getListView().getItemAtPosition(i));
        }
        int dot = Color.rgb(0xB0, 0xBE, 0xC5);
        // Before trails is ticked, 30 frames leave no pixel of this colour; after the tick at
        // least one must appear.
        assertEquals(0, pixels(runPair(sandbox(), 30), dot));
        tick("trails");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("trails", false));
        assertTrue(pixels(runPair(sandbox(), 30), dot) > 0);
    }

    @Test
    public void backReturnsToTheStartMenu() {
        Settings settings = openSettings();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void combineMergesCollidingBodiesAndOffStopsTheRun() {
        // Pass 0 runs with combine in its starting state and expects a merge, then ticks the
        // switch; pass 1 expects the two bodies to stay apart, both turned white and flagged as
        // collided.
        for (int run = 0; run < 2; run++) {
            Sandbox sandbox = sandbox();
            DrawingPanel panel = Sandbox.panel;
            Host.drag(panel, 60, 200, 160, 200);
            Host.drag(panel, 200, 200, 200, 330);
            sandbox.findViewById(R.id.button2).performClick();
            Host.frames(sandbox, panel, 1);
            if (run == 0) {
                assertEquals(1, panel.bodiesX.size());
                // The merged body's mass must be the two masses added: 0.5·60² + 0.5·90² = 1800 +
                // 4050 = 5850.
                assertEquals(0.5 * 60 * 60 + 0.5 * 90 * 90, panel.masses.get(0), 1e-9);
                assertFalse(panel.collided);
                tick("combine");
            } else {
                assertEquals(2, panel.bodiesX.size());
                assertTrue(panel.collided);
                assertEquals(Color.WHITE, (int) panel.colors.get(0));
                assertEquals(Color.WHITE, (int) panel.colors.get(1));
            }
        }
    }

    @Test
    public void largeBodiesLiftsTheRadiusCapOnlyWhileOn() {
        // The same 540 px drag must give radius 100 while the switch is off, 500 after the first
        // tick, and 100 again after the second tick turns it off.
        float[] caps = {100, 500, 100};
        for (int i = 0; i < caps.length; i++) {
            sandbox();
            Host.drag(Sandbox.panel, 10, 10, 10, 550);
            assertEquals(caps[i], Sandbox.panel.radii.get(0), 1e-9);
            if (i < 2) {
                tick("largeBodies");
            }
        }
    }

    @Test
    public void backgroundDrawsTheGridTiles() {
        int grid = Color.rgb(0x37, 0x47, 0x4F);
        assertEquals(0, pixels(runPair(sandbox(), 2), grid));
        tick("background");
        assertTrue(pixels(runPair(sandbox(), 2), grid) > 0);
    }
}
