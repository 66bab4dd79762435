package com.welberia.keplersconundrum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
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

class SplashPanel extends SurfaceView implements SurfaceHolder.Callback {
	PanelThread _thread;

	int x;
	int y;
	float bgMovedX = 0;
	float bgMovedY = 0;

	int dropCount = 0;  // track when to drop a trail
	boolean startSim = false;
	
	boolean touchDown = false;
	boolean drawingV = false;
	long millisDown = 0;
	int touchTolerance = 50;
	boolean longPress = false;
	int colorIndex = 0;
	int centerBody = -1;  // keep track of which body the system is currently adjusting to compensate for motion
		
	float deltat = 3/100f;

	float G = 4E4f; // G in screen units

	List<Double> masses = new ArrayList<Double>();
	List<Double> smasses = new ArrayList<Double>();
	List<Integer> colors = new ArrayList<Integer>();
	List<Integer> scolors = new ArrayList<Integer>();
	List<Double> bodiesX = new ArrayList<Double>();
	List<Double> sbodiesX = new ArrayList<Double>();
	List<Double> bodiesY  = new ArrayList<Double>();
	List<Double> sbodiesY  = new ArrayList<Double>();
	List<Double> pX = new ArrayList<Double>();
	List<Double> spX = new ArrayList<Double>();
	List<Double> pY  = new ArrayList<Double>();
	List<Double> spY  = new ArrayList<Double>();
	List<Double> radii  = new ArrayList<Double>();
	List<Double> sradii  = new ArrayList<Double>();
	List<Double> trailX  = new ArrayList<Double>();
	List<Double> trailY  = new ArrayList<Double>();
	List<Integer> colorChoices = new ArrayList<Integer>();
	List<Path> vectors = new ArrayList<Path>();
	List<Path> svectors = new ArrayList<Path>();
	List<Double> vectorEndsX  = new ArrayList<Double>();
	List<Double> vectorEndsY  = new ArrayList<Double>();
	
	boolean collided = false;
	boolean drawingBody = false;
	boolean possibleLongPress = false;
	int frameCount = 0;
	long frameMillis = 0;
	
	Context ctx;
	WindowManager wm;  // used to get the width and height of the device screen
	Display display;
	int screenw;
	int screenh;
	
	int beingDrawn;  // which planet's/star's motion we are editing by dragging a line
	
	Bitmap bmp;
	Bitmap dotbmp;
	int bmpw;     // stored widths and heights of bmp
	int bmph;
	
	Paint painter;
	double bgX;
	double bgY;
	
	float touchX;
	float touchY;
	
	/**
	 * Screen size is read from the default display here so it is usable before layout;
	 * onSizeChanged later replaces it with the view's own size.
	 */
	public SplashPanel( Context context ) {
		super( context );

		ctx = context;
		getHolder().addCallback(this);
		
		wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		screenw = display.getWidth();
		screenh = display.getHeight();

		bmp = Bitmap.createBitmap( BitmapFactory.decodeResource(this.getResources(), R.drawable.grid_basic) );
		dotbmp = Bitmap.createBitmap( BitmapFactory.decodeResource(this.getResources(), R.drawable.dot) );
		bmpw = bmp.getWidth();
		bmph = bmp.getHeight();

		painter = new Paint();
		
		bgX = 0d;
		bgY = 0d;

		colorChoices.add(Color.BLUE);
		colorChoices.add(Color.CYAN);
		colorChoices.add(Color.GREEN);
		colorChoices.add(Color.MAGENTA);
		colorChoices.add(Color.RED);
		colorChoices.add(Color.YELLOW);
		
		// Starting at a random palette entry varies the first body's color between runs; later
		// bodies then cycle through the six colors in order.
		colorIndex = new Random().nextInt(colorChoices.size());
	}

