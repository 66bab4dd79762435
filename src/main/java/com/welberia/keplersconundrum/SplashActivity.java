/*
 * Shows the main menu over an animated background panel, where two bodies start in motion on
 * launch. Each menu handler starts its screen and finishes the menu, and backToMenu lets a screen
 * reopen the menu when back is pressed.
 */
package com.welberia.keplersconundrum;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Random;

public class SplashActivity extends Activity {

	SplashPanel bg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.splashLayout);
		bg = new SplashPanel(this);
		layout.addView(bg);
		
		//two orbiting bodies for the animated background
		bg.bodiesX.add((double) (bg.screenw/2));
		bg.bodiesX.add((double) (bg.screenw/2+260));
		bg.bodiesY.add((double) (bg.screenh/2));
		bg.bodiesY.add((double) (bg.screenh/2));
		bg.colors.add(bg.colorChoices.get(new Random().nextInt(bg.colorChoices.size())));
		int color2 = bg.colorChoices.get(new Random().nextInt(bg.colorChoices.size()));
		// Keeps drawing until the second color differs from the first, which ends only if
		// colorChoices holds at least two different values.
		while(color2==bg.colors.get(0)){ //make sure two colors aren't THE SAME
			color2 = bg.colorChoices.get(new Random().nextInt(bg.colorChoices.size()));
		}
		bg.colors.add(color2);
		bg.pX.add(0.0);
		bg.pX.add(0.0);
		bg.pY.add(0.0);
		bg.pY.add(-119000.0);
		bg.masses.add(Math.pow(50, 2));
		bg.masses.add(Math.pow(14, 2));
		bg.radii.add(50.0);
		bg.radii.add(14.0);
		bg.startSim=true;
		
		
		// The background panel was added on top of the inflated views, so the logo, buttons and
		// layout are brought back in front.
		ImageView img = (ImageView)findViewById(R.id.imageView1);
		img.bringToFront();
		ImageView sandboxB = (ImageView)findViewById(R.id.imageView2);
		sandboxB.bringToFront();
		ImageView challengeB = (ImageView)findViewById(R.id.imageView3);
		challengeB.bringToFront();
		ImageView settingsB = (ImageView)findViewById(R.id.imageView4);
		settingsB.bringToFront();
		
		LinearLayout lin = (LinearLayout)findViewById(R.id.lin);
		lin.bringToFront();
	}
	
	/**
	 * Launches sandbox activity
	 */
	public void sandbox(View v){
		Intent intent = new Intent();
		intent.setClass(this, Sandbox.class);
		startActivity(intent);
		// Finishing keeps the menu off the back stack, so the launched screen reopens it on back.
		finish();
	}
	
	/**
	 * Launches challenge activity
	 */
	public void challenge(View v){
		Intent intent = new Intent();
		intent.setClass(this, ChallengeLauncher.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Launches settings activity
	 */
	public void settings(View v){
		Intent intent = new Intent();
		intent.setClass(this, Settings.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Back from a screen that this menu opened: the menu finished itself then, so it is opened
	 * again and the screen ends. Returns false for any other key.
	 */
	static boolean backToMenu(Activity screen, int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		Intent intent = new Intent();
		intent.setClass(screen, SplashActivity.class);
		screen.startActivity(intent);
		screen.finish();
		return true;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void onDestroy(){
		bg.destroyDrawingCache();
		System.gc();
		super.onDestroy();
	}
}
