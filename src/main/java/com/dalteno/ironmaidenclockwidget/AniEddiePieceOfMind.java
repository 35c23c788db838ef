/*
 * Runs an animated live wallpaper that paints a jointed figure from separately decoded bitmap
 * parts onto a square offscreen bitmap, then scales that bitmap to cover the screen. The engine's
 * draw method is both the frame renderer and the scheduler. Each frame it reloads configuration if
 * the shared settings timestamp changed, advances four independent idle/move state machines (body,
 * shoulder, head, jaw) that ease toward random targets, positions every part relative to fixed
 * anchors or the moving shoulder, and re-posts itself through a Handler. Touches keep the
 * animation from pausing, and rapid taps or swipe reversals start a temporary faster, wilder mode.
 * setConfiguration must run before the first draw because it creates the offscreen canvas and
 * every part bitmap.
 */
package com.dalteno.ironmaidenclockwidget;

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

/**
 * Wallpaper service whose only role is to hand the system a new engine each time one is requested.
 */
public class AniEddiePieceOfMind extends WallpaperService {

	/**
	 * Default for the per-animation speed preference; in setConfiguration a value of 2 gives
	 * animationSpeedDecimalFactor 1.4 - 0.4 = 1.0, the unscaled timing.
	 */
	final static int SPEED_DEFAULT = 2;

	/**
	 * Debug logging with a fixed tag and a prefix that identifies this animation.
	 */
	private void d(String s) {
		Log.d("IRMA", "[POM] "+s);
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new AniEddiePieceOfMindEngine();
	}

	/**
	 * Holds all animation and rendering state for one wallpaper instance; all its callbacks and
	 * the posted draw Runnable run on the Handler's thread, so the fields are shared without
	 * locking.
	 */
	private class AniEddiePieceOfMindEngine extends WallpaperService.Engine {

		// source / target positions at full resolution
		private final static float CHAIN_COLLAR_SOURCE_X = 20.0f;
		/**
		 * All coordinates here are pixels at the 1280 base size: SOURCE values are pivot points
		 * inside a part's own bitmap, WORLD_TO values are positions on the base canvas, and
		 * SHOULDER_TO values are offsets from the moving shoulder pivot; setConfiguration halves
		 * them all for low quality.
		 */
		private final static float CHAIN_COLLAR_SOURCE_Y = 20.0f;
		private final static float CHAIN_LEFT_SOURCE_X = 10.0f;
		private final static float CHAIN_LEFT_SOURCE_Y = 10.0f;
		private final static float CHAIN_RIGHT_SOURCE_X = 365.0f;
		private final static float CHAIN_RIGHT_SOURCE_Y = 15.0f;
		private final static float CHIN_SOURCE_X = 80.0f;
		private final static float COLLAR_SOURCE_X = 65.0f;
		private final static float COLLAR_SOURCE_Y = 60.0f;
		private final static float CROTCH_SOURCE_X = 90.0f;
		private final static float CROTCH_SOURCE_Y = 40.0f;
		/**
		 * Target milliseconds per frame, about 30 frames per second; draw subtracts its own render
		 * time from it.
		 */
		private final static int FRAME_TIME = 33;
		private final static float HEAD_SOURCE_X = 80.0f;
		private final static float HEAD_SOURCE_Y = 120.0f;
		private final static float JAW_SOURCE_X = 80.0f;
		private final static float JAW_SOURCE_Y = 0.0f;
		private final static float LEG_LEFT_SOURCE_X = 65.0f;
		private final static float LEG_LEFT_SOURCE_Y = 235.0f;
		private final static float LEG_LEFT_TARGET_X = 80.0f;
		private final static float LEG_LEFT_TARGET_Y = -190.0f;
		private final static float LEG_RIGHT_SOURCE_X = 35.0f;
		private final static float LEG_RIGHT_SOURCE_Y = 205.0f;
		private final static float LEG_RIGHT_TARGET_X = 85.0f;
		private final static float LEG_RIGHT_TARGET_Y = -180.0f;
		/**
		 * How far the shoulder pivot travels when the body parameter reaches 1: right 30 and down
		 * 150 at full size.
		 */
		private final static float SHOULDER_SHIFT_X_MAX = 30.0f;
		private final static float SHOULDER_SHIFT_Y_MAX = 150.0f;
		private final static float SHOULDER_SOURCE_X = 200.0f;
		private final static float SHOULDER_SOURCE_Y = 70.0f;
		private final static float SHOULDER_TO_CHAIN_COLLAR_X = -50.0f;
		private final static float SHOULDER_TO_CHAIN_COLLAR_Y = 60.0f;
		private final static float SHOULDER_TO_CROTCH_X = 0.0f;
		private final static float SHOULDER_TO_CROTCH_Y = 40.0f;
		private final static float SHOULDER_TO_HEAD_X = 0.0f;
		private final static float SHOULDER_TO_HEAD_Y = -20.0f;
		/**
		 * Count of swipe directions in one gesture (first direction plus reversals) that starts
		 * mad mode.
		 */
		private final static int SWIPE_MAD_MODE_COUNT_THRESHOLD = 3;
		/**
		 * Number of taps, each within 500 ms of the previous, that starts mad mode.
		 */
		private final static int TAP_MAD_MODE_COUNT_THRESHOLD = 3;
		private final static float THIGH_LEFT_SOURCE_X = 35.0f;
		private final static float THIGH_LEFT_SOURCE_Y = 165.0f;
		private final static float THIGH_RIGHT_SOURCE_X = 230.0f;
		private final static float THIGH_RIGHT_SOURCE_Y = 110.0f;
		/**
		 * Fixed base-canvas anchors for the two side chains and the two lower legs; unlike the
		 * upper-body parts they do not follow the shoulder.
		 */
		private final static float WORLD_TO_CHAIN_LEFT_X = 460.0f;
		private final static float WORLD_TO_CHAIN_LEFT_Y = 540.0f;
		private final static float WORLD_TO_CHAIN_RIGHT_X = 1045.0f;
		private final static float WORLD_TO_CHAIN_RIGHT_Y = 540.0f;
		private final static float WORLD_TO_LEG_LEFT_SOURCE_X = 435.0f;
		private final static float WORLD_TO_LEG_LEFT_SOURCE_Y = 1035.0f;
		private final static float WORLD_TO_LEG_RIGHT_SOURCE_X = 785.0f;
		private final static float WORLD_TO_LEG_RIGHT_SOURCE_Y = 975.0f;
		private final static float WORLD_TO_SHOULDER_X = 640.0f;
		private final static float WORLD_TO_SHOULDER_Y = 600.0f;