	/**
	 * Rebuilds each vector line from its body's current position to its stored end point. bodiesX
	 * and bodiesY must hold at least as many entries as vectorEndsX.
	 */
	public void restoreSavedVectors() {
		vectors.clear();
		
		for (int i = 0; i < this.vectorEndsX.size(); i++) {
			Path restore = new Path();
			restore.moveTo( this.bodiesX.get(i).floatValue(), this.bodiesY.get(i).floatValue());
			restore.lineTo( this.vectorEndsX.get(i).floatValue(), this.vectorEndsY.get(i).floatValue());
			restore.close();
			this.vectors.add(restore);
		}
	}
	
	public void reset() {
		startSim = false;
		this.masses.clear();
		this.colors.clear();
		this.bodiesX.clear();
		this.bodiesY.clear();
		this.pX.clear();
		this.pY.clear();
		this.radii.clear();
		this.trailX.clear();
		this.trailY.clear();
		this.collided = false;
		this.drawingBody = false;
		this.bgX = 0f;
		this.bgY = 0f;
		this.possibleLongPress = false;
		vectors.clear();
	}
	
	/**
	 * Only requests a redraw each pass; the actual drawing happens in onDraw. The canvas lock and
	 * unlock around the request pace the loop to the surface.
	 */
	class PanelThread extends Thread {
				private SurfaceHolder _surfaceHolder;
				private SplashPanel _panel;
				private volatile boolean _run = false;
				
				public PanelThread(SurfaceHolder surfaceHolder, SplashPanel panel) {
					_surfaceHolder = surfaceHolder;
					_panel = panel;
				}

				public void setRunning(boolean run) {
					_run = run;
				}
				public boolean isRunning() {
					return _run;
				}
				
