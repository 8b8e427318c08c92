/*
 * Draws an animated glass of beer on a SurfaceView from a background RenderThread that, each
 * frame, runs update() and then drawBeer(). update() starts a fill whenever the glass is
 * READYTOFILL and moves it through FILLING, IDLE and DRINKING using the elapsed time. It advances
 * the bubbles and calls updateTilt(), which eases the glass angle toward a target and rebuilds
 * beerMatrix and clipPath. onSensorChanged low-pass filters the two accelerometer axes, maps them
 * to the display rotation and stores them as the tilt input. setSize must run, through
 * surfaceChanged, before foam is drawn, since it sets foamScale and every length that depends on
 * the size; loadSounds replaces fillDuration with the pour sound's length.
 */
package com.zenrarix.virtualbeer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Canvas/surfaceView based beer with SensorEventListener
 */
public class BeerSurfaceView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback {
	private Context context;
	private Resources resources;
	private String packageName;

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; the render loop and the delayed
	 * thread start both check it.
	 */
	private boolean surfaceReady = false;
	/**
	 * Integer.MIN_VALUE cannot equal a real size, so the first positive surfaceChanged always
	 * passes the change test.
	 */
	private int lastSurfaceWidth = Integer.MIN_VALUE;
	private int lastSurfaceHeight = Integer.MIN_VALUE;
	/**
	 * Long.MIN_VALUE means no frame has been drawn yet, so the render loop skips its first pause.
	 */
	long lastFrameTime = Long.MIN_VALUE; 
	RenderThread renderThread;
	SurfaceHolder holder;
		
	private static enum BubbleState {
		APPEARING,
		MOVING
	}
	private static enum GlassState {
		READYTOFILL,
		FILLING,
		IDLE,
		DRINKING
	}
	
	/**
	 * Bubble positions are in glass-local coordinates: drawBeer draws them after
	 * concat(beerMatrix), so y 0 is the beer surface line and larger y lies deeper in the beer.
	 */
	private class Bubble {
		private BubbleState bubbleState;
		private int age;				//time spent appearing
		private int maxSize;			//final size
		private int size;				//current size
		private int x;
		private float y;
		private float speed;	
		
		public Bubble() {
			// Random.nextInt needs a positive bound, so bubbleSizeRange and bubbleSpeedRange must
			// be greater than zero.
			maxSize = bubbleSizeBase + bubbleRandom.nextInt(bubbleSizeRange);
			// The speed resource is in pixels per second, so dividing by 1000 gives pixels per
			// millisecond; for example, 50 + 30 gives 0.08 px/ms, or 2.4 px in a 30 ms frame.
			speed = (float)(bubbleSpeedBase + bubbleRandom.nextInt(bubbleSpeedRange)) / 1000;		//pixels/millisecond
			//x is random
			if (bubbleMaxX - maxSize < 0) {
				// Math.max(1, ...) keeps the bound positive when the glass is narrower than the
				// bubble, for example before setSize has run and getHeight() is still 0.
				x = bubbleMinX + bubbleRandom.nextInt( Math.max(1,  getHeight() - maxSize) );
			} else {
				x = bubbleMinX + bubbleRandom.nextInt( Math.max(1, bubbleMaxX - maxSize) );
			}
			// New bubbles start somewhere between the surface line and beerInitialHeight below it.
			y = positionRandom.nextInt( Math.max(1, beerInitialHeight) );
			bubbleState = BubbleState.APPEARING;
		}
	}
	
	private MediaPlayer drinkPlayer;
	private MediaPlayer pourPlayer;
	
	private Random bubbleRandom , 
		positionRandom;
	/**
	 * The render thread and resetFill both change this Vector, and both do so only while holding
	 * bubbleLock.
	 */
	private Vector<Bubble> bubbles;
	
	private final int bubbleSizeBase; 
	private final int bubbleSizeRange;
	private final int bubbleSpeedBase;	//pixels/second
	private final int bubbleSpeedRange;	//px/sec
	private int bubbleInterval;
	private final int bubbleAppearDuration;
	/**
	 * Starts from a resource value and is replaced by the pour sound's duration in ms when
	 * loadSounds creates the player.
	 */
	private int fillDuration;
	private final float drinkSpeed;
	
	private GlassState state;
	private Paint paint;
	
	private Matrix foamMatrix;
	private Matrix beerMatrix;
	private Bitmap bubbleBitmap;
	private Rect bubbleSrcRect, bubbleDstRect;
	private Bitmap beerBitmap;
	private Rect beerSrcRect, beerDstRect;
	private Path clipPath, beerPath;
	
	private float[] tiltInput;		//raw input
	private float[] tiltTarget;		//normalized target tilt, -1 to 1
	private float[] tiltCurrent;	//current tilt
	