		/**
		 * One generator supplies every random target and every idle wait.
		 */
		private final Random random = new Random();

		/**
		 * While true, every state machine picks larger targets and shorter durations; draw clears
		 * it when madModeCountdown drops below zero.
		 */
		private boolean madMode = false;
		/**
		 * -1 marks that no tap has been seen yet, so the next ACTION_DOWN starts a fresh count.
		 */
		private long lastTapTime = -1;
		/**
		 * 0 means no direction seen since the last ACTION_UP; otherwise 1 for rightward and -1 for
		 * leftward motion.
		 */
		private int swipeLastDirection = 0;
		int swipeCurrentDirection;
		private int swipeCounter = 0;
		private int tapCounter = 0;

		/**
		 * Shared decode options: inMutable is set in the constructor, inSampleSize in
		 * setConfiguration, so every part bitmap is decoded at the same scale as the coordinates.
		 */
		private final BitmapFactory.Options opt = new BitmapFactory.Options();
		private boolean visible;
		/**
		 * -1 never equals a real size, so the next draw rebuilds baseMatrix and the text size.
		 */
		private int oldCanvasWidth = -1;
		private int oldCanvasHeight = -1;
		private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Matrix matrix = new Matrix();
		private SurfaceHolder holder;
		/**
		 * Maps the square base bitmap onto the surface; rebuilt only when the canvas size changes.
		 */
		private final Matrix baseMatrix = new Matrix();
		private int baseLength;
		/**
		 * One fixed Runnable instance so removeCallbacks can cancel every pending post of the
		 * frame loop.
		 */
		private final Runnable drawAnimation = this::draw;
		private final Resources resources = getResources();
		/**
		 * Created on the engine's constructing thread and bound to its Looper, so posted frames
		 * run on that thread.
		 */
		private final Handler handler = new Handler();

		// global
		private float swipeLastX;
		/**
		 * elapsedRealtime deadline after which draw stops scheduling frames; touches and
		 * visibility changes push it forward.
		 */
		private long nextPauseTime;
		/**
		 * Index into Constants.KEEP_ALIVE_TIME; draw treats 4 as never pausing.
		 */
		private int userKeepAliveTime;
		private boolean showPaused;
		private final SharedPreferences pref;
		/**
		 * Settings timestamp seen at the last setConfiguration; draw compares it with the shared
		 * value to detect changes.
		 */
		private long lastTimeSettingsUpdate;

		// custom
		private Bitmap bitmapBackground;
		private Bitmap bitmapHead;
		private Bitmap bitmapJaw;
		/**
		 * Decoded pixel height of the jaw, used to place the chin at the bottom of the vertically
		 * scaled jaw.
		 */
		private float jawHeight;
		private Bitmap bitmapChin;

		/**
		 * DEBUG makes the body parameter sweep from 0 toward 1 over 30 frames and restart; IDLE
		 * waits; MOVE eases toward a target.
		 */
		private final static int BODY_STATE_DEBUG = -1;
		private final static int BODY_STATE_IDLE = 0;
		private final static int BODY_STATE_MOVE = 1;
		private int bodyState;
		private int bodyStateFrameCount;
		private int bodyStateFrameCountMax;
		/**
		 * Body pose parameter that drives leg and thigh angles, side chains and shoulder shift;
		 * targets come from nextFloat and easeInOut stays within its start and end, so it stays in
		 * [0, 1).
		 */
		private float bodyYMovementInDecimal;
		private float bodyYMovementInDecimalOld;
		private float bodyYMovementInDecimalDelta;
		private float bodyAnimationSpeedFactor;

		/**
		 * Offscreen canvas over bitmapBase; all parts are drawn here at base size before one
		 * scaled copy goes to the screen.
		 */
		private Canvas canvasBase;
		private Bitmap bitmapBase;
		private Bitmap bitmapLegRight;
		private Bitmap bitmapThighRight;
		private Bitmap bitmapLegLeft;
		private Bitmap bitmapThighLeft;
		private Bitmap bitmapShoulder;
		/**
		 * Resolution-scaled copies of the SHOULDER_SHIFT constants.
		 */
		private float shoulderShiftXMax;
		private float shoulderShiftYMax;

		/**
		 * Shoulder angle in degrees added to a fixed -40 offset; targets lie in [0, 20) normally
		 * or [0, 70) in mad mode.
		 */
		private float shoulderAngleCurrent;
		private float shoulderAngleOld;
		private float shoulderAngleDelta;
		private float shoulderAnimationSpeedFactor;
		private final static int SHOULDER_STATE_IDLE = 0;
		private final static int SHOULDER_STATE_MOVE = 1;
		private int shoulderState;
		private int shoulderStateFrameCount;
		private int shoulderStateFrameCountMax;

		/**
		 * Head angle in degrees added to a fixed -30 offset, shared by head, jaw and chin; targets
		 * lie in [0, 40) or [0, 110) in mad mode.
		 */
		private float headAngleCurrent;
		private float headAngleOld;
		private float headAngleDelta;
		private float headAnimationSpeedFactor;
		private final static int HEAD_STATE_IDLE = 0;
		private final static int HEAD_STATE_MOVE = 1;
		private int headState;
		private int headStateFrameCount;
		private int headStateFrameCountMax;

		/**
		 * Vertical scale of the jaw; starts at 1.0 and targets lie in [0.2, 0.7) normally or [0.2,
		 * 1.1) in mad mode.
		 */
		private float jawScaleCurrent;
		private float jawScaleOld;
		private float jawScaleDelta;
		private float jawAnimationSpeedFactor;
		private final static int JAW_STATE_IDLE = 0;
		private final static int JAW_STATE_MOVE = 1;
		private int jawState;
		private int jawStateFrameCount;
		private int jawStateFrameCountMax;

