/*
 * Offers three fixed challenges and starts the chosen one. Index i of the three parallel arrays
 * forms challenge i + 1, and its list label is built with Challenge.goal. A click copies that
 * index's values into Challenge's static goal fields, starts the Challenge screen and finishes
 * this list.
 */
package com.welberia.keplersconundrum;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the challenges. Each is a goal of bodies, total mass and seconds of stability; picking one
 * opens the challenge screen with that goal.
 */
public class ChallengeLauncher extends ListActivity {

    /**
     * The three arrays must have equal length. bodies.length sets how many entries are listed, and
     * a click position indexes all three arrays.
     */
    static final int[] bodies = {2, 3, 4};
    static final double[] masses = {2000, 5000, 10000};
    static final double[] times = {10, 20, 30};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = new String[bodies.length];
        for (int i = 0; i < bodies.length; i++) {
            names[i] = "Challenge " + (i + 1) + ": " + Challenge.goal(bodies[i], masses[i], times[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The goal is written before startActivity, because Challenge.onCreate reads these statics
        // to build its goal line.
        Challenge.minBodies = bodies[position];
        Challenge.minMass = masses[position];
        Challenge.minTime = times[position];
        Intent intent = new Intent();
        intent.setClass(this, Challenge.class);
        startActivity(intent);
        // This screen is finished, so it is not left behind the Challenge screen.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return SplashActivity.backToMenu(this, keyCode) || super.onKeyDown(keyCode, event);
    }
}
