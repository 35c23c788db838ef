/*
 * Animates a live wallpaper: the view from a cockpit, banking through a scrolling sky where other
 * planes fly past, fire, get hit and trail smoke. draw() renders one frame and then schedules
 * itself again through the handler, roughly every FRAME_TIME ms. Each frame runs the bank state
 * machine and scrolls the clouds into the temp bitmap. It then spawns and moves pooled planes,
 * bullets, smoke and explosions on that bitmap, rotates it onto the base bitmap under the cockpit
 * and propeller, and scales the base onto the screen. setConfiguration loads bitmaps and settings
 * from shared preferences, and draw calls it again whenever the settings-changed time in Constants
 * differs from the stored one.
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
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniEddieAcesHigh extends WallpaperService
{
	/**
	 * Default for the "ani_aces_high_other_plane" setting; value 2 gives a creation bound of 60 -
	 * 3*10 = 30, so a plane spawns on about one frame in 30.
	 */
	static final int OTHER_PLANE_DEFAULT = 2;
	/**
	 * Default for "ani_aces_high_piloting_skill"; skill 1 gives a bank angle range of ±34 degrees,
	 * bank bases of 57 frames, an idle seed of 50 and a propeller step of 4.
	 */
	static final int PILOTING_SKILL_DEFAULT = 1;

	@Override
	public Engine onCreateEngine()
	{
		return new AcesHighEngine();
	}

	/**
	 * One engine per wallpaper instance; all state below belongs to it and is touched from the
	 * handler's thread through draw().
	 */
	private class AcesHighEngine extends Engine
	{
		/* const */
		private static final int BULLET_COUNT_MAX = 100;
		/**
		 * The *_ORIGINAL sizes and speeds are for the 1280 base and are multiplied by globalScale;
		 * at half resolution bullets move 30 px per frame.
		 */
		private static final int BULLET_XSPEED_ORIGINAL = 60;
		/**
		 * ARGB fill that the temp bitmap is erased to before each frame's clouds are drawn.
		 */
		private static final int CLOUD_COLOR = -6735322;
		/**
		 * Vertical bob per cloud frame; the offset j = counter*2 - 30 runs from -30 up to 88 over
		 * one cycle.
		 */
		private static final int CLOUD_DELTA_Y = 2;
		/**
		 * Length in frames of each cloud layer's fade-and-bob cycle.
		 */
		private static final int CLOUD_FRAME_MAX = 60;
		private static final int COCKPIT_RADIUS_X_ORIGINAL = 20;
		private static final int COCKPIT_RADIUS_Y_ORIGINAL = 5;
		/**
		 * Base degree steps for the cockpit's circular drift; a random extra is added each frame.
		 */
		private static final int COCKPIT_ROTATION_X_SEED = 5;
		private static final int COCKPIT_ROTATION_Y_SEED = 20;
		private static final float COCKPIT_WOBBLE_DEVIATION = 0.75F;
		private static final int EXPLOSION_COUNT_MAX = 5;
		/**
		 * Target frame period in ms; draw() subtracts its own render time from this to get the
		 * repost delay.
		 */
		private static final int FRAME_TIME = 33;
		private static final int HEADING_LEFT = -1;
		private static final int HEADING_RIGHT = 1;
		private static final int OTHER_PLANE_ACTION_FIRING = 1;
		private static final int OTHER_PLANE_ACTION_IDLE = 0;
		/**
		 * Not produced at spawn, where extended mode picks only 0 or 1; a plane reaches this state
		 * only after being hit.
		 */
		private static final int OTHER_PLANE_ACTION_SMOKING = -1;
		private static final int OTHER_PLANE_COUNT_MAX = 10;
		private static final int OTHER_PLANE_XSPEED_ORIGINAL = 22;
		private static final int OTHER_PLANE_YSPEED_ORIGINAL = 8;
		/**
		 * Floor of idle frames between banks; the random part comes from planeIdleSeed.
		 */
		private static final int PLANE_IDLE_MIN = 15;
		private static final int PLANE_ON_BANKING = 1;
		private static final int PLANE_ON_IDLE = 0;
		private static final int POSE_BELLY = 1;
		private static final int POSE_STRAIGHT = 0;
		/**
		 * Bullets and planes with any other side value are drawn with the friend bitmaps.
		 */
		private static final int SIDE_ENEMY = 1;
		private static final int SMOKE_COUNT_MAX = 150;
		private static final int SMOKE_DELTA_Y_ORIGINAL = 2;
		private static final float SMOKE_GROW_SIZE = 0.02F;
		/**
		 * Start scale of a new smoke puff; SMOKE_GROW_SIZE is added each frame.
		 */
		private static final float SMOKE_START_SIZE = 0.2F;

		private final Random random = new Random();
		private SurfaceHolder holder;
		/**
		 * Decode options whose inSampleSize, 1 or 2, is set by the resolution setting, so every
		 * bitmap is decoded at the matching scale.
		 */
		private final BitmapFactory.Options opt;
		private final Resources resources;
		private final Handler handler;
		private final SharedPreferences pref;
		private final AcesHighHelper acesHighHelper;

		/* paints */
		private final Paint paintBase;
		private final Paint paintTemp;
		private final Paint paintClouds;
		/**
		 * Alpha set to 36 in the constructor, so the spinning propeller is drawn faint.
		 */
		private final Paint paintPropeller;
		/**
		 * Shared by all sky sprites and the cockpit; smoke and explosions change its alpha, and it
		 * is set back to 255 before bullets and before the cockpit.
		 */
		private final Paint paintSkyObject;
		private final Paint paintText;

		/* bitmaps */
		private Bitmap bitmapBase, bitmapTemp, bitmapClouds, bitmapCockpit, bitmapPropeller, bitmapOtherPlane, bitmapBullet,
			bitmapFire, bitmapExplosion, bitmapSmoke;
		/**
		 * Other-plane images by side, pose and heading; draw() points bitmapOtherPlane at one of
		 * these for each plane.
		 */
		private Bitmap bitmapEnemyStraightRight, bitmapEnemyStraightLeft, bitmapFriendStraightRight, bitmapFriendStraightLeft,
			bitmapEnemyBellyRight, bitmapEnemyBellyLeft, bitmapFriendBellyRight, bitmapFriendBellyLeft;
		/**
		 * Bullet images by side and pose; bitmapBullet is pointed at one of these for each bullet.
		 */
		private Bitmap bitmapEnemyStraightBullet, bitmapEnemyBellyBullet, bitmapFriendStraightBullet, bitmapFriendBellyBullet;

		/* canvas */
		private Canvas canvasBase, canvasTemp;

		/* canvas size */
		private int oldCanvasWidth = -1;
		/**
		 * -1 means no size is known yet, so the next draw() rebuilds baseMatrix; setConfiguration
		 * resets both fields the same way.
		 */
		private int oldCanvasHeight = -1;

		/* length */
		private int baseLength;
		private int baseLengthHalf;

		/* plane */
		private int planeState = PLANE_ON_IDLE;
		/**
		 * Frames spent idle since the last bank ended; compared against planeIdleMax.
		 */
		private int planeIdleCounter = 0;
		private int planeIdleMax;
		private int planeIdleMin;
		private int planeIdleSeed;
		private int bankFrameCurrent = 0;
		private int bankFrameMax;
		/**
		 * Length in frames of the current bank, chosen when banking starts.
		 */
		private int bankFrameTotal;
		private int bankMaxAngle;
		/**
		 * planeBankOld is the angle at the start of a bank, planeBankDelta the change toward
		 * planeBankNew, planeBankCurrent the eased angle in degrees that rotates the sky.
		 */
		private float planeBankDelta;
		private float planeBankNew;
		private float planeBankOld = 0;
		private float planeBankCurrent = 0;
		/**
		 * Propeller angle in degrees, kept in [0, 90) by draw().
		 */
		private int propellerRotation = 0;
		private int propellerRotationAdder = 1;
		/**
		 * Random start phases for the cockpit drift; kept as whole degrees in [0, 360) so they
		 * index tableSin and tableCos directly.
		 */
		private int cockpitRotationX = random.nextInt(360);
		private int cockpitRotationY = random.nextInt(360);
		private int cockpitRotationWobble = random.nextInt(360);

		/* cloud */
		private int cloudHeight, cloudWidth;
		/**
		 * tempLength is the cloud bitmap's height; clouds are copied as square windows of this
		 * side into the left part of the temp bitmap, and sky objects move within that square.
		 */
		private int tempLength, tempMidLength;
		/**
		 * Left edge of the cloud source window; it moves with the bank and wraps within [0,
		 * cloudWidth].
		 */
		private int cloudPosX = 0;
		/**
		 * Phase counters of the two cloud passes, each counting 0..59.
		 */
		private final int[] cloudFrameCounter = new int[2];
		/**
		 * Horizontal scroll of this frame; sky objects also subtract it so they drift with the
		 * clouds.
		 */
		private float deltaCloudX = 0;

		/* cockpit */
		private int cockpitHalfLength;
		private int cockpitRadiusX;
		private int cockpitRadiusY;
		/**
		 * Downward shift of the cockpit from the base centre, one eighth of baseLength.
		 */
		private int cockpitYDislocation;

		/* propeller */
		private int propellerLength;
		private int propellerHalfLength;
		/**
		 * Vertical centre of the propeller, 1.25 times baseLength, which is below the base
		 * bitmap's height.
		 */
		private int propellerY;

		/* other plane */
		private int otherPlaneHalfWidth;
		private int otherPlaneWidth;
		private int otherPlaneHeight;
		private int otherPlaneXSpeed;
		private int otherPlaneYSpeed;
		/**
		 * A plane spawns on frames where random.nextInt(this) is 0; the value must stay positive,
		 * or nextInt throws.
		 */
		private int otherPlaneCreationProbability;
		private int fireHalfWidth;
		private int fireHalfHeight;

		/* bullet */
		private int bulletXSpeed;

		/* explosion */
		private int explosionHalfLength;

		/* smoke */
		private int smokeHalfLength;
		private int smokeDeltaY;

		/* trigonometric tables */
		final private float[] tableSin = new float[360];
		final private float[] tableCos = new float[360];

		/* theater */
		private int theaterMinLeft;
		private int theaterMaxRight;
		private int theaterMinTop;
		private int theaterMaxBottom;

		/* rects */
		final private Rect rectSource = new Rect();
		final private Rect rectTarget = new Rect();

		/* matrix */
		final private Matrix matrix = new Matrix();

		/* the main matrix */
		final private Matrix baseMatrix = new Matrix();

		/* scale of the bitmaps relative to the high resolution */
		private float globalScale;

		/* time */
		private boolean visible;
		private long lastTimeSettingsUpdate;
		/**
		 * Index into Constants.KEEP_ALIVE_TIME; the value 4 is treated by draw() as never pausing,
		 * and previews always use it.
		 */
		private int userKeepAliveTime;
		/**
		 * Elapsed-realtime moment after which draw() stops scheduling frames; it is pushed forward
		 * by touches and by becoming visible.
		 */
		private long nextPauseTime;
		private boolean showPaused;

		/**
		 * Enables friendly planes, firing, hits and smoke, and the drifting cockpit.
		 */
		private boolean extendedMode = false;

		/**
		 * Created on the constructing thread, so the poll below runs on that thread's looper.
		 */
		private final Handler handlerExtendedModeCheck = new Handler();

		/**
		 * Refreshes extendedMode from the helper and reposts itself every 60 s; onDestroy cancels
		 * it.
		 */
		Runnable runnableExtendedModeCheck = new Runnable()
		{
			@Override
			public void run()
			{
				Log.d("dani", "checking extended mode status..");
				extendedMode = acesHighHelper.isAcesHighInExtendedMode();
				handlerExtendedModeCheck.postDelayed(runnableExtendedModeCheck, 60000L);
			}
		};

		/**
		 * Fixed pools; a slot is in use while available is false, and a full pool simply skips new
		 * objects.
		 */
		final private OtherPlane[] otherPlanes = new OtherPlane[OTHER_PLANE_COUNT_MAX];
		final private OneBullet[] bullets = new OneBullet[BULLET_COUNT_MAX];
		final private OneExplosion[] explosions = new OneExplosion[EXPLOSION_COUNT_MAX];
		final private OneSmoke[] smokes = new OneSmoke[SMOKE_COUNT_MAX];

		/**
		 * Builds paints, pools and trig tables only; bitmaps and sizes are not loaded until
		 * onCreate calls setConfiguration.
		 */
		private AcesHighEngine()
		{
			resources = AniEddieAcesHigh.this.getResources();
			handler = new Handler();
			opt = new BitmapFactory.Options();
			paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintTemp = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintClouds = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintPropeller = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintSkyObject = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Every setting key read by this engine comes from this preferences file.
			pref = AniEddieAcesHigh.this.getApplicationContext().getSharedPreferences("ironmaidenclockwidget_v1.10.1",
				MODE_PRIVATE);
			acesHighHelper = new AcesHighHelper(AniEddieAcesHigh.this.getApplicationContext());

			paintPropeller.setAlpha(36);

			// to display "paused" if onpaused
			paintText.setColor(Color.WHITE);
			paintText.setAlpha(255);
			paintText.setTextAlign(Paint.Align.CENTER);

			// Starting the passes half a cycle apart (30 of 60) makes one fully opaque while the
			// other is invisible.
			cloudFrameCounter[0] = 30;
			cloudFrameCounter[1] = 0;

			for(int i = 0; i < OTHER_PLANE_COUNT_MAX; i++)
			{
				otherPlanes[i] = new OtherPlane();
				otherPlanes[i].available = true;
			}

			for(int i = 0; i < BULLET_COUNT_MAX; i++)
			{
				bullets[i] = new OneBullet();
				bullets[i].available = true;
			}

			for(int i = 0; i < EXPLOSION_COUNT_MAX; i++)
			{
				explosions[i] = new OneExplosion();
				explosions[i].available = true;
			}

			for(int i = 0; i < SMOKE_COUNT_MAX; i++)
			{
				smokes[i] = new OneSmoke();
				smokes[i].available = true;
			}

			for(int i = 0; i < 360; i++)
			{
				tableSin[i] = (float)Math.sin(Math.toRadians(i));
				tableCos[i] = (float)Math.cos(Math.toRadians(i));
			}

			paintText.setColor(Color.WHITE);
			paintText.setAlpha(255);
			paintText.setTextAlign(Paint.Align.CENTER);

			// Runs once at once, so extendedMode is set and the 60 s polling cycle begins.
			runnableExtendedModeCheck.run();
		}

		/**
		 * Reloads every bitmap and derived size from the current settings; it runs on onCreate, on
		 * onSurfaceChanged and from draw() when the settings time changes.
		 */
		private void setConfiguration()
		{
			extendedMode = acesHighHelper.isAcesHighInExtendedMode();

			// Setting 1 selects the 1280 base; any other value decodes at half size (inSampleSize
			// 2) with a 640 base and globalScale 0.5.
			switch(pref.getInt("ani_global_resolution", 0))
			{
				case 1:
					opt.inSampleSize = 1;
					baseLength = 1280;
					globalScale = 1.0f;
					break;
				default:
					opt.inSampleSize = 2;
					baseLength = 640;
					globalScale = 0.5f;
			}

			/* canvas */
			oldCanvasWidth = oldCanvasHeight = -1;

			/* some length */
			baseLengthHalf = baseLength/2;

			/* init bases */
			bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(bitmapBase);

			/* clouds */
			bitmapClouds = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_clouds2, opt);
			// The temp bitmap matches the cloud bitmap's size, while only its left tempLength
			// square receives clouds and is rotated onto the base.
			cloudWidth = bitmapClouds.getWidth();
			cloudHeight = bitmapClouds.getHeight();
			bitmapTemp = Bitmap.createBitmap(cloudWidth, cloudHeight, Bitmap.Config.ARGB_8888);
			canvasTemp = new Canvas(bitmapTemp);
			tempLength = cloudHeight;
			tempMidLength = tempLength/2;

			/* cockpit */
			bitmapCockpit = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_cockpit, opt);
			cockpitHalfLength = bitmapCockpit.getWidth()/2;
			// At half resolution this gives radii of 10 and 2, since 5*0.5 = 2.5 is truncated.
			cockpitRadiusX = (int)(COCKPIT_RADIUS_X_ORIGINAL*globalScale);
			cockpitRadiusY = (int)(COCKPIT_RADIUS_Y_ORIGINAL*globalScale);
			cockpitYDislocation = baseLength/8;

			/* propeller */
			bitmapPropeller = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_propeller, opt);
			propellerLength = bitmapPropeller.getWidth();
			propellerHalfLength = propellerLength/2;
			// At half resolution this gives 800.
			propellerY = (int)(baseLength*1.25f);

			/* plane */
			bitmapEnemyStraightRight = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_enemy_straight_right, opt);
			bitmapEnemyStraightLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_enemy_straight_left, opt);
			bitmapEnemyBellyRight = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_enemy_belly_right, opt);
			bitmapEnemyBellyLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_enemy_belly_left, opt);

			bitmapFriendStraightRight = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_friend_straight_right, opt);
			bitmapFriendStraightLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_friend_straight_left, opt);
			bitmapFriendBellyRight = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_friend_belly_right, opt);
			bitmapFriendBellyLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_friend_belly_left, opt);

			// Width comes from the straight image and height from the belly image; both feed the
			// theater margins, and the half width feeds the bullet muzzle offset.
			otherPlaneWidth = bitmapEnemyStraightRight.getWidth();
			otherPlaneHeight = bitmapEnemyBellyRight.getHeight();
			otherPlaneHalfWidth = otherPlaneWidth/2;
			// At half resolution planes get base speeds of 11 px horizontally and 4 px vertically.
			otherPlaneXSpeed = (int)(OTHER_PLANE_XSPEED_ORIGINAL*globalScale);
			otherPlaneYSpeed = (int)(OTHER_PLANE_YSPEED_ORIGINAL*globalScale);

			/* other plane bullets */
			bitmapEnemyStraightBullet = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_enemy_straight_bullet, opt);
			bitmapEnemyBellyBullet = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_enemy_belly_bullet, opt);

			bitmapFriendStraightBullet = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_friend_straight_bullet, opt);
			bitmapFriendBellyBullet = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_friend_belly_bullet, opt);

			bulletXSpeed = (int)(BULLET_XSPEED_ORIGINAL*globalScale);

			/* explosions */
			bitmapExplosion = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_explosion, opt);
			explosionHalfLength = bitmapExplosion.getWidth()/2;

			/* fire */
			bitmapFire = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_fire, opt);
			fireHalfWidth = bitmapFire.getWidth()/2;
			fireHalfHeight = bitmapFire.getHeight()/2;

			/* smokes */
			bitmapSmoke = BitmapFactory.decodeResource(resources, R.drawable.ani_aceshigh_smoke, opt);
			smokeHalfLength = bitmapSmoke.getWidth()/2;
			// At half resolution smoke and explosions rise 1 px per frame.
			smokeDeltaY = (int)(SMOKE_DELTA_Y_ORIGINAL*globalScale);

			/* theater */
			theaterMinLeft = -(otherPlaneWidth*2);
			theaterMaxRight = tempLength + (otherPlaneWidth*2);
			theaterMinTop = -(otherPlaneHeight*2);
			theaterMaxBottom = tempLength + (otherPlaneHeight*2);

			/* aces high setting */
			int skill = pref.getInt("ani_aces_high_piloting_skill", PILOTING_SKILL_DEFAULT);

			// Skill must lie from 0 to 5 to keep the nextInt bounds below positive; skill 5 gives
			// planeIdleSeed 10 and bankMaxAngle 102.
			bankMaxAngle = (skill + 1)*17;
			bankFrameMax = 60 - (skill*3);
			planeIdleSeed = 60 - (skill*10);
			planeIdleMin = 50 - (skill*10);
			propellerRotationAdder  = (skill + 1)*2;
			// With skill 1 the first idle spell lasts 15..64 frames.
			planeIdleMax = PLANE_IDLE_MIN + random.nextInt(planeIdleSeed);

			/* other plane creation probability: one in (60 - (setting + 1)*10) per frame */
			int s = pref.getInt("ani_aces_high_other_plane", OTHER_PLANE_DEFAULT);

			// Settings 0..4 give bounds 50 down to 10; a setting of 5 or more gives a zero or
			// negative bound.
			otherPlaneCreationProbability = 60 - ((s + 1)*10);

			boolean b = pref.getBoolean("ani_global_smooth_edges", false);

			paintBase.setFilterBitmap(b);
			paintSkyObject.setFilterBitmap(b);
			paintPropeller.setFilterBitmap(b);
			paintClouds.setFilterBitmap(b);

			// Previews use index 4, which draw() never pauses.
			if (isPreview())
				userKeepAliveTime = 4;
			else
				userKeepAliveTime = pref.getInt("ani_global_keep_alive", 2);

			showPaused = pref.getBoolean("ani_global_show_paused", true);
			// Computed after userKeepAliveTime is set, because it indexes the keep-alive table
			// with it.
			nextPauseTime = getNextPauseTime();

			// Stored so draw() reconfigures only when this time changes again.
			lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
		}

		/**
		 * Renders one frame and schedules the next; it does nothing while invisible and does not
		 * reschedule once paused, which leaves the last frame showing.
		 */
		private void draw()
		{
			int i, j;
			long deltaTime;
			float centerX, centerY;
			float wobble;
			float scale;
			boolean paused;

			/* init */
			if (!visible)
				return;

			if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate)
				setConfiguration();

			// Holds the start time here; later reused as the repost delay.
			deltaTime = SystemClock.elapsedRealtime();

			// Once past nextPauseTime this frame is still drawn, with the paused text if enabled,
			// but no next frame is posted.
			paused = (userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime);

			Canvas canvas;
			// Hardware-accelerated canvas from API 26 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				canvas = holder.lockHardwareCanvas();
			else
				canvas = holder.lockCanvas();

			// With no canvas nothing is drawn and nothing is reposted, so frames stop until a
			// touch or visibility change posts drawAnimation.
			if (canvas != null)
			{
				canvas.save();

				/* first, figure out the scaling */
				final int curWidth = canvas.getWidth();
				final int curHeight = canvas.getHeight();

				if (curWidth != oldCanvasWidth || curHeight != oldCanvasHeight)
				{
					// The base square is scaled so its side equals the longer screen side; e.g.
					// 1080x1920 with a 640 base gives scale 3.0.
					scale = Math.max(curWidth, curHeight)/(float)baseLength;

					/* recalculate the base matrix */
					oldCanvasWidth = curWidth;
					oldCanvasHeight = curHeight;
					baseMatrix.reset();
					baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
					baseMatrix.postScale(scale, scale);
					// The base centre goes to the screen centre in portrait and to a quarter of
					// the height in landscape.
					if (curWidth > curHeight)
						baseMatrix.postTranslate(curWidth >> 1, curHeight >> 2);
					else
						baseMatrix.postTranslate(curWidth >> 1, curHeight >> 1);

					/* calculate text size */
					int maxSide = Math.max(curWidth, curHeight);

					// Text is 2% of the longer side, with a shadow at 0.2%.
					paintText.setTextSize(maxSide*0.02f);
					paintText.setShadowLayer(maxSide*0.002f, 0, 0, Color.BLACK);
				}

				/* if on idle */
				if (planeState == PLANE_ON_IDLE)
				{
					planeIdleCounter++;

					if (planeIdleCounter >= planeIdleMax)
					{
						/* then bank */
						bankFrameCurrent = 0;
						// Target angle in [-bankMaxAngle, bankMaxAngle - 1], e.g. -34..33 for
						// skill 1; the delta is taken from the angle where the last bank ended.
						planeBankNew = random.nextInt(bankMaxAngle*2) - bankMaxAngle;
						planeBankDelta = planeBankNew - planeBankOld;
						// Duration from bankFrameMax to 2*bankFrameMax - 1 frames, e.g. 57..113.
						bankFrameTotal = random.nextInt(bankFrameMax) + bankFrameMax;

						planeState = PLANE_ON_BANKING;
					}
				}
				/* if on banking */
				else if (planeState == PLANE_ON_BANKING)
				{
					// t is computed before the increment, so the last frame uses (total-1)/total;
					// the bank ends just short of planeBankNew, and planeBankOld takes the reached
					// angle.
					scale = (float)bankFrameCurrent/(float)bankFrameTotal;
					scale = EaseInOut(scale);
					planeBankCurrent = (scale*planeBankDelta) + planeBankOld;
					bankFrameCurrent++;

					if (bankFrameCurrent >= bankFrameTotal)
					{
						planeBankOld = planeBankCurrent;
						planeIdleCounter = 0;
						planeIdleMax = PLANE_IDLE_MIN + random.nextInt(planeIdleSeed);

						planeState = PLANE_ON_IDLE;
					}
				}

				/* move cloud */
				deltaCloudX = (float)Math.sin(Math.toRadians(planeBankCurrent))*16;

				cloudPosX += (int)deltaCloudX;

				// The test uses greater-than, so cloudPosX may equal cloudWidth, in which case the
				// wrap copy below supplies the whole window.
				if (cloudPosX > cloudWidth)
					cloudPosX -= cloudWidth;
				else if (cloudPosX < 0)
					cloudPosX += cloudWidth;

				/* draw cloud */
				bitmapTemp.eraseColor(CLOUD_COLOR);

				for(i = 0; i < 2; i++)
				{
					// Alpha rises from 0 at counter 0 to 255 at 30 and falls back to near 0 at 59.
					j = (int)(Math.sin(Math.toRadians(((float)cloudFrameCounter[i]/
						(float)CLOUD_FRAME_MAX)*180f))*255);
					paintTemp.setAlpha(j);

					// Shifting the target up by j, -30..88, makes the layer bob.
					j = cloudFrameCounter[i]*CLOUD_DELTA_Y - 30;
					rectSource.set(cloudPosX, 0, cloudPosX + tempLength, tempLength);
					rectTarget.set(0, 0 - j, tempLength, tempLength - j); // "- j" to create bobbing effect
					canvasTemp.drawBitmap(bitmapClouds, rectSource, rectTarget, paintTemp);

					/* wrap around: draw the start of the cloud bitmap again */
					if (cloudPosX >= (cloudWidth - tempLength))
					{
						rectSource.set(cloudPosX - cloudWidth, 0, cloudPosX - cloudWidth + tempLength, tempLength);
						rectTarget.set(0, 0 - j, tempLength, tempLength - j);
						canvasTemp.drawBitmap(bitmapClouds, rectSource, rectTarget, paintTemp);
					}

					cloudFrameCounter[i]++;

					if (cloudFrameCounter[i] >= CLOUD_FRAME_MAX)
						cloudFrameCounter[i] = 0;
				}

				/* create other plane */
				if (random.nextInt(otherPlaneCreationProbability) == 0)
				{
					for(i = 0; i < OTHER_PLANE_COUNT_MAX; i++)
					{
						if (otherPlanes[i].available)
							break;
					}

					// i equals the pool size only when no slot is free; the spawn is then skipped.
					if (i != OTHER_PLANE_COUNT_MAX)
					{
						// Without extended mode every plane is an enemy.
						otherPlanes[i].side = extendedMode ? random.nextInt(2) : SIDE_ENEMY;
						otherPlanes[i].heading = random.nextBoolean() ? HEADING_LEFT : HEADING_RIGHT;
						otherPlanes[i].pose = random.nextBoolean() ? POSE_BELLY : POSE_STRAIGHT;

						if (otherPlanes[i].heading == HEADING_RIGHT)
						{
							// Right-heading planes start one width left of the square and
							// left-heading ones at its right edge, at a random height; at half
							// resolution incX is 11..21 and incY is -2..2.
							otherPlanes[i].posX = -otherPlaneWidth;
							otherPlanes[i].posY = random.nextInt(tempLength);
							otherPlanes[i].incX = otherPlaneXSpeed + random.nextInt(otherPlaneXSpeed);
							otherPlanes[i].incY = -(otherPlaneYSpeed/2) + random.nextInt(otherPlaneYSpeed + 1);
						}
						else
						{
							otherPlanes[i].posX = tempLength;
							otherPlanes[i].posY = random.nextInt(tempLength);
							otherPlanes[i].incX = -(otherPlaneXSpeed + random.nextInt(otherPlaneXSpeed));
							otherPlanes[i].incY = -(otherPlaneYSpeed/2) + random.nextInt(otherPlaneYSpeed + 1);
						}

						otherPlanes[i].available = false;
						otherPlanes[i].multiPurposeCounter = 0;
						// Extended mode starts planes idle or firing at random; otherwise they
						// never fire.
						otherPlanes[i].action = extendedMode ? random.nextInt(2) : OTHER_PLANE_ACTION_IDLE;
					}
					else
					{
						Log.d("dani", "other plane is full!");
					}
				}

				/* draw other plane */
				for(i = 0; i < OTHER_PLANE_COUNT_MAX; i++)
				{
					if (otherPlanes[i].available)
						continue;

					// set the bitmapOtherPlane
					if (otherPlanes[i].side == SIDE_ENEMY)
					{
						if (otherPlanes[i].heading == HEADING_RIGHT)
						{
							if (otherPlanes[i].pose == POSE_STRAIGHT)
								bitmapOtherPlane = bitmapEnemyStraightRight;
							else
								bitmapOtherPlane = bitmapEnemyBellyRight;
						}
						else
						{
							if (otherPlanes[i].pose == POSE_STRAIGHT)
								bitmapOtherPlane = bitmapEnemyStraightLeft;
							else
								bitmapOtherPlane = bitmapEnemyBellyLeft;
						}
					}
					else
					{
						if (otherPlanes[i].heading == HEADING_RIGHT)
						{
							if (otherPlanes[i].pose == POSE_STRAIGHT)
								bitmapOtherPlane = bitmapFriendStraightRight;
							else
								bitmapOtherPlane = bitmapFriendBellyRight;
						}
						else
						{
							if (otherPlanes[i].pose == POSE_STRAIGHT)
								bitmapOtherPlane = bitmapFriendStraightLeft;
							else
								bitmapOtherPlane = bitmapFriendBellyLeft;
						}
					}

					// The compound assignment truncates incX - deltaCloudX back to int.
					otherPlanes[i].posX += otherPlanes[i].incX - deltaCloudX;
					otherPlanes[i].posY += otherPlanes[i].incY;

					// A plane leaving the theater frees its slot, but the rest of this iteration
					// still runs once, so it can still fire or smoke this frame.
					if (inTheater(otherPlanes[i].posX, otherPlanes[i].posY))
					{
						if (otherPlanes[i].action == OTHER_PLANE_ACTION_SMOKING) // smoking
						{
							// The fire sprite is centred on the plane, flipped for left heading,
							// and stretched to 1.0, 1.1 or 1.2 times its width as the counter
							// cycles mod 3; it is drawn first so the plane covers it.
							matrix.reset();
							matrix.postTranslate(-fireHalfWidth, -fireHalfHeight);

							if (otherPlanes[i].heading == HEADING_LEFT)
								matrix.postRotate(180);

							matrix.postScale(1f + (float)(otherPlanes[i].multiPurposeCounter%3)/10f, 1f);
							matrix.postTranslate(otherPlanes[i].posX, otherPlanes[i].posY);
							canvasTemp.drawBitmap(bitmapFire, matrix, paintSkyObject);
						}

						// Other plane
						matrix.reset();
						matrix.postTranslate(otherPlanes[i].posX - bitmapOtherPlane.getWidth()/2, otherPlanes[i].posY -
							bitmapOtherPlane.getHeight()/2);
						canvasTemp.drawBitmap(bitmapOtherPlane, matrix, paintSkyObject);
					}
					else
					{
						otherPlanes[i].available = true;
					}

					// create bullet
					if (otherPlanes[i].action == OTHER_PLANE_ACTION_FIRING)
					{
						// A firing plane emits a bullet on every third frame of its counter, from
						// half a plane width ahead, with the plane's speed added to the bullet's.
						if (otherPlanes[i].multiPurposeCounter%3 == 0)
						{
							for(j = 0; j < BULLET_COUNT_MAX; j++)
							{
								if (bullets[j].available)
									break;
							}

							if (j != BULLET_COUNT_MAX)
							{
								bullets[j].side = otherPlanes[i].side;
								bullets[j].posY = otherPlanes[i].posY;
								bullets[j].pose = otherPlanes[i].pose;
								bullets[j].heading = otherPlanes[i].heading;

								if (otherPlanes[i].heading == HEADING_RIGHT)
								{
									bullets[j].posX = otherPlanes[i].posX + otherPlaneHalfWidth;
									bullets[j].incX = bulletXSpeed + otherPlanes[i].incX;
								}
								else
								{
									bullets[j].posX = otherPlanes[i].posX - otherPlaneHalfWidth;
									bullets[j].incX = -bulletXSpeed + otherPlanes[i].incX;
								}

								bullets[j].incY = otherPlanes[i].incY;
								bullets[j].available = false;
							}
						}

					}
					else if (otherPlanes[i].action == OTHER_PLANE_ACTION_SMOKING)
					{
						// create smoke
						for(j = 0; j < SMOKE_COUNT_MAX; j++)
						{
							if (smokes[j].available)
								break;
						}

						if (j != SMOKE_COUNT_MAX)
						{
							smokes[j].posX = otherPlanes[i].posX;
							smokes[j].posY = otherPlanes[i].posY;
							smokes[j].alpha = 255;
							smokes[j].scale = SMOKE_START_SIZE;
							smokes[j].available = false;
						}
						else
						{
							Log.d("dani", "smoke out of slot!");
						}
					}

					// extended mode: planes toggle firing and may get hit
					if (extendedMode)
					{
						// if not smoking, randomly toggle firing
						if (otherPlanes[i].action != OTHER_PLANE_ACTION_SMOKING && random.nextInt(5) == 0)
						{
							if (otherPlanes[i].action == OTHER_PLANE_ACTION_FIRING)
								otherPlanes[i].action = OTHER_PLANE_ACTION_IDLE;
							else
								otherPlanes[i].action = OTHER_PLANE_ACTION_FIRING;
						}

						// if not smoking, rarely get hit
						if (otherPlanes[i].action != OTHER_PLANE_ACTION_SMOKING && random.nextInt(350) == 0)
						{
							// create explosion
							for(j = 0; j < EXPLOSION_COUNT_MAX; j++)
							{
								if (explosions[j].available)
									break;
							}

							if (j != EXPLOSION_COUNT_MAX)
							{
								explosions[j].posX = otherPlanes[i].posX;
								explosions[j].posY = otherPlanes[i].posY;
								explosions[j].incX = otherPlanes[i].incX;
								explosions[j].incY = otherPlanes[i].incY;
								explosions[j].alpha = 255;
								// Explosion scale starts between 1.0 and 1.5.
								explosions[j].scale = 1f + random.nextFloat()*0.5f;
								explosions[j].available = false;
							}
							else
							{
								Log.d("dani", "explosions out of slot");
							}

							otherPlanes[i].action = OTHER_PLANE_ACTION_SMOKING;
						}
					}

					// Counts frames since spawn; it drives the firing cadence and the fire
					// flicker.
					otherPlanes[i].multiPurposeCounter++;
				}

				/* bullet */
				paintSkyObject.setAlpha(255);

				for(i = 0; i < BULLET_COUNT_MAX; i++)
				{
					if (!bullets[i].available)
					{
						// set the bitmapBullet
						if (bullets[i].side == SIDE_ENEMY)
						{
							if (bullets[i].pose == POSE_STRAIGHT)
								bitmapBullet = bitmapEnemyStraightBullet;
							else
								bitmapBullet = bitmapEnemyBellyBullet;
						}
						else
						{
							if (bullets[i].pose == POSE_STRAIGHT)
								bitmapBullet = bitmapFriendStraightBullet;
							else
								bitmapBullet = bitmapFriendBellyBullet;
						}

						// Bullets keep their launch speed and drift with the cloud scroll like
						// planes.
						bullets[i].posX += bullets[i].incX - deltaCloudX;
						bullets[i].posY += bullets[i].incY;

						if (inTheater(bullets[i].posX, bullets[i].posY))
						{
							matrix.reset();
							matrix.postTranslate(bullets[i].posX - bitmapBullet.getWidth()/2, bullets[i].posY -
								bitmapBullet.getHeight()/2);
							canvasTemp.drawBitmap(bitmapBullet, matrix, paintSkyObject);
						}
						else
						{
							bullets[i].available = true;
						}
					}
				}

				/* smoke */
				for(i = 0; i < SMOKE_COUNT_MAX; i++)
				{
					if (!smokes[i].available)
					{
						// Each puff is drawn, then drifts with the scroll and rises; alpha drops 5
						// per frame, so it lives 51 frames and grows from scale 0.2 to 1.2.
						matrix.reset();
						matrix.postTranslate(-smokeHalfLength, -smokeHalfLength);
						matrix.postScale(smokes[i].scale, smokes[i].scale);
						matrix.postTranslate(smokes[i].posX, smokes[i].posY);
						paintSkyObject.setAlpha(smokes[i].alpha);
						canvasTemp.drawBitmap(bitmapSmoke, matrix, paintSkyObject);

						smokes[i].posX -= deltaCloudX;
						smokes[i].posY -= smokeDeltaY;

						if (!inTheater(smokes[i].posX, smokes[i].posY))
							smokes[i].available = true;

						smokes[i].alpha -= 5;

						if (smokes[i].alpha <= 0)
							smokes[i].available = true;

						smokes[i].scale += SMOKE_GROW_SIZE;
					}
				}

				/* draw explosion */
				for(i = 0; i < EXPLOSION_COUNT_MAX; i++)
				{
					if (!explosions[i].available)
					{
						// Alpha drops 50 per frame, so an explosion is drawn six times, at alpha
						// 255, 205, 155, 105, 55 and 5, before its slot is freed.
						matrix.reset();
						matrix.postTranslate(-explosionHalfLength, -explosionHalfLength);
						matrix.postScale(explosions[i].scale, explosions[i].scale);
						matrix.postTranslate(explosions[i].posX, explosions[i].posY);
						paintSkyObject.setAlpha(explosions[i].alpha);
						canvasTemp.drawBitmap(bitmapExplosion, matrix, paintSkyObject);

						// move
						explosions[i].posX -= deltaCloudX;
						explosions[i].posY -= smokeDeltaY;

						if (!inTheater(explosions[i].posX, explosions[i].posY))
							explosions[i].available = true;

						explosions[i].alpha -= 50;

						if (explosions[i].alpha <= 0)
							explosions[i].available = true;

						explosions[i].scale += SMOKE_GROW_SIZE;
					}
				}

				/* draw the sky onto the base, rotated by the bank angle */
				matrix.reset();
				// The temp square is turned about its centre by the bank angle, enlarged 1.5 times
				// and centred on the base.
				matrix.postTranslate(-tempMidLength, -tempMidLength);
				matrix.postRotate(planeBankCurrent);
				matrix.postScale(1.5f, 1.5f);
				matrix.postTranslate(baseLengthHalf, baseLengthHalf);
				canvasBase.drawBitmap(bitmapTemp, matrix, paintClouds);

				paintSkyObject.setAlpha(255);

				if (extendedMode)
				{
					/* //////////////////////////////////////////////////////////////////////// */
					/* ////////////////// draw cockpit ////////////////////// */
					/* //////////////////////////////////////////////////////////////////////// */
					centerX = (tableCos[cockpitRotationX]*cockpitRadiusX) - (int)planeBankCurrent;
					centerY = cockpitYDislocation + (tableSin[cockpitRotationY]*cockpitRadiusY);
					wobble = (tableSin[cockpitRotationWobble]*COCKPIT_WOBBLE_DEVIATION) - (planeBankCurrent/5);

					/* rotate */
					cockpitRotationX += COCKPIT_ROTATION_X_SEED + random.nextInt(COCKPIT_ROTATION_X_SEED);

					if (cockpitRotationX >= 360)
						cockpitRotationX -= 360;

					cockpitRotationY += COCKPIT_ROTATION_X_SEED + random.nextInt(COCKPIT_ROTATION_Y_SEED);

					if (cockpitRotationY >= 360)
						cockpitRotationY -= 360;

					/* draw cockpit */
					matrix.reset();
					matrix.postTranslate(-cockpitHalfLength, -cockpitHalfLength);
					matrix.postRotate(wobble);
					matrix.postTranslate(baseLengthHalf + centerX, baseLengthHalf + centerY);
					canvasBase.drawBitmap(bitmapCockpit, matrix, paintSkyObject);

					/* rotate wobble */
					cockpitRotationWobble += 10;

					if (cockpitRotationWobble >= 360)
						cockpitRotationWobble -= 360;

					/* //////////////////////////////////////////////////////////////////////// */
					/* ////////////////// draw propeller /////////////////////// */
					/* //////////////////////////////////////////////////////////////////////// */
					matrix.reset();
					matrix.postTranslate(-propellerHalfLength, -propellerHalfLength);
					matrix.postRotate(propellerRotation);
					matrix.postScale(5.5f, 5.5f);
					matrix.postRotate(wobble);
					// centerY already includes cockpitYDislocation, so the propeller stays lined
					// up with the cockpit.
					matrix.postTranslate(baseLengthHalf + centerX, propellerY + centerY);
					canvasBase.drawBitmap(bitmapPropeller, matrix, paintPropeller);
				}
				else
				{
					// Top-left offset that centres the cockpit horizontally on the base.
					i = -(cockpitHalfLength - baseLengthHalf);

					/* draw cockpit */
					canvasBase.drawBitmap(bitmapCockpit, i, i + cockpitYDislocation, paintSkyObject);

					/* draw propeller */
					matrix.reset();
					matrix.postTranslate(-propellerHalfLength, -propellerHalfLength);
					matrix.postRotate(propellerRotation);
					matrix.postScale(5.5f, 5.5f);
					matrix.postTranslate(baseLengthHalf, propellerY + cockpitYDislocation);
					canvasBase.drawBitmap(bitmapPropeller, matrix, paintPropeller);
				}

				/* rotate the propeller */
				propellerRotation += propellerRotationAdder;

				// Keeps the angle in [0, 90); skill 1 steps it 4 degrees per frame.
				if (propellerRotation >= 90)
					propellerRotation -= 90;

				/* draw the base bitmap onto the screen */
				canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

				if (paused && showPaused)
					canvas.drawText("P A U S E D", curWidth>>1, curHeight>>1, paintText);

				/* clean up */
				canvas.restore();
				// Any exception from posting the canvas is ignored, and frame scheduling still
				// follows.
				try
				{
					holder.unlockCanvasAndPost(canvas);
				}
				catch(Exception e)
				{
				}

				/* frame control */
				deltaTime = SystemClock.elapsedRealtime() - deltaTime;

				// Delay = 33 ms minus render time, floored at 0; e.g. a 12 ms frame is reposted
				// after 21 ms.
				if (deltaTime >= 0)
				{
					deltaTime = FRAME_TIME - deltaTime;

					if (deltaTime < 0)
						deltaTime = 0;
				}
				else
				{
					deltaTime = 0;
				}

				// Drops any queued draw, so touches and visibility posts do not add extra frames.
				handler.removeCallbacks(drawAnimation);

				if (!paused)
					handler.postDelayed(drawAnimation, deltaTime);
			}
		}

		/**
		 * True when the point lies within the theater bounds, edges included.
		 */
		private boolean inTheater(int x, int y)
		{
			return ((x >= theaterMinLeft && x <= theaterMaxRight) && (y >= theaterMinTop && y <= theaterMaxBottom));
		}

		/**
		 * Stores the holder and loads configuration before any frame can be drawn.
		 */
		@Override
		public void onCreate(SurfaceHolder holder)
		{
			super.onCreate(holder);

			/* keep a reference of the surface holder */
			this.holder = holder;
			setConfiguration();
		}

		@Override
		public void onDestroy()
		{
			// Cancels both the frame loop and the extended-mode poll.
			super.onDestroy();
			handler.removeCallbacks(drawAnimation);
			handlerExtendedModeCheck.removeCallbacks(runnableExtendedModeCheck);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);

			this.visible = visible;

			// Becoming visible restarts the keep-alive window and draws at once; hiding cancels
			// the pending frame.
			if (visible)
			{
				nextPauseTime = getNextPauseTime();
				handler.post(drawAnimation);
			}
			else
			{
				handler.removeCallbacks(drawAnimation);
			}
		}

		/**
		 * A size or format change reloads all bitmaps and draws one frame right away; draw()
		 * returns at once if not visible.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			/* keep a reference of the surface holder */
			this.holder = holder;
			setConfiguration();

			draw();
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			handler.removeCallbacks(drawAnimation);
		}

		/**
		 * A touch restarts the keep-alive window and posts a frame, which resumes a paused loop.
		 */
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			/* nextPauseTime changes depending on the last time you touched */
			nextPauseTime = getNextPauseTime();
			handler.post(drawAnimation);
			super.onTouchEvent(event);
		}

		/**
		 * userKeepAliveTime must be a valid index into Constants.KEEP_ALIVE_TIME.
		 */
		private long getNextPauseTime()
		{
			return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
		}

		/**
		 * Symmetric ease curve t²/(2(t²-t)+1): 0→0, 0.25→0.1, 0.5→0.5, 1→1.
		 */
		private float EaseInOut(float t)
		{
			float sqr = t*t;
			return sqr/((2.0f*(sqr - t)) + 1.0f);
		}

		/**
		 * posX and posY are the centre in temp-bitmap pixels, and incX and incY the speed per
		 * frame; side, pose and heading choose the image, and action is idle, firing or smoking.
		 */
		private class OtherPlane
		{
			boolean available;
			int side;
			int pose;
			int heading;
			int posX;
			int posY;
			int action;
			int multiPurposeCounter;
			int incX;
			int incY;

			OtherPlane()
			{
			}
		}

		/**
		 * Launched from a plane with that plane's side and pose, which choose the bullet image; it
		 * moves by incX and incY plus the cloud scroll.
		 */
		private class OneBullet
		{
			boolean available;
			int posX;
			int posY;
			int side;
			int pose;
			int heading;
			int incX;
			int incY;

			OneBullet()
			{
			}
		}

		/**
		 * Centre, alpha and scale of one explosion; draw() moves it up by smokeDeltaY and with the
		 * scroll.
		 */
		private class OneExplosion
		{
			boolean available;
			int posX, posY;
			int incX, incY;
			int alpha;
			float scale;

			OneExplosion()
			{
			}
		}

		/**
		 * Centre, alpha and scale of one puff; alpha reaching 0 frees the slot.
		 */
		private class OneSmoke
		{
			boolean available;
			int posX, posY;
			int alpha;
			float scale;

			OneSmoke()
			{
			}
		}

		/**
		 * Posted to handler so each frame runs on the handler's thread; draw() reposts it.
		 */
		private Runnable drawAnimation = new Runnable()
		{
			@Override
			public void run()
			{
				draw();
			}
		};
	} // end of engine
} // end of service
