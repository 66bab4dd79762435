/*
 * Runs one challenge: the goal copied into the static min fields by the launcher is shown at the
 * top, and the player builds a system on the panel and runs it. Views and run state are static and
 * shared with the panel, which updates mass, stabTime and the met flags and calls winner().
 * onCreate resets this state, because statics outlive each activity instance. The start/pause
 * button toggles panel.startSim. clear() asks for confirmation and then returns the panel,
 * counters, labels and colours to their empty state.
 */
package com.welberia.keplersconundrum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Challenge screen hosting the ChallengePanel. The goal (minBodies, minMass, minTime) is set by
 * ChallengeLauncher. As in Sandbox, views and state are static so the panel and the static clear()
 * can reach them.
 */
public class Challenge extends Activity {

    /**
     * Context for the dialogs built in the static winner() and clear(); it holds the most recently
     * created Challenge.
     */
    static Context ctx;
    static ChallengePanel panel;
    static SharedPreferences sp;
    /**
     * paused is set true on pause and false on start or clear. havePaused stays true once set, and
     * only onCreate clears it.
     */
    static boolean paused = false;
    static boolean havePaused = false;
    static Button startPause;
    static ImageView trash;
    static TextView systemText;
    static TextView massTV;
    static TextView stabilityTV;
    /**
     * Goal values are written by ChallengeLauncher before this activity starts. Neither onCreate
     * nor clear resets them.
     */
    static int minBodies;
    static double minMass;
    static double minTime;
    /**
     * One flag per goal. The panel sets them, and only onCreate and clear reset them to false.
     */
    static boolean metBodies, metMass, metTime;
    /**
     * Guards winner() so that its dialog appears only once per run. Only onCreate and clear reset
     * it.
     */
    static boolean won;
    static double mass;
    static double stabTime;

    /**
     * Shared by the launcher list and the goal line. The doubles print with a decimal part, e.g.
     * goal(2, 2000, 10) gives "2 bodies, mass 2000.0, stable for 10.0s".
     */
    static String goal(int bodies, double mass, double seconds) {
        return bodies + " bodies, mass " + mass + ", stable for " + seconds + "s";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this call has
        // to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ctx = this;
        setContentView(R.layout.activity_challenge);
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // These statics keep their values from any earlier Challenge, so each new screen starts
        // from zero here.
        paused = false;
        havePaused = false;
        mass = 0;
        stabTime = 0;
        metBodies = metMass = metTime = won = false;

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.challengeLayout);
        // The panel is added after the layout is inflated, so it would sit above the overlay
        // views; the bringToFront calls below put each label and button back on top of it.
        panel = new ChallengePanel(this);
        layout.addView(panel);

        TextView goalText = (TextView) findViewById(R.id.goalText);
        goalText.setText("Goal: " + goal(minBodies, minMass, minTime));
        goalText.bringToFront();
        systemText = (TextView) findViewById(R.id.sizeText);
        systemText.bringToFront();
        massTV = (TextView) findViewById(R.id.massText);
        massTV.bringToFront();
        stabilityTV = (TextView) findViewById(R.id.stabilityText);
        stabilityTV.bringToFront();
        trash = (ImageView) findViewById(R.id.trash);
        trash.bringToFront();
        startPause = (Button) findViewById(R.id.startPauseButton);
        startPause.bringToFront();
        findViewById(R.id.clearButton).bringToFront();
    }

    //starts/pauses
    public void startpause(View v) {
        // While running, a tap pauses. While stopped, a tap starts only if there is at least one
        // body and no collision; otherwise it does nothing and the button keeps "Start".
        if (panel.startSim) { // pause
            panel.startSim = false;
            startPause.setText("Start");
            paused = true;
            havePaused = true;
        } else if (!panel.collided && panel.bodiesX.size() > 0) { // start
            // The stability clock counts from here, not from when the panel was made.
            panel.millis = System.currentTimeMillis();
            panel.startSim = true;
            // The vectors list is emptied each time a run starts.
            panel.vectors.clear();
            startPause.setText("Pause");
            paused = false;
        }
    }

    /**
     * Called by the panel on every frame while all three goals are met: tells the player once and
     * ends the run.
     */
    public static void winner() {
        // Later calls while the goals stay met return here, so the player is told only once.
        if (won) {
            return;
        }
        won = true;
        // Stopping the simulation ends the run. The label is reset so that the next tap takes the
        // start branch.
        panel.startSim = false;
        startPause.setText("Start");
        AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
        adb.setTitle("Challenge complete");
        adb.setMessage("You won! Your system met all three goals.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        adb.create().show();
    }

    //clears the field, the mass, the clock and the goals met
    public static void clear(View v) {
        // Nothing is reset unless the player confirms; Cancel only closes the dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
        adb.setTitle("Confirm clear");
        adb.setMessage("Are you sure you want to clear the screen?");
        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // paused is cleared, but havePaused is left as it was.
                paused = false;
                panel.reset();
                mass = 0;
                stabTime = 0;
                metBodies = metMass = metTime = won = false;
                // The labels go back to their zero texts and to white, since the panel recolours
                // them when goals are met or a collision happens.
                systemText.setText("System Size: 0 bodies");
                massTV.setText("System Mass: 0.0");
                stabilityTV.setText("Stability: 0.0s");
                systemText.setTextColor(Color.WHITE);
                massTV.setTextColor(Color.WHITE);
                stabilityTV.setTextColor(Color.WHITE);
                dialog.cancel();
            }
        });
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        adb.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // backToMenu is tried first. If it returns false, the key falls through to the default
        // handling.
        return SplashActivity.backToMenu(this, keyCode) || super.onKeyDown(keyCode, event);
    }
}