	private float[] glassPoints, glassRimPoints;
	private int bubbleMinX, bubbleMaxX;
	private float pivotX, pivotY, offsetX, 
		radius, surfaceHeight,
		tiltShift,		//if glass becomes tilted
		tiltLength;
	private int width, height;

	/**
	 * Holds the milliseconds not yet spent on spawning bubbles, carried over from one frame to the
	 * next.
	 */
	private int bubbleTimer;
	private int fillElapsed;
	private long lastTickTime, fillStartTime = -1;
	
	/**
	 * Holds drawable ids for frames foam0 to foam40, looked up by name. The array is static, so
	 * every view shares it and each constructor fills it again.
	 */
	private static final int[] foamIds = new int[41];
	
	/**
	 * Integer.MIN_VALUE forces drawFoam to decode a frame on its first call.
	 */
	private int foamFrame = Integer.MIN_VALUE;
	private float foamScale;
	int foamWidth, foamHeight;
	
	Display display;
	private int beerInitialHeight;
	private float beerLevel;
	private float[] sensorValues;
	private boolean tiltChanged;
	Bitmap foamBitmap;
	
	/**
	 * pourPendingStart records a pour that was asked for before the player reported it was
	 * prepared; its onPrepared handler then starts the sound.
	 */
	boolean pourPrepared = false, drinkPrepared = false, pourPendingStart = false;
	private boolean fillReverse = false;
	public MainActivity activity;

	float foamOffsetY;

	private long drinkStartTime = Long.MIN_VALUE;

	private boolean muted;
	
	public BeerSurfaceView(Context context) {
		this(context, null);
	}
	
	public BeerSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BeerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		attachHolder(getHolder(), true);

		display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.context = context;
		resources = context.getResources();
		packageName = context.getPackageName();
		paint = new Paint();
		
		state = GlassState.READYTOFILL;
		
		bubbleRandom = new Random();
		positionRandom = new Random();
		
		bubbles = new Vector<Bubble>();
		
		for (int i = 0; i < foamIds.length; i++) {
			foamIds[i] = resources.getIdentifier("foam"+i, "drawable", packageName);
		}
		
		setSoundEffectsEnabled(false);
		
		bubbleSizeBase = resources.getInteger(R.integer.bubbles_size_base);
		bubbleSizeRange = resources.getInteger(R.integer.bubbles_size_range);
		bubbleSpeedBase = resources.getDimensionPixelSize(R.dimen.bubbles_speed_base);
		bubbleSpeedRange = resources.getDimensionPixelSize(R.dimen.bubbles_speed_range);
		bubbleInterval = resources.getInteger(R.integer.bubbles_generator_interval_default);
		bubbleAppearDuration = resources.getInteger(R.integer.bubbles_appearing_duration);
		fillDuration = resources.getInteger(R.integer.beer_fillglass_duration);
		// Converts the resource from pixels per second to pixels per millisecond. At 100 px/s, a
		// 30 ms frame drains 3 px.
		drinkSpeed  = (float)resources.getDimensionPixelSize(R.dimen.drinking_speed) / 1000;
		
		foamMatrix = new Matrix();
		beerMatrix = new Matrix();
		
		bubbleBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.bubble)).getBitmap();
		bubbleSrcRect = new Rect(0, 0, bubbleBitmap.getWidth(), bubbleBitmap.getHeight());
		bubbleDstRect = new Rect();
		beerBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.beer_bg)).getBitmap();
		beerSrcRect = new Rect(0, 0, beerBitmap.getWidth(), beerBitmap.getHeight());
		beerDstRect = new Rect();
		
		clipPath = new Path();
		beerPath = new Path();
		
		tiltInput = new float[2];
		tiltTarget = new float[2];
		tiltCurrent = new float[2];
		
		glassPoints = new float[4];
		glassRimPoints = new float[4];
		
		// This local copy of the first foam frame is used only to read the frame size; drawFoam
		// sets the field of the same name.
		Bitmap foamBitmap = BitmapFactory.decodeResource(resources, foamIds[0]);
		foamWidth = foamBitmap.getWidth();
		foamHeight = foamBitmap.getHeight();
	}
	
	/**
	 * needs to handle fill/drink
	 */
	private void drawFoam(Canvas canvas) {
		int currentFoamFrame, xOffset, totalWidth, xPosition;

		if (state == GlassState.FILLING) {
			// While filling, the frames run from high to low as fillElapsed grows, using integer
			// math. With fillDuration 4000 and fillElapsed 1000, the frame is 41 - 41000/4000 =
			// 31; at 0 it is 41, which is clamped to 40 below.
			currentFoamFrame = (41 - 41 * fillElapsed/fillDuration);
		} else {
			if (fillStartTime == -1) {
				fillStartTime = System.currentTimeMillis();
			}
			
			// Outside filling, the frame advances once every 80 ms, so one pass over frames 0 to
			// 40 takes about 3.3 s.
			currentFoamFrame = (int)(System.currentTimeMillis() - fillStartTime) / 80; //80 ms per frame
			
			if (currentFoamFrame < 0) {
				//clock went backwards, start again
				fillStartTime = System.currentTimeMillis();
				currentFoamFrame = 0;
			} else if (currentFoamFrame > 40) {
				fillReverse = !fillReverse;
				// Moving the start back 1600 ms (20 frames × 80 ms) makes the next pass resume at
				// frame 20. Combined with the toggled direction, later passes swing between frames
				// 40 and 20 instead of replaying from 0.
				fillStartTime = System.currentTimeMillis() - 1600;
				currentFoamFrame = 20;  //middle frame
				
			}
			
			if (fillReverse) {
				// In reverse, frame f is shown as 60 - f, so counts 20 to 40 display frames 40
				// down to 20.
				currentFoamFrame = 40 - (currentFoamFrame - 20);
			}
		}
		
		if (currentFoamFrame < 0) {
			currentFoamFrame = 0;
		}
		if (currentFoamFrame > 40) {
			currentFoamFrame = 40;
		}
		
		// The bitmap is decoded only when the frame index changes, not on every draw.
		if (foamFrame != currentFoamFrame || foamFrame == Integer.MIN_VALUE) {
			foamFrame = currentFoamFrame;
			foamBitmap = BitmapFactory.decodeResource(resources, foamIds[foamFrame]);
		}
		
		// This is the on-screen width of one scaled foam frame, which is the step for each tile.
		xOffset = (int) (foamWidth * foamScale);
		foamMatrix.setScale(foamScale, foamScale, 0, 0); //start on the left, not flipped
		foamMatrix.postTranslate(0, foamOffsetY);
		
		boolean doFlip = false;
		
		totalWidth = 0;
		xPosition = 0;
		
		// Tiles copies until they span twice the radius. This needs xOffset > 0, so setSize must
		// have set foamScale first. Copies alternate plain and mirrored: 0..w, then mirrored
		// anchored at 2w covering w..2w, then plain 2w..3w, so every seam joins mirror-matched
		// edges.
		while (totalWidth < radius*2) { //x2 radius since the beerMatrix is tilted -> extra width needed
			canvas.drawBitmap(foamBitmap, foamMatrix, null);
			totalWidth += xOffset;	
			doFlip = !doFlip; //we iterate left -> right -> left
			
			if (doFlip) {
				//a flipped image is drawn to the left of its anchor
				xPosition += xOffset * 2;
				foamMatrix.setScale(-foamScale, foamScale, 0, 0); //we make sure image is flipped for reuse
			} else {
				foamMatrix.setScale(foamScale, foamScale, 0, 0); //not flipped
			}
			foamMatrix.postTranslate(xPosition, foamOffsetY);
		}
	}
	
	/**
	 * Maps the rim's two end points with beerMatrix and extends the line through them to x = 0 and
	 * x = width. The glass counts as at the drinking position if the line is above the top of the
	 * view (y < 0) at either edge. Example: a rim from (0, 100) to (1000, -50) on a 1000-wide view
	 * gives -50 at the right edge, so the method returns true.
	 */
	private boolean isAtDrinkPosition() {
		beerMatrix.mapPoints(glassRimPoints, glassPoints);
		
		float dx = glassRimPoints[2] - glassRimPoints[0];
		// A dx that is near zero or negative means the rim has turned to vertical or past it,
		// which counts as drinking position without dividing by dx.
		if (dx < 0.0001f) {
			return true;
		}
	
		if (  (glassRimPoints[3] - glassRimPoints[1]) * (0 - glassRimPoints[0]) / dx +  glassRimPoints[1] < 0 ||
		(glassRimPoints[3] - glassRimPoints[1]) * (this.width - glassRimPoints[0]) / dx +  glassRimPoints[1] < 0	
				) {
			return true;
		}
		return false;
	}

	private void resetFill() {
		// Takes the lock because the render thread iterates this Vector in updateBubbles and
		// drawBeer.
		synchronized (bubbleLock) {
			bubbles.removeAllElements();
		}
		
		// With READYTOFILL set, the next update() call starts a new fill through startFilling.
		state = GlassState.READYTOFILL;
		fillStartTime = -1; // reset for next fill
		fillReverse = false;
		
		if (pourPlayer != null && pourPrepared)
		{
			try {
			    if (pourPlayer.isPlaying()) {
			    	pourPlayer.pause();
			    	pourPlayer.seekTo(0); //otherwise we'll hear the tick at the start.
			    }
			} catch (IllegalStateException e) {
				//swallow
			}
		}
		
		if (drinkPlayer != null && drinkPrepared)
		{
			try {
			    if (drinkPlayer.isPlaying()) {
			    	drinkPlayer.pause();
			    	drinkPlayer.seekTo(0); //otherwise we'll hear the tick at the start.
			    }
			} catch (IllegalStateException e) {
				//swallow
			}
		}
	}
	
	/**
	 * To reset glass to idle/default state
	 */
	private void reset() {
		// A full, IDLE glass keeps its beer and bubbles through a reset; any other state goes back
		// to READYTOFILL.
		if (state != GlassState.IDLE) {
			resetFill();
		}

		// With the previous tick at 0, the first elapsed value after a reset is a huge gap cut to
		// an int, and update() clamps it to 0 or 500 ms.
		lastTickTime = 0;
		
		// Null makes the next sensor event seed the low-pass filter with its own reading.
		sensorValues = null;
		fillStartTime = -1; // reset for next fill
		
		tiltTarget[0] = 0;
		tiltTarget[1] = 1;
		tiltInput[0] = 0;	
		tiltInput[1] = 1;
		// Float.MAX_VALUE marks the current tilt as unset, so updateTilt snaps it to the target
		// instead of easing toward it. The target (0, 1) is the upright glass, given as sine and
		// cosine.
		tiltCurrent[0] = tiltCurrent[1] = Float.MAX_VALUE;
		tiltChanged = false;
		
		if (pourPlayer != null && pourPrepared)
		{
			try {
			    if (pourPlayer.isPlaying()) {
			    	pourPlayer.pause();
	                pourPlayer.seekTo(0); //otherwise we'll hear the tick at the start.
			    }
			} catch (IllegalStateException e) {
				//swallow
			}
		}
		
		if (drinkPlayer != null && drinkPrepared)
		{
			try {
			    if (drinkPlayer.isPlaying()) {
			    	drinkPlayer.pause();
			    	drinkPlayer.seekTo(0); //otherwise we'll hear the tick at the start.
			    }
			} catch (IllegalStateException e) {
				//swallow
			}
		}
	}
	
	
	private final void updateTilt() {
		if (tiltChanged) {
			tiltChanged = false;
			
			// Normalizes the input vector to unit length so that tiltTarget holds the sine and
			// cosine of the glass angle; for example, input (3, 4) becomes (0.6, 0.8).
			float tiltNormalizer = 0;
			
			for (int i = 0; i < tiltInput.length; i++) {
				tiltNormalizer += tiltInput[i] * tiltInput[i];
			}
			
			tiltNormalizer = (float)Math.sqrt(tiltNormalizer);
		
			// When the input is almost zero, the method returns early and leaves beerMatrix and
			// clipPath as they were.
			if (tiltNormalizer > 0.0001f) {
				for (int i = 0; i < tiltInput.length; i++) {
					tiltTarget[i] = tiltInput[i] / tiltNormalizer;
				}
			} else {
				return;
			}
		}
		
		if (tiltCurrent[0] == Float.MAX_VALUE) {
			//initialize
			tiltCurrent[0] = tiltTarget[0];
			tiltCurrent[1] = tiltTarget[1];
		}
		
		//adjust x
		if (tiltCurrent[0] != tiltTarget[0]) {
			// Each call closes 10% of the remaining gap, but at least 0.0005, and the clamp stops
			// it from overshooting. Going from 0 toward 1, the values are 0.1, then 0.19, then
			// 0.271.
			if (tiltCurrent[0] > tiltTarget[0]) {
				tiltCurrent[0] -= Math.max(0.0005f, (tiltCurrent[0] - tiltTarget[0]) * 0.1f);
				if (tiltCurrent[0] < tiltTarget[0]) {
					tiltCurrent[0] = tiltTarget[0];
				}
			} else {
				tiltCurrent[0] += Math.max(0.0005f, (tiltTarget[0] - tiltCurrent[0]) * 0.1f);
				if (tiltCurrent[0] > tiltTarget[0]) {
					tiltCurrent[0] = tiltTarget[0];
				}
			}
		}
		
		//adjust y
		if (tiltCurrent[1] != tiltTarget[1]) {
			if (tiltCurrent[1] > tiltTarget[1]) {
				tiltCurrent[1] -= Math.max(0.0005f, (tiltCurrent[1] - tiltTarget[1]) * 0.1f);
				if (tiltCurrent[1] < tiltTarget[1]) {
					tiltCurrent[1] = tiltTarget[1];
				}
			} else {
				tiltCurrent[1] += Math.max(0.0005f, (tiltTarget[1] - tiltCurrent[1]) * 0.1f);
				if (tiltCurrent[1] > tiltTarget[1]) {
					tiltCurrent[1] = tiltTarget[1];
				}
			}
		}
	
		// The matrix is rebuilt each call: a rotation about the view centre, applied after a
		// pre-translation that places the beer rectangle in glass-local space.
		beerMatrix.reset();
						
		//sinCos expects sine, not x
		beerMatrix.setSinCos(-tiltCurrent[0], tiltCurrent[1], pivotX, pivotY); 	
                            
		// tiltShift grows with the cosine, so it is largest when the glass is upright and zero at
		// a right angle.
		tiltShift = Math.abs(tiltLength * tiltCurrent[1]);
		// A higher beerLevel moves the local surface line (y 0) up the screen. offsetX lines up
		// local x = radius - width/2 with screen x 0.
		beerMatrix.preTranslate(offsetX, (surfaceHeight - beerLevel) + tiltShift);
		clipPath.reset();
		// clipPath is the beer rectangle in screen space, and drawBeer clips the background to it.
		clipPath.addPath(beerPath, beerMatrix);
	}

	public void attachHolder(SurfaceHolder holder, boolean updateBeerAfterEvent) {
		this.holder = holder;
		this.holder.addCallback(this);
		
	}
	
	/**
	 * Creates each player only if it is missing, so calling this again keeps existing players. It
	 * ends with reset(), which clears the tilt and sensor state.
	 */
	public void loadSounds() {
		if (pourPlayer == null) {
			this.pourPlayer = MediaPlayer.create(context, R.raw.sound_pour);
			
			if (pourPlayer != null) {
				pourPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						pourPrepared = true;
						
						// Only a start requested by startFilling is honoured here, and only if the
						// glass is still filling.
						if (pourPendingStart) {
							//delayed start
							pourPendingStart = false;
							if (state == GlassState.FILLING) { //may have monkeyed with it in the meantime
								pourPlayer.start();
							}
						}
					}
				});
				pourPlayer.setLooping(false);
				// Ties the fill animation's length to the pour sound, in milliseconds.
				fillDuration = pourPlayer.getDuration();
			}
		}
		
		if (drinkPlayer == null) {
			this.drinkPlayer = MediaPlayer.create(context, R.raw.sound_drink);
			if (drinkPlayer != null) {
				drinkPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						drinkPrepared = true;
					}
				});
			}
		}

		reset();
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
	
		// The event's values are copied, so the remapping below can read the original axes while
		// it writes the copy.
		float[] sensorValues = new float[event.values.length];
		for (int i = 0; i < sensorValues.length; i++) {
			sensorValues[i] = event.values[i];
		}
		
		// Remaps the first two axes so that x and y follow the screen as it is currently rotated;
		// for example, at 90° the pair becomes (-v1, v0).
		switch (display.getRotation()) {
		case Surface.ROTATION_0 :    //e.g. portrait on phone
			break;

		case Surface.ROTATION_90:	//e.g. landscape on tablet
			sensorValues[0] = -event.values[1];
			sensorValues[1] = event.values[0];
			break;
			
		case Surface.ROTATION_180: //e.g. upside down portrait on phone
			sensorValues[0] = -event.values[0];
			sensorValues[1] = -event.values[1];
			break;
			
		case Surface.ROTATION_270://e.g. upside down landscape on tablet
			sensorValues[0] = event.values[1];
			sensorValues[1] = -event.values[0];
			break;
		}
		
		
		// Seeding the filter with the first reading keeps it from ramping up from zero.
		if (this.sensorValues == null) {
			//initialize
			this.sensorValues = new float[2];
			for (int i = 0; i < this.sensorValues.length; i++) {
				this.sensorValues[i] = sensorValues[i];
			}
		}
		
		//low-pass filter
		for (int i = 0; i < this.sensorValues.length; i++) {
		// Each step keeps 80% of the old value and adds 20% of the new one: old 0 and raw 10 give
		// 2, and a second 10 gives 3.6.
		this.sensorValues[i] = 0.8f * this.sensorValues[i] + (1 - 0.8f) * sensorValues[i];
		}
		
		//update tilt input
		if (state != GlassState.READYTOFILL) {
			// The tilt input stays fixed while the glass waits to fill. The x axis is negated
			// here, and updateTilt negates the sine again when it builds the rotation.
			tiltInput[0] = -this.sensorValues[0];
			tiltInput[1] = this.sensorValues[1];
			tiltChanged = true;
			
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// The size is recomputed only for positive sizes where both the width and the height
		// differ from the recorded last size.
		if (w > 0 && h > 0 && w != lastSurfaceWidth && h != lastSurfaceHeight) {
			setSize(w, h);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		reset();
		
		if (renderThread == null) {
			// On Android 6.0 and later the thread starts 50 ms later from a Handler. The run-time
			// check skips the start if the surface went away or a thread already exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// start the render thread after a short delay
				new Handler().postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	// Skipped if the surface went away in the meantime, or a thread already runs.
	                	if (surfaceReady && renderThread == null) {
	                		BeerSurfaceView.this.renderThread = new RenderThread();
	        				BeerSurfaceView.this.renderThread.setRunning(true);
	        				BeerSurfaceView.this.renderThread.start();
	                	}
	                }
	            }, 50);
			} else {
				BeerSurfaceView.this.renderThread = new RenderThread();
				BeerSurfaceView.this.renderThread.setRunning(true);
				BeerSurfaceView.this.renderThread.start();
			}//end condition
		}
		// Set after the Handler post is scheduled, so the delayed task sees true unless
		// surfaceDestroyed runs first.
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopThread();
		surfaceReady = false;
	}
	
	public void stopThread() {
		DebugLog.log("stopThread");
		if (renderThread != null) {
			renderThread.setRunning(false);
			try {
				// Waits at most 3 s for the loop to finish its frame. The reference is then
				// cleared either way, so a later surfaceCreated can start a new thread.
				renderThread.join(3000); //max 3 seconds
			} catch (InterruptedException e) {
			}
			renderThread = null;
		}
		DebugLog.log("stopped!");
	}
	
	public class RenderThread extends Thread {
		private volatile boolean running = false;
		
		public void setRunning(boolean running) {
			this.running = running;
		}

		@Override
		public void run() {

			Canvas c;
			DebugLog.log("in Thread run...");
			// The loop ends only when setRunning(false) is called, either by stopThread or by
			// update() once drinking finishes.
			while (running) {
				if (surfaceReady) {
					c = null;
					try {
						c = holder.lockCanvas(null);
						if (c != null) {
							update(); // process state
							drawBeer(c); // draw the state
						}
					} finally {
						// do this in a finally so that if an exception is thrown
						// during the above, we don't leave the Surface in an
						// inconsistent state
						if (c != null) {
							try {
								holder.unlockCanvasAndPost(c);
							} catch (IllegalArgumentException e) {
							}
						}
					}
					//this is where we pause to keep at least 30 ms per frame

					long now = System.currentTimeMillis();
					if (lastFrameTime != Long.MIN_VALUE) {
						// Pads each lock, update, draw and post cycle to at least 30 ms; a 12 ms
						// frame sleeps 18 ms. Because lastFrameTime is taken after the pause, the
						// whole cycle counts.
						if (now - lastFrameTime < 30) { 
							try {
								Thread.sleep(30-(now - lastFrameTime));
							} catch (InterruptedException e) {		}
						} else {
							// A slow frame still yields for 5 ms on Android 6.0 and later.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {		}
							}
						}
					}
					
					lastFrameTime = System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * Only prepared players are released, but both references are always cleared, so loadSounds
	 * will create new players.
	 */
	public void releaseSounds() {
		if (pourPlayer != null && pourPrepared) {
			pourPlayer.release();
		}
		pourPlayer = null;
		pourPrepared = false;
		
		if (drinkPlayer != null && drinkPrepared) {
			drinkPlayer.release();
		}
		drinkPlayer = null;
		drinkPrepared = false;
	}
	
	public void applySettings(AppPreferences settings) {
		// updateBubbles uses bubbleInterval as its spawn step, so it must be positive for that
		// loop to end.
		bubbleInterval = settings.bubbleGeneratorInterval; 
		muted = settings.soundMute;
		invalidate();
	}
	
	private void setSize(int w, int h) {
		
		width = w;
		height = h;
		
		pivotX = width >> 1;
		pivotY = height >> 1;

		beerDstRect.right = width;
		// Scales the background to the full width while keeping its aspect ratio, and makes it at
		// least the view's height; a 500×1000 bitmap on a 720-wide view gets a bottom of 1440.
		beerDstRect.bottom = width * beerBitmap.getHeight()/beerBitmap.getWidth();
		if (beerDstRect.bottom < height) { 
			beerDstRect.bottom = height;
		}

		// The fill target is a percentage of the height: 60% of 1280 gives 768 px.
		beerInitialHeight = resources.getInteger(R.integer.beer_initial_height_percentage) * height / 100;
		
		// This is the half-diagonal plus a quarter of the width, so tilted content still covers
		// the corners. For 720×1280, it is √(360² + 640²) ≈ 734.3, plus 180, ≈ 914.3.
		radius = (float) Math.sqrt(pivotX*pivotX + pivotY*pivotY) + width*0.25f ;

		offsetX = -radius + pivotX;

		surfaceHeight = height;

		beerPath.reset();
		// The local rectangle reaches from half a width to the left of x 0 out to three widths,
		// and down 1.5 heights, so a rotated clip still covers the view.
		beerPath.addRect(-width / 2 , 0, width * 3, height+height/2, Path.Direction.CW); //make height large because of rotations
		
		// For 720×1280 this gives 914 - 640 = 274.
		bubbleMinX = (int) (radius - (height >> 1));
		
		bubbleMaxX = height;
		
		// Pre-translated by offsetX, these rim points land at screen x 0 and x width before
		// rotation. The y values stay 0, which is the local surface line.
		glassPoints[0] = radius - (width >> 1); 	//radius - half width
		glassPoints[2] = glassPoints[0] + width; 	//glassPoints[0] + glass width
		// For 720×1280 at 60%, this is 768 - 640 - 432 + 360 = 56.
		tiltLength = beerInitialHeight - pivotY - resources.getInteger(R.integer.beer_initial_height_percentage) * width / 100 + pivotX;

		float foamHeight = height * 0.22f;
	   
		// Scales each foam frame so that it is 22% of the view's height.
		foamScale = foamHeight / this.foamHeight;
	

		// Raises the foam so that three quarters of it sits above the surface line and one quarter
		// overlaps the beer.
		foamOffsetY = -foamHeight * 0.75f;
		
		// Rebuilds beerMatrix and clipPath from the new size values.
		updateTilt();

	}
	
	public void startFilling() {
		
		// Does nothing unless the glass is READYTOFILL; since update() calls this every frame, a
		// reset glass starts filling on the next frame.
		if (state == GlassState.READYTOFILL) {
			fillElapsed = 0;
			tiltShift = 0; // reset
			beerMatrix.reset(); // reset
			beerLevel = 0; // reset
			
			// If the pour player is not yet prepared, the start is deferred to its onPrepared
			// handler.
			if (!muted && pourPlayer != null) {
				if (pourPrepared) {
					try {
					    if (!pourPlayer.isPlaying()) {
					    	pourPlayer.start();
					    }
					} catch (IllegalStateException e) {
						//swallow
					}
				} else {
					pourPendingStart = true; //delayed start
				}
			}
			
			state = GlassState.FILLING;	
		}
	}
	
	public void update() {
		startFilling();
		
		long now = System.currentTimeMillis();
		// Clamped to 0 to 500 ms, so a clock jump or a stall moves the state forward by at most
		// half a second.
		int elapsed = (int)(now - lastTickTime);
		lastTickTime = now;
		
		if (elapsed < 0) {
			elapsed = 0;
		} else if (elapsed > 500) {
			elapsed = 500;
		}

		
		switch (state) {
		case FILLING :
			fillElapsed += elapsed;
			
			if (fillElapsed < fillDuration) {
				// The level grows in a straight line: with fillElapsed 1000 of 4000 and a target
				// of 768, it is 192.
				beerLevel = fillElapsed * beerInitialHeight / fillDuration;
			} else {
				if (pourPlayer != null && pourPrepared)
				{
					try {
					    if (pourPlayer.isPlaying()) {
					    	pourPlayer.pause();
					    	pourPlayer.seekTo(0); //otherwise we'll hear the tick at the start.
					    }
					} catch (IllegalStateException e) {
						//swallow
					}
				}
				
				beerLevel = beerInitialHeight;
				// The level is pinned to the exact target before the glass goes idle, so any
				// leftover from the last frame is dropped.
				state = GlassState.IDLE;
			}
			
			updateTilt();
			
			updateBubbles(elapsed);
			
			break;
		
		case IDLE :
			updateTilt();
			updateBubbles(elapsed);
			
			// Tilting far enough starts the drink sound unless muted and changes the state to
			// DRINKING.
			if (isAtDrinkPosition()) {
				if (!muted && drinkPlayer != null && drinkPrepared) {
					try {
					    if (! drinkPlayer.isPlaying()) {
							drinkPlayer.start();
						}
					} catch (IllegalStateException e) {
						//swallow
					}
				}
				state = GlassState.DRINKING;
			}
			break;
			
		case DRINKING :
			// Restarts the drink sound whenever it has stopped, for as long as the glass stays in
			// DRINKING.
			if (!muted && drinkPlayer != null && drinkPrepared) {
				try {
				    if (! drinkPlayer.isPlaying()) {
						drinkPlayer.start();
					}
				} catch (IllegalStateException e) {
					//swallow
				}
			}
			
			updateTilt();
			updateBubbles(elapsed);

			//check if rim of tilted glass is below horizontal center
			
			boolean rimPastEdge = false;
			// Maps the rim with the matrix just rebuilt by updateTilt.
			beerMatrix.mapPoints(glassRimPoints, glassPoints);
			float dx = glassRimPoints[2] - glassRimPoints[0];
			// Checks the sign of the cross product of the rim direction and the vector from the
			// first rim point to the top corner on the side the glass leans toward, which is x 0
			// or x width. A rim that is almost vertical is compared with that edge's x directly.
			if (tiltCurrent[0] < 0) {
					if (Math.abs(dx) < 0.0001f) {
						rimPastEdge = glassRimPoints[0] < 0;
					} else {
						rimPastEdge = (glassRimPoints[0] * (glassRimPoints[3] - glassRimPoints[1])) - (glassRimPoints[1] * dx) < 0;
						
					}
			} else {
					if (Math.abs(dx) < 0.0001f) {
						rimPastEdge = glassRimPoints[0] > width;
					} else  {
						rimPastEdge = (-(width - glassRimPoints[0]) * (glassRimPoints[3] - glassRimPoints[1])) - (glassRimPoints[1] * dx) < 0;
					}
			}
			if (rimPastEdge) {
				//"drink" beer
				beerLevel -= elapsed * drinkSpeed;
				
				// Records the time of the first frame that passes the edge; the 2 s limit below is
				// measured from it.
				if (drinkStartTime == Long.MIN_VALUE) {
					drinkStartTime = System.currentTimeMillis();
				}
				
				// After 2 s past the edge, control goes to the activity's loading screen and the
				// render loop is told to stop.
				if (System.currentTimeMillis() - drinkStartTime > 2000) {
					activity.goToLoadingScreen();
					renderThread.setRunning(false);
				}
			} else {
				//"drink" beer
				beerLevel -= elapsed * drinkSpeed;
				// The beer drains on this path too; the glass goes back to IDLE once it no longer
				// reaches the drinking position.
				if (!isAtDrinkPosition()) {
					state = GlassState.IDLE;
				}
			}
		}
	}

	/**
	 * This guards every use of the bubbles Vector across threads.
	 */
	final Object bubbleLock = new Object();
	
	private void updateBubbles(int elapsed) {
		
		bubbleTimer += elapsed;
		
		//adds one bubble for every full bubbleInterval accumulated in bubbleTimer
		synchronized (bubbleLock) {
			// Adds one bubble for each full interval and keeps the remainder: with an interval of
			// 200, 150 plus 120 ms gives one bubble and leaves 70.
			while (bubbleTimer >= bubbleInterval) {
				bubbleTimer -= bubbleInterval;
				bubbles.add(new Bubble()); 		
			}
			
			//we iteratively handle all bubbles
			for (Iterator<Bubble> iterator = bubbles.iterator(); iterator.hasNext();) {
				Bubble bubble = iterator.next();
				
				switch (bubble.bubbleState) {
			
				case APPEARING: 	//we're appearing
					bubble.age += elapsed;
					
					if (bubble.age >= bubbleAppearDuration) {
						// Moves the bubble only by the time it overshot the appearing phase in
						// this frame.
						bubble.y -= bubble.speed * (bubble.age - bubbleAppearDuration);
						bubble.size = bubble.maxSize;
						bubble.bubbleState = BubbleState.MOVING;
					} else {
						// The bubble grows in a straight line: age 100 of 300 with maxSize 30
						// gives size 10.
						bubble.size = bubble.age * bubble.maxSize / bubbleAppearDuration; 
					}
					
					break;
			
				case MOVING:											
					// A bubble is removed once its bottom edge has risen past the surface line.
					if ( (bubble.y -= bubble.speed * elapsed) <= -bubble.size) {
						iterator.remove();
					}
				}
			}

		}
	}
	
	/**
	 * Called from the render thread
	 */
	public void drawBeer(Canvas canvas) {
		
		// Clears to transparent, so a READYTOFILL glass shows nothing at all.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		if (state != GlassState.READYTOFILL) {
			
			canvas.save();	
			try {
				canvas.clipPath(clipPath);
				
				// The background is drawn without the matrix, so only its clip outline tilts.
				canvas.drawBitmap(beerBitmap, beerSrcRect, beerDstRect, paint);
				// Applied after the background, so bubbles are drawn in glass-local coordinates,
				// inside the same clip.
				canvas.concat(beerMatrix);
	
				synchronized (bubbleLock) {
					for (Iterator<Bubble> iterator = bubbles.iterator(); iterator.hasNext();) {
						Bubble bubble = iterator.next();
						
						int y = (int)bubble.y;
		
						bubbleDstRect.set(bubble.x, y, bubble.x + bubble.size, y + bubble.size);
						canvas.drawBitmap(bubbleBitmap, bubbleSrcRect, bubbleDstRect, paint);
					}
				}
			} finally {
				canvas.restore();
			}
			
			//same matrix animation as beer
			canvas.save();	
			try {
				 canvas.concat(beerMatrix);
				 // The foam is drawn outside the clip, so the part above the surface line stays
				 // visible.
				 drawFoam(canvas);
			} finally {
				canvas.restore();
			}
		}
	}

	

}
