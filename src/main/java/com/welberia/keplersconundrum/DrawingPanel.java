/*
 * Runs an interactive two-dimensional gravity sandbox on a SurfaceView. The user taps to place a
 * body, drags to set its radius and so its mass, drags from an existing body to give it a momentum
 * vector, and long-presses a body to move it or drop it on the trash icon. Per-body state lives in
 * lists indexed by body position, and the touch handler, drawVector, checkCollisions, moveBodies
 * and followBodies all read and edit them by index. A PanelThread started in surfaceCreated keeps
 * calling postInvalidate, so onDraw runs repeatedly. While the simulation runs, each frame checks
 * collisions, applies gravity and recentres the system before drawing; otherwise it only draws the
 * bodies and their vectors.
 */
package com.welberia.keplersconundrum;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class DrawingPanel extends SurfaceView implements SurfaceHolder.Callback {
	
	//A view that users can draw and interact with
	
	PanelThread _thread;
	Context ctx;
	WindowManager wm;
	Display display;
	int screenw, screenh;
	Bitmap bmp, dotbmp;
	int bmpw, bmph;
	Paint painter;
	double bgX, bgY;
	float bgMovedX = 0, bgMovedY = 0;
	int dropCount = 0;
	int x, y;
	boolean startSim = false;
	boolean touchDown = false;
	boolean drawingV = false;
	long millisDown = 0, millis;
	float touchX, touchY;
	int beingDrawn;
	/**
	 * A touch hits a body when it lies within the body's radius plus this many pixels on both
	 * axes, which makes the hit area a square rather than a circle.
	 */
	int touchTolerance = 50;
	boolean longPress = false;
	int colorIndex = 0;
	/**
	 * Index of the body the view keeps centred; -1 centres the mass-weighted centre of all bodies
	 * that have not escaped.
	 */
	int centerBody = -1;
	/**
	 * When set, the next running frame sets a white background once and clears the flag, marking a
	 * merge.
	 */
	boolean screenflash = false;
	/**
	 * Time step per frame: a vector dragged 100 px from a body gives a velocity of 100, so the
	 * body moves 100*0.03 = 3 px per frame.
	 */
	float deltat = .03f;
	/**
	 * Gravitational constant in the force G*m1*m2/d^2 that moveBodies applies.
	 */
	float G = 40000;
	List<Double>
		masses = new ArrayList<Double>(),
		smasses = new ArrayList<Double>();
	List<Integer>
		colors = new ArrayList<Integer>(),
		scolors = new ArrayList<Integer>();
	/**
	 * A body's mass is 0.5*r^2 of its radius, so a radius of 20 gives a mass of 200.
	 */
	List<Double>
		bodiesX = new ArrayList<Double>(), 
		sbodiesX = new ArrayList<Double>(), 
		bodiesY = new ArrayList<Double>(), 
		sbodiesY = new ArrayList<Double>(),  	
		pX = new ArrayList<Double>(),  //momentum x and y of each body
		spX = new ArrayList<Double>(),
		pY = new ArrayList<Double>(),
		spY = new ArrayList<Double>(),
		radii = new ArrayList<Double>(),	
		sradii = new ArrayList<Double>(),
		trailX = new ArrayList<Double>(), 
		trailY = new ArrayList<Double>();
	List<Integer>
		colorChoices = new ArrayList<Integer>();
	static int maxSize = 100;
	static int minSize = 10;
	List<Path>
		vectors = new ArrayList<Path>(),  
		svectors = new ArrayList<Path>();
	/**
	 * End points of each body's momentum vector, kept apart from the Path objects so
	 * restoreSavedVectors can rebuild the paths.
	 */
	List<Double>
		vectorEndsX = new ArrayList<Double>(),
		vectorEndsY = new ArrayList<Double>();
	/**
	 * Set when two bodies touch while merging is off; onDraw then stops advancing the simulation
	 * and only draws.
	 */
	boolean collided = false;
	boolean drawingBody = false;
	boolean possibleLongPress = false;
	/**
	 * frameCount and frameMillis count the frames drawn since the last once-per-second FPS update.
	 */
	int frameCount = 0;
	long frameMillis = 0;

	public DrawingPanel(Context context) {
		super(context);
		ctx = context;

		getHolder().addCallback(this);
		
		wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		// Display size at construction; onSizeChanged later replaces it with the view's actual
		// size.
		screenw= display.getWidth();
		screenh = display.getHeight();
		
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.grid_basic);
		bmp = Bitmap.createBitmap(bmp);
		
		dotbmp = BitmapFactory.decodeResource(getResources(), R.drawable.dot);
		dotbmp = Bitmap.createBitmap(dotbmp);
		
		bmpw = bmp.getWidth();
		bmph = bmp.getHeight();
		
		painter = new Paint();
		bgX = 0; bgY = 0; //Position of the bitmap on the screen;
		
		colorChoices.add(Color.BLUE);
		colorChoices.add(Color.CYAN);
		colorChoices.add(Color.GREEN);
		colorChoices.add(Color.MAGENTA);
		colorChoices.add(Color.RED);
		colorChoices.add(Color.YELLOW);
		
		Random rand = new Random();
		// Random starting point in the colour cycle, so the first body's colour can vary between
		// runs.
		colorIndex = rand.nextInt(colorChoices.size());
		
		// Scales the size cap with width, e.g. a 1440 px wide screen gives 1440/1080*100 = 133.
		// maxSize is static, so each panel sets it anew and a largeBodies switched off takes effect.
		maxSize = 100;
		if(screenw>1080) { //Larger resolution means larger maximum size for new bodies
			maxSize = (int) (screenw/1080.0*100);
		}
		if(Sandbox.sp.getBoolean("largeBodies", false)) {
			maxSize = 1000;
		}
	}//end DrawingPanel
	
	/**
	 * Rebuilds each vector as a line from the body's current centre to its stored end point,
	 * replacing the whole list. It reads bodiesX and bodiesY at every index of vectorEndsX, so
	 * those lists need at least as many entries.
	 */
	public void restoreSavedVectors() {
		vectors.clear();
		for(int i=0; i<vectorEndsX.size(); i++) {
			Path restore = new Path();
			restore.moveTo((float)(double) bodiesX.get(i), (float)(double) bodiesY.get(i));
			restore.lineTo((float)(double) vectorEndsX.get(i), (float)(double) vectorEndsY.get(i));
			restore.close();
			vectors.add(restore);
		}
	}
	
	public void reset() {
		//Clears the simulation state.
		Sandbox.havePaused = false;
		// With startSim false, onTouchEvent accepts input again and onDraw takes its non-running
		// branch.
		startSim = false;
		masses.clear();
		colors.clear();
		bodiesX.clear();
		bodiesY.clear();
		pX.clear();
		pY.clear();
		radii.clear();
		trailX.clear();
		trailY.clear();
		collided = false;
		drawingBody = false;
		bgX = 0; 
		bgY = 0;
		possibleLongPress = false;
		Sandbox.paused = false;
		vectors.clear();
		Sandbox.startPause.setText("Start");
	}//end reset

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		// Touches are handled only while the simulation is neither running nor paused; otherwise
		// false is returned and the event is not consumed.
		if(!(startSim  | Sandbox.paused)) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// touchDown blocks a second DOWN from starting another body while one is still
				// being sized.
				if(!touchDown) {
					//Check for a touch on an existing body
					for(int i=0; i<bodiesX.size(); i++) {
						// Bodies are tested in list order, and the first one whose hit box
						// contains the touch is chosen.
						if(Math.abs(event.getX()-bodiesX.get(i))<=radii.get(i) + touchTolerance && Math.abs(event.getY()-bodiesY.get(i))<=radii.get(i)+touchTolerance) {
							// Start of the hold, which ACTION_MOVE compares against the 500 ms
							// long-press threshold.
							millisDown = System.currentTimeMillis();
							possibleLongPress = true;
							beingDrawn = i;
							drawVector(beingDrawn);
							drawingV = true;
							break;
						}
					}
					if(!drawingV) {
						//Create new body
						drawingBody = true;
						bodiesX.add((double) event.getX());
						bodiesY.add((double) event.getY());
						// Tiny placeholder mass; ACTION_UP replaces it with 0.5*r^2 once the
						// radius is final.
						masses.add(1e-6);
						colors.add(colorChoices.get(colorIndex++));
						if(colorIndex>=colorChoices.size()) {
							colorIndex = 0;
						}
						pX.add(0d);
						pY.add(0d);
						radii.add((double) minSize);
						touchDown = true;
						
						// A zero-length path keeps the vectors list aligned with the body index
						// until a real vector is drawn.
						Path blank = new Path();
						blank.moveTo(event.getX(), event.getY());
						blank.lineTo(event.getX(), event.getY());
						blank.close();
						vectors.add(blank);
						
						vectorEndsX.add((double) event.getX());
						vectorEndsY.add((double) event.getY());
						
						//Vector:
						pX.add(0d);
						pY.add(0d);
					}//end if
				}
				break;
			case MotionEvent.ACTION_MOVE:
				//Check for long press on a body
				if(bodiesX.size()!=0) {
					Sandbox.saveButton.setText("Save");
					// A long press is more than 500 ms since DOWN with the finger still inside the
					// body's hit box. The body then jumps to the finger, and the break leaves the
					// switch for this event.
					if(System.currentTimeMillis()-millisDown>500 && possibleLongPress) {
						if(Math.abs(event.getX()-bodiesX.get(beingDrawn))<=radii.get(beingDrawn) + touchTolerance && Math.abs(event.getY()-bodiesY.get(beingDrawn))<=radii.get(beingDrawn)+touchTolerance) {
							Path blank = new Path();
							blank.moveTo(event.getX(), event.getY());
							blank.lineTo(event.getX(), event.getY());
							blank.close();
							vectors.set(beingDrawn, blank);
							longPress = true;
							Sandbox.trash.setImageResource(R.drawable.trash);
							bodiesX.set(beingDrawn, (double) event.getX());
							bodiesY.set(beingDrawn, (double) event.getY());
							break;
						}
					} 
					//If body is being long pressed:
					if(longPress) {
						Path blank = new Path();
						blank.moveTo(event.getX(), event.getY());
						blank.lineTo(event.getX(), event.getY());
						blank.close();
						vectors.set(beingDrawn, blank);
						vectorEndsX.set(beingDrawn, bodiesX.get(beingDrawn));
						vectorEndsY.set(beingDrawn, bodiesY.get(beingDrawn));
						bodiesX.set(beingDrawn, (double) event.getX());
						bodiesY.set(beingDrawn, (double) event.getY());
					}
				
					else if(!drawingV){
						// The radius is the distance from the touch-down point to the finger minus
						// 40, clamped to [minSize, maxSize]. A finger 100 px away gives 60; one 45
						// px away gives 5, which is raised to 10.
						radii.set(radii.size()-1, Math.pow(Math.pow(event.getX()-bodiesX.get(bodiesX.size()-1), 2)+Math.pow(event.getY()-bodiesY.get(bodiesX.size()-1), 2), .5)-40);
						if(radii.get(radii.size()-1)>maxSize) {
							radii.set(radii.size()-1, (double) maxSize);
						}
						if(radii.get(radii.size()-1)<minSize) {
							radii.set(radii.size()-1, (double) minSize);
						}
					}
					else {
						//Create vector
						drawVector(beingDrawn);
					}
				}//end if(empty)
				break;
			case MotionEvent.ACTION_UP: 
				//Reset body's flags when no longer drawing
				possibleLongPress = false;
				if(longPress) {
					longPress = false;
					Sandbox.trash.setImageResource(R.drawable.blankpx);
					// Releasing over the trash icon's area in the top-right corner removes the
					// body from each per-body list.
					if(event.getX()>(screenw-Sandbox.trash.getWidth())&&event.getY()<Sandbox.trash.getHeight()) {
						bodiesX.remove(beingDrawn);
						bodiesY.remove(beingDrawn);
						colors.remove(beingDrawn);
						masses.remove(beingDrawn);
						pX.remove(beingDrawn);
						pY.remove(beingDrawn);
						radii.remove(beingDrawn);
						vectors.remove(beingDrawn);
						vectorEndsX.remove(beingDrawn);
						vectorEndsY.remove(beingDrawn);
						// The view keeps following the same body, or the centre of mass if this was it.
						if(centerBody==beingDrawn) centerBody = -1;
						if(centerBody>beingDrawn) centerBody--;
						beingDrawn = 0;
						if(bodiesX.size() == 0) {
							Sandbox.clear(null);
						}
					}
					drawingV = false;
				}
				else {
					//Set the last body's mass from its final radius
					masses.set(bodiesX.size()-1, .5*Math.pow(radii.get(bodiesX.size()-1), 2));
					touchDown = false;
					drawingBody = false;
					drawingV = false;
				}
			}
			return true;
		} else return false;
	}//end onTouchEvent
	
	/**
	 * Draws a line from the body's centre to the last touch point and sets momentum to mass times
	 * that offset, so velocity equals the offset: mass 200 and a drag 50 px right give pX = 10000.
	 * If the index lies past the vector lists, the path is inserted and the ends are appended; a
	 * second failure is ignored.
	 */
	public void drawVector(int index) {
		//Link body at the given index with finger movement
		Path path = new Path();
		path.moveTo((float) (double) bodiesX.get(index), (float) (double) bodiesY.get(index));
		path.lineTo(touchX, touchY);
		path.close();
		
		//Set vector momentum
		double dx = touchX-bodiesX.get(index), dy = touchY-bodiesY.get(index);
		pX.set(index, masses.get(index)*dx);
		pY.set(index, masses.get(index)*dy);
		//Make new vector
		try {
			vectors.set(index, path);
			vectorEndsX.set(index, (double) touchX);
			vectorEndsY.set(index, (double) touchY);
		} catch(IndexOutOfBoundsException e) {
			try {
				vectors.add(index, path);
				vectorEndsX.add((double) touchX);
				vectorEndsY.add((double) touchY);
			} catch(IndexOutOfBoundsException e2) {	
			}
		}	
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		//Draws a frame, advancing the simulation while it is running
		canvas.save(); // restored at the start of either branch below
		
		millis = System.currentTimeMillis();
		frameCount++;
		if(millis-frameMillis>=1000) { //Update FPS display once per second
			Sandbox.fpsTV.setText(frameCount+" FPS");
			frameCount = 0;
			frameMillis = millis;
		}
		
		// Collisions are checked before moving. When merging is off, a collision sets collided,
		// which sends this same frame into the non-running branch.
		if(!collided && startSim) checkCollisions();
		
		if(!collided && startSim) {
			moveBodies();
			
			// Escaped bodies, marked by mass 1e-300, are left out of the displayed system size.
			int n = bodiesX.size();
			for(int i=0; i<bodiesX.size(); i++) {
				if(masses.get(i)==1e-300) {
					n--;
				}
			}
			Sandbox.systemText.setText("System Size: "+n+" bodies");
			if(n==1) {
				Sandbox.systemText.setText("System Size: 1 body");
			}
			
			canvas.restore();
			if(Sandbox.sp.getBoolean("background", false)) {
				drawBackground(canvas);
			}
			if(Sandbox.sp.getBoolean("trails", false)) {
				for(int i=0; i<trailX.size(); i++) {
					canvas.drawBitmap(dotbmp, trailX.get(i).floatValue(), trailY.get(i).floatValue(), null);
				} 
			}
			for(int i=0; i<bodiesX.size(); i++) {	
				painter.setColor(colors.get(i));
				painter.setStyle(Paint.Style.FILL);	
				canvas.drawCircle(bodiesX.get(i).floatValue(), bodiesY.get(i).floatValue(), radii.get(i).floatValue(), painter);
				// dropCount counts bodies drawn across frames, and a trail point is recorded each
				// time it reaches the body count. With 3 bodies, every fourth body drawn leaves a
				// point.
				if(dropCount>=bodiesX.size()) {
					trailX.add(bodiesX.get(i));
					trailY.add(bodiesY.get(i));
					dropCount = 0;
					
				} else {
					dropCount++;
				}
			}
			// Above 150 points, the oldest points are dropped from the front, one per body.
			if(trailX.size()>150) {
				for(int i=0; i<bodiesX.size(); i++) {
					trailX.remove(0);
					trailY.remove(0);
				}
			}
			// Drops trail points more than a screen width or height from the screen centre; i--
			// rechecks the index that shifted down after a removal.
			for(int i=0; i<trailX.size(); i++) {
				if((Math.abs(trailX.get(i)-screenw/2)>screenw) | (Math.abs(trailY.get(i)-screenh/2)>screenh)) {
					trailX.remove(i);
					trailY.remove(i);
					i--;
				}
			}
			if(screenflash) {
				screenflash = false;
				setBackgroundColor(Color.WHITE);
			} else {
				setBackgroundColor(Color.BLACK);
			}
		} else {
			// Not running: the bodies, trails and white vector lines are drawn without advancing
			// anything.
			canvas.restore();
			if(Sandbox.sp.getBoolean("background", false)) {
				drawBackground(canvas);
			}

			//Draw existing bodies:
			painter.setStyle(Paint.Style.FILL);	
			painter.setStrokeWidth(3);
			if(Sandbox.sp.getBoolean("trails", false)) {
				for(int i=0; i<trailX.size(); i++) {
					canvas.drawBitmap(dotbmp, trailX.get(i).floatValue(), trailY.get(i).floatValue(), null);
				} 
			}
			for(int i=0; i<bodiesX.size(); i++) {
				painter.setColor(colors.get(i));
				canvas.drawCircle(bodiesX.get(i).floatValue(), bodiesY.get(i).floatValue(), radii.get(i).floatValue(), painter);	
			}
			painter.setStyle(Paint.Style.STROKE);	
			//Draw existing vectors for each body:
			for(int i=0; i<vectors.size(); i++) {	
				painter.setColor(Color.WHITE);
				canvas.drawPath(vectors.get(i), painter);	
			}
		}//end else
		
	}//end onDraw
	
	public void checkCollisions() {
		
		//Check if any two bodies collide and either combine them or stop the simulation, based on preferences.
		
		for(int i=0; i<bodiesX.size(); i++) {
			for(int j=i+1; j<bodiesX.size(); j++) {
				double bodiesXi = bodiesX.get(i),
					   bodiesXj = bodiesX.get(j),
					   bodiesYi = bodiesY.get(i),
					   bodiesYj = bodiesY.get(j),
					   radiusi = radii.get(i),
					   radiusj = radii.get(j);
				boolean mightHaveCollided = false;
				if(Math.abs(bodiesXi-bodiesXj)<=radiusi+radiusj && Math.abs(bodiesYi-bodiesYj)<=radiusi+radiusj) {
					//Don't compute distance if no chance of collision
					mightHaveCollided = true;
				}
				double distToCenter = Double.MAX_VALUE;
				if(mightHaveCollided) {
					distToCenter = Math.pow(Math.pow(bodiesXi - bodiesXj, 2)+Math.pow(bodiesYi-bodiesYj, 2), .5);
				}
				// distToCenter stays at Double.MAX_VALUE when the box test fails, so only pairs
				// that pass the box test can collide.
				if(distToCenter<=radiusi+radiusj) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
					// Merging is on unless the "combine" preference is set to false.
					if(sp.getBoolean("combine", true)) {
						//Merge body j into body i
						masses.set(i, masses.get(i)+masses.get(j));
						radii.set(i, Math.pow(2*masses.get(i), .5));
						pX.set(i, pX.get(i)+pX.get(j));
						pY.set(i, pY.get(i)+pY.get(j));
						// Picks a random colour that differs from both merging bodies' colours.
						int newcolor = colorChoices.get(new Random().nextInt(colorChoices.size()));
						while(newcolor == colors.get(i) || newcolor == colors.get(j)) { //Only works if colorChoices has more than 2 elements
							newcolor = colorChoices.get(new Random().nextInt(colorChoices.size()));
						}
						colors.set(i, newcolor);
					
						bodiesX.remove(j);
						bodiesY.remove(j);
						masses.remove(j);
						colors.remove(j);
						pX.remove(j);
						pY.remove(j);
						radii.remove(j);
						// The followed body stays followed: as the body it merged into, or at its new index.
						if(centerBody==j) centerBody = i;
						if(centerBody>j) centerBody--;

						//Flash the screen to show the merge:
						screenflash = true;
					} else {
						//If(!combine):
						colors.set(i, Color.WHITE);
						colors.set(j, Color.WHITE);
						collided = true;
						Sandbox.paused = false;
					}
				}//end if
			}//end for
		}//end for

	}//end checkCollisions

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setWillNotDraw(false); //Allows View to draw when created
		// Each new surface gets a fresh thread, which surfaceDestroyed stops and joins before the
		// surface goes away.
		_thread = new PanelThread(getHolder(), this);
		_thread.setRunning(true);
		_thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			_thread.setRunning(false);
			// join waits until the run loop reads _run as false; an interrupt while waiting is
			// ignored.
			_thread.join();
		} catch (InterruptedException e) {
		}
	}
	
	class PanelThread extends Thread {
		//Requests redraws of the panel while running
		private SurfaceHolder _surfaceHolder;
		private DrawingPanel _panel;
		/**
		 * volatile, so a false set from the UI thread in surfaceDestroyed is seen by the loop.
		 */
		private volatile boolean _run = false;
		
		public PanelThread(SurfaceHolder surfaceHolder, DrawingPanel panel) {
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}
		
		public void setRunning(boolean run) {
			_run = run;
		}
		
		public boolean isRunning()
		{
			return _run;
		}
		
		@Override
		public void run() {	
			Canvas c;
			while(_run) {
				c = null;
				try {
					// Nothing is drawn on the locked canvas; it is posted back unchanged.
					// postInvalidate schedules onDraw on the UI thread, and the finally block
					// unlocks the canvas even if that call throws.
					c = _surfaceHolder.lockCanvas(null);
					synchronized(_surfaceHolder) {
						_panel.postInvalidate();
					}
				}finally {
					if(c!=null)
						_surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}		
	}//end PanelThread class

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The actual view size drives the recentring, trail culling and background tiling.
		screenw = w;
		screenh = h;
	}
	
	public void drawBackground(Canvas canvas) {	
		
		//Draws the background by tiling a bitmap around the current offset
	
		if(screenflash) {
			screenflash = false;
			setBackgroundColor(Color.WHITE);
		} else {

			// For a positive offset, tiling starts 5*(k+1) tiles before the offset, where k is the
			// number of whole tiles in it. With bmpw 200 and bgX 450, k is 2 and tiling starts at
			// 450 - 3000 = -2550, stepping 200 px up to screenw + 1000.
			if((bgX>=0 && bgY>=0)) {
				int widthsRight = (int)bgX/bmpw; //integer division
				int heightsDown = (int)bgY/bmph;
				double startingX = ((widthsRight+1.0)*-5)*bmpw; 
				double startingY = ((heightsDown+1.0)*-5)*bmph;
				startingX+=bgX;
				startingY+=bgY;
				for(int i = (int) startingX; i<=screenw+bmpw*5; i+=bmpw) {
					for(int j = (int) startingY; j<=screenh+bmph*5; j+=bmph) {
						// A tile is drawn only if its position lies between minus one and three
						// screen sizes, which follows from |0.5*i - w/2| < w.
						if(Math.abs(.5*i-screenw/2)<screenw && Math.abs(.5*j-screenh/2)<screenh) {
							canvas.drawBitmap(bmp, i, j, null);	
						}
					}
				}		
			}	
			// Non-positive offsets start tiling at the offset itself.
			if(bgX<=0 && bgY<=0) {
				for(int i = (int) bgX; i<=screenw+bmpw*5; i+=bmpw) {
					for(int j = (int) bgY; j<=screenh+bmph*5; j+=bmph) {
						if(Math.abs(.5*i-screenw/2)<screenw && Math.abs(.5*j-screenh/2)<screenh) {
							canvas.drawBitmap(bmp, i, j, null);	
						}
					}
				}		
			}
			// Mixed signs use the positive-offset start on one axis and the offset itself on the
			// other.
			if(bgX>=0 && bgY<=0) {
				int widthsRight = (int)bgX/bmpw;
				double startingX = ((widthsRight+1.0)*-5)*bmpw;
				startingX+=bgX;
				for(int i = (int) startingX; i<=screenw+bmpw*5; i+=bmpw) {
					for(int j = (int) bgY; j<=screenh+bmph*5; j+=bmph) {
						if(Math.abs(.5*i-screenw/2)<screenw && Math.abs(.5*j-screenh/2)<screenh) {
							canvas.drawBitmap(bmp, i, j, null);	
						}
					}
				}
			}
			if(bgX<=0 && bgY>=0) {
				int heightsDown = (int)bgY/bmph;
				double startingY = ((heightsDown+1.0)*-5)*bmph;
				startingY+=bgY;
				for(int i = (int) bgX; i<=screenw+bmpw*5; i+=bmpw) {				
					for(int j = (int) startingY; j<=screenh+bmph*5; j+=bmph) {
						if(Math.abs(.5*i-screenw/2)<screenw && Math.abs(.5*j-screenh/2)<screenh) {
							canvas.drawBitmap(bmp, i, j, null);	
						}
					}
				}		
			}
		}
		
	}//end drawBackground()

	public List<Double> followBodies(int index, double cmX, double cmY) {
		
		//Keep the center of the system centered on the screen
		
		for(int i=0; i<bodiesX.size(); i++) {
			// A body more than twice the screen width or height from the centre counts as escaped.
			if((Math.abs(bodiesX.get(i)-cmX) > screenw*2) | (Math.abs(bodiesY.get(i)-cmY) > screenh*2)) {
				if(masses.get(i)!=1e-300) {
					//Body no longer in orbit or out of the canvas
					// Its momentum is scaled down with its mass, so it keeps its speed.
					pX.set(i, pX.get(i)/masses.get(i)*1e-300);
					pY.set(i, pY.get(i)/masses.get(i)*1e-300);
					// The 1e-300 mass marks the body as escaped. moveBodies leaves it out of the
					// centre of mass, and the check above keeps the toast from repeating.
					masses.set(i, 1e-300);
					Toast.makeText(ctx, "Body escaped orbit!", Toast.LENGTH_SHORT).show();
					if(i==centerBody) {
						centerBody = -1;
					}
				}
			}
		}	
		// The body's offset from the chosen centre, which moveBodies adds to the screen middle.
		double deltaX = bodiesX.get(index) - cmX;
		double deltaY = bodiesY.get(index) - cmY;
		List<Double> delta = new ArrayList<Double>();
		delta.add(deltaX); delta.add(deltaY);
		// moveBodies calls this once per body; the shifts are applied on the first call only, so
		// they happen once each frame, as the bodies' own recentring does.
		if(index==0) {
			// Background and trails shift by the same amount as the bodies. With a 1080 px screen
			// and cmX 600, everything moves by -60 px.
			bgX+= screenw/2-cmX; 
			bgY+= screenh/2-cmY;
			for(int i=0; i<trailX.size(); i++) {
				trailX.set(i, trailX.get(i)+screenw/2-cmX);
				trailY.set(i, trailY.get(i)+screenh/2-cmY);
			}
		}
		return delta;
	}//end followBodies

	public void moveBodies() {
		
		//Move all the bodies
		
		for(int on=0; on<bodiesX.size(); on++) { 
			// For each ordered pair, the body "on" gains momentum F*deltat toward "from". Masses
			// of 200 at distance 200 give F = 40000 and a momentum change of 1200. Positions stay
			// fixed until the loop below.
			for(int from = 0; from<bodiesX.size(); from++) {
				if(from != on) {
					double distSquared = Math.pow(bodiesX.get(on)-bodiesX.get(from), 2)+Math.pow(bodiesY.get(on)-bodiesY.get(from), 2);
					double F = G * masses.get(on) * masses.get(from) / distSquared;
					double mag = Math.pow(Math.pow(bodiesX.get(on)-bodiesX.get(from), 2)+Math.pow(bodiesY.get(on)-bodiesY.get(from), 2), .5);
					double rHatX = (bodiesX.get(from)-bodiesX.get(on))/mag;
					double rHatY = (bodiesY.get(from)-bodiesY.get(on))/mag;
					double deltaPx = F*rHatX*deltat;
					double deltaPy = F*rHatY*deltat;
					pX.set(on, pX.get(on)+deltaPx);
					pY.set(on, pY.get(on)+deltaPy);
				}
			}
		}
		// The centre of mass is weighted by mass and leaves out escaped bodies.
		double cmX = 0, cmY = 0, totalMass = 0;
		for(int i=0; i<bodiesX.size(); i++) {
			if(masses.get(i)!=1e-300) {
				cmX+=masses.get(i)*bodiesX.get(i);
				cmY+=masses.get(i)*bodiesY.get(i);
				totalMass+=masses.get(i);
			}
		}
		cmX /= totalMass; cmY /= totalMass;
		// A followed body replaces the centre of mass as the point kept at the screen middle.
		if(centerBody!=-1) {
			cmX = bodiesX.get(centerBody);
			cmY = bodiesY.get(centerBody);
		}
		
		for(int i=0; i<bodiesX.size(); i++) {
			List<Double> pt = followBodies(i, cmX, cmY);
			double deltaX = pt.get(0); double deltaY = pt.get(1);
			// The new position is the screen middle plus the offset from the centre plus velocity
			// (p/m) times deltat, which puts the chosen centre at the middle of the screen each
			// frame.
			bodiesX.set(i, screenw/2 + deltaX + (pX.get(i)/masses.get(i))*deltat);		
			bodiesY.set(i, screenh/2 + deltaY + (pY.get(i)/masses.get(i))*deltat);
		}	
	}//end moveBodies

}//end DrawingPanel
