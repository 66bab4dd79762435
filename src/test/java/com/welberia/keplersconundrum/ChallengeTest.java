/*
 * Robolectric tests that choose the first challenge through the real launcher and then drive the
 * Challenge screen. Bodies are placed with Host drags, and frames are drawn with Host.frames.
 * Assertions read Challenge's static state and the panel's fields directly, alongside label texts
 * and colours.
 */
package com.welberia.keplersconundrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    Challenge challenge;
    ChallengePanel panel;

    /** Chooses the first challenge (2 bodies, mass 2000, 10 s) and opens the screen it starts. */
    @Before
    public void chooseTheFirstChallenge() {
        ChallengeLauncher launcher = Robolectric.buildActivity(ChallengeLauncher.class).setup().get();
        // Clicking row 0 must launch Challenge and finish the launcher. The captured intent is
        // then used to build the Challenge activity.
        shadowOf(launcher.getListView()).performItemClick(0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Challenge.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        challenge = Robolectric.buildActivity(Challenge.class, started).setup().get();
        // The panel is read from Challenge's static field, which onCreate sets.
        panel = Challenge.panel;
    }

    TextView view(int id) {
        return (TextView) challenge.findViewById(id);
    }

    void tap(int id) {
        challenge.findViewById(id).performClick();
        // Idling the main looper lets work posted by the click, such as dialogs, run before the
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Places a body at (x, y) by dragging 100 px to the right: radius 60, mass 1800. */
    void place(float x, float y) {
        Host.drag(panel, x, y, x + 100, y);
    }

    @Test
    public void theChosenGoalIsShown() {
        assertEquals(2, Challenge.minBodies);
        assertEquals(2000, Challenge.minMass, 0);
        assertEquals(10, Challenge.minTime, 0);
        assertEquals("Goal: " + Challenge.goal(2, 2000, 10), view(R.id.goalText).getText().toString());
    }

    @Test
    public void sizeAndMassTurnGreenWhenTheirGoalsAreMet() {
        // One body gives 1 < 2 bodies and mass 1800 < 2000, so both labels stay white. A second
        // body gives 2 bodies and mass 3600, which meets both goals and turns them green.
        place(60, 200);
        assertEquals("System Size: 1 body", view(R.id.sizeText).getText().toString());
        assertEquals("System Mass: 1800.0", view(R.id.massText).getText().toString());
        assertEquals(Color.WHITE, view(R.id.sizeText).getCurrentTextColor());
        assertEquals(Color.WHITE, view(R.id.massText).getCurrentTextColor());
        place(260, 200);
        assertEquals("System Size: 2 bodies", view(R.id.sizeText).getText().toString());
        assertEquals(Color.GREEN, view(R.id.sizeText).getCurrentTextColor());
        assertEquals(Color.GREEN, view(R.id.massText).getCurrentTextColor());
        assertTrue(Challenge.metBodies && Challenge.metMass);
    }

    @Test
    public void meetingAllThreeGoalsIsToldOnceAndEndsTheRun() throws InterruptedException {
        // The goal time is lowered after the screen is created, so the 300 ms sleep between two
        // frames is enough to meet it.
        Challenge.minTime = 0.2;
        place(60, 200);
        place(260, 200);
        tap(R.id.startPauseButton);
        Host.frames(challenge, panel, 1);
        Thread.sleep(300);
        Host.frames(challenge, panel, 1);
        assertTrue(Challenge.metTime);
        assertEquals(Color.GREEN, view(R.id.stabilityText).getCurrentTextColor());
        // More frames while all goals stay met must still leave exactly one dialog shown, which
        // checks the won guard.
        Host.frames(challenge, panel, 5);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Challenge complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(panel.startSim);
        assertEquals("Start", view(R.id.startPauseButton).getText().toString());
    }

    @Test
    public void aNewBodyDrawnNearAnAimedOneLeavesItInPlace() throws InterruptedException {
        place(100, 200);
        // Aims the first body upward. The second drag then draws a new body from (100, 400)
        // towards it, and the asserts check that the first body stayed at y 200.
        Host.drag(panel, 100, 200, 100, 150);
        Thread.sleep(510);
        Host.drag(panel, 100, 400, 100, 230);
        assertEquals(200, panel.bodiesY.get(0), 1e-9);
        assertEquals(100, panel.radii.get(1), 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theGridMovesWithTheBodiesAndDrawsOnTheRenderersFreshCanvas() {
        place(60, 200);
        place(260, 200);
        // Aims the second body 50 px up, giving momentum 1800 * -50 = -90000 over a total mass of
        // 3600, which is the drift used in the bgY assertion below.
        Host.drag(panel, 260, 200, 260, 150);
        Bitmap shot = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the panel straight into a bitmap needs native graphics mode. The pixel at the
        // first body's centre must be that body's colour.
        panel.draw(new Canvas(shot));
        assertEquals((int) panel.colors.get(0), shot.getPixel(60, 200));
        tap(R.id.startPauseButton);
        Host.frames(challenge, panel, 5);
        // The first frame brings the centre of mass from y 200 to mid-screen; each later frame
        // takes back its drift of -90000 / 3600 px/s.
        assertEquals(panel.screenh / 2 - 200 + 4 * 25 * panel.deltat, panel.bgY, 1e-6);
    }

    @Test
    public void anEscapedBodyKeepsItsSpeedAndLeavesTheCount() {
        place(60, 200);
        // The first drag places a body at (260, 200). The second drag starts on that body and aims
        // it 50 px down, matching the 50 px/s checked at the end.
        Host.drag(panel, 260, 200, 260, 250);
        Host.drag(panel, 260, 200, 260, 250);
        tap(R.id.startPauseButton);
        // Moving the body five screen widths away makes the next frame treat it as escaped, so the
        // size label counts only one body.
        panel.bodiesX.set(1, panel.getWidth() * 5.0);
        Host.frames(challenge, panel, 1);
        assertEquals("System Size: 1 body", view(R.id.sizeText).getText().toString());
        assertEquals(panel.screenh / 2 + 50 * panel.deltat, panel.bodiesY.get(1), 1e-6);
    }

    @Test
    public void theClockCountsRunningTimeOnly() throws InterruptedException {
        place(60, 200);
        place(260, 200);
        // The wait before starting must not count, because the clock starts at the start tap; so
        // stabTime stays below 500 after the 600 ms sleep.
        Thread.sleep(600);
        tap(R.id.startPauseButton);
        Host.frames(challenge, panel, 1);
        assertTrue(Challenge.stabTime < 500);
        tap(R.id.startPauseButton);
        // Time spent paused must not count either, so after restarting, the clock is still below
        // 500.
        Thread.sleep(600);
        tap(R.id.startPauseButton);
        Host.frames(challenge, panel, 1);
        assertTrue(Challenge.stabTime < 500);
    }

    @Test
    public void aCollisionStopsTheClockAndTurnsItRed() throws InterruptedException {
        place(60, 200);
        // The second body is drawn close enough to the first that the first frame records a
        // collision.
        Host.drag(panel, 200, 200, 200, 330);
        tap(R.id.startPauseButton);
        Host.frames(challenge, panel, 1);
        assertTrue(panel.collided);
        assertEquals(Color.RED, view(R.id.stabilityText).getCurrentTextColor());
        // After a collision the clock is frozen: a wait and two more frames leave stabTime
        // unchanged.
        double clock = Challenge.stabTime;
        Thread.sleep(50);
        Host.frames(challenge, panel, 2);
        assertEquals(clock, Challenge.stabTime, 0);
        // A start tap after a collision is refused.
        tap(R.id.startPauseButton);
        assertFalse(panel.startSim);
    }

    @Test
    public void clearEmptiesTheFieldAndTrashingTheLastBodyAsksToo() throws InterruptedException {
        place(60, 200);
        place(260, 200);
        tap(R.id.clearButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, panel.bodiesX.size());
        assertEquals(0, Challenge.mass, 0);
        assertFalse(Challenge.metBodies || Challenge.metMass);
        assertEquals("System Mass: 0.0", view(R.id.massText).getText().toString());
        assertEquals(Color.WHITE, view(R.id.sizeText).getCurrentTextColor());

        // Old dialogs are forgotten, so the final title check sees only a dialog raised by the
        // trash.
        ShadowAlertDialog.reset();
        place(60, 200);
        // A long press, a small move and a drop on the top-right corner move the only body into
        // the trash. Trashing the last body raises the same Confirm clear dialog as the button.
        Host.touch(panel, MotionEvent.ACTION_DOWN, 60, 200);
        Thread.sleep(510);
        Host.touch(panel, MotionEvent.ACTION_MOVE, 65, 200);
        Host.touch(panel, MotionEvent.ACTION_MOVE, panel.getWidth() - 10, 10);
        Host.touch(panel, MotionEvent.ACTION_UP, panel.getWidth() - 10, 10);
        assertEquals(0, panel.bodiesX.size());
        assertEquals("Confirm clear", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void backLeavesForTheStartMenu() {
        // Back must open the start menu and finish this screen.
        challenge.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SplashActivity.class.getName(), shadowOf(challenge).getNextStartedActivity().getComponent().getClassName());
        assertTrue(challenge.isFinishing());
    }
}