		private Bitmap bitmapChainCollar;
		private Bitmap bitmapCollar;
		private Bitmap bitmapCrotch;
		private float crotchSourceX, crotchSourceY;
		private float shoulderToCrotchX, shoulderToCrotchY;
		private float shoulderToHeadX, shoulderToHeadY;
		/**
		 * Swing phase from 0 to 1 of the collar chain; the direction flips each cycle, and the
		 * force grows while the body moves and decays every frame.
		 */
		private float chainCollarSwingInDecimal;
		private float chainCollarSwingForce;
		private int chainCollarSwingDirection;
		private float shoulderToChainCollarX, shoulderToChainCollarY;

		private Bitmap bitmapChainLeft;
		private float worldToChainLeftX, worldToChainLeftY;
		private float chainLeftSourceX, chainLeftSourceY;
		private Bitmap bitmapChainRight;
		private float worldToChainRightX, worldToChainRightY, chainRightSourceX, chainRightSourceY;

		private float worldToLegRightSourceX, worldToLegRightSourceY, legRightTargetX, legRightTargetY, legRightSourceX, legRightSourceY;
		private float worldToLegLeftSourceX, worldToLegLeftSourceY, legLeftSourceX, legLeftSourceY, legLeftTargetX, legLeftTargetY;
		private float thighLeftSourceX, thighLeftSourceY, thighRightSourceX, thighRightSourceY;

		private float worldToShoulderX, worldToShoulderY, shoulderSourceX, shoulderSourceY;
		private float headSourceX, headSourceY;
		private float chinSourceX;
		private float jawSourceX, jawSourceY;

		// COLLAR
		private float collarSourceX;
		private float collarSourceY;

		// CHAIN
		private float chainCollarSourceX;
		private float chainCollarSourceY;


		// ******************************************************
		// CONFIGURATION
		// ******************************************************
		private void setConfiguration() {
			// Reads preferences, decodes every part anew, rescales all coordinates and resets
			// every state machine, so a settings change restarts the animation from its rest pose;
			// called from onCreate, onSurfaceChanged and from draw on a settings change.
			int idleSpeed = pref.getInt("ani_piece_of_mind_speed", SPEED_DEFAULT);
			int globalResolution = pref.getInt("ani_global_resolution", 0);
			boolean globalSmoothEdges = pref.getBoolean("ani_global_smooth_edges", false);
			float speedFactor;

			// Resolution 1 decodes at full size; any other value decodes at half width and height
			// with inSampleSize 2 and halves every coordinate to match, e.g. WORLD_TO_SHOULDER_X
			// 640 becomes 320 on a 640 base.
			if (globalResolution == 1) {
				// HIGH QUALITY
				opt.inSampleSize = 1;
				baseLength = 1280;
				speedFactor = 1.0f;
			} else {
				// LOW QUALITY
				opt.inSampleSize = 2;
				baseLength = 640;
				speedFactor = 0.5f;
			}

			// Forces draw to rebuild baseMatrix, whose scale depends on the new baseLength.
			oldCanvasWidth = -1;
			oldCanvasHeight = -1;
			bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(bitmapBase);
			bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_background, opt);

