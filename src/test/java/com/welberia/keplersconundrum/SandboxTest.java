/*
 * Robolectric tests for the Sandbox screen and its DrawingPanel, driven by Host touches and
 * frames. The tests identify the buttons by behaviour: button1 clears, button2 starts or pauses,
 * button3 edits or resets, button4 saves or loads, button5 cycles the followed centre and button6
 * shows help. Saved systems are files in the app's files directory. Each test begins with firstRun
 * set false, so no help dialog opens on start.
 */
package com.welberia.keplersconundrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SandboxTest {

    Sandbox sandbox;
    DrawingPanel panel;

    @Before
    public void openWithoutHelp() {
        // With firstRun false the help dialog is not shown when the screen opens, which keeps
        // getLatestAlertDialog free for the dialogs under test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("firstRun", false).commit();
        open();
    }

    /**
     * Builds a fresh activity and re-reads the static panel, because each Sandbox replaces it.
     */
    void open() {
        sandbox = Robolectric.buildActivity(Sandbox.class).setup().get();
        panel = Sandbox.panel;
    }

    void tap(int id) {
        sandbox.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    String text(int id) {
        return ((TextView) sandbox.findViewById(id)).getText().toString();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Places a body at (x, y) by dragging 100 px to the right: radius 60. */
    void place(float x, float y) {
        Host.drag(panel, x, y, x + 100, y);
    }

    /**
     * The 510 ms hold makes the press long before any movement. The 5 px move then picks up the
     * body, and the second move and lift drop it at the target.
     */
    void longPressAndDrop(float x, float y, float toX, float toY) throws InterruptedException {
        Host.touch(panel, MotionEvent.ACTION_DOWN, x, y);
        Thread.sleep(510);
        Host.touch(panel, MotionEvent.ACTION_MOVE, x + 5, y);
        Host.touch(panel, MotionEvent.ACTION_MOVE, toX, toY);
        Host.touch(panel, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * button4 reads Save when bodies exist. The save dialog's view is the EditText that takes the
     * name.
     */
    void saveAs(String name) {
        tap(R.id.button4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void dragPlacesABodyWhoseRadiusSetsItsMass() {
        place(100, 200);
        assertEquals(1, panel.bodiesX.size());
        assertEquals(60, panel.radii.get(0), 1e-9);
        // Mass is half the radius squared: 0.5 * 60 * 60 = 1800.
        assertEquals(0.5 * 60 * 60, panel.masses.get(0), 1e-9);
        // Once a body exists, button4 changes from Load to Save.
        assertEquals("Save", text(R.id.button4));
    }

    @Test
    public void dragFromABodyAimsIt() {
        place(100, 200);
        // The drag runs from the body's centre to (130, 160), an offset of (30, -40). Momentum is
        // mass times offset, 1800 * 30 and 1800 * -40, and the arrow ends where the drag ended.
        Host.drag(panel, 100, 200, 130, 160);
        assertEquals(1800 * 30, panel.pX.get(0), 1e-9);
        assertEquals(1800 * -40, panel.pY.get(0), 1e-9);
        assertEquals(130, panel.vectorEndsX.get(0), 1e-9);
        assertEquals(160, panel.vectorEndsY.get(0), 1e-9);
    }

    @Test
    public void aNewBodyDrawnNearAnAimedOneLeavesItInPlace() throws InterruptedException {
        place(100, 200);
        Host.drag(panel, 100, 200, 100, 150);
        Thread.sleep(510);
        // A new body is drawn from (100, 400) towards the aimed first body. The first body must
        // stay at y 200, and the new one's radius is checked at 100.
        Host.drag(panel, 100, 400, 100, 230);
        assertEquals(200, panel.bodiesY.get(0), 1e-9);
        assertEquals(100, panel.radii.get(1), 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePanelDrawsOnTheFreshCanvasThatTheRendererGivesIt() {
        place(60, 200);
        Bitmap shot = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(shot));
        assertEquals((int) panel.colors.get(0), shot.getPixel(60, 200));
    }

    @Test
    public void longPressMovesABodyAndTheTrashDeletesIt() throws InterruptedException {
        place(100, 300);
        place(100, 150);
        // The lower body moves to (150, 350). Trashing it leaves the other body at y 150 with no
        // dialog, and only trashing the last body asks to clear.
        longPressAndDrop(100, 300, 150, 350);
        assertEquals(150, panel.bodiesX.get(0), 1e-9);
        assertEquals(350, panel.bodiesY.get(0), 1e-9);
        longPressAndDrop(150, 350, panel.getWidth() - 10, 10);
        assertEquals(1, panel.bodiesX.size());
        assertEquals(150, panel.bodiesY.get(0), 1e-9);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        longPressAndDrop(100, 150, panel.getWidth() - 10, 10);
        assertEquals(0, panel.bodiesX.size());
        assertEquals("Confirm clear", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void startRunsGravityAndPauseStopsIt() {
        place(60, 200);
        place(260, 200);
        tap(R.id.button2);
        assertEquals("Pause", text(R.id.button2));
        // Five frames of gravity must bring the two bodies closer than their starting gap.
        double gap = panel.bodiesX.get(1) - panel.bodiesX.get(0);
        Host.frames(sandbox, panel, 5);
        assertTrue(panel.bodiesX.get(1) - panel.bodiesX.get(0) < gap);
        assertEquals("System Size: 2 bodies", text(R.id.textView1));
        assertTrue(text(R.id.fps).endsWith(" FPS"));
        tap(R.id.button2);
        assertEquals("Start", text(R.id.button2));
        // While paused, frames leave the positions unchanged.
        double x = panel.bodiesX.get(0);
        Host.frames(sandbox, panel, 3);
        assertEquals(x, panel.bodiesX.get(0), 0);
    }

    @Test
    public void editRestoresTheBodiesAndArrowsFromBeforeTheRun() {
        place(60, 200);
        place(260, 200);
        Host.drag(panel, 260, 200, 260, 150);
        tap(R.id.button2);
        Host.frames(sandbox, panel, 5);
        // The grid moves with the bodies: the first frame brings the centre of mass from y 200 to
        // mid-screen, and each later frame takes back its drift of -90000 / 3600 px/s.
        assertEquals(panel.screenh / 2 - 200 + 4 * 25 * panel.deltat, panel.bgY, 1e-6);
        // Editing after a run restores the start positions, the aimed momentum 1800 * -50 and both
        // arrows. It also stops the run and relabels the buttons Reset and Save.
        tap(R.id.button3);
        assertEquals("Reset", text(R.id.button3));
        assertEquals("Save", text(R.id.button4));
        assertEquals(60, panel.bodiesX.get(0), 1e-9);
        assertEquals(260, panel.bodiesX.get(1), 1e-9);
        assertEquals(1800 * -50, panel.pY.get(1), 1e-9);
        assertEquals(2, panel.vectors.size());
        assertFalse(panel.startSim);
    }

    @Test
    public void saveThenLoadBringsTheSystemBackReadyToEdit() {
        place(60, 200);
        place(260, 200);
        Host.drag(panel, 260, 200, 260, 150);
        // After saving, clearing empties the field and button4 becomes Load.
        saveAs("pair");
        tap(R.id.button1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, panel.bodiesX.size());
        assertEquals("Load", text(R.id.button4));

        tap(R.id.button4);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("pair", list.getListView().getItemAtPosition(0));
        // Loading "pair" restores the positions, the momentum and the arrow end, and leaves the
        // screen in the same edit state as after a run.
        shadowOf(list).clickOnItem(0);
        assertEquals(2, panel.bodiesX.size());
        assertEquals(260, panel.bodiesX.get(1), 1e-9);
        assertEquals(1800 * -50, panel.pY.get(1), 1e-9);
        assertEquals(150, panel.vectorEndsY.get(1), 1e-9);
        assertEquals(2, panel.vectors.size());
        assertEquals("Reset", text(R.id.button3));
        assertEquals("Save", text(R.id.button4));
    }

    @Test
    public void aSaveUnderAnExistingNameReplacesIt() {
        place(60, 200);
        saveAs("one");
        place(260, 200);
        saveAs("one");
        // A second save under "one" leaves a single file, and loading it gives the later two-body
        // system.
        File[] saves = sandbox.getFilesDir().listFiles();
        assertEquals(1, saves.length);
        Sandbox.panel.reset();
        tap(R.id.button4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, panel.bodiesX.size());
    }

    @Test
    public void longPressOnASaveDeletesIt() {
        place(60, 200);
        saveAs("gone");
        tap(R.id.button1);
        press(DialogInterface.BUTTON_POSITIVE);
        tap(R.id.button4);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The long click is fired through the list's listener directly. It must delete the file
        // and show a toast naming the save.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(0, sandbox.getFilesDir().listFiles().length);
        assertEquals("System 'gone' deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrashedBodyTakesItsArrowWithItIntoASave() throws InterruptedException {
        place(60, 200);
        // The first body is aimed up to (60, 100), and the second is placed without aim. After the
        // first is trashed, saved and reloaded, the remaining body's arrow ends at its own centre
        // (260, 200), not at (60, 100).
        Host.drag(panel, 60, 200, 60, 100);
        place(260, 200);
        longPressAndDrop(60, 200, panel.getWidth() - 10, 10);
        saveAs("left");
        panel.reset();
        tap(R.id.button4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, panel.bodiesX.size());
        assertEquals(260, panel.vectorEndsX.get(0), 1e-9);
        assertEquals(200, panel.vectorEndsY.get(0), 1e-9);
    }

    @Test
    public void centreToggleCyclesThroughTheBodiesAndBack() {
        place(60, 200);
        place(260, 200);
        String[] labels = {"Body 1", "Body 2", "CoM"};
        int[] centres = {0, 1, -1};
        // Each tap advances the followed centre: body 1 (index 0), body 2 (index 1), then back to
        // the centre of mass (-1).
        for (int i = 0; i < labels.length; i++) {
            tap(R.id.button5);
            assertEquals(labels[i], text(R.id.button5));
            assertEquals(centres[i], panel.centerBody);
        }
        tap(R.id.button2);
        // One tap while running follows body 1, so after a frame it sits within 5 px of the
        // horizontal middle.
        tap(R.id.button5);
        Host.frames(sandbox, panel, 1);
        assertEquals(panel.getWidth() / 2, panel.bodiesX.get(0), 5);
    }

    @Test
    public void centreToggleSkipsAnEscapedBodyOnly() {
        place(60, 200);
        place(260, 200);
        // A mass of 1e-300 is the mark the panel gives an escaped body, so the toggle passes over
        // body 1 and lands on body 2.
        panel.masses.set(0, 1e-300);
        tap(R.id.button5);
        assertEquals("Body 2", text(R.id.button5));
        assertEquals(1, panel.centerBody);
    }

    @Test
    public void theFollowedBodyIsKeptTrackOfWhenBodiesMergeGoOrAreLoaded() throws InterruptedException {
        place(60, 200);
        // These two bodies touch at the start, so following body 2 ends with index 0 after two
        // frames of running.
        Host.drag(panel, 200, 200, 200, 330);
        tap(R.id.button5);
        tap(R.id.button5);
        tap(R.id.button2);
        Host.frames(sandbox, panel, 2);
        assertEquals(0, panel.centerBody);

        panel.reset();
        place(60, 200);
        saveAs("one");
        place(200, 400);
        tap(R.id.button5);
        tap(R.id.button5);
        // Trashing the followed second body returns the centre to the centre of mass.
        longPressAndDrop(200, 400, panel.getWidth() - 10, 10);
        assertEquals(-1, panel.centerBody);

        place(200, 400);
        tap(R.id.button5);
        tap(R.id.button5);
        tap(R.id.button2);
        // Loading "one" while body 2 is followed resets the toggle to CoM. A later run keeps the
        // single loaded body.
        tap(R.id.button4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("CoM", text(R.id.button5));
        tap(R.id.button2);
        Host.frames(sandbox, panel, 1);
        assertEquals(1, panel.bodiesX.size());
    }

    @Test
    public void clearAsksThenEmptiesTheScreen() {
        place(60, 200);
        Host.drag(panel, 60, 200, 60, 100);
        tap(R.id.button5);
        tap(R.id.button1);
        // Cancel leaves the body, and Yes empties the field, resets the labels and returns the
        // centre to the centre of mass.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, panel.bodiesX.size());
        tap(R.id.button1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, panel.bodiesX.size());
        assertEquals("System Size: 0 bodies", text(R.id.textView1));
        assertEquals("Load", text(R.id.button4));
        assertEquals("CoM", text(R.id.button5));
        assertEquals(-1, panel.centerBody);
        place(200, 300);
        // The new unaimed body's arrow ends at its own centre, y 300, so the arrow aimed before
        // the clear is not reused.
        assertEquals(300, panel.vectorEndsY.get(0), 1e-9);
    }

    @Test
    public void helpShowsOnEveryStartUntilNeverShowAgain() {
        // With firstRun true, help opens on every start. Neutral keeps the flag, negative sends a
        // share chooser, and positive clears the flag so that later starts show no dialog; button6
        // still opens help on demand.
        PreferenceManager.getDefaultSharedPreferences(sandbox).edit().putBoolean("firstRun", true).commit();
        open();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Sandbox.sp.getBoolean("firstRun", false));
        open();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(sandbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        open();
        assertEquals(sandbox.getString(R.string.help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Sandbox.sp.getBoolean("firstRun", true));
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(R.id.button6);
        assertEquals(sandbox.getString(R.string.help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backReturnsToTheStartMenuAndTheNextSandboxStartsAfresh() {
        place(60, 200);
        tap(R.id.button2);
        tap(R.id.button2);
        // Back opens the start menu. The next Sandbox holds only the newly placed body, and an
        // edit after its run restores x 60.
        sandbox.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SplashActivity.class.getName(), shadowOf(sandbox).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sandbox.isFinishing());
        open();
        place(60, 200);
        assertEquals(1, panel.bodiesX.size());
        tap(R.id.button2);
        Host.frames(sandbox, panel, 2);
        tap(R.id.button3);
        assertEquals(60, panel.bodiesX.get(0), 1e-9);
    }

    @Test
    public void anEscapedBodyIsToldAndLeftOutOfTheCount() {
        place(60, 200);
        // The first drag places a body at (260, 200), and the second starts on it and aims it 50
        // px down.
        Host.drag(panel, 260, 200, 260, 250);
        Host.drag(panel, 260, 200, 260, 250);
        tap(R.id.button2);
        // Five screen widths away counts as escaped on the next frame. That frame shows a toast,
        // sets the body's mass to 1e-300 and drops it from the size count.
        panel.bodiesX.set(1, panel.getWidth() * 5.0);
        Host.frames(sandbox, panel, 1);
        assertEquals("Body escaped orbit!", ShadowToast.getTextOfLatestToast());
        assertEquals(1e-300, panel.masses.get(1), 0);
        assertEquals("System Size: 1 body", text(R.id.textView1));
        // It keeps its own speed of 50 px/s downwards.
        assertEquals(panel.screenh / 2 + 50 * panel.deltat, panel.bodiesY.get(1), 1e-6);
    }

    @Test
    public void aRunWillNotStartWithoutBodiesOrAfterACollision() {
        tap(R.id.button2);
        assertFalse(panel.startSim);
        // Combining is turned off so that the touching bodies collide instead of merging.
        Sandbox.sp.edit().putBoolean("combine", false).commit();
        place(60, 200);
        Host.drag(panel, 200, 200, 200, 330);
        tap(R.id.button2);
        Host.frames(sandbox, panel, 1);
        assertTrue(panel.collided);
        // After the collision, two more start taps still leave the run stopped with Start shown.
        tap(R.id.button2);
        tap(R.id.button2);
        assertFalse(panel.startSim);
        assertEquals("Start", text(R.id.button2));
    }
}
