/*
 * Runs an animated live wallpaper: each engine builds a jointed figure from chains of bones and
 * moves every bone through alternating idle and rotating stages toward random target angles. It
 * composes the parts on a fixed-size square bitmap and scales that bitmap onto the screen. A
 * Handler loop posts the frame callback again about every 33 ms while the wallpaper is visible and
 * the keep-alive deadline has not passed. setConfiguration must run before the first draw, and
 * draw calls it again whenever the shared settings timestamp changes. Touches keep the loop alive,
 * and repeated swipe reversals or quick taps switch the easing to an elastic curve for a few
 * seconds.
 */
package com.dalteno.ironmaidenclockwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniEddieFearOfTheDark extends WallpaperService {

	/**
	 * Default positions for the speed and motion settings; with the formulas in setConfiguration,
	 * a value of 2 gives a motion factor of 1.0 and a speed factor of 3.0.
	 */
	static final int SPEED_DEFAULT = 2;
	static final int MOTION_DEFAULT = 2;

	@Override
	public Engine onCreateEngine() {
		// A new engine is built on each request, so each engine has its own bones, bitmaps,
		// handler and timers.
		return new FearOfTheDarkEngine();
	}

	/**
	 * Debug logging under one tag with a prefix for this wallpaper; the touch handling uses it to
	 * trace gestures.
	 */
	private void d(String s) {
	    Log.d("IRMA", "[FOTD] " + s);
	}

	/**
	 * Owns all per-surface state: the bone chains, the decoded part bitmaps, the offscreen base
	 * bitmap, the easing mode and the timers that drive the frame loop.
	 */
	private class FearOfTheDarkEngine extends Engine {

		private SurfaceHolder holder;
		/**
		 * A single callback instance, so removeCallbacks can cancel exactly the pending frame
		 * before a new one is queued.
		 */
		private final Runnable drawAnimation = () -> draw();
		/**
		 * Created without a Looper argument, so it posts to the looper of the thread that builds
		 * the engine.
		 */
		private final Handler handler = new Handler();
		private boolean visible;
		private final Random random = new Random();
		private final Resources resources = getResources();

		/**
		 * Shared decode options; setConfiguration sets inSampleSize before decoding, so every part
		 * bitmap is decoded with the same reduction.
		 */
		private final BitmapFactory.Options opt = new BitmapFactory.Options();
		/**
		 * Offscreen square of baseLength pixels; each frame paints the background and every part
		 * here before the whole square is scaled onto the screen.
		 */
		private Bitmap bitmapBase;
		private Canvas canvasBase;
		private Bitmap bitmapBackground;
		private Bitmap bitmapHead;
		private Bitmap bitmapJaw;
		private Bitmap bitmapLeftUpper;
		private Bitmap bitmapLeftLow;
		private Bitmap bitmapLeftPalm;
		private Bitmap bitmapRightArm;
		private Bitmap bitmapRightPalm;
		private Bitmap bitmapRightThumb;
		private Bitmap bitmapLeftFoot;
		private Bitmap bitmapRightFoot;
		/**
		 * paintBase is used for the final screen blit and paintAnimation for the parts, and both
		 * get bitmap filtering from the smooth-edges setting; paintText draws the paused label.
		 */
		private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintAnimation = new Paint(Paint.ANTI_ALIAS_FLAG);

		/**
		 * -1 never matches a real canvas size, so the first draw after setConfiguration rebuilds
		 * baseMatrix and the text size.
		 */
		private int oldCanvasWidth = -1;
		private int oldCanvasHeight = -1;

		/**
		 * Values of Bone.stage; a bone is either holding its angle or easing toward a new random
		 * target.
		 */
		private final static int STAGE_IDLE = 0;
		private final static int STAGE_ROTATING = 1;
		/**
		 * Pivots where the first bone of each chain is anchored, in full-resolution pixels of the
		 * base image; draw multiplies them by globalScale before placing a part.
		 */
		private final static int HEAD_PIVOT_X = 620;
		private final static int HEAD_PIVOT_Y = 610;
		private final static int RIGHT_ARM_PIVOT_X = 550;
		private final static int RIGHT_ARM_PIVOT_Y = 600;
		private final static int LEFT_ARM_PIVOT_X = 750;
		private final static int LEFT_ARM_PIVOT_Y = 630;
		private final static int RIGHT_FOOT_PIVOT_X = 790;
		private final static int RIGHT_FOOT_PIVOT_Y = 890;
		private final static int LEFT_FOOT_PIVOT_X = 950;
		private final static int LEFT_FOOT_PIVOT_Y = 870;
		/**
		 * Side of the base bitmap: 1280 at full resolution, 640 at half.
		 */
		private int baseLength;
		/**
		 * Factor from full-resolution coordinates to base-bitmap pixels, 1 or 0.5, matching the
		 * inSampleSize used to decode the parts.
		 */
		private float globalScale;
		private final static int EASE_MODE_HUMAN = 0;
		private final static int EASE_MODE_THRILLER = 1;
		/**
		 * Selects the easing used by every rotating bone; thriller mode lasts for
		 * easeThrillerCountdown drawn frames.
		 */
		private int easeMode = EASE_MODE_HUMAN;
		private int easeThrillerCountdown;
		/**
		 * Number of swipe direction changes (the first move counts as one) or quick taps needed to
		 * start thriller mode.
		 */
		private final static int SWIPE_THRILLER_MODE_THRESHOLD = 3;
		private final static int TAP_THRILLER_MODE_THRESHOLD = 3;

		/**
		 * One segment of a chain: a part bitmap rotated about its joint, plus the position where
		 * the next bone of the same chain attaches. Angles are in degrees, as Matrix rotation
		 * expects.
		 */
		private class Bone {
			// circa dimensions
			float x1;
			/**
			 * Together with x1, the point of the full-resolution part bitmap that is placed on the
			 * anchor and rotated about.
			 */
			float y1;
			// skin at rest
			float x2;
			/**
			 * Together with x2, the offset from this bone's anchor to the next bone's anchor at
			 * zero rotation; draw rotates it by the bone's total angle each frame.
			 */
			float y2;
			// angle limits
			float angleMin;
			/**
			 * Random targets come from [angleMinScaled, angleMaxScaled), which is the configured
			 * range times the motion factor.
			 */
			float angleMax;
			float angleMinScaled;
			float angleMaxScaled;
			// frame movements
			int frameIdleMin;
			/**
			 * Idle lengths come from [frameIdleMinScaled, frameIdleMaxScaled) and rotation lengths
			 * from the rotation pair; each bound is the configured count times the speed factor,
			 * truncated to an int.
			 */
			int frameIdleMax;
			int frameIdleMinScaled;
			int frameIdleMaxScaled;
			int frameRotationMin;
			int frameRotationMax;
			int frameRotationMinScaled;
			int frameRotationMaxScaled;
			// work variables
			float translatedX2;
			/**
			 * End point of the bone in full-resolution coordinates after rotation; the next bone
			 * reads it as its anchor, so a chain must be updated in array order.
			 */
			float translatedY2;
			int stage = STAGE_IDLE;
			/**
			 * frameTotal starts at 0, so on the very first idle frame frameCurrent 1 is already
			 * past frameTotal - 1 and the bone starts rotating at once.
			 */
			int frameCurrent;
			int frameTotal;
			/**
			 * angleLast is the angle the current rotation starts from, angleDelta is the distance
			 * to its random target, and angleCurrent is the angle actually drawn.
			 */
			float angleLast = 0;
			float angleDelta;
			float angleCurrent = 0;
		}

		/**
		 * Two-bone chain: index 0 is drawn with the head bitmap, and index 1 hangs from its end
		 * and is drawn with the jaw bitmap.
		 */
		private final Bone[] head = {
				new Bone() {{
					x1 = 170;
					y1 = 260;
					x2 = 20;
					y2 = 0;
					angleMin = -20;
					angleMax = 40;
					frameIdleMin = 0;
					frameIdleMax = 10;
					frameRotationMin = 3;
					frameRotationMax = 5;
				}},
				new Bone() {{
					x1 = 110;
					y1 = 20;
					x2 = 0;
					y2 = 0;
					angleMin = -20;
					angleMax = 25;
					frameIdleMin = 0;
					frameIdleMax = 1;
					frameRotationMin = 1;
					frameRotationMax = 3;
				}},
		};
		/**
		 * Three bones drawn with the arm, palm and thumb bitmaps in that order; each one hangs
		 * from the end of the one before.
		 */
		private final Bone[] rightArm = {
				new Bone() {{
					x1 = 130;
					y1 = 80;
					x2 = -120;
					y2 = 30;
					angleMin = -30;
					angleMax = 30;
					frameIdleMin = 0;
					frameIdleMax = 10;
					frameRotationMin = 3;
					frameRotationMax = 10;
				}},
				new Bone() {{
					x1 = 210;
					y1 = 70;
					x2 = -0;
					y2 = 10;
					angleMin = -30;
					angleMax = 60;
					frameIdleMin = 2;
					frameIdleMax = 10;
					frameRotationMin = 3;
					frameRotationMax = 5;
				}},
				new Bone() {{
					x1 = 20;
					y1 = 20;
					x2 = 0;
					y2 = 0;
					angleMin = -30;
					angleMax = 120;
					frameIdleMin = 0;
					frameIdleMax = 1;
					frameRotationMin = 3;
					frameRotationMax = 5;
				}},
		};
		/**
		 * Three bones drawn with the upper arm, lower arm and palm bitmaps in that order, each
		 * hanging from the previous end point.
		 */
		private final Bone[] leftArm = {
				new Bone() {{
					x1 = 70;
					y1 = 30;
					x2 = -40;
					y2 = 170;
					angleMin = -100;
					angleMax = 100;
					frameIdleMin = 0;
					frameIdleMax = 3;
					frameRotationMin = 5;
					frameRotationMax = 8;
				}},
				new Bone() {{
					x1 = 160;
					y1 = 20;
					x2 = -140;
					y2 = 170;
					angleMin = 0;
					angleMax = 150;
					frameIdleMin = 0;
					frameIdleMax = 2;
					frameRotationMin = 3;
					frameRotationMax = 5;
				}},
				new Bone() {{
					x1 = 170;
					y1 = 50;
					x2 = 0;
					y2 = 0;
					angleMin = -140;
					angleMax = 70;
					frameIdleMin = 0;
					frameIdleMax = 5;
					frameRotationMin = 1;
					frameRotationMax = 5;
				}},
		};
		/**
		 * Single-bone chain, so the foot only turns about its fixed pivot, within ±5 degrees
		 * before motion scaling.
		 */
		private final Bone[] leftFoot = new Bone[] {
				new Bone() {{
					x1 = 140;
					y1 = 50;
					x2 = 0;
					y2 = 0;
					angleMin = -5;
					angleMax = 5;
					frameIdleMin = 0;
					frameIdleMax = 5;
					frameRotationMin = 3;
					frameRotationMax = 10;
				}},
		};
		private final Bone[] rightFoot = new Bone[] {
				new Bone() {{
					x1 = 170;
					y1 = 30;
					x2 = 0;
					y2 = 0;
					angleMin = -5;
					angleMax = 5;
					frameIdleMin = 0;
					frameIdleMax = 5;
					frameRotationMin = 3;
					frameRotationMax = 10;
				}},
		};

		/**
		 * Whether the paused label is drawn on the last frame before the loop stops.
		 */
		private boolean showPaused;

		/**
		 * matrix is reused for every point mapping and part placement within a frame; baseMatrix
		 * maps the base bitmap to the screen and is rebuilt only when the canvas size changes.
		 */
		private final Matrix matrix = new Matrix();
		private final Matrix baseMatrix = new Matrix();
		/**
		 * All settings are read from this private preferences file each time setConfiguration
		 * runs.
		 */
		private final SharedPreferences pref = getApplicationContext().getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);
		/**
		 * Index into Constants.KEEP_ALIVE_TIME; the value 4 disables pausing.
		 */
		private int userKeepAliveTime;
		/**
		 * Elapsed-realtime deadline after which draw stops scheduling itself; moved forward on
		 * visibility and on each touch.
		 */
		private long nextPauseTime;
		/**
		 * Target frame period in milliseconds, about 30 frames per second.
		 */
		private final static int FRAME_TIME = 33;
		/**
		 * Settings timestamp seen at the last setConfiguration; draw compares it with the current
		 * one to detect changed settings.
		 */
		private long lastTimeSettingsUpdate;

		private FearOfTheDarkEngine() {
			// Touch events are needed both for the keep-alive reset and for the thriller gestures.
			setTouchEventsEnabled(true);

			paintText.setColor(Color.WHITE);
			paintText.setAlpha(255);
			paintText.setTextAlign(Paint.Align.CENTER);
		}

		/**
		 * Rebuilds everything that depends on the settings: resolution, decoded bitmaps, the base
		 * bitmap, scaled bone limits, gesture counters, filtering and the pause deadline. It runs
		 * on create, on every surface change and whenever draw sees a new settings timestamp.
		 */
		private void setConfiguration() {
			// global base scale
			if (pref.getInt("ani_global_resolution", 0) == 1) {
				opt.inSampleSize = 1;
				baseLength = 1280;
				globalScale = 1f;
			} else {
				// inSampleSize 2 decodes each bitmap at half width and height, so the 640 base and
				// the 0.5 globalScale keep the full-resolution coordinates lined up with the
				// smaller parts.
				opt.inSampleSize = 2;
				baseLength = 640;
				globalScale = 0.5f;
			}
			// Forces draw to recompute baseMatrix for the new baseLength.
			oldCanvasWidth = -1;
			oldCanvasHeight = -1;
			bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(bitmapBase);

			// bitmaps
			bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_background, opt);
			bitmapHead = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_head_top, opt);
			bitmapJaw = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_jaw, opt);
			bitmapLeftUpper = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_left_upper, opt);
			bitmapLeftLow = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_left_lower, opt);
			bitmapLeftPalm = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_left_palm, opt);
			bitmapRightArm = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_right_arm, opt);
			bitmapRightPalm = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_right_palm, opt);
			bitmapRightThumb = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_right_thumb, opt);
			bitmapLeftFoot = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_left_foot, opt);
			bitmapRightFoot = BitmapFactory.decodeResource(resources, R.drawable.ani_fearofthedark_right_foot, opt);

            // custom motion settings
			float motionScaling = 0.5f + (0.25f * pref.getInt("ani_fear_of_the_dark_motion", MOTION_DEFAULT));
            // Motion factor is 0.5 + 0.25 * setting and speed factor is 4.0 - 0.5 * setting. With
            // the default 2 the angle ranges stay as written and frame counts triple, so head[0]
            // idles for 0 to 29 frames, about one second at 33 ms.
            float speedScaling = 4.0f - (0.5f * pref.getInt("ani_fear_of_the_dark_speed", SPEED_DEFAULT));

			// The same scaling is applied to every chain; a stage already in progress keeps its
			// old frameTotal until the bone next switches stage.
			for (int i = 0; i < head.length; ++i) {
				head[i].frameIdleMinScaled = (int)(head[i].frameIdleMin * speedScaling);
				head[i].frameIdleMaxScaled = (int)(head[i].frameIdleMax * speedScaling);
				head[i].frameRotationMinScaled = (int)(head[i].frameRotationMin * speedScaling);
				head[i].frameRotationMaxScaled = (int)(head[i].frameRotationMax * speedScaling);
				head[i].angleMinScaled = head[i].angleMin * motionScaling;
				head[i].angleMaxScaled = head[i].angleMax * motionScaling;
			}
			for (int i = 0; i < rightArm.length; ++i) {
				rightArm[i].frameIdleMinScaled = (int)(rightArm[i].frameIdleMin * speedScaling);
				rightArm[i].frameIdleMaxScaled = (int)(rightArm[i].frameIdleMax * speedScaling);
				rightArm[i].frameRotationMinScaled = (int)(rightArm[i].frameRotationMin * speedScaling);
				rightArm[i].frameRotationMaxScaled = (int)(rightArm[i].frameRotationMax * speedScaling);
				rightArm[i].angleMinScaled = rightArm[i].angleMin * motionScaling;
				rightArm[i].angleMaxScaled = rightArm[i].angleMax * motionScaling;
			}
			for (int i = 0; i < leftArm.length; ++i) {
				leftArm[i].frameIdleMinScaled = (int)(leftArm[i].frameIdleMin * speedScaling);
				leftArm[i].frameIdleMaxScaled = (int)(leftArm[i].frameIdleMax * speedScaling);
				leftArm[i].frameRotationMinScaled = (int)(leftArm[i].frameRotationMin * speedScaling);
				leftArm[i].frameRotationMaxScaled = (int)(leftArm[i].frameRotationMax * speedScaling);
				leftArm[i].angleMinScaled = leftArm[i].angleMin * motionScaling;
				leftArm[i].angleMaxScaled = leftArm[i].angleMax * motionScaling;
			}
			for (int i = 0; i < rightFoot.length; ++i) {
				rightFoot[i].frameIdleMinScaled = (int)(rightFoot[i].frameIdleMin * speedScaling);
				rightFoot[i].frameIdleMaxScaled = (int)(rightFoot[i].frameIdleMax * speedScaling);
				rightFoot[i].frameRotationMinScaled = (int)(rightFoot[i].frameRotationMin * speedScaling);
				rightFoot[i].frameRotationMaxScaled = (int)(rightFoot[i].frameRotationMax * speedScaling);
				rightFoot[i].angleMinScaled = rightFoot[i].angleMin * motionScaling;
				rightFoot[i].angleMaxScaled = rightFoot[i].angleMax * motionScaling;
			}
			for (int i = 0; i < leftFoot.length; ++i) {
				leftFoot[i].frameIdleMinScaled = (int)(leftFoot[i].frameIdleMin * speedScaling);
				leftFoot[i].frameIdleMaxScaled = (int)(leftFoot[i].frameIdleMax * speedScaling);
				leftFoot[i].frameRotationMinScaled = (int)(leftFoot[i].frameRotationMin * speedScaling);
				leftFoot[i].frameRotationMaxScaled = (int)(leftFoot[i].frameRotationMax * speedScaling);
				leftFoot[i].angleMinScaled = leftFoot[i].angleMin * motionScaling;
				leftFoot[i].angleMaxScaled = leftFoot[i].angleMax * motionScaling;
			}
			// Gesture counters start again from zero under the new configuration.
			swipeLastDirection = 0;
			swipeCounter = 0;
			tapCounter = 0;

			boolean antiAlias = pref.getBoolean("ani_global_smooth_edges", false);
			paintBase.setFilterBitmap(antiAlias);
			paintAnimation.setFilterBitmap(antiAlias);

			// The preview always uses 4, so it never pauses; otherwise the stored setting indexes
			// Constants.KEEP_ALIVE_TIME.
			userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_global_keep_alive", 2);
			showPaused = pref.getBoolean("ani_global_show_paused", true);
			nextPauseTime = getNextPauseTime();
			// Stores the timestamp so draw reloads only once per change.
			lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

		/**
		 * Renders one frame and schedules the next. It reloads settings if they changed, updates
		 * and draws each chain on the base bitmap in layer order (feet, right arm, head, left arm,
		 * so later layers cover earlier ones), blits the result through baseMatrix, then posts
		 * itself again after what remains of FRAME_TIME. Nothing happens while the wallpaper is
		 * invisible.
		 */
		private void draw() {
			if (visible) {
				if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
					setConfiguration();
				}

				// Start time of the frame, used to subtract the drawing cost from the delay before
				// the next one.
				long startTime = SystemClock.elapsedRealtime();

				// past the keep-alive time the animation stops after this frame until it is touched or shown again
				boolean pause = (userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime);

				Canvas canvas;
				// lockHardwareCanvas, available from API 26, gives a hardware-accelerated canvas;
				// older versions use the software lock.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					canvas = holder.lockCanvas();
				} else {
					canvas = holder.lockHardwareCanvas();
				}

				// If the surface cannot be locked, nothing is drawn and no next frame is posted,
				// so the loop restarts only on a touch, a visibility change or a surface change.
				if (canvas != null) {
					canvas.save();

					final int canvasWidth = canvas.getWidth();
					final int canvasHeight = canvas.getHeight();

					// on canvas width/height change we recalculate matrix and text size
					if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
						float scale;
						// Scales the base square so its side equals the longer screen side:
						// 1080×1920 with a 640 base gives 3.0, covering 1920 px and overflowing
						// the shorter side.
						scale = (float) Math.max(canvasWidth, canvasHeight) / (float) baseLength;
						oldCanvasWidth = canvasWidth;
						oldCanvasHeight = canvasHeight;
						baseMatrix.reset();
						// Centring the square on the origin first makes the scale act about its
						// middle; the final translate then places that middle on screen.
						baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
						baseMatrix.postScale(scale, scale);
						// In landscape the base centre goes a quarter of the way down the screen
						// instead of halfway.
						if (canvasWidth > canvasHeight) {
							baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 2);
						} else {
							baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
						}

						final int max = Math.max(canvasWidth, canvasHeight);
						// Text size is 2% of the longer side, e.g. 38.4 px on a 1920 px screen,
						// with a shadow one tenth as wide.
						paintText.setTextSize(max * 0.02f);
						paintText.setShadowLayer((max * 0.002f), 0, 0, Color.BLACK);
					}

					// base bg
					canvasBase.drawBitmap(bitmapBackground, 0, 0, null);

					// RIGHT FOOT BONES
					for (int i = 0; i < rightFoot.length; ++i) {
						// anchor point
						final float anchorX;
						final float anchorY;
						float anchorAngle = 0;
						// The first bone hangs from the fixed pivot; each later bone hangs from
						// the previous bone's end point, rotated by the sum of all earlier angles
						// in the chain.
						if (i == 0) {
							anchorX = RIGHT_FOOT_PIVOT_X;
							anchorY = RIGHT_FOOT_PIVOT_Y;
						} else {
							anchorX = rightFoot[i - 1].translatedX2;
							anchorY = rightFoot[i - 1].translatedY2;
							// add all the previous rotations
							for (int k = i - 1; k >= 0; --k) {
								anchorAngle += rightFoot[k].angleCurrent;
							}
						}

						// Idle stage: the angle stays put while frames are counted, but the end
						// point is still recomputed so children follow any change in a parent's
						// angle.
						if (rightFoot[i].stage == STAGE_IDLE) {
							++rightFoot[i].frameCurrent;

							final float finalAngle = rightFoot[i].angleCurrent + anchorAngle;

							final float[] points = new float[]{rightFoot[i].x2, rightFoot[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							// translate the point to the "pivot"
							rightFoot[i].translatedX2 = points[0] + anchorX;
							rightFoot[i].translatedY2 = points[1] + anchorY;

							// if finished go to the next stage. set the frames, the angle and the last delta to be used later
							if (rightFoot[i].frameCurrent >= rightFoot[i].frameTotal - 1) {
								rightFoot[i].stage = STAGE_ROTATING;
								// nextInt(max - min) + min gives min to max - 1 frames; with the
								// defaults the foot rotates over 9 to 29 frames.
								rightFoot[i].frameTotal = random.nextInt(rightFoot[i].frameRotationMaxScaled - rightFoot[i].frameRotationMinScaled) + rightFoot[i].frameRotationMinScaled;
								rightFoot[i].frameCurrent = 0;
								// The target is uniform in [angleMinScaled, angleMaxScaled) and is
								// stored as a delta from the angle where the last rotation ended.
								final float r = random.nextFloat() * (rightFoot[i].angleMaxScaled - rightFoot[i].angleMinScaled) + rightFoot[i].angleMinScaled;
								rightFoot[i].angleDelta = r - rightFoot[i].angleLast;
							}
						} else if (rightFoot[i].stage == STAGE_ROTATING) {
							// Progress frameCurrent / frameTotal starts at 0 and is eased; the
							// human curve keeps the angle between start and target, and the
							// elastic one overshoots and settles.
							final float currentDelta = easeSelector((float) rightFoot[i].frameCurrent / rightFoot[i].frameTotal);

							// Example: angleLast 0, angleDelta 4, frame 2 of 8, so progress 0.25
							// eases to 0.1 with easeInOut and gives an angle of 0.4 degrees.
							final float ratio = rightFoot[i].angleDelta * currentDelta;
							final float r = rightFoot[i].angleLast + ratio;

							final float finalAngle = r + anchorAngle;

							final float[] points = new float[]{rightFoot[i].x2, rightFoot[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							rightFoot[i].translatedX2 = points[0] + anchorX;
							rightFoot[i].translatedY2 = points[1] + anchorY;

							rightFoot[i].angleCurrent = r;

							++rightFoot[i].frameCurrent;
							// The switch happens once frameCurrent reaches frameTotal - 1, so the
							// last drawn progress is (frameTotal - 2) / frameTotal. angleLast
							// takes that reached angle, so the next move starts from the drawn
							// pose without a jump.
							if (rightFoot[i].frameCurrent >= rightFoot[i].frameTotal - 1) {
								rightFoot[i].stage = STAGE_IDLE;
								// An idle length of 0 is possible when frameIdleMinScaled is 0;
								// the very next frame then starts a new rotation.
								rightFoot[i].frameTotal = random.nextInt(rightFoot[i].frameIdleMaxScaled - rightFoot[i].frameIdleMinScaled) + rightFoot[i].frameIdleMinScaled;
								rightFoot[i].frameCurrent = 0;
								rightFoot[i].angleLast = rightFoot[i].angleCurrent;
							}
						}

						// Placement: move the joint pixel (x1, y1), scaled to the decoded bitmap,
						// to the origin, rotate by the bone's total angle, then move it to the
						// anchor scaled into base pixels.
						matrix.reset();
						// first translate to circa center of rotation
						matrix.postTranslate(-rightFoot[i].x1 * globalScale, -rightFoot[i].y1 * globalScale);
						// then rotate using the anchor point
						matrix.postRotate(rightFoot[i].angleCurrent + anchorAngle);
						// then translate to correct point
						matrix.postTranslate(anchorX * globalScale, anchorY * globalScale);
						// draw
						canvasBase.drawBitmap(bitmapRightFoot, matrix, paintAnimation);
					}

					// LEFT FOOT BONES
					for (int i = 0; i < leftFoot.length; ++i) {
						// anchor point
						final float anchorX;
						final float anchorY;
						float anchorAngle = 0;
						if (i == 0) {
							anchorX = LEFT_FOOT_PIVOT_X;
							anchorY = LEFT_FOOT_PIVOT_Y;
						} else {
							anchorX = leftFoot[i - 1].translatedX2;
							anchorY = leftFoot[i - 1].translatedY2;
							// add all the previous rotations
							for (int k = i - 1; k >= 0; --k) {
								anchorAngle += leftFoot[k].angleCurrent;
							}
						}

						// Same idle and rotating cycle as the right foot, anchored at its own
						// pivot.
						if (leftFoot[i].stage == STAGE_IDLE) {
							++leftFoot[i].frameCurrent;

							final float finalAngle = leftFoot[i].angleCurrent + anchorAngle;

							final float[] points = new float[]{leftFoot[i].x2, leftFoot[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							// translate the point to the "pivot"
							leftFoot[i].translatedX2 = points[0] + anchorX;
							leftFoot[i].translatedY2 = points[1] + anchorY;

							// if finished go to the next stage. set the frames, the angle and the last delta to be used later
							if (leftFoot[i].frameCurrent >= leftFoot[i].frameTotal - 1) {
								leftFoot[i].stage = STAGE_ROTATING;
								leftFoot[i].frameTotal = random.nextInt(leftFoot[i].frameRotationMaxScaled - leftFoot[i].frameRotationMinScaled) + leftFoot[i].frameRotationMinScaled;
								leftFoot[i].frameCurrent = 0;
								final float r = random.nextFloat() * (leftFoot[i].angleMaxScaled - leftFoot[i].angleMinScaled) + leftFoot[i].angleMinScaled;
								leftFoot[i].angleDelta = r - leftFoot[i].angleLast;
							}
						} else if (leftFoot[i].stage == STAGE_ROTATING) {
							final float currentDelta = easeSelector((float) leftFoot[i].frameCurrent / leftFoot[i].frameTotal);

							final float ratio = leftFoot[i].angleDelta * currentDelta;
							final float r = leftFoot[i].angleLast + ratio;

							final float finalAngle = r + anchorAngle;

							final float[] points = new float[]{leftFoot[i].x2, leftFoot[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							leftFoot[i].translatedX2 = points[0] + anchorX;
							leftFoot[i].translatedY2 = points[1] + anchorY;

							leftFoot[i].angleCurrent = r;

							++leftFoot[i].frameCurrent;
							if (leftFoot[i].frameCurrent >= leftFoot[i].frameTotal - 1) {
								leftFoot[i].stage = STAGE_IDLE;
								leftFoot[i].frameTotal = random.nextInt(leftFoot[i].frameIdleMaxScaled - leftFoot[i].frameIdleMinScaled) + leftFoot[i].frameIdleMinScaled;
								leftFoot[i].frameCurrent = 0;
								leftFoot[i].angleLast = leftFoot[i].angleCurrent;
							}
						}

						matrix.reset();
						// first translate to circa center of rotation
						matrix.postTranslate(-leftFoot[i].x1 * globalScale, -leftFoot[i].y1 * globalScale);
						// then rotate using the anchor point
						matrix.postRotate(leftFoot[i].angleCurrent + anchorAngle);
						// then translate to correct point
						matrix.postTranslate(anchorX * globalScale, anchorY * globalScale);
						// draw
						canvasBase.drawBitmap(bitmapLeftFoot, matrix, paintAnimation);
					}

					// RIGHT ARM BONES
					for (int i = 0; i < rightArm.length; ++i) {
						// anchor point
						final float anchorX;
						final float anchorY;
						float anchorAngle = 0;
						if (i == 0) {
							anchorX = RIGHT_ARM_PIVOT_X;
							anchorY = RIGHT_ARM_PIVOT_Y;
						} else {
							anchorX = rightArm[i - 1].translatedX2;
							anchorY = rightArm[i - 1].translatedY2;
							// add all the previous rotations
							for (int k = i - 1; k >= 0; --k) {
								// For the thumb, index 2, this adds the palm's and the arm's
								// current angles, e.g. 10 + -5 = 5 degrees before the thumb's own
								// angle.
								anchorAngle += rightArm[k].angleCurrent;
							}
						}

						if (rightArm[i].stage == STAGE_IDLE) {
							++rightArm[i].frameCurrent;

							final float finalAngle = rightArm[i].angleCurrent + anchorAngle;

							final float[] points = new float[]{rightArm[i].x2, rightArm[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							// translate the point to the "pivot"
							rightArm[i].translatedX2 = points[0] + anchorX;
							rightArm[i].translatedY2 = points[1] + anchorY;

							// if finished go to the next stage. set the frames, the angle and the last delta to be used later
							if (rightArm[i].frameCurrent >= rightArm[i].frameTotal - 1) {
								rightArm[i].stage = STAGE_ROTATING;
								rightArm[i].frameTotal = random.nextInt(rightArm[i].frameRotationMaxScaled - rightArm[i].frameRotationMinScaled) + rightArm[i].frameRotationMinScaled;
								rightArm[i].frameCurrent = 0;
								final float r = random.nextFloat() * (rightArm[i].angleMaxScaled - rightArm[i].angleMinScaled) + rightArm[i].angleMinScaled;
								rightArm[i].angleDelta = r - rightArm[i].angleLast;
							}
						} else if (rightArm[i].stage == STAGE_ROTATING) {
							final float currentDelta = easeSelector((float) rightArm[i].frameCurrent / rightArm[i].frameTotal);

							final float ratio = rightArm[i].angleDelta * currentDelta;
							final float r = rightArm[i].angleLast + ratio;

							final float finalAngle = r + anchorAngle;

							final float[] points = new float[]{rightArm[i].x2, rightArm[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							rightArm[i].translatedX2 = points[0] + anchorX;
							rightArm[i].translatedY2 = points[1] + anchorY;

							rightArm[i].angleCurrent = r;

							++rightArm[i].frameCurrent;
							if (rightArm[i].frameCurrent >= rightArm[i].frameTotal - 1) {
								rightArm[i].stage = STAGE_IDLE;
								rightArm[i].frameTotal = random.nextInt(rightArm[i].frameIdleMaxScaled - rightArm[i].frameIdleMinScaled) + rightArm[i].frameIdleMinScaled;
								rightArm[i].frameCurrent = 0;
								rightArm[i].angleLast = rightArm[i].angleCurrent;
							}
						}

						matrix.reset();
						// first translate to circa center of rotation
						matrix.postTranslate(-rightArm[i].x1 * globalScale, -rightArm[i].y1 * globalScale);
						// then rotate using the anchor point
						matrix.postRotate(rightArm[i].angleCurrent + anchorAngle);
						// then translate to correct point
						matrix.postTranslate(anchorX * globalScale, anchorY * globalScale);
						// draw
						final Bitmap bitmap;
						// The bitmap is chosen by position in the chain, so the array order must
						// stay arm, palm, thumb.
						if (i == 0) {
							bitmap = bitmapRightArm;
						} else if (i == 1) {
							bitmap = bitmapRightPalm;
						} else {
							bitmap = bitmapRightThumb;
						}
						canvasBase.drawBitmap(bitmap, matrix, paintAnimation);
					}

					// HEAD BONES
					for (int i = 0; i < head.length; ++i) {
						// anchor point
						final float anchorX;
						final float anchorY;
						float anchorAngle = 0;
						// This pass only updates angles and end points; the drawing pass below
						// needs the jaw's anchor from this frame before anything is drawn.
						if (i == 0) {
							anchorX = HEAD_PIVOT_X;
							anchorY = HEAD_PIVOT_Y;
						} else {
							anchorX = head[i - 1].translatedX2;
							anchorY = head[i - 1].translatedY2;
							// add all the previous rotations
							if (i == 1) {
								anchorAngle = head[i - 1].angleCurrent;
							} else {
								anchorAngle = head[i - 1].angleCurrent + head[i - 2].angleCurrent;
							}
						}

						if (head[i].stage == STAGE_IDLE) {
							++head[i].frameCurrent;

							final float finalAngle = head[i].angleCurrent + anchorAngle;

							final float[] points = new float[]{head[i].x2, head[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							// translate the point to the "pivot"
							head[i].translatedX2 = points[0] + anchorX;
							head[i].translatedY2 = points[1] + anchorY;

							// if finished go to the next stage. set the frames, the angle and the last delta to be used later
							if (head[i].frameCurrent >= head[i].frameTotal - 1) {
								head[i].stage = STAGE_ROTATING;
								head[i].frameTotal = random.nextInt(head[i].frameRotationMaxScaled - head[i].frameRotationMinScaled) + head[i].frameRotationMinScaled;
								head[i].frameCurrent = 0;
								final float r = random.nextFloat() * (head[i].angleMaxScaled - head[i].angleMinScaled) + head[i].angleMinScaled;
								head[i].angleDelta = r - head[i].angleLast;
							}
						} else if (head[i].stage == STAGE_ROTATING) {
							final float currentDelta = easeSelector((float) head[i].frameCurrent / head[i].frameTotal);

							final float ratio = head[i].angleDelta * currentDelta;
							final float r = head[i].angleLast + ratio;

							final float finalAngle = r + anchorAngle;

							final float[] points = new float[]{head[i].x2, head[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							head[i].translatedX2 = points[0] + anchorX;
							head[i].translatedY2 = points[1] + anchorY;

							head[i].angleCurrent = r;

							++head[i].frameCurrent;
							if (head[i].frameCurrent >= head[i].frameTotal - 1) {
								head[i].stage = STAGE_IDLE;
								head[i].frameTotal = random.nextInt(head[i].frameIdleMaxScaled - head[i].frameIdleMinScaled) + head[i].frameIdleMinScaled;
								head[i].frameCurrent = 0;
								head[i].angleLast = head[i].angleCurrent;
							}
						}
					}
					// the head bones are drawn in reverse order so the top of the head covers the jaw
					for (int i = head.length - 1; i >= 0; --i) {
						// anchor point
						final float anchorX;
						final float anchorY;
						float rotationAngle;
						// Recomputes the same anchors as the update pass, now from the end points
						// updated this frame.
						if (i == 0) {
							anchorX = HEAD_PIVOT_X;
							anchorY = HEAD_PIVOT_Y;
							rotationAngle = 0;
						} else {
							anchorX = head[i - 1].translatedX2;
							anchorY = head[i - 1].translatedY2;
							// add all the previous rotations
							if (i == 1) {
								rotationAngle = head[i - 1].angleCurrent;
							} else {
								rotationAngle = head[i - 1].angleCurrent + head[i - 2].angleCurrent;
							}
						}

						matrix.reset();
						// first translate to circa center of rotation
						matrix.postTranslate(-head[i].x1 * globalScale, -head[i].y1 * globalScale);
						// then rotate using the anchor point
						matrix.postRotate(head[i].angleCurrent + rotationAngle);
						// then translate to correct point
						matrix.postTranslate(anchorX * globalScale, anchorY * globalScale);
						// draw
						canvasBase.drawBitmap(i == 0 ? bitmapHead : bitmapJaw, matrix, paintAnimation);
					}

					// LEFT ARM BONES
					for (int i = 0; i < leftArm.length; ++i) {
						// anchor point
						final float anchorX;
						final float anchorY;
						float anchorAngle = 0;
						// Drawn last, so the left arm covers the head and every earlier layer.
						if (i == 0) {
							anchorX = LEFT_ARM_PIVOT_X;
							anchorY = LEFT_ARM_PIVOT_Y;
						} else {
							anchorX = leftArm[i - 1].translatedX2;
							anchorY = leftArm[i - 1].translatedY2;
							// add all the previous rotations
							for (int k = i - 1; k >= 0; --k) {
								anchorAngle += leftArm[k].angleCurrent;
							}
						}

						if (leftArm[i].stage == STAGE_IDLE) {
							++leftArm[i].frameCurrent;

							final float finalAngle = leftArm[i].angleCurrent + anchorAngle;

							final float[] points = new float[]{leftArm[i].x2, leftArm[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							// translate the point to the "pivot"
							leftArm[i].translatedX2 = points[0] + anchorX;
							leftArm[i].translatedY2 = points[1] + anchorY;

							// if finished go to the next stage. set the frames, the angle and the last delta to be used later
							if (leftArm[i].frameCurrent >= leftArm[i].frameTotal - 1) {
								leftArm[i].stage = STAGE_ROTATING;
								leftArm[i].frameTotal = random.nextInt(leftArm[i].frameRotationMaxScaled - leftArm[i].frameRotationMinScaled) + leftArm[i].frameRotationMinScaled;
								leftArm[i].frameCurrent = 0;
								final float r = random.nextFloat() * (leftArm[i].angleMaxScaled - leftArm[i].angleMinScaled) + leftArm[i].angleMinScaled;
								leftArm[i].angleDelta = r - leftArm[i].angleLast;
							}
						} else if (leftArm[i].stage == STAGE_ROTATING) {
							final float currentDelta = easeSelector((float) leftArm[i].frameCurrent / leftArm[i].frameTotal);

							final float ratio = leftArm[i].angleDelta * currentDelta;
							final float r = leftArm[i].angleLast + ratio;

							final float finalAngle = r + anchorAngle;

							final float[] points = new float[]{leftArm[i].x2, leftArm[i].y2};

							matrix.reset();
							matrix.setRotate(finalAngle);
							matrix.mapPoints(points);

							leftArm[i].translatedX2 = points[0] + anchorX;
							leftArm[i].translatedY2 = points[1] + anchorY;

							leftArm[i].angleCurrent = r;

							++leftArm[i].frameCurrent;
							if (leftArm[i].frameCurrent >= leftArm[i].frameTotal - 1) {
								leftArm[i].stage = STAGE_IDLE;
								leftArm[i].frameTotal = random.nextInt(leftArm[i].frameIdleMaxScaled - leftArm[i].frameIdleMinScaled) + leftArm[i].frameIdleMinScaled;
								leftArm[i].frameCurrent = 0;
								leftArm[i].angleLast = leftArm[i].angleCurrent;
							}
						}

						matrix.reset();
						// first translate to circa center of rotation
						matrix.postTranslate(-leftArm[i].x1 * globalScale, -leftArm[i].y1 * globalScale);
						// then rotate using the anchor point
						matrix.postRotate(leftArm[i].angleCurrent + anchorAngle);
						// then translate to correct point
						matrix.postTranslate(anchorX * globalScale, anchorY * globalScale);

						// draw
						final Bitmap bitmap;
						// The bitmap is chosen by position in the chain, so the array order must
						// stay upper, lower, palm.
						if (i == 0) {
							bitmap = bitmapLeftUpper;
						} else if (i == 1) {
							bitmap = bitmapLeftLow;
						} else {
							bitmap = bitmapLeftPalm;
						}
						canvasBase.drawBitmap(bitmap, matrix, paintAnimation);
					}

					// draw everything base canvas bitmap and scale with screen
					canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

					// The label is drawn only on the frame that stops the loop, so it stays on
					// screen while paused.
					if (pause && showPaused) {
						canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
					}

					// Undoes the save made before drawing, so any state changes to the screen
					// canvas do not outlive this frame.
					canvas.restore();
					try {
					    holder.unlockCanvasAndPost(canvas);
					} catch (Exception e) {
						// ignored
					}

					// The countdown ticks once per drawn frame; at 0 the easing returns to human,
					// e.g. 90 frames at 33 ms is about 3 seconds.
					if (easeThrillerCountdown > 0) { --easeThrillerCountdown; }
					else if (easeMode == EASE_MODE_THRILLER) {
					    easeMode = EASE_MODE_HUMAN;
					}

					// Example: a frame taking 10 ms waits 23 ms and one taking 40 ms waits 0; a
					// negative elapsed value leaves the wait at 0.
					final long elapsedTime = SystemClock.elapsedRealtime() - startTime;
					long wait = 0;
					if (elapsedTime >= 0) {
						wait = FRAME_TIME - elapsedTime;
						if (wait < 0) {
							wait = 0;
						}
					}

                    // Removing first leaves at most one queued frame even when touches or
                    // visibility changes posted extra ones; when paused nothing is queued and the
                    // loop stops.
                    handler.removeCallbacks(drawAnimation);
                    if (!pause) {
                        handler.postDelayed(drawAnimation, wait);
                    }
                }
            }
        }

		/**
		 * Maps linear progress in [0, 1] through the curve for the current mode; every rotating
		 * bone in the frame uses the same mode.
		 */
		private float easeSelector(float number) {
			if (easeMode == EASE_MODE_HUMAN) {
				return easeInOut(number);
			} else {
				return easeOutElastic(number);
			}
		}

		/**
		 * Rational ease-in-out t² / (2(t² - t) + 1): 0 gives 0, 0.5 gives 0.5, 1 gives 1, and 0.25
		 * gives 0.0625 / 0.625 = 0.1. The denominator is at least 0.5, so it never divides by
		 * zero.
		 */
		private float easeInOut(float number) {
			float number2 = number * number;
			return number2 / (2 * (number2 - number) + 1);
		}

		/**
		 * Decaying sine: 2^(-10t) shrinks a wave of period 0.3. At t = 0 the phase is -π/2, so the
		 * result is 0, and the curve rings above and below 1 before settling near 1, which makes
		 * rotations overshoot their target.
		 */
		private float easeOutElastic(float number) {
			return (float) (Math.pow(2, -10 * number)) * (float) Math.sin((double) (number - 0.075f) * (2 * Math.PI) / 0.30f) + 1f;
		}

		/**
		 * Keeps the holder and loads the configuration before any frame can be drawn.
		 */
		@Override
        public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			holder = surfaceHolder;
			setConfiguration();
		}

		@Override
        public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawAnimation);
		}

		/**
		 * Becoming visible restarts the keep-alive window and posts a frame at once; hiding
		 * cancels the pending frame, and draw also checks visible.
		 */
		@Override
        public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			this.visible = visible;
			if (visible) {
				nextPauseTime = getNextPauseTime();
				handler.post(drawAnimation);
			} else {
				handler.removeCallbacks(drawAnimation);
			}
		}

		/**
		 * A size or format change reloads the configuration, which resets oldCanvasWidth, and
		 * draws at once so the new layout appears without waiting for the next post.
		 */
		@Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			this.holder = holder;
			setConfiguration();
			draw();
			super.onSurfaceChanged(holder, format, width, height);
		}

		/**
		 * Stops the loop so no frame tries to lock a destroyed surface.
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			handler.removeCallbacks(drawAnimation);
		}

		/**
		 * swipeLastDirection is 0 before the first move of a gesture, 1 for rightward and -1 for
		 * leftward.
		 */
		private int swipeLastDirection = 0;
		private int swipeCurrentDirection;
		private int swipeCounter = 0;
		private int tapCounter = 0;
		/**
		 * -1 means no tap has been seen yet.
		 */
		private long lastTapTime = -1;
		/**
		 * X from which the direction of the next move is measured.
		 */
		private float swipeLastX;
        /**
         * Every touch event, whatever its kind, pushes the pause deadline forward and posts a
         * frame; DOWN and MOVE also feed the swipe and tap counters.
         */
        @Override
		public void onTouchEvent(MotionEvent event) {
			final int action = event.getActionMasked();

        	if (action == MotionEvent.ACTION_DOWN) {
        		d("action down");
        		swipeLastX = event.getX();
        	} else if (action == MotionEvent.ACTION_MOVE) {
        		d("action move");

        		// A move with no horizontal change counts as leftward (-1).
        		swipeCurrentDirection = event.getX() - swipeLastX > 0.0f ? 1 : -1;

				// Trace: a first move right counts 1, moving left counts 2, and moving right again
				// counts 3 and reaches the threshold. swipeLastX advances only while the direction
				// is unchanged, so a reversal is measured against the last point of the previous
				// direction.
				if (swipeLastDirection == 0) {
					d("this is first move");
					swipeLastDirection = swipeCurrentDirection;
					swipeCounter++;
				} else if (swipeLastDirection < 0 && swipeCurrentDirection > 0) {
					// change direction left to right
					swipeLastDirection = 1;
					++swipeCounter;
					d("swipeCounter = " + swipeCounter);
					// Each further reversal past the threshold calls setThrillerMode again and
					// restarts the countdown, because the counter is not cleared until ACTION_UP
					// or a configuration reload.
					if (swipeCounter >= SWIPE_THRILLER_MODE_THRESHOLD) {
						setThrillerMode();
					}
				} else if (swipeLastDirection > 0 && swipeCurrentDirection < 1) {
					// change direction right to left
					swipeLastDirection = -1;
					++swipeCounter;
					d("swipeCounter = " + swipeCounter);
					if (swipeCounter >= SWIPE_THRILLER_MODE_THRESHOLD) {
						setThrillerMode();
					}
				} else {
        			// update new coordinates
					swipeLastX = event.getX();
				}
			} else if (action == MotionEvent.ACTION_UP) {
				// Lifting the finger ends the swipe gesture; the tap counter is kept, so taps are
				// counted across gestures.
				swipeLastDirection = 0;
				swipeCounter = 0;
			}

        	// tap detection
			if (action == MotionEvent.ACTION_DOWN) {
				// Trace: DOWNs at 0, 300 and 700 ms have gaps of 300 and 400 ms, each under 500,
				// so the count reaches 3 on the third and thriller starts. A gap of 500 ms or more
				// restarts the count at 1.
				if (lastTapTime == -1) {
					tapCounter = 1;
					lastTapTime = SystemClock.elapsedRealtime();
				} else {
					// if diff >= 500ms reset counter to 1
					if (SystemClock.elapsedRealtime() - lastTapTime < 500) {
						tapCounter++;
						lastTapTime = SystemClock.elapsedRealtime();
						if (tapCounter >= TAP_THRILLER_MODE_THRESHOLD) {
							// Reset to 0, so after a thriller-triggering tap the next quick tap
							// counts as 1.
							tapCounter = 0;
							setThrillerMode();
						}
					} else {
						tapCounter = 1;
						lastTapTime = SystemClock.elapsedRealtime();
					}
				}
			}

            // Any touch counts as activity, so even a paused wallpaper resumes and gets a fresh
            // keep-alive window.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
			super.onTouchEvent(event);
        }

        /**
         * Deadline is now plus the keep-alive duration for the setting; userKeepAliveTime must be
         * a valid index into Constants.KEEP_ALIVE_TIME.
         */
        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

		/**
		 * Lasts 90, 120 or 150 frames, about 3 to 5 seconds at 33 ms per frame.
		 */
		private void setThrillerMode() {
			d("start thrill mode");
			easeMode = EASE_MODE_THRILLER;
			easeThrillerCountdown = (3 + random.nextInt(3)) * 30;
		}

		/**
		 * Quintic ease: 16x^5 below 0.5 and 1 + 16(x - 1)^5 above, so 0.25 gives 0.015625 and 0.75
		 * gives 0.984375; the pre-decrement turns x into x - 1 before the products.
		 */
		public float easeInOutQuint(float x) {
			return x < 0.5 ? 16 * x * x * x * x * x : 1 + 16 * (--x) * x * x * x * x;
		}
	}
}