			bodyYMovementInDecimal = 0.0f;
			bitmapLegRight = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_leg_right, opt);
			worldToLegRightSourceX = WORLD_TO_LEG_RIGHT_SOURCE_X * speedFactor;
			worldToLegRightSourceY = WORLD_TO_LEG_RIGHT_SOURCE_Y * speedFactor;
			legRightSourceX = LEG_RIGHT_SOURCE_X * speedFactor;
			legRightSourceY = LEG_RIGHT_SOURCE_Y * speedFactor;
			legRightTargetX = LEG_RIGHT_TARGET_X * speedFactor;
			legRightTargetY = LEG_RIGHT_TARGET_Y * speedFactor;
			bitmapThighRight = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_thigh_right, opt);
			thighRightSourceX = THIGH_RIGHT_SOURCE_X * speedFactor;
			thighRightSourceY = THIGH_RIGHT_SOURCE_Y * speedFactor;

			// GENITALS - LEFT LEG - ALWAYS IN FRONT
			bitmapLegLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_leg_left, opt);
			worldToLegLeftSourceX = WORLD_TO_LEG_LEFT_SOURCE_X * speedFactor;
			worldToLegLeftSourceY = WORLD_TO_LEG_LEFT_SOURCE_Y * speedFactor;
			legLeftSourceX = LEG_LEFT_SOURCE_X * speedFactor;
			legLeftSourceY = LEG_LEFT_SOURCE_Y * speedFactor;
			legLeftTargetX = LEG_LEFT_TARGET_X * speedFactor;
			legLeftTargetY = LEG_LEFT_TARGET_Y * speedFactor;
			bitmapThighLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_thigh_left, opt);
			thighLeftSourceX = LEG_RIGHT_SOURCE_X * speedFactor;
			thighLeftSourceY = THIGH_LEFT_SOURCE_Y * speedFactor;

			// SHOULDER - shoulder in center
			bitmapShoulder = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_shoulder, opt);
			worldToShoulderX = WORLD_TO_SHOULDER_X * speedFactor;
			worldToShoulderY = WORLD_TO_SHOULDER_Y * speedFactor;
			shoulderSourceX = SHOULDER_SOURCE_X * speedFactor;
			shoulderSourceY = SHOULDER_SOURCE_Y * speedFactor;
			shoulderAngleCurrent = 0.0f;
			shoulderAngleOld = 0.0f;

			// CROTCH - right
			bitmapCrotch = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_crotch, opt);
			shoulderToCrotchX = SHOULDER_TO_CROTCH_X * speedFactor;
			shoulderToCrotchY = SHOULDER_TO_CROTCH_Y * speedFactor;
			crotchSourceX = CROTCH_SOURCE_X * speedFactor;
			crotchSourceY = CROTCH_SOURCE_Y * speedFactor;
			// HEAD - in front of shoulder
			shoulderToHeadX = SHOULDER_TO_HEAD_X * speedFactor;
			shoulderToHeadY = SHOULDER_TO_HEAD_Y * speedFactor;
			shoulderShiftXMax = SHOULDER_SHIFT_X_MAX * speedFactor;
			shoulderShiftYMax = SHOULDER_SHIFT_Y_MAX * speedFactor;

			headAngleCurrent = 0.0f;
			headAngleOld = 0.0f;
			headState = HEAD_STATE_IDLE;
			headStateFrameCount = 0;
			// A max of 0 makes the first IDLE frame (count 1 >= 0) start a move at once; the same
			// holds for the shoulder and jaw below.
			headStateFrameCountMax = 0; // TRIGGER THE FIRST ANIMATION IMMEDIATELY !!!
			bitmapHead = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_head, opt);
			headSourceX = HEAD_SOURCE_X * speedFactor;
			headSourceY = HEAD_SOURCE_Y * speedFactor;

			// CHAIN COLLAR
			bitmapChainCollar = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_chain_collar, opt);
			shoulderToChainCollarX = SHOULDER_TO_CHAIN_COLLAR_X * speedFactor;
			shoulderToChainCollarY = SHOULDER_TO_CHAIN_COLLAR_Y * speedFactor;
			chainCollarSourceX = CHAIN_COLLAR_SOURCE_X * speedFactor;
			chainCollarSourceY = CHAIN_COLLAR_SOURCE_Y * speedFactor;

			shoulderState = SHOULDER_STATE_IDLE;
			shoulderStateFrameCount = 0;
			shoulderStateFrameCountMax = 0; // TRIGGER THE FIRST ANIMATION IMMEDIATELY !!!
			chainCollarSwingDirection = 1;
			chainCollarSwingForce = 0.0f;

			// JAW
			bitmapJaw = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_head_jaw, opt);
			jawSourceX = JAW_SOURCE_X * speedFactor;
			jawSourceY = JAW_SOURCE_Y * speedFactor;
			jawScaleCurrent = 1.0f;
			jawScaleOld = 1.0f;
			jawState = JAW_STATE_IDLE;
			jawStateFrameCount = 0;
			jawStateFrameCountMax = 0; // TRIGGER THE FIRST ANIMATION IMMEDIATELY !!!
			// Read after decoding, so it is already at the sampled size.
			jawHeight = bitmapJaw.getHeight();

			// CHIN
			bitmapChin = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_chin, opt);
			chinSourceX = CHIN_SOURCE_X * speedFactor;

			// COLLAR
			bitmapCollar = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_collar, opt);
			collarSourceX = COLLAR_SOURCE_X * speedFactor;
			collarSourceY = COLLAR_SOURCE_Y * speedFactor;

			// CHAIN - LEFT
			bitmapChainLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_chain_left, opt);
			worldToChainLeftX = WORLD_TO_CHAIN_LEFT_X * speedFactor;
			worldToChainLeftY = WORLD_TO_CHAIN_LEFT_Y * speedFactor;
			chainLeftSourceX = CHAIN_LEFT_SOURCE_X * speedFactor;
			chainLeftSourceY = CHAIN_LEFT_SOURCE_Y * speedFactor;

			// CHAIN - RIGHT
			bitmapChainRight = BitmapFactory.decodeResource(resources, R.drawable.ani_piece_of_mind_chain_right, opt);
			worldToChainRightX = WORLD_TO_CHAIN_RIGHT_X * speedFactor;
			worldToChainRightY = WORLD_TO_CHAIN_RIGHT_Y * speedFactor;
			chainRightSourceX = CHAIN_RIGHT_SOURCE_X * speedFactor;
			chainRightSourceY = CHAIN_RIGHT_SOURCE_Y * speedFactor;

			// BODY
			bodyState = BODY_STATE_IDLE;
			bodyStateFrameCount = 0;
			bodyStateFrameCountMax = 0;
			bodyYMovementInDecimal = 0.0f;
			bodyYMovementInDecimalOld = 0.0f;
			// Maps the speed preference linearly to a duration factor: speed 2 gives 1.0 (body 90
			// frames per unit of travel), speed 5 gives 0.4 (36 frames); a higher setting means
			// shorter moves.
			float animationSpeedDecimalFactor = 1.4f - ((float) idleSpeed * 0.2f);
			bodyAnimationSpeedFactor = 90.0f * animationSpeedDecimalFactor;
			shoulderAnimationSpeedFactor = 2.0f * animationSpeedDecimalFactor;
			headAnimationSpeedFactor = animationSpeedDecimalFactor;
			jawAnimationSpeedFactor = 15.0f * animationSpeedDecimalFactor;

			paintBase.setFilterBitmap(globalSmoothEdges);

			// Previews always use index 4, which draw treats as never pausing.
			userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_global_keep_alive", 2);
			showPaused = pref.getBoolean("ani_global_show_paused", true);
			nextPauseTime = getNextPauseTime();
			// Remembering the timestamp now stops draw from calling setConfiguration again until
			// the shared value changes.
			lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
		}

		// ******************************************************
		// ANI
		// ******************************************************

		private void draw() {
			// While invisible the frame is skipped and nothing is re-posted, so the loop stays
			// stopped until onVisibilityChanged or a touch posts it again.
			if (!visible) return;

			long fpsStart = SystemClock.elapsedRealtime();

			if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
				setConfiguration();
			}

			// keep alive setting 4 never pauses
			boolean paused = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;
			// Pause is decided before drawing, so the last frame is still painted (with the paused
			// label if enabled) but no next frame is scheduled.
			final Canvas canvas;
			// On API 26 and up the surface is locked for hardware-accelerated drawing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				canvas = holder.lockHardwareCanvas();
			} else {
				canvas = holder.lockCanvas();
			}

			// A null canvas ends the frame without re-posting; the loop resumes only on the next
			// post from a touch or visibility change.
			if (canvas == null) return;

			canvas.save();
			int currentCanvasWidth = canvas.getWidth();
			int currentCanvasHeight = canvas.getHeight();

			// Centers the base square on the origin, scales it so its side equals the canvas's
			// longer side, and recenters it; e.g. 1080x1920 with base 640 gives scale 3.0 and a
			// 1920-pixel square cropped by 420 pixels on each side.
			if (currentCanvasWidth != oldCanvasWidth || currentCanvasHeight != oldCanvasHeight) {
				final float scaleCanvas = (float)(Math.max(currentCanvasWidth, currentCanvasHeight)) / (float) baseLength;
				oldCanvasWidth = currentCanvasWidth;
				oldCanvasHeight = currentCanvasHeight;
				baseMatrix.reset();
				baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
				baseMatrix.postScale(scaleCanvas, scaleCanvas);
				baseMatrix.postTranslate((currentCanvasWidth >> 1), (currentCanvasHeight >> 1));

				int biggestSide = Math.max(currentCanvasWidth, currentCanvasHeight);
				// Paused label and its shadow are sized from the longer side: 2% and 0.2%.
				paintText.setTextSize(biggestSide * 0.02f);
				paintText.setShadowLayer(biggestSide * 0.002f, 0,0, Color.BLACK);
			}

			// Each state machine alternates IDLE (wait a number of frames) and MOVE (ease from the
			// old value to old plus delta); the frame count check starts the next phase.
			switch (bodyState) {

				case BODY_STATE_DEBUG: {
					bodyStateFrameCount++;
					if (bodyStateFrameCount >= bodyStateFrameCountMax) {
						bodyStateFrameCount = 0;
						bodyStateFrameCountMax = 30;
					} else {
						bodyYMovementInDecimal = (float)bodyStateFrameCount / (float)bodyStateFrameCountMax;
					}
				} break;

				// Duration is proportional to distance: old 0.2 and target 0.7 give delta 0.5 and
				// 0.5 * 90 = 45 frames, about 1.5 s; mad mode uses 10 per unit, and at least 2
				// frames are used.
				case BODY_STATE_IDLE: {
					bodyStateFrameCount++;
					if (bodyStateFrameCount >= bodyStateFrameCountMax) {
						bodyYMovementInDecimalDelta = random.nextFloat();
						bodyYMovementInDecimalDelta = bodyYMovementInDecimalDelta - bodyYMovementInDecimalOld;
						bodyStateFrameCountMax = Math.abs((int) (bodyYMovementInDecimalDelta * (madMode ? 10.0f : bodyAnimationSpeedFactor)));
						if (bodyStateFrameCountMax < 2) bodyStateFrameCountMax = 2;
						bodyStateFrameCount = 0;
						bodyState = BODY_STATE_MOVE;
					}
				} break;

				// On the last frame count/max is 1, so the value lands exactly on old plus delta
				// before becoming the new start; idle then waits 0 to 59 frames, or 0 to 4 in mad
				// mode.
				case BODY_STATE_MOVE: {
					bodyStateFrameCount++;
					float easingFactor = easeInOut((float)bodyStateFrameCount / (float)bodyStateFrameCountMax);
					bodyYMovementInDecimal = bodyYMovementInDecimalOld + (easingFactor * bodyYMovementInDecimalDelta);
					if (bodyStateFrameCount >= bodyStateFrameCountMax) {
						bodyYMovementInDecimalOld = bodyYMovementInDecimal;
						bodyState = BODY_STATE_IDLE;
						bodyStateFrameCountMax = random.nextInt(madMode ? 5 : 60);
						bodyStateFrameCount = 0;
					}
					chainCollarSwingForce += madMode ? 0.05f : 0.011f;
				} break;

			}

			// Shoulder moves take |delta| * factor plus 10 frames: old 5 and target 15 with factor
			// 2 give 20 + 10 = 30 frames; in mad mode the multiplier is 0.09 plus 2 frames.
			switch (shoulderState) {

				case SHOULDER_STATE_IDLE: {
					shoulderStateFrameCount++;
					if (shoulderStateFrameCount >= shoulderStateFrameCountMax) {
						shoulderAngleDelta = random.nextFloat() * (madMode ? 70.0f : 20.0f);
						shoulderAngleDelta = shoulderAngleDelta - shoulderAngleOld;
						shoulderStateFrameCountMax = Math.abs((int) (shoulderAngleDelta * (madMode ? 0.09f : shoulderAnimationSpeedFactor)));
						shoulderStateFrameCountMax += (madMode ? 2 : 10);
						if (shoulderStateFrameCountMax < 2) shoulderStateFrameCountMax = 2;
						shoulderStateFrameCount = 0;
						shoulderState = SHOULDER_STATE_MOVE;
					}
				} break;

				// Idle waits after a shoulder move are 10 to 29 frames normally and 0 to 4 in mad
				// mode.
				case SHOULDER_STATE_MOVE: {
					shoulderStateFrameCount++;
					float easingFactor = easeInOut((float)shoulderStateFrameCount / (float)shoulderStateFrameCountMax);
					shoulderAngleCurrent = shoulderAngleOld + (easingFactor * shoulderAngleDelta);
					if (shoulderStateFrameCount >= shoulderStateFrameCountMax) {
						shoulderAngleOld = shoulderAngleCurrent;
						shoulderState = SHOULDER_STATE_IDLE;
						shoulderStateFrameCountMax = random.nextInt(madMode ? 5 : 20) + (madMode ? 0 : 10);
						shoulderStateFrameCount = 0;
					}
				} break;
			}

			// Head moves take |delta| * factor frames with a floor of 3, e.g. a 30 degree turn at
			// factor 1.0 takes 30 frames, followed by an idle wait of 0 to 19 frames (0 to 9 in
			// mad mode).
			switch (headState) {

				case HEAD_STATE_IDLE: {
					headStateFrameCount++;
					if (headStateFrameCount >= headStateFrameCountMax) {
						headAngleDelta = random.nextFloat() * (madMode ? 110.0f : 40.0f);
						headAngleDelta = headAngleDelta - headAngleOld;
						headStateFrameCountMax = Math.abs((int) (headAngleDelta * (madMode ? 0.18f : headAnimationSpeedFactor)));
						if (headStateFrameCountMax < 3) headStateFrameCountMax = 3;
						headStateFrameCount = 0;
						headState = HEAD_STATE_MOVE;
					}
				} break;

				// easeOutCubic makes the head start fast and settle slowly, unlike the symmetric
				// easing of body and shoulder.
				case HEAD_STATE_MOVE: {
					headStateFrameCount++;
					float easingFactor = easeOutCubic((float)headStateFrameCount / (float)headStateFrameCountMax);
					headAngleCurrent = headAngleOld + (easingFactor * headAngleDelta);
					if (headStateFrameCount >= headStateFrameCountMax) {
						headAngleOld = headAngleCurrent;
						headState = HEAD_STATE_IDLE;
						headStateFrameCountMax = random.nextInt(madMode ? 10 : 20);
						headStateFrameCount = 0;
					}
				} break;
			}

			// From the initial scale 1.0 a target of 0.5 gives delta -0.5 and |-0.5 * 15| = 7
			// frames at default speed; mad mode uses 4 per unit, floor 2.
			switch (jawState) {

				case JAW_STATE_IDLE: {
					jawStateFrameCount++;
					if (jawStateFrameCount >= jawStateFrameCountMax) {
						jawScaleDelta = random.nextFloat() * (madMode ? 0.9f : 0.5f) + 0.2f;
						jawScaleDelta = jawScaleDelta - jawScaleOld;
						jawStateFrameCountMax = Math.abs((int) (jawScaleDelta * (madMode ? 4 : jawAnimationSpeedFactor)));
						if (jawStateFrameCountMax < 2) jawStateFrameCountMax = 2;
						jawStateFrameCount = 0;
						jawState = JAW_STATE_MOVE;
					}
				} break;

				case JAW_STATE_MOVE: {
					jawStateFrameCount++;
					float easingFactor = easeOutCubic((float)jawStateFrameCount / (float)jawStateFrameCountMax);
					jawScaleCurrent = jawScaleOld + (easingFactor * jawScaleDelta);
					if (jawStateFrameCount >= jawStateFrameCountMax) {
						jawScaleOld = jawScaleCurrent;
						jawState = JAW_STATE_IDLE;
						jawStateFrameCountMax = random.nextInt(madMode ? 4 : 15);
						jawStateFrameCount = 0;
					}
				} break;
			}

			// BASE
			canvasBase.drawBitmap(bitmapBackground, 0, 0, null);

			// LEG RIGHT
			float[] points = {0.0f, 0.0f};
			// The shoulder pivot drifts with the body parameter; collar, collar chain and head are
			// all placed from this point.
			float shoulderX = worldToShoulderX + (bodyYMovementInDecimal * shoulderShiftXMax);
			float shoulderY = worldToShoulderY + (bodyYMovementInDecimal * shoulderShiftYMax);
			matrix.reset();
			matrix.postTranslate(-crotchSourceX + shoulderX + shoulderToCrotchX, -crotchSourceY + shoulderY + shoulderToCrotchY);
			float rotationDegrees = bodyYMovementInDecimal * 10.0f;
			matrix.reset();
			// Each part uses the same pattern: move its pivot to the origin, rotate (and scale),
			// then move the pivot to its place, so it turns about that pivot.
			matrix.postTranslate(-legRightSourceX, -legRightSourceY);
			matrix.postRotate(rotationDegrees);
			matrix.postTranslate(worldToLegRightSourceX, worldToLegRightSourceY);
			canvasBase.drawBitmap(bitmapLegRight, matrix, paintBase);
			matrix.reset();
			// Rotating the knee offset by the same angle as the lower leg finds where the thigh
			// attaches, so the thigh stays joined; at angle 0 and full size this is (785 + 85, 975
			// - 180) = (870, 795).
			matrix.postTranslate(legRightTargetX, legRightTargetY);
			matrix.postRotate(rotationDegrees);
			matrix.mapPoints(points);
			float thighRightSourceNewX = worldToLegRightSourceX + points[0];
			float thighRightSourceNewY = worldToLegRightSourceY + points[1];
			// The right thigh turns opposite to its lower leg, up to -40 degrees at body 1.
			rotationDegrees = bodyYMovementInDecimal * -40.0f;
			matrix.reset();
			matrix.postTranslate(-thighRightSourceX, -thighRightSourceY);
			matrix.postRotate(rotationDegrees);
			matrix.postTranslate(thighRightSourceNewX, thighRightSourceNewY);
			canvasBase.drawBitmap(bitmapThighRight, matrix, paintBase);

			// LEG LEFT
			rotationDegrees = bodyYMovementInDecimal * -15.0f;
			// Left lower leg turns up to -15 degrees, and its thigh up to 80 degrees, using the
			// same joint mapping as the right leg.
			matrix.reset();
			matrix.postTranslate(-legLeftSourceX, -legLeftSourceY);
			matrix.postRotate(rotationDegrees);
			matrix.postTranslate(worldToLegLeftSourceX, worldToLegLeftSourceY);
			canvasBase.drawBitmap(bitmapLegLeft, matrix, paintBase);
			points[0] = 0.0f;
			points[1] = 0.0f;
			matrix.reset();
			matrix.postTranslate(legLeftTargetX, legLeftTargetY);
			matrix.postRotate(rotationDegrees);
			matrix.mapPoints(points);
			float thighLeftSourceNewX = worldToLegLeftSourceX + points[0];
			float thighLeftSourceNewY = worldToLegLeftSourceY + points[1];
			rotationDegrees = bodyYMovementInDecimal * 80.0f;
			matrix.reset();
			matrix.postTranslate(-thighLeftSourceX, -thighLeftSourceY);
			matrix.postRotate(rotationDegrees);
			matrix.postTranslate(thighLeftSourceNewX, thighLeftSourceNewY);
			canvasBase.drawBitmap(bitmapThighLeft, matrix, paintBase);

			// SHOULDER
			matrix.reset();
			// Shoulder turns about its own pivot by the animated angle less a fixed 40 degrees.
			matrix.postTranslate(-shoulderSourceX, -shoulderSourceY);
			matrix.postRotate(shoulderAngleCurrent - 40.0f);
			matrix.postTranslate(shoulderX, shoulderY);
			canvasBase.drawBitmap(bitmapShoulder, matrix, paintBase);

			// CHAIN LEFT
			float chainDecimal = bodyYMovementInDecimal;
			// Left chain pivots on a fixed anchor, stretching up to 75% wider and 10% taller while
			// turning from 15 to 47.5 degrees as the body parameter goes from 0 to 1.
			matrix.reset();
			matrix.postTranslate(-chainLeftSourceX, -chainLeftSourceY);
			matrix.postScale(1.0f + (0.75f * chainDecimal), 1.0f + (0.1f * chainDecimal));
			matrix.postRotate(15.0f + (32.5f * chainDecimal));
			matrix.postTranslate(worldToChainLeftX, worldToChainLeftY);
			canvasBase.drawBitmap(bitmapChainLeft, matrix, paintBase);

			// CHAIN RIGHT
			chainDecimal = bodyYMovementInDecimal;
			// Right chain scales uniformly by up to 8% and turns to -25 degrees about its fixed
			// anchor.
			float scale = 1.0f + (0.08f * chainDecimal);
			matrix.reset();
			matrix.postTranslate(-chainRightSourceX, -chainRightSourceY);
			matrix.postScale(scale, scale);
			matrix.postRotate(-25.0f * chainDecimal);
			matrix.postTranslate(worldToChainRightX, worldToChainRightY);
			canvasBase.drawBitmap(bitmapChainRight, matrix, paintBase);

			// COLLAR
			matrix.reset();
			// Collar is only translated, so it follows the shoulder pivot without rotating.
			matrix.postTranslate(-collarSourceX + shoulderX, -collarSourceY + shoulderY);
			canvasBase.drawBitmap(bitmapCollar, matrix, paintBase);

			// CHAIN COLLAR
			float chainRotation = easeChain(chainCollarSwingInDecimal) * 10.0f * chainCollarSwingForce * chainCollarSwingDirection;
			// Rotation is easeChain(phase) * 10 * force * direction; e.g. force 0.5 at phase 0.25
			// gives easeOutQuadratic(0.5) = 0.75 and 0.75 * 10 * 0.5 = 3.75 degrees.
			matrix.reset();
			matrix.postTranslate(-chainCollarSourceX, -chainCollarSourceY);
			matrix.postRotate(chainRotation);
			matrix.postTranslate(shoulderX + shoulderToChainCollarX, shoulderY + shoulderToChainCollarY);
			canvasBase.drawBitmap(bitmapChainCollar, matrix, paintBase);
			// At 0.05 per frame a swing lasts about 20 frames, after which the phase restarts and
			// the side flips.
			chainCollarSwingInDecimal += 0.05f;
			if (chainCollarSwingInDecimal > 1.0f) {
				chainCollarSwingInDecimal = 0.0f;
				chainCollarSwingDirection *= -1;
			}
			// Force decays by 10% each frame and snaps to zero below 0.01, so the chain settles
			// once the body stops.
			if (chainCollarSwingForce > 0.01f) {
				chainCollarSwingForce *= 0.9f;
			} else {
				chainCollarSwingForce = 0.0f;
			}

			// HEAD
			float headX = shoulderX + shoulderToHeadX;
			// The head pivot is a fixed offset from the shoulder pivot and does not turn with the
			// shoulder.
			float headY = shoulderY + shoulderToHeadY;
			matrix.reset();
			matrix.postTranslate(-headSourceX, -headSourceY);
			matrix.postRotate(headAngleCurrent - 30.0f);
			matrix.postTranslate(headX, headY);
			canvasBase.drawBitmap(bitmapHead, matrix, paintBase);

			// JAW
			matrix.reset();
			// Jaw shares the head's pivot and angle; scaling only vertically before rotating
			// stretches it along the head's own axis.
			matrix.postTranslate(-jawSourceX, -jawSourceY);
			matrix.postScale(1.0f, jawScaleCurrent);
			matrix.postRotate(headAngleCurrent - 30.0f);
			matrix.postTranslate(headX, headY);
			canvasBase.drawBitmap(bitmapJaw, matrix, paintBase);

			// Chin is pushed down by the scaled jaw height so it stays at the jaw's lower edge as
			// the jaw opens and closes.
			matrix.reset();
			matrix.postTranslate(-chinSourceX, jawScaleCurrent * jawHeight);
			matrix.postRotate(headAngleCurrent - 30.0f);
			matrix.postTranslate(headX, headY);
			canvasBase.drawBitmap(bitmapChin, matrix, paintBase);

			// ********************
			// ALL DONE -> SHOW IT
			// ********************
			canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);
			// Label is centered on the surface, not on the base square.
			if (paused && showPaused) canvas.drawText("P A U S E D", currentCanvasWidth >> 1, currentCanvasHeight >> 1, paintText);
			canvas.restore();
			try {
				holder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				// failures while posting the canvas are ignored
			}

			// Counts down one per frame drawn; with the initial value 0 it is already negative
			// after the first frame, which leaves madMode false.
			madModeCountdown--;
			if (madModeCountdown < 0) madMode = false;

			long fpsFrameTime = SystemClock.elapsedRealtime() - fpsStart;
			// Aims for one frame every FRAME_TIME ms by subtracting the render time. For example,
			// 12 ms of work leaves a 21 ms delay. A frame that ran over 33 ms is posted with no
			// delay.
			long fpsStartDelay = (fpsFrameTime >= 0 && (FRAME_TIME - fpsFrameTime) >= 0) ? (FRAME_TIME - fpsFrameTime) : 0;

			// Touches and visibility changes also post this Runnable, so clearing first leaves at
			// most one pending frame; while paused nothing is posted.
			handler.removeCallbacks(drawAnimation);
			if (!paused) handler.postDelayed(drawAnimation, fpsStartDelay);
		}

		/**
		 * Rises from 0 at t = 0 to 1 at t = 0.5 and falls back to 0 at t = 1, each half shaped by
		 * easeOutQuadratic; e.g. t = 0.75 maps to easeOutQuadratic(0.5) = 0.75.
		 */
		private float easeChain(float t) {
			if (t < 0.5f) {
				return easeOutQuadratic(t * 2.0f);
			}
			return easeOutQuadratic(1.0f - ((t - 0.5f) * 2.0f));
		}

		/**
		 * Frames left in mad mode; set by startMadMode and decremented in draw.
		 */
		private int madModeCountdown;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			// The holder must be stored and setConfiguration run before any draw, since draw locks
			// this holder and paints on canvasBase.
			super.onCreate(surfaceHolder);
			holder = surfaceHolder;
			setConfiguration();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stops any pending frame so the loop does not run after the engine is gone.
			handler.removeCallbacks(drawAnimation);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			this.visible = visible;

			// Becoming visible restarts the pause deadline and the loop; hiding cancels the
			// pending frame.
			if (visible) {
				nextPauseTime = getNextPauseTime();
				handler.post(drawAnimation);
			} else {
				handler.removeCallbacks(drawAnimation);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			// A surface change rebuilds configuration, which resets the animation, and draws
			// immediately; that draw re-posts itself if visible and not paused.
			holder = surfaceHolder;
			setConfiguration();
			draw();
			super.onSurfaceChanged(surfaceHolder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			super.onSurfaceDestroyed(surfaceHolder);
			// Cancels pending frames so draw does not lock a destroyed surface.
			handler.removeCallbacks(drawAnimation);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Swipe detection compares horizontal movement with swipeLastX, which only advances
			// while motion keeps the same direction, so a reversal is measured from the furthest
			// point reached.
			int action = event.getActionMasked();

			if (action == MotionEvent.ACTION_DOWN) {
				swipeLastX = event.getX();
			} else if (action == MotionEvent.ACTION_MOVE) {
				// Zero movement counts as leftward.
				swipeCurrentDirection = ((event.getX() - swipeLastX) > 0) ? 1 : -1;

				// The first direction counts as 1, so right, left, right in one gesture reaches
				// the threshold of 3; each later reversal in that gesture restarts mad mode.
				if (swipeLastDirection == 0) {
					swipeLastDirection = swipeCurrentDirection;
					swipeCounter++;
				} else if (swipeLastDirection < 0 && swipeCurrentDirection > 0) {
					// -1 to 1
					swipeLastDirection = 1;
					swipeCounter++;
					if (swipeCounter >= SWIPE_MAD_MODE_COUNT_THRESHOLD) {
						startMadMode();
					}
				} else if (swipeLastDirection > 0 && swipeCurrentDirection < 1) {
					// 1 to -1
					swipeLastDirection = -1;
					swipeCounter++;
					if (swipeCounter >= SWIPE_MAD_MODE_COUNT_THRESHOLD) {
						startMadMode();
					}
				} else {
					swipeLastX = event.getX();
				}
			} else if (action == MotionEvent.ACTION_UP) {
				// Lifting the finger resets swipe tracking; only reversals within one continuous
				// gesture count.
				swipeLastDirection = 0;
				swipeCounter = 0;
			}

			// Each ACTION_DOWN within 500 ms of the previous one extends the run: taps at 0, 300
			// and 700 ms count 1, 2, 3 and start mad mode, then the count restarts at 0.
			if (action == MotionEvent.ACTION_DOWN) {
				if (lastTapTime == -1) {
					tapCounter = 1;
					lastTapTime = SystemClock.elapsedRealtime();
				} else {
					if ((SystemClock.elapsedRealtime() - lastTapTime) < 500) {
						tapCounter++;
						lastTapTime = SystemClock.elapsedRealtime();
						if (tapCounter >= TAP_MAD_MODE_COUNT_THRESHOLD) {
							tapCounter = 0;
							startMadMode();
						}
					} else {
						tapCounter = 1;
						lastTapTime = SystemClock.elapsedRealtime();
					}
				}
			}

			// Every touch pushes back the pause deadline and posts a frame, restarting a paused
			// loop.
			nextPauseTime = getNextPauseTime();
			handler.post(drawAnimation);
			super.onTouchEvent(event);
		}

		// ******************************************************
		// HELPER
		// ******************************************************

		private AniEddiePieceOfMindEngine() {
			// Mutable decoding is set once here; sample size is set per configuration.
			super();
			opt.inMutable = true;
			pref = AniEddiePieceOfMind.this.getApplicationContext().getSharedPreferences("ironmaidenclockwidget_v1.10.1", MODE_PRIVATE);

			paintText.setColor(Color.WHITE);
			paintText.setAlpha(255);
			paintText.setTextAlign(Paint.Align.CENTER);
		}

		/**
		 * Lasts (5 + 0..3) * 30 = 150 to 240 frames, about 5 to 8 seconds at one frame per
		 * FRAME_TIME.
		 */
		private void startMadMode() {
			d("start mad mode");
			madMode = true;
			madModeCountdown = (5 + random.nextInt(4)) * 30;
		}

		/**
		 * Uses the current userKeepAliveTime, so setConfiguration assigns that index before
		 * calling this.
		 */
		private long getNextPauseTime() {
			return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
		}

		private float easeInOut(float t) {
			// Symmetric ease-in-out t^2 / (2t^2 - 2t + 1): 0 maps to 0, 0.25 to 0.1, 0.5 to 0.5
			// and 1 to 1.
			return (t * t) / (2.0f * (t * t - t) + 1.0f);
		}

		/**
		 * Ease-out curve (t - 1)^3 + 1: 0 maps to 0, 0.5 to 0.875 and 1 to 1.
		 */
		private float easeOutCubic(float t) {
			return (t - 1) * (t - 1) * (t - 1) + 1;
		}

		/**
		 * Quadratic ease-in: 0.5 maps to 0.25.
		 */
		private float easeInQuadratic(float t) {
			return t * t;
		}

		/**
		 * Quadratic ease-out 1 - (t - 1)^2: 0.5 maps to 0.75 and 1 to 1.
		 */
		private float easeOutQuadratic(float t) {
			return 1.0f - ((t - 1.0f) * (t - 1.0f));
		}
	}
}