				@Override
				public void run() {
					Canvas c;
					while(_run) {
						c = null;

						try { 
							c = _surfaceHolder.lockCanvas(null);
							synchronized(_surfaceHolder) {
								_panel.postInvalidate();
							}
						}
						finally {
							// do this in a finally so that if an exception is thrown
							// during the above, we don't leave the Surface in an
							// inconsistent state
							if(c != null) {
								_surfaceHolder.unlockCanvasAndPost(c);
							}
						}
					}
				}
			}
	
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {}
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		// SurfaceView skips onDraw by default, so without this the panel would never paint.
		setWillNotDraw(false);
		_thread = new PanelThread(getHolder(), this);
		_thread.setRunning(true);
		_thread.start();
	}
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		try {
			_thread.setRunning(false);
			// Waits for the loop to stop so it no longer touches a surface that is being
			// destroyed.
			_thread.join();
		}
		catch(InterruptedException e) {}
	} 

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event)
	{
		if (startSim || event == null) {return false;}  // don't allow editing during simulations, nor a call without a touch
		
		touchX = event.getX();
		touchY = event.getY();
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				if (!touchDown) {
					for (int i = 0; i < bodiesX.size(); i++) {
						// The hit test is a square box of radius plus 50 px around the center, not
						// a circle, so a touch near a corner still selects the body.
						if (  Math.abs( event.getX() - bodiesX.get(i) ) <= radii.get(i) + touchTolerance
								&&  Math.abs( event.getY() - bodiesY.get(i) ) <= radii.get(i) + touchTolerance) {
							// if touch down occurs within the boundaries of the body, then edit it by drawing a line to set the motion initial values
							millisDown = System.currentTimeMillis();
							possibleLongPress = true;  // set future drawings to be interpreted as potential long press, potential vector updating
							beingDrawn = i;
							drawVector(beingDrawn);
							drawingV = true;
							break;
						}
					}
					
					if (!drawingV) {
						// otherwise, continue the process of drawing a new body
						drawingBody = true;
						bodiesX.add( (double)event.getX() );
						bodiesY.add((double)event.getY());
						
						// Placeholder mass while the radius is being dragged; ACTION_UP replaces
						// it with radius squared.
						masses.add(1E-6);
						
						// set a color
						colors.add(colorChoices.get(colorIndex++));
						if (colorIndex >= colorChoices.size()) {
							colorIndex = 0;
						}
						
						pX.add(0d);
						pY.add(0d);
						
						radii.add(5d);
						
						touchDown = true;
						
						// assign a place to store the vectors as they are drawn
						Path drawing = new Path();
						drawing.moveTo(event.getX(), event.getY());
						drawing.lineTo(event.getX(), event.getY());
						drawing.close();
						vectors.add(drawing);
						
						// record the ends of the vectors so they can be restored
						vectorEndsX.add( (double)event.getX() );
						vectorEndsY.add( (double)event.getY() );
						
						pX.add(0d);
						pY.add(0d);

					}

				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (bodiesX.size() == 0 || startSim)
				{
					break;
				}
				
				// long/hold detection
				if (System.currentTimeMillis() - millisDown > 500 
						&& possibleLongPress
						&&  Math.abs( event.getX() - bodiesX.get(beingDrawn) ) <= radii.get(beingDrawn) + touchTolerance
								&&  Math.abs( event.getY() - bodiesY.get(beingDrawn) ) <= radii.get(beingDrawn) + touchTolerance) {
					// move the body to follow the touch, clearing its vector drawing
					
					// update vector drawing
					Path drawing = new Path();
					drawing.moveTo(event.getX(), event.getY());
					drawing.lineTo(event.getX(), event.getY());
					drawing.close();
					
					vectors.set(beingDrawn, drawing);
					longPress = true;

					bodiesX.set(beingDrawn,(double)event.getX() );
					bodiesY.set(beingDrawn,(double)event.getY() );
					
					break;
				}

				if (longPress) {
					// update vector drawing
					Path drawing = new Path();
					drawing.moveTo(event.getX(), event.getY());
					drawing.lineTo(event.getX(), event.getY());
					drawing.close();
					
					vectors.set(beingDrawn, drawing);
					
					vectorEndsX.set(beingDrawn, bodiesX.get(beingDrawn) );
					vectorEndsY.set(beingDrawn, bodiesY.get(beingDrawn) );

					
					bodiesX.set(beingDrawn, (double)event.getX());
					bodiesY.set(beingDrawn, (double)event.getY());

					break;
				}
				if (drawingV == false) {
					// if not drawing a velocity vector for a body, but rather initially drawing a body
					radii.set(	radii.size() - 1, 
							Math.pow(Math.pow(event.getX() -  bodiesX.get( bodiesX.size() - 1 ),2) + Math.pow(event.getY() -  bodiesY.get( bodiesX.size() - 1 ),2),0.5)	);
					// The radius is capped at 100 px, so mass (radius squared) is at most 10000.
					if (radii.get( radii.size() - 1) > 100d){radii.set( radii.size() - 1, 100d);}
					

					
					break;
				} 

				// update vector drawing
				drawVector(beingDrawn);
				break;
				
				
			case MotionEvent.ACTION_UP:
				possibleLongPress = false;
				// The early return leaves the dragged body's mass as it was; a normal release
				// instead recomputes the newest body's mass.
				if (longPress) {
					longPress = false;
					drawingV = false;

					break;
				}
				// Mass grows with area: a 20 px radius gives mass 400.
				masses.set( bodiesX.size() - 1, Math.pow( radii.get(bodiesX.size() - 1), 2) );
				
				touchDown = false;
				drawingBody = false;
				drawingV = false;
				break;
			}

		return true;
	}

	/**
	 * The drag line from the body sets its initial momentum as mass times the line's length. With
	 * mass 400 and a 50 px drag to the right, pX is 20000, and moveBodies then moves the body 50 *
	 * 0.03 = 1.5 px per frame.
	 */
	public void drawVector(int index) {
		Path drawing = new Path();
		drawing.moveTo(bodiesX.get(index).floatValue(), bodiesY.get(index).floatValue());
		drawing.lineTo(touchX, touchY);
		drawing.close();
		
		double vX = touchX - bodiesX.get(index);
		double vY = touchY - bodiesY.get(index);
		
		pX.set(index, masses.get(index) * vX);
		pY.set(index, masses.get(index) * vY);
		
		try {
			vectors.set(index,drawing);
			vectorEndsX.set(index, (double)touchX );
			vectorEndsY.set(index, (double)touchY );
		} catch (IndexOutOfBoundsException e) {
			try {
				vectors.add(index,drawing);
				vectorEndsX.add((double)touchX );
				vectorEndsY.add((double)touchY );
			} catch (IndexOutOfBoundsException f) {}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.save(); // restored at the start of either branch below
		// Time steps are per frame, not per elapsed millisecond, so the simulation speed follows
		// the frame rate.
		if (!collided && startSim) {
			checkCollisions();
		}

		onTouchEvent(null);
		// Before the run starts, or once bodies have collided, bodies and vectors are drawn in
		// place without advancing the physics.
		if (collided || !startSim) {
			canvas.restore();
			
			painter.setStyle(Style.FILL);
			painter.setStrokeWidth(3);
						
			for (int i = 0; i < bodiesX.size(); i++) {
		    	painter.setColor(colors.get(i) );
				canvas.drawCircle  ( bodiesX.get(i).floatValue(), bodiesY.get(i).floatValue(), radii.get(i).floatValue(), painter);
			}
			
			painter.setStyle(Style.STROKE);
			
			for (int i = 0; i < vectors.size();  i++) {
				painter.setColor(Color.WHITE);
				canvas.drawPath(vectors.get(i), painter);
			}
		} else {
			moveBodies();

			canvas.restore();
		    for (int i = 0; i < bodiesX.size(); i++) {
		    	painter.setColor(colors.get(i) );
		    	painter.setStyle(Style.FILL);
				canvas.drawCircle  ( bodiesX.get(i).floatValue(), bodiesY.get(i).floatValue(), radii.get(i).floatValue(), painter);
				// One counter is shared across all bodies. With 3 bodies, a trail point is dropped
				// on every fourth body visit.
				if (dropCount >= bodiesX.size()) {
					trailX.add(bodiesX.get(i));
					trailY.add(bodiesY.get(i));
										
					dropCount = 0;
				} else {
					dropCount++;
				}
		    }

		    
		    // Past 150 points, as many of the oldest points are dropped as there are bodies.
		    if (trailX.size() > 150) {
		    	for (int i = 0; i < bodiesX.size(); i++) {
		    		trailX.remove(0);
		    		trailY.remove(0);
		    	}
		    }

		    for (int i = 0; i < trailX.size(); i++) {
		    	// Trail points more than a full screen width or height from the center are
		    	// discarded.
		    	if (Math.abs(trailX.get(i) - screenw/2) > screenw | Math.abs(trailY.get(i) - screenh/2) > screenh) {
			    	trailX.remove(i);
			    	trailY.remove(i);
			    	i--;
		    	}
		    }
	     }
	}
	
	public void checkCollisions() {
		for (int i = 0; i < bodiesX.size(); i++) {
			for (int j = 0; j < bodiesX.size(); j++) {
				if (i == j) {continue;}
				
				// Bodies collide when their centers are no farther apart than the sum of their
				// radii. Both turn white, and collided freezes the simulation.
				if (Math.pow(Math.pow(bodiesX.get(i) - bodiesX.get(j),2) + Math.pow(bodiesY.get(i) - bodiesY.get(j),2), 0.5)  <=  radii.get(i) + radii.get(j)) {
					colors.set(i, Color.WHITE);
					colors.set(j, Color.WHITE);
					collided = true;
					
				}
			}
		}
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		screenw = w;
		screenh = h;
	}	

	public void drawBackground(Canvas canvas) {
		// Tiles are laid out starting from the background offset. Each sign combination of bgX and
		// bgY gets its own starting tile so the grid covers the screen as the offset moves either
		// way.
		int quadx = (int)bgX / bmpw;
		int quady = (int)bgY / bmph;

		if (bgX >= 0 && bgY >= 0) {
			for (int x = (int)((quadx + 1)*-5*bmpw + bgX); x <= screenw + 5*bmpw; x += bmpw) {
				for (int y = (int)((quady + 1)*-5*bmph + bgY); y <= screenh + 5*bmph; y += bmph) {
					// skip tiles that lie too far outside the screen
					if (Math.abs(0.5*x - screenw/2) >= screenw || Math.abs(0.5*y - screenh/2 ) >= screenh) {
						continue;
					}
					
					canvas.drawBitmap(bmp,   x,  y, null);
				}
			}
		}
		
		if (bgX <= 0 && bgY <= 0) {
			for (int x = (int)bgX; x <= screenw + 5*bmpw; x += bmpw) {
				for (int y = (int)bgY; y <= screenh + 5*bmph; y += bmph) {
					// skip tiles that lie too far outside the screen
					if (Math.abs(0.5*x - screenw/2) >= screenw || Math.abs(0.5*y - screenh/2 ) >= screenh) {
						continue;
					}
					
					canvas.drawBitmap(bmp,  x,  y, null);
				}
			}
		}
		
		if (bgX >= 0 && bgY <= 0) {
			quadx = (int)bgX / bmpw;
			for (int x =(int)((quadx + 1)*-5*bmpw + bgX); x <= screenw + 5*bmpw; x += bmpw) {
				for (int y = (int)bgY; y <= screenh + 5*bmph; y += bmph) {
					// skip tiles that lie too far outside the screen
					if (Math.abs(0.5*x - screenw/2) >= screenw || Math.abs(0.5*y - screenh/2 ) >= screenh) {
						continue;
					}
					
					canvas.drawBitmap(bmp, x,  y, null);
				}
			}
		}

		if (bgX <= 0 && bgY >= 0) {
			quady = (int)bgY / bmph;
			for (int x = (int)bgX; x <= screenw + 5*bmpw; x += bmpw) {
				for (int y = (int)((quady + 1)*-5*bmph + bgY); y <= screenh + 5*bmph; y += bmph) {
					// skip tiles that lie too far outside the screen
					if (Math.abs(0.5*x - screenw/2) >= screenw || Math.abs(0.5*y - screenh/2 ) >= screenh) {
						continue;
					}
					
					canvas.drawBitmap(bmp, x, y, null);
				}
			}
		}
	}
	
	public List<Double> followBodies(int i, double originx, double originy) {
		for (int bodyTest = 0; bodyTest < bodiesX.size(); bodyTest++) {
			// check for bodies all going off-screen because G is no longer steering them back to the center as it would for planets in orbit
			if (Math.abs(bodiesX.get(bodyTest) - originx) > 2*screenw | Math.abs(bodiesY.get(bodyTest) - originy) > 2*screenh) {
				// BODY IS OUT-OF-ORBIT
				// set the mass to effectively zero because G won't affect it anymore, there is no point in simulating it
				if (masses.get(bodyTest).doubleValue() != 1E-300) {
					masses.set(bodyTest, 1E-300);
					Toast.makeText(ctx, "Body escaped orbit!", Toast.LENGTH_SHORT).show();
					if (bodyTest == centerBody) {
						// if the body was in orbit and was also the center body, that variable needs to be updated now that it has left orbit
						centerBody = -1;						
					}
				}
			}
		}

		// identify distance to shift to keep a certain planet at the center of the screen
		// offsets the changes in origin from the acceptable screen-center centered coordinates
		// always shifts the centered planet back to the center of the screen
		double deltaX = bodiesX.get(i) - originx;  // offset of the body from the origin before recentering
		double deltaY = bodiesY.get(i) - originy;
		List<Double> delta = new ArrayList<Double>();
		delta.add(deltaX);
		delta.add(deltaY);
		
		// The background and trails shift by the distance from the origin to the screen center.
		// This keeps them fixed relative to the bodies, which are redrawn around the center.
		// moveBodies calls this once per body, so only the first call shifts them.
		if (i == 0) {
			bgX = bgX + screenw/2 - originx;
			bgY = bgY + screenh/2 - originy;

			for (int j = 0; j < trailX.size(); j++) {
				// shift the trail with the rest of the screen
				trailX.set(j, trailX.get(j) + screenw/2 - originx);
				trailY.set(j, trailY.get(j) + screenh/2 - originy);
			}
		}
		return delta;
	}
	
	public void moveBodies() {
		double rHatX;
		double rHatY;
		double magnitude;
		double F;
		double deltaPx;
		double deltaPy;

		for (int i = 0; i < bodiesX.size(); i++) {
			for (int j = 0; j < bodiesX.size(); j++) {
				// compute forces here
				if (j == i) {continue;}
				
				// Newton's law in screen units, F = G m1 m2 / r squared. For masses 100 and 100 at
				// 200 px, F = 4E4 * 1E4 / 4E4 = 1E4, giving a momentum change of 1E4 * 0.03 = 300
				// per step. Two bodies at the same point give r = 0 in both the force and the unit
				// vector.
				F = G * masses.get(i) * masses.get(j) / (     Math.pow(bodiesX.get(i) - bodiesX.get(j), 2) + Math.pow(bodiesY.get(i) - bodiesY.get(j), 2)    );
				magnitude = Math.pow(  Math.pow(bodiesX.get(i) - bodiesX.get(j), 2) + Math.pow(bodiesY.get(i) - bodiesY.get(j), 2), 0.5   );
				

				// Unit vector from body i toward body j, so the force on i is attractive.
				rHatX = (bodiesX.get(j) - bodiesX.get(i)) / magnitude;
				rHatY = (bodiesY.get(j) - bodiesY.get(i)) / magnitude;
				
				deltaPx = F * rHatX * deltat;
				deltaPy = F * rHatY * deltat;
				
				pX.set(i, pX.get(i) + deltaPx);
				pY.set(i, pY.get(i) + deltaPy);				
			}
		}

		double originx = 0d;  // reassigned based on if the user wants to use center of mass reference frame or if they want to use one planet or body as the center of a reference frame
		double originy = 0d;  // reassigned based on if the user wants to use center of mass reference frame or if they want to use one planet or body as the center of a reference frame
		
		// compute center of mass if nothing is specifically set to center the camera on
		double sumMassR1x = 0d;
		double sumMassR1y = 0d;
		double totalMass = 0d;
		// Escaped bodies are left out of the center of mass. If no body remains, totalMass is 0
		// and the origin is not a number unless centerBody is set.
		for (int body = 0; body < bodiesX.size(); body++) {
			if (masses.get(body) == 1E-300) {continue;}  // if the body has exited orbit
			sumMassR1x += masses.get(body)*bodiesX.get(body);
			sumMassR1y += masses.get(body)*bodiesY.get(body);
			totalMass += masses.get(body);
		}

		originx = sumMassR1x / totalMass;
		originy = sumMassR1y / totalMass;

		// centerBody of -1 means the center-of-mass frame is used; otherwise the chosen body
		// becomes the origin.
		if (centerBody != -1) {
			originx = bodiesX.get(centerBody);
			originy = bodiesY.get(centerBody);
		}

		List<Double> pt;
		double deltaX;
		double deltaY;

		for (int i = 0; i < bodiesX.size(); i++) {
			pt = followBodies(i, originx, originy);
			deltaX = pt.get(0);
			deltaY = pt.get(1);
			
			// Each body is placed at the screen center plus its offset from the origin, then
			// advanced by velocity (momentum over mass) times deltat. For example, with a 1080 px
			// screen and a body 100 px right of the origin at rest, x becomes 540 + 100 = 640.
			bodiesX.set(i, screenw/2 + deltaX + pX.get(i)/masses.get(i) * deltat);
			bodiesY.set(i, screenh/2 + deltaY + pY.get(i)/masses.get(i) * deltat);
		}
	}
	
}
