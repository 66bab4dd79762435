/*
 * Lets the user build a set of bodies by touch, then simulates their mutual gravity and draws them
 * on a SurfaceView. Each body's position, momentum, mass, radius, colour and velocity path live in
 * separate lists read by the same body index. While the simulation is stopped, onTouchEvent adds,
 * resizes, moves and deletes bodies, sets their starting momentum, and writes totals and goal
 * flags into static fields of Challenge. A PanelThread started in surfaceCreated keeps calling
 * postInvalidate, so onDraw runs over and over. Before the simulation starts, or after a
 * collision, onDraw draws the layout and velocity arrows; while it runs, it checks collisions,
 * advances the bodies through moveBodies and followBodies, and tracks stability time.
 */
package com.welberia.keplersconundrum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class ChallengePanel extends SurfaceView implements SurfaceHolder.Callback {

	PanelThread _thread;
	/**
	 * Position of the latest touch event, kept so drawVector can draw the arrow to it without the
	 * event.
	 */
	float touchX,touchY;
	int x,y;
	float bgMovedX = 0;
	float bgMovedY = 0;
	int dropCount = 0;
	/**
	 * Index of the body whose velocity arrow or position the current gesture is editing.
	 */
	int beingDrawn;
	boolean startSim = false;
	boolean touchDown = false;
	boolean drawingV = false;
	long millisDown = 0;
	/**
	 * Extra pixels added to a body's radius when deciding whether a touch hits it.
	 */
	int touchTolerance = 50;
	boolean longPress = false;
	int colorIndex = 0;
	/**
	 * Index of the body kept at the screen centre; -1 means the weighted centre of mass is used
	 * instead.
	 */
	int centerBody = -1;
	/**
	 * 3*10/1000 = 0.03 s, applied to every momentum change and position step.
	 */
	float deltat = 3*10f/1000f; //time length of an update, in seconds
	float G = 40000;
	static double removedMass = 0;
	List<Double> masses = new ArrayList<Double>(),smasses = new ArrayList<Double>();
	List<Integer> colors = new ArrayList<Integer>(),scolors = new ArrayList<Integer>();
	List<Double> bodiesX = new ArrayList<Double>(),sbodiesX = new ArrayList<Double>();
	List<Double> bodiesY = new ArrayList<Double>(),sbodiesY = new ArrayList<Double>();
	List<Double> pX = new ArrayList<Double>(),spX = new ArrayList<Double>();
	List<Double> pY = new ArrayList<Double>(),spY = new ArrayList<Double>();
	List<Double> radii = new ArrayList<Double>(),sradii = new ArrayList<Double>();
	List<Double> trailX = new ArrayList<Double>();
	List<Double> trailY = new ArrayList<Double>();
	List<Integer> colorChoices = new ArrayList<Integer>();
	/**
	 * One path per body, from the body's centre to the point its initial velocity was dragged to.
	 */
	List<Path> vectors = new ArrayList<Path>(),svectors = new ArrayList<Path>();
	List<Double> vectorEndsX = new ArrayList<Double>();
	List<Double> vectorEndsY = new ArrayList<Double>();
	boolean collided = false;
	boolean drawingBody = false;
	boolean possibleLongPress = false;
	int frameCount = 0;
	long frameMillis = 0;
	long millis = 0;
	static int maxSize = 100,minSize = 10;

	Context ctx;
	WindowManager wm;
	Display display;
	int screenw,screenh,bmpw,bmph;
	Bitmap bmp,dotbmp;
	Paint painter;
	/**
	 * Offset of the background grid. It shifts with every recentring so the grid appears fixed
	 * relative to the bodies.
	 */
	double bgX,bgY;
	
	public ChallengePanel(Context context) {
		super(context);
		ctx = context;
		getHolder().addCallback(this);

		wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay(); 
		screenw = display.getWidth();
		screenh = display.getHeight();

		bmp = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.grid_basic));
		dotbmp = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dot));
		bmpw = bmp.getWidth();
		bmph = bmp.getHeight();
		painter = new Paint();

		bgX = 0;
		bgY = 0;

		colorChoices.add(Color.BLUE);
		colorChoices.add(Color.CYAN);
		colorChoices.add(Color.GREEN);
		colorChoices.add(Color.MAGENTA);
		colorChoices.add(Color.RED);
		colorChoices.add(Color.YELLOW);
		colorIndex = new Random().nextInt(colorChoices.size());
		
		// The static cap is reset on each construction and scaled with screen width. For example,
		// a 1440 px wide screen gives 1440/1080*100 = 133 px.
		maxSize = 100;
		if (screenw > 1080){
			maxSize = (int) (((double)screenw/1080)*100);
		}
		
		if (Challenge.sp.getBoolean("largeBodies", false)){
			maxSize = 1000;
		}
		millis = System.currentTimeMillis();
	}

	/**
	 * Rebuilds one path per stored arrow end, each from body i's current centre to its saved end
	 * point. It relies on bodiesX and bodiesY having at least as many entries as vectorEndsX.
	 */
	public void restoreSavedVectors(){
		vectors.clear();
		for (int i = 0; i < vectorEndsX.size(); i++){
			Path restore = new Path();
			restore.moveTo(bodiesX.get(i).floatValue(),bodiesY.get(i).floatValue());
			restore.lineTo(vectorEndsX.get(i).floatValue(), vectorEndsY.get(i).floatValue());
			restore.close();
			vectors.add(restore);
		}
	}

	/**
	 * Returns to the editing state by emptying the body and trail lists and clearing the
	 * simulation, collision and pause flags. It also recentres the background so a new layout
	 * starts unshifted.
	 */
	public void reset(){
		Challenge.havePaused = false;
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
		Challenge.paused = false;
		vectors.clear();
		Challenge.startPause.setText("Start");
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent ev) {
		touchX = ev.getX();
		touchY = ev.getY();
		// Edits are allowed only while the simulation is stopped and not paused. Returning false
		// ignores the gesture.
		if (startSim | Challenge.paused){return false;} else {

			switch (ev.getAction()){
			case MotionEvent.ACTION_DOWN:{
				if (!touchDown){
					// Hit test uses a square box of half-width radius+50 around each centre, not a
					// circle, and takes the first body found.
					for (int i = 0; i < bodiesX.size(); i++)
						if ((Math.abs(ev.getX()-bodiesX.get(i))<=radii.get(i)+touchTolerance) && (Math.abs(ev.getY()-bodiesY.get(i))<=radii.get(i)+touchTolerance)){
							millisDown = System.currentTimeMillis();
							possibleLongPress = true;
							beingDrawn = i;
							drawVector(beingDrawn);
							drawingV = true;
							break;
						}
					// A touch on empty space creates a body at minimum radius. Its tiny
					// placeholder mass is replaced by 0.5*r^2 on release.
					if (!drawingV){
						drawingBody = true;
						bodiesX.add((double)ev.getX());
						bodiesY.add((double) ev.getY());
						masses.add(0.000001d);
						// Colours cycle through the six choices, starting at a random index and
						// wrapping to 0.
						colors.add(colorChoices.get(colorIndex++));
						if (colorIndex >= colorChoices.size()){colorIndex = 0;}
						pX.add(0d); pY.add(0d);
						radii.add((double) minSize);
						touchDown = true;

						Path blank = new Path();
						blank.moveTo(ev.getX(),ev.getY());
						blank.lineTo(ev.getX(), ev.getY());
						blank.close();

						vectors.add(blank);
						vectorEndsX.add((double) ev.getX());
						vectorEndsY.add((double) ev.getY());
						pX.add(0d); pY.add(0d);
					}
				}
				break;
			}

			case MotionEvent.ACTION_MOVE:
				// Without any bodies, beingDrawn and the last-body lookups below would index an
				// empty list.
				if (bodiesX.size() == 0){break;} 
				// Holding on a body for more than 500 ms before moving turns the gesture into a
				// drag. The body then follows the finger, its arrow is collapsed to zero length,
				// and the trash icon appears.
				if ((System.currentTimeMillis()-millisDown > 500) && possibleLongPress && (Math.abs(ev.getX()-bodiesX.get(beingDrawn))<=radii.get(beingDrawn)+touchTolerance) && (Math.abs(ev.getY()-bodiesY.get(beingDrawn))<=radii.get(beingDrawn)+touchTolerance)){
					Path blank = new Path();
					blank.moveTo(ev.getX(),ev.getY());
					blank.lineTo(ev.getX(), ev.getY());
					blank.close();

					vectors.set(beingDrawn,blank);
					longPress = true;
					Challenge.trash.setImageResource(R.drawable.trash); 

					bodiesX.set(beingDrawn,(double)ev.getX());
					bodiesY.set(beingDrawn,(double)ev.getY());
				} else {
					// Once a long press has begun, the body keeps following the finger even after
					// it leaves the hit box.
					if (longPress){
						Path blank = new Path();
						blank.moveTo(ev.getX(),ev.getY());
						blank.lineTo(ev.getX(), ev.getY());
						blank.close();

						vectors.set(beingDrawn,blank);
						vectorEndsX.set(beingDrawn,bodiesX.get(beingDrawn));
						vectorEndsY.set(beingDrawn,bodiesY.get(beingDrawn));
						bodiesX.set(beingDrawn,(double)ev.getX());
						bodiesY.set(beingDrawn,(double)ev.getY());
					} else {
						if (!drawingV){
							// The new body's radius is its distance from the touch-down point
							// minus 40, clamped to minSize..maxSize. For example, dragging 100 px
							// gives a radius of 60; dragging 30 px gives -10, which becomes 10.
							radii.set(radii.size()-1,Math.pow( Math.pow((ev.getX()-bodiesX.get(bodiesX.size()-1)),2) + Math.pow((ev.getY()-bodiesY.get(bodiesX.size()-1)),2)  ,0.5) - 40);
							if (radii.get(radii.size()-1) > maxSize){radii.set(radii.size()-1, (double) maxSize);}
							if (radii.get(radii.size()-1) < minSize){radii.set(radii.size()-1, (double) minSize);}

							// The shown mass previews the total including the body being sized,
							// since its mass is only added to Challenge.mass on release.
							Challenge.massTV.setText("System Mass: " + Math.floor(((Challenge.mass+0.5*(Math.pow(radii.get(bodiesX.size()-1),2))))*10)/10);
						} else {
							drawVector(beingDrawn);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				possibleLongPress = false;
				if (longPress){
					longPress = false;
					Challenge.trash.setImageResource(R.drawable.blankpx);
					// Releasing a dragged body inside the trash icon's area in the top-right
					// corner deletes it and subtracts its mass from the running total.
					if (ev.getX()>(screenw-Challenge.trash.getWidth()) && ev.getY()<Challenge.trash.getHeight()){
						Challenge.mass -= masses.get(beingDrawn);
						Challenge.massTV.setText("System Mass: " + Math.floor((Challenge.mass)*10)/10);
						bodiesX.remove(beingDrawn);
						bodiesY.remove(beingDrawn);
						colors.remove(beingDrawn);
						masses.remove(beingDrawn);
						pX.remove(beingDrawn);
						pY.remove(beingDrawn);
						radii.remove(beingDrawn);
						vectors.remove(beingDrawn);
							
						// Resets the index so it never points past the shortened lists.
						beingDrawn=0;
						if (bodiesX.size() == 0){Challenge.clear(null);}
						}
					drawingV = false;
					Challenge.systemText.setText("System Size: " + bodiesX.size() + " bodies");
					if (bodiesX.size() == 1){Challenge.systemText.setText("System Size: 1 body");}
					// After any release, the body-count and total-mass goals are re-evaluated, and
					// the texts are coloured green when met.
					if (bodiesX.size() >= Challenge.minBodies){
						Challenge.metBodies = true;
						Challenge.systemText.setTextColor(Color.GREEN);
					} else {
						Challenge.metBodies = false;
						Challenge.systemText.setTextColor(Color.WHITE);
					}
					double totalMass = 0;
					for (int i = 0; i<bodiesX.size(); i++){
						totalMass+=masses.get(i);
					}

					if (Math.floor(10*totalMass)/10 >= Challenge.minMass){
						Challenge.metMass = true;
						Challenge.massTV.setTextColor(Color.GREEN);
					} else {
						Challenge.metMass = false;
						Challenge.massTV.setTextColor(Color.WHITE);}
				} else {

					// Recomputing the last body's mass from its radius leaves it unchanged after a
					// vector gesture. Only a newly drawn body adds to the running total. For
					// example, a radius of 10 gives a mass of 50.
					masses.set(bodiesX.size()-1,0.5*Math.pow(radii.get(bodiesX.size()-1), 2));
					if (!drawingV){
						Challenge.mass += masses.get(bodiesX.size()-1);
						Challenge.massTV.setText("System Mass: " + Math.floor((Challenge.mass)*10)/10);
					}

					touchDown = false;
					drawingBody = false;
					drawingV = false;
					Challenge.systemText.setText("System Size: " + bodiesX.size() + " bodies");
					if (bodiesX.size() == 1){Challenge.systemText.setText("System Size: 1 body");}
					if (bodiesX.size() >= Challenge.minBodies){
						Challenge.metBodies = true;
						Challenge.systemText.setTextColor(Color.GREEN);
					} else {
						Challenge.metBodies = false;
						Challenge.systemText.setTextColor(Color.WHITE);
					}
					double totalMass = 0;
					for (int i = 0; i<bodiesX.size(); i++){
						totalMass+=masses.get(i);
					}

					if (Math.floor(10*totalMass)/10 >= Challenge.minMass){
						Challenge.metMass = true;
						Challenge.massTV.setTextColor(Color.GREEN);
					} else {
						Challenge.metMass = false;
						Challenge.massTV.setTextColor(Color.WHITE);
					}

				}
				break;
			}

			return true;
		}}

	/**
	 * Sets body i's momentum to mass times the drag displacement, so its starting speed in px/s
	 * equals the drag length. For example, dragging 100 px right moves the body 100*0.03 = 3 px
	 * per update. If the arrow lists are too short for set, the arrow is inserted at i instead.
	 */
	public void drawVector(int i){
		Path path = new Path();
		path.moveTo(bodiesX.get(i).floatValue(),bodiesY.get(i).floatValue());
		path.lineTo(touchX, touchY);
		path.close();

		double dx = (touchX-bodiesX.get(i));
		double dy = (touchY-bodiesY.get(i));
		pX.set(i,masses.get(i)*dx);
		pY.set(i,masses.get(i)*dy);
		try {
			vectors.set(i,path);
			vectorEndsX.set(i,(double) touchX);
			vectorEndsY.set(i,(double) touchY);
		} catch (IndexOutOfBoundsException e1){
			try {
				vectors.add(i, path);
				vectorEndsX.add((double) touchX);
				vectorEndsY.add((double) touchY);
			} catch (IndexOutOfBoundsException e2){}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save(); // restored at the start of either branch below
		frameCount++;
		// Collisions are checked before the move, and a collision switches every later frame to
		// the static branch, which freezes the picture.
		if (startSim & !collided){checkCollisions();}
		// Challenge.winner runs on every frame in which all three goal flags are set.
		if (Challenge.metBodies & Challenge.metMass & Challenge.metTime){Challenge.winner();}
		if (!collided && startSim){
			Challenge.stabTime += System.currentTimeMillis() - millis;
			millis = System.currentTimeMillis();
			Challenge.stabilityTV.setText("Stability: " + Math.floor(((Challenge.stabTime)/1000)*10)/10 + "s");
			if (Math.floor(((Challenge.stabTime)/1000)*10)/10 >= Challenge.minTime){
				Challenge.metTime = true;
				Challenge.stabilityTV.setTextColor(Color.GREEN);
			}
		
			moveBodies();
			int bodyCount = bodiesX.size();
			for (int i = 0; i < bodiesX.size(); i++){
				// Escaped bodies carry exactly the mass 1e-300 assigned in followBodies, so the
				// equality test finds them and leaves them out of the count.
				if (masses.get(i) == 1e-300){bodyCount--;}
			}
			double totalmass = 0;
			for (int i=0; i < bodiesX.size(); i++){totalmass+=masses.get(i);}
			Challenge.mass = totalmass;
			Challenge.massTV.setText("System Mass: " + Math.floor(10*totalmass)/10);

			if (totalmass < Challenge.minMass){
				Challenge.massTV.setTextColor(Color.RED);
				// A failed goal is cleared only if the challenge has not already been completed,
				// so a win is not undone by later losses.
				if (!Challenge.metMass || !Challenge.metBodies || !Challenge.metTime){Challenge.metMass = false;}
			}
			if (bodyCount < Challenge.minBodies){
				if (!Challenge.metMass || !Challenge.metBodies || !Challenge.metTime){Challenge.metBodies = false;}
				Challenge.systemText.setTextColor(Color.RED);
			}
			Challenge.systemText.setText("System Size: " + bodyCount + " bodies");
			if (bodyCount == 1){Challenge.systemText.setText("System Size: 1 body");}
			
			canvas.restore();
			if (Challenge.sp.getBoolean("background", false)){drawBackground(canvas);}

			if (Challenge.sp.getBoolean("trails", false)){
				for (int i = 0; i < trailX.size(); i++){
					canvas.drawBitmap(dotbmp, trailX.get(i).floatValue(), trailY.get(i).floatValue(), null);
				}
			}
			
			for (int i = 0; i < bodiesX.size(); i++){
				painter.setColor(colors.get(i));

				painter.setStyle(Paint.Style.FILL);
				canvas.drawCircle(bodiesX.get(i).floatValue(), bodiesY.get(i).floatValue(), radii.get(i).floatValue(), painter);
				
				// dropCount counts body draws across frames. With n bodies, one trail dot is added
				// each time it reaches n, so dots rotate among the bodies instead of every body
				// dropping one each frame.
				if (dropCount >= bodiesX.size()){
					trailX.add(bodiesX.get(i));
					trailY.add(bodiesY.get(i));
					dropCount = 0;
				} else {
					dropCount++;
				}
			}


			// Once more than 150 dots exist, the oldest n are dropped, one per body, keeping the
			// trail roughly bounded.
			if (trailX.size() > 150){
				for (int i = 0; i<bodiesX.size(); i++){
					trailX.remove(0);
					trailY.remove(0);
				}
			}
			for (int i = 0; i < trailX.size(); i++){
				// Dots more than a screen width or height from the centre are removed; i--
				// rechecks the element shifted into the removed slot.
				if ((Math.abs(trailX.get(i)-screenw/2) > screenw) | (Math.abs(trailY.get(i)-screenh/2) > screenh)){
					trailX.remove(i);
					trailY.remove(i);
					i--;
				}
			}
		} else {

			canvas.restore();
			if (Challenge.sp.getBoolean("background", false)){drawBackground(canvas);}
			painter.setStyle(Paint.Style.FILL);
			painter.setStrokeWidth(3);
	
			if (Challenge.sp.getBoolean("trails", false)){
				for (int i = 0; i < trailX.size(); i++){
					canvas.drawBitmap(dotbmp, trailX.get(i).floatValue(), trailY.get(i).floatValue(), null);
				}
			}
			
			for (int i = 0; i < bodiesX.size(); i++){
				painter.setColor(colors.get(i));
				canvas.drawCircle(bodiesX.get(i).floatValue(), bodiesY.get(i).floatValue(), radii.get(i).floatValue(), painter);
			}

			// Arrows are drawn only in this stopped branch, as white outlines over the filled
			// bodies.
			painter.setStyle(Paint.Style.STROKE);
			for (int i = 0; i < vectors.size(); i++){
				painter.setColor(Color.WHITE);
				canvas.drawPath(vectors.get(i), painter);
			}
		}
	}

	public void checkCollisions(){
		for (int i = 0; i < bodiesX.size(); i++){
			for (int j=i+1; j < bodiesX.size(); j++){
				double x1 = bodiesX.get(i);
				double x2 = bodiesX.get(j);
				double y1 = bodiesY.get(i);
				double y2 = bodiesY.get(j);
				double radius1 = radii.get(i);
				double radius2 = radii.get(j);
				
				boolean mightHaveCollided = false;
				
				// A cheap bounding-box test comes first. The square root is taken only for pairs
				// that pass, otherwise distance stays at MAX_VALUE and the pair cannot collide.
				if (Math.abs((x1)-(x2))<=radius1+radius2 && (Math.abs((y1)-(y2))<=radius1+radius2)){
					mightHaveCollided = true;
					}
				
				double distance = Double.MAX_VALUE;
				if (mightHaveCollided){distance = Math.pow( Math.pow((x1-x2),2) + Math.pow((y1-y2),2) ,0.5 ); }
				
				// Touching or overlapping bodies turn white and set collided. Stability time turns
				// red unless its goal was already reached.
				if (distance <= radius1+radius2){
					colors.set(i,Color.WHITE);
					colors.set(j,Color.WHITE);
					collided = true;
					Challenge.paused = false;
					if (!Challenge.metTime){Challenge.stabilityTV.setTextColor(Color.RED);}
				}
			}
		}
	}

	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		screenw = w;
		screenh = h;}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {

	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// SurfaceView skips onDraw by default, so drawing must be enabled for the invalidations
		// posted by the thread to reach onDraw.
		setWillNotDraw(false);
		_thread = new PanelThread(getHolder(), this);
		_thread.setRunning(true);
		_thread.start();
	}

	/**
	 * Stops the render loop and waits for the thread to finish, so onDraw is not triggered after
	 * the surface is gone.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			_thread.setRunning(false);
			_thread.join();
		} catch (InterruptedException e) {
		}
	}

	class PanelThread extends Thread {
		private SurfaceHolder _surfaceHolder;
		private ChallengePanel _panel;
		private volatile boolean _run = false;

		public PanelThread(SurfaceHolder surfaceHolder, ChallengePanel panel) {
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}

		public void setRunning(boolean run) {
			_run = run;
		}

		public boolean isRunning(){
			return _run;
		}

		@Override
		public void run() {
			// Each pass locks and posts the surface canvas only to request a redraw via
			// postInvalidate. The real drawing happens in onDraw.
			while (_run) {

				Canvas c = null;
				try {
					c = _surfaceHolder.lockCanvas(null);
					synchronized (_surfaceHolder) {
						_panel.postInvalidate();
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						_surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}

	/**
	 * Tiles the grid bitmap so that tiles line up with bgX and bgY, choosing a start per sign
	 * quadrant. For example, with bmpw=100 and bgX=250, columns start at 3*-500+250 = -1250 and
	 * step by 100 through 250. The half-scale check keeps only tiles with -screenw < i <
	 * 3*screenw.
	 */
	public void drawBackground(Canvas canvas){

		if (bgX >= 0 && bgY >= 0){
			int widthsAcross = ((int)bgX)/bmpw;
			int heightsDown = ((int)bgY)/bmph;

			for (int i = (int) ((widthsAcross+1)*-5*bmpw+bgX); i <= screenw+(bmpw*5);i+=bmpw){
				for (int j = (int) ((heightsDown+1)*-5*bmph+bgY); j <= screenh+(bmph*5);j+=bmph){
					if (Math.abs((i)*0.5-screenw/2)<screenw && Math.abs((j)*0.5-screenh/2)<screenh){
						canvas.drawBitmap(bmp, i, j, null);
					}
				}
			}
		}

		if (bgX <= 0 && bgY <= 0){
			for (int i = (int) ((bgX)); i <= screenw+(bmpw*5);i+=bmpw){
				for (int j = (int) ((bgY)); j <= screenh+(bmph*5);j+=bmph){
					if (Math.abs((i)*0.5-screenw/2)<screenw && Math.abs((j)*0.5-screenh/2)<screenh){
						canvas.drawBitmap(bmp, i, j, null);
					}
				}
			}
		}

		if (bgX >= 0 && bgY <= 0){
			int widthsAcross = ((int)bgX)/bmpw;

			for (int i = (int) ((widthsAcross+1)*-5*bmpw+bgX); i <= screenw+(bmpw*5);i+=bmpw){
				for (int j = (int) ((bgY)); j <= screenh+(bmph*5);j+=bmph){
					if (Math.abs((i)*0.5-screenw/2)<screenw && Math.abs((j)*0.5-screenh/2)<screenh){
						canvas.drawBitmap(bmp, i, j, null);
					}
				}
			}
		}

		if (bgX <= 0 && bgY >= 0){
			int heightsDown = ((int)bgY)/bmph;

			for (int i = (int) (bgX); i <= screenw+(bmpw*5);i+=bmpw){
				for (int j = (int) ((heightsDown+1)*-5*bmph+bgY); j <= screenh+(bmph*5);j+=bmph){
					if (Math.abs((i)*0.5-screenw/2)<screenw && Math.abs((j)*0.5-screenh/2)<screenh){
						canvas.drawBitmap(bmp, i, j, null);
					}
				}
			}
		}
	}
	/**
	 * Marks far-away bodies as escaped and returns body i's offset from the given centre as a
	 * two-element list {dx, dy}. A body counts as far when it is more than twice the screen size
	 * from the centre on either axis. The toast is shown once per body, because an escaped body is
	 * skipped on later checks.
	 */
	public List<Double> followBodies(int i,double comX, double comY){
		// bodies too far from the centre escape; a mass of 1e-300 marks them
		for (int k = 0; k < bodiesX.size(); k++){
			if ((Math.abs(bodiesX.get(k)-comX) > 2*screenw) | (Math.abs(bodiesY.get(k)-comY) > 2*screenh)){
				if (masses.get(k) != 1e-300){
					// Its momentum is scaled down with its mass, so it keeps its speed.
					pX.set(k,pX.get(k)/masses.get(k)*1e-300);
					pY.set(k,pY.get(k)/masses.get(k)*1e-300);
					masses.set(k,1e-300);
					Toast.makeText(ctx, "Body escaped orbit!", Toast.LENGTH_SHORT).show();
					if (k == centerBody){centerBody = -1;}}
			}
		}

		double deltaX = bodiesX.get(i)-comX;
		double deltaY = bodiesY.get(i)-comY;
		List<Double> delta = new ArrayList<Double>();
		delta.add(deltaX); delta.add(deltaY);
		// The background and trails shift by the same amount the bodies are recentred by, so they
		// stay fixed relative to the bodies. moveBodies calls this once per body, so only the first
		// call shifts them.
		if (i == 0){
			bgX = bgX + screenw/2-comX;
			bgY = bgY + screenh/2-comY;
			for (int k = 0; k < trailX.size(); k++){
				trailX.set(k,trailX.get(k)+screenw/2-comX);
				trailY.set(k,trailY.get(k)+screenh/2-comY);
			}
		}
		return delta;
	}

	/**
	 * Advances one step of 0.03 s. First every body's momentum gains G*m_u*m_v/d^2*deltat toward
	 * each other body, using positions from before this step. Then all bodies are recentred around
	 * the centre of mass and moved by p/m*deltat. For example, two radius-10 bodies (mass 50) 200
	 * px apart get F = 40000*2500/40000 = 2500, a momentum change of 75, so 1.5 px/s more speed
	 * each step.
	 */
	public void moveBodies(){

		for (int u = 0; u < bodiesX.size(); u++){
			for (int v = 0; v < bodiesX.size(); v++){
				if (v != u){

					double distSquared = Math.pow(bodiesX.get(u)-bodiesX.get(v),2)+Math.pow(bodiesY.get(u)-bodiesY.get(v),2);
					double F = (G*masses.get(u)*masses.get(v))/(distSquared);

					double mag = Math.pow(Math.pow(bodiesX.get(u)-bodiesX.get(v),2)+Math.pow(bodiesY.get(u)-bodiesY.get(v),2),0.5);
					double rHatX = (bodiesX.get(v)-bodiesX.get(u))/mag;
					double rHatY = (bodiesY.get(v)-bodiesY.get(u))/mag;

					double deltaPx = F*rHatX*deltat;
					double deltaPy = F*rHatY*deltat;

					pX.set(u, (pX.get(u)+deltaPx));
					pY.set(u, (pY.get(u)+deltaPy));
				}
			}
		}

		// Escaped bodies are left out of the weighted centre so they cannot drag the view after
		// them.
		double comX = 0, comY = 0,totalMass = 0;
		for (int j = 0; j < bodiesX.size(); j++){
			if (masses.get(j) != 1e-300){
				comX += masses.get(j)*bodiesX.get(j);
				comY += masses.get(j)*bodiesY.get(j);
				totalMass += masses.get(j);
			}
		}
		comX = comX/totalMass;
		comY = comY/totalMass;
		if (centerBody != -1){
			comX = bodiesX.get(centerBody);
			comY = bodiesY.get(centerBody);
		}

		for (int i = 0; i < bodiesX.size(); i++){

			List<Double> pt = followBodies(i,comX,comY);
			double deltaX = pt.get(0);
			double deltaY = pt.get(1);

			// Placing each body at the screen centre plus its offset keeps the centre of mass, or
			// centerBody, fixed on screen while the bodies move relative to it.
			bodiesX.set(i, screenw/2+deltaX+(pX.get(i)/masses.get(i))*deltat);
			bodiesY.set(i, screenh/2+deltaY+(pY.get(i)/masses.get(i))*deltat);
		}
	}
}
