/*
 * Runs the sandbox screen, where a DrawingPanel simulates bodies under buttons for start/pause,
 * edit/reset, save/load, clear, help and centring the view. The views and the panel are held in
 * static fields, so the static clear handler and the dialog listeners reach the same objects. The
 * first start takes a snapshot of the panel's body lists into its s-prefixed lists, and edit
 * copies that snapshot back into the live lists. Saving writes the live lists to a text file in
 * the app's files directory. Loading parses such a file into the snapshot lists, then calls edit
 * to make it the live system.
 */
package com.welberia.keplersconundrum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Path;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Each onCreate overwrites every static view field, so they always point at the newest sandbox.
 */
public class Sandbox extends Activity {

    /**
     * Used as the dialog context by the static clear handler, by load's dialog and by the delete
     * toast.
     */
    static Context ctx;
    static boolean paused = false;
    /**
     * Set on the first pause and cleared only in onCreate, so any later start keeps the snapshot
     * taken before that pause.
     */
    static boolean havePaused = false;
    static DrawingPanel panel;
    static TextView systemText;
    static ImageView trash;
    static Button startPause;
    static Button saveButton;
    static Button centerButton;
    static Button editButton;
    /**
     * Holds the "firstRun" flag that decides whether the help dialog opens by itself.
     */
    static SharedPreferences sp;
    static AdView adv;
    static TextView fpsTV;
    List<Double> masses = new ArrayList<Double>();
    List<Integer> colors = new ArrayList<Integer>();
    List<Double> bodiesX = new ArrayList<Double>();
    List<Double> bodiesY = new ArrayList<Double>();
    List<Double> pX = new ArrayList<Double>();
    List<Double> pY = new ArrayList<Double>();
    List<Double> radii = new ArrayList<Double>();
    List<Path> vectors = new ArrayList<Path>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ctx = this;
        // The statics outlive the last sandbox: a new one starts neither paused nor with a snapshot.
        paused = false;
        havePaused = false;
        setContentView(R.layout.activity_main);
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout);
        // The panel is added after the layout is inflated, so it draws over the widgets; every
        // control below is brought to front to stay visible and tappable.
        panel = new DrawingPanel(this);
        layout.addView(panel);

        Button b = (Button) findViewById(R.id.button1);
        b.bringToFront();
        editButton = (Button) findViewById(R.id.button3);
        editButton.bringToFront();
        startPause = (Button) findViewById(R.id.button2);
        startPause.bringToFront();
        systemText = (TextView) findViewById(R.id.textView1);
        systemText.bringToFront();
        trash = (ImageView) findViewById(R.id.imageView1);
        trash.bringToFront();
        saveButton = (Button) findViewById(R.id.button4);
        saveButton.bringToFront();
        Button helpButton = (Button) findViewById(R.id.button6);
        helpButton.bringToFront();
        centerButton = (Button) findViewById(R.id.button5);
        centerButton.bringToFront();
        fpsTV = (TextView) findViewById(R.id.fps);
        fpsTV.bringToFront();
        adv = (AdView) this.findViewById(R.id.adView);
        adv.bringToFront();

        // The flag defaults to true, so help shows on each launch until "Never show again" stores
        // false.
        if (sp.getBoolean("firstRun", true)) {
            moreHelp();
        }
    }

    /**
     * Takes the tapped View so it can serve as a click handler; the same dialog is also shown from
     * onCreate.
     */
    public void help(View v) {
        moreHelp();
    }

    //shows the help dialog, with options to hide it for good or contact the developer
    public void moreHelp() {
        AlertDialog.Builder adb = new AlertDialog.Builder(Sandbox.this);
        adb.setTitle("Kepler's Conundrum");
        adb.setMessage(R.string.help);
        // Back and outside taps don't close the dialog, so one of its three buttons has to be
        // chosen.
        adb.setCancelable(false);
        adb.setPositiveButton("Never show again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // commit writes the flag synchronously before the dialog closes.
                sp.edit().putBoolean("firstRun", false).commit();
                dialog.cancel();
            }
        });
        adb.setNegativeButton("Contact Developer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Kepler's Conundrum Feedback");
                // The chooser lets the user pick which app sends the prefilled message.
                Sandbox.this.startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
                dialog.cancel();
            }
        });
        adb.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog ad = adb.create();
        ad.show();
    }

    //clears
    public static void clear(View v) {
        // Static, so it builds the dialog on the shared ctx rather than on an instance.
        AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
        adb.setTitle("Confirm clear");
        adb.setMessage("Are you sure you want to clear the screen?");
        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                paused = false;
                panel.reset();
                panel.vectorEndsX.clear();
                panel.vectorEndsY.clear();
                // With no bodies left, the Save button acts as Load (see save), so its label is
                // switched to match.
                systemText.setText("System Size: 0 bodies");
                System.gc();
                saveButton.setText("Load");
                // -1 is the centre-of-mass view, the same value centerToggle shows as "CoM".
                panel.centerBody = -1;
                centerButton.setText("CoM");
                adv.destroy();
                dialog.cancel();
            }
        });
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog ad = adb.create();
        ad.show();
    }

    //starts/pauses
    public void startpause(View v) {
        // A click while running pauses. A click while stopped starts only when there is no
        // collision and at least one body; otherwise it does nothing.
        if (panel.startSim) { // pause
            panel.startSim = false;
            startPause.setText("Start");
            paused = true;
            havePaused = true;
            System.gc();
        } else if (!panel.collided && panel.bodiesX.size() > 0) { // start
            editButton.setText("Edit");
            saveButton.setText("Load");
            // Only the first start in this sandbox records the snapshot that edit restores;
            // resuming after a pause leaves it untouched.
            if (!havePaused) {
                saveState();
            }
            panel.startSim = true;
            // Cleared only after saveState has copied vectors into svectors; the other order would
            // snapshot an empty list.
            panel.vectors.clear();
            startPause.setText("Pause");
            paused = false;

            // A new ad request is built and loaded on every start.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("7F9A26616E541ECCA5C2336A1CECE11E")
                    .addTestDevice("FB03F063D66BE0893C004E4235FDB7D2")
                    .build();
            adv.loadAd(adRequest);
        }
    }

    //saves in case user resets/edits later
    public void saveState() {
        //clear the save lists
        panel.smasses.clear();
        panel.scolors.clear();
        panel.sbodiesX.clear();
        panel.sbodiesY.clear();
        panel.spX.clear();
        panel.spY.clear();
        panel.sradii.clear();
        panel.svectors.clear();
        for (int i = 0; i < panel.bodiesX.size(); i++) {
            panel.smasses.add(panel.masses.get(i));
        }
        for (int i = 0; i < panel.bodiesX.size(); i++) {
            panel.scolors.add(panel.colors.get(i));
        }
        for (int i = 0; i < panel.bodiesX.size(); i++) {
            panel.sbodiesX.add(panel.bodiesX.get(i));
        }
        for (int i = 0; i < panel.bodiesX.size(); i++) {
            panel.sbodiesY.add(panel.bodiesY.get(i));
        }
        for (int i = 0; i < panel.bodiesX.size(); i++) {
            panel.spX.add(panel.pX.get(i));
        }
        for (int i = 0; i < panel.bodiesX.size(); i++) {
            panel.spY.add(panel.pY.get(i));
        }
        for (int i = 0; i < panel.bodiesX.size(); i++) {
            panel.sradii.add(panel.radii.get(i));
        }
        for (int i = 0; i < panel.vectors.size(); i++) {
            panel.svectors.add(panel.vectors.get(i));
        }
    }

    //resets simulation
    public boolean edit(View v) {
        // An empty system has nothing to reset, so it returns false and changes nothing. Otherwise
        // it returns true after the live lists hold the snapshot.
        if (!panel.masses.isEmpty()) {
            adv.destroy();
            System.gc();
            editButton.setText("Reset");
            paused = false;
            panel.reset();
            panel.masses.clear();
            panel.colors.clear();
            panel.bodiesX.clear();
            panel.bodiesY.clear();
            panel.pX.clear();
            panel.pY.clear();
            panel.radii.clear();
            panel.vectors.clear();
            saveButton.setText("Save");
            // Bounded by sbodiesX.size(), so every snapshot list must be at least that long; load
            // fills them all from one file.
            for (int i = 0; i < panel.sbodiesX.size(); i++) {
                panel.masses.add(panel.smasses.get(i));
            }
            for (int i = 0; i < panel.sbodiesX.size(); i++) {
                panel.colors.add(panel.scolors.get(i));
            }
            for (int i = 0; i < panel.sbodiesX.size(); i++) {
                panel.bodiesX.add(panel.sbodiesX.get(i));
            }
            for (int i = 0; i < panel.sbodiesX.size(); i++) {
                panel.bodiesY.add(panel.sbodiesY.get(i));
            }
            for (int i = 0; i < panel.sbodiesX.size(); i++) {
                panel.pX.add(panel.spX.get(i));
            }
            for (int i = 0; i < panel.sbodiesX.size(); i++) {
                panel.pY.add(panel.spY.get(i));
            }
            for (int i = 0; i < panel.sbodiesX.size(); i++) {
                panel.radii.add(panel.sradii.get(i));
            }
            for (int i = 0; i < panel.svectors.size(); i++) {
                panel.vectors.add(panel.svectors.get(i));
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean save(View v) {
        boolean saving = false;
        // The non-short-circuit | evaluates both operands and gives the same result as ||.
        boolean runningOrCollided = panel.collided | panel.startSim;
        // With no bodies, or while running or collided, the button acts as Load and returns false;
        // it returns true only when the save dialog opens.
        if (panel.bodiesX.size() == 0 | runningOrCollided) {
            load();
        } else {
            //save file named after the current time in milliseconds
            // The timestamp is taken when the dialog opens, not when OK is pressed. It only has to
            // produce a new file, because the visible name comes from the text field.
            final File f = new File(getFilesDir(), System.currentTimeMillis() + ".txt");
            AlertDialog.Builder adb = new AlertDialog.Builder(Sandbox.this);
            adb.setTitle("Save as..");
            final EditText input = new EditText(Sandbox.this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            adb.setView(input); //edittext in dialog to enter save name
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the first line of every file in the files directory and deletes any
                    // whose stored name equals the entered one, so a name maps to only one save
                    // file.
                    File[] fs = getFilesDir().listFiles();
                    for (int i = 0; i < fs.length; i++) {
                        try {
                            InputStream in = new FileInputStream(fs[i].getAbsolutePath());
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            if (reader.readLine().equals(input.getText().toString())) { //save with same name already exists
                                fs[i].delete(); // delete existing save before saving
                            }
                            in.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(f);
                        PrintWriter pw = new PrintWriter(out);
                        // Layout of the file: the name, the bodiesX values with no header, then
                        // eight sections, each a header line and one value per body. Two bodies
                        // give 1 + 2 + 8 × (1 + 2) = 27 lines. load finds each section by its
                        // header.
                        pw.println(input.getText().toString()); // name of the system
                        for (int i = 0; i < panel.bodiesX.size(); i++) {
                            pw.println(panel.bodiesX.get(i));
                        }
                        pw.println("bodiesY");
                        for (int i = 0; i < panel.bodiesY.size(); i++) {
                            pw.println(panel.bodiesY.get(i));
                        }
                        pw.println("masses");
                        for (int i = 0; i < panel.bodiesX.size(); i++) {
                            pw.println(panel.masses.get(i));
                        }
                        pw.println("colors");
                        for (int i = 0; i < panel.bodiesX.size(); i++) {
                            pw.println(panel.colors.get(i));
                        }
                        pw.println("pX");
                        for (int i = 0; i < panel.bodiesX.size(); i++) {
                            pw.println(panel.pX.get(i));
                        }
                        pw.println("pY");
                        for (int i = 0; i < panel.bodiesX.size(); i++) {
                            pw.println(panel.pY.get(i));
                        }
                        pw.println("radii");
                        for (int i = 0; i < panel.bodiesX.size(); i++) {
                            pw.println(panel.radii.get(i));
                        }
                        pw.println("vectorsX");
                        // vectorEndsX and vectorEndsY must hold at least one entry per body, or
                        // get(i) throws.
                        for (int i = 0; i < panel.bodiesX.size(); i++) {
                            pw.println(panel.vectorEndsX.get(i));
                        }
                        pw.println("vectorsY");
                        for (int i = 0; i < panel.bodiesX.size(); i++) {
                            pw.println(panel.vectorEndsY.get(i));
                        }
                        // The writer is flushed and closed before the stream it wraps.
                        pw.flush();
                        pw.close();
                        out.close();
                    } catch (FileNotFoundException e) {
                        Log.e("Kepler's Conundrum", "Save file not found");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    dialog.cancel();
                }
            });
            adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            adb.show();
            saving = true;
        }
        return saving;
    }

    public boolean load() {
        // Each save's first line, its name, becomes a list item, so the item's position is used
        // directly as an index into fs.
        List<String> saveNames = new ArrayList<String>();

        final File[] fs = getFilesDir().listFiles();

        for (int i = 0; i < fs.length; i++) {
            try {
                InputStream in = new FileInputStream(fs[i].getAbsolutePath());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                saveNames.add(reader.readLine());
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final String[] array = saveNames.toArray(new String[saveNames.size()]);
        AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
        adb.setTitle("Tap a system to load, or long press to delete");
        adb.setItems(array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                paused = false;
                systemText.setText("System Size: 0 bodies");
                System.gc();
                // Every snapshot list and both vector-end lists are emptied first, so the parsed
                // file replaces them rather than being appended.
                panel.sbodiesX.clear();
                panel.sbodiesY.clear();
                panel.smasses.clear();
                panel.scolors.clear();
                panel.spX.clear();
                panel.spY.clear();
                panel.sradii.clear();
                panel.svectors.clear();
                panel.vectorEndsX.clear();
                panel.vectorEndsY.clear();
                // The loaded system may have fewer bodies, so the view follows its centre of mass.
                panel.centerBody = -1;
                centerButton.setText("CoM");
                try {
                    InputStream in = new FileInputStream(fs[item].getAbsolutePath());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    // Each loop below takes values until it reaches the next section's header; the
                    // last reads to the end of the file. Colors parse as int, the rest as double.
                    reader.readLine(); // skip the system name
                    while (!(line = reader.readLine()).equals("bodiesY")) {
                        panel.sbodiesX.add(Double.parseDouble(line));
                    }
                    while (!(line = reader.readLine()).equals("masses")) {
                        panel.sbodiesY.add(Double.parseDouble(line));
                    }
                    while (!(line = reader.readLine()).equals("colors")) {
                        panel.smasses.add(Double.parseDouble(line));
                    }
                    while (!(line = reader.readLine()).equals("pX")) {
                        panel.scolors.add(Integer.parseInt(line));
                    }
                    while (!(line = reader.readLine()).equals("pY")) {
                        panel.spX.add(Double.parseDouble(line));
                    }
                    while (!(line = reader.readLine()).equals("radii")) {
                        panel.spY.add(Double.parseDouble(line));
                    }
                    while (!(line = reader.readLine()).equals("vectorsX")) {
                        panel.sradii.add(Double.parseDouble(line));
                    }
                    while (!(line = reader.readLine()).equals("vectorsY")) {
                        panel.vectorEndsX.add(Double.parseDouble(line));
                    }
                    while ((line = reader.readLine()) != null) {
                        panel.vectorEndsY.add(Double.parseDouble(line));
                    }
                    in.close();
                    panel.masses.add(0.0); //makes the system non-empty so edit() restores the loaded state
                    // The null is passed for the view argument, which edit does not read.
                    edit(null);

                    // Runs after edit has refilled the live lists and the vector ends have been
                    // read from the file.
                    panel.restoreSavedVectors();
                } catch (IOException ioe) {
                    Log.e("Kepler", "I/O error");
                }
            }

        });
        final AlertDialog ad = adb.create();
        // The long-click listener is attached once the dialog is shown, taking the ListView from
        // the displayed dialog.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                final ListView lv = ad.getListView();
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Deletes the file at the same index as the tapped name. Closing the
                        // dialog keeps a stale list from staying on screen, and returning true
                        // consumes the press so no load click follows.
                        fs[position].delete();
                        Toast.makeText(ctx, "System '" + lv.getItemAtPosition(position).toString() + "' deleted", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                        return true;
                    }
                });
            }
        });
        ad.show();
        return true;
    }

    public boolean centerToggle(View v) {
        // Cycles -1 (CoM) → 0 → … → last → -1 and skips bodies whose mass is exactly 1e-300. With
        // masses [5, 1e-300, 2] and centerBody 0, it steps to 1, skips it and stops at 2, showing
        // "Body 3". If the skipping runs past the last body, it wraps to -1 and shows "CoM".
        if (panel.centerBody < panel.bodiesX.size() - 1) {
            panel.centerBody++;
            while (panel.masses.get(panel.centerBody) == 1e-300) {
                panel.centerBody++;
                if (panel.centerBody > panel.bodiesX.size() - 1) {
                    panel.centerBody = -1;
                    break;
                }
            }
            // The label is 1-based, while centerBody is 0-based.
            centerButton.setText("Body " + (panel.centerBody + 1));
            if (panel.centerBody == -1) {
                centerButton.setText("CoM");
            }
        } else {
            panel.centerBody = -1;
            centerButton.setText("CoM");
            return true;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        panel.destroyDrawingCache();
        System.gc();
        if (adv != null) {
            adv.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The AdView is told of pause and resume so it can suspend its work while the screen is
        // hidden.
        if (adv != null) {
            adv.resume();
        }
    }

    @Override
    public void onPause() {
        if (adv != null) {
            adv.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu finished itself when it opened this screen, so back starts it again and ends
        // this one instead of leaving the app.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(ctx, SplashActivity.class);
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
