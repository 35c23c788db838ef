/*
 * A live wallpaper that composes its scene on a fixed square offscreen bitmap and then scales that
 * bitmap onto the device surface each frame. setConfiguration reads the preferences, decodes every
 * bitmap and derives sizes for the chosen resolution, so it must run before draw touches any
 * bitmap. draw layers the background, drifting icebergs, scrolling mist, lamps, the breathing
 * chest, three fading flame layers, the head and the hand, then reposts itself through a Handler
 * about every 33 ms. The surface, visibility and touch callbacks start or stop that loop, and a
 * touch also resets the pause timer and makes the flame surge.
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

public class AniEddieSeventhSon extends WallpaperService {

    /**
     * Fallbacks for the flame preferences read in setConfiguration; FLAME_COLOR_DEFAULT also
     * serves as the switch label that picks the milk flames, and speed 2 gives flameFrameMax = 39
     * - 12 = 27 frames.
     */
    static final int FLAME_SPEED_DEFAULT = 2;
    static final int FLAME_COLOR_DEFAULT = 1;
    static final int FLAME_HEIGHT_DEFAULT = 2;

    @Override
    public Engine onCreateEngine() {
        return new SeventhSonEngine();
    }

    private void d(String msg) {
        Log.d("IRMA", "[SVNTH] " + msg);
    }

    /**
     * Holds all animation state; the state lives only here and is mutated on the Handler's thread
     * by draw and the callbacks.
     */
    private class SeventhSonEngine extends Engine {

        private final Random random = new Random();

        private SurfaceHolder holder;
        private boolean visible;
        /**
         * Square canvas of baseLength by baseLength that all scene parts are drawn into before one
         * scaled blit to the screen.
         */
        private Bitmap bitmapBase;
        private Canvas canvasBase;
        private Bitmap bitmapBackground, bitmapChest, bitmapHead, bitmapLamp, bitmapHand, bitmapFlame1, bitmapFlame2, bitmapFlame3,
                bitmapMist;
        /**
         * Index i pairs with icebergs[i] and icebergsY[i], so all three arrays must stay the same
         * length as ICEBERG_COUNT_MAX.
         */
        private final Bitmap[] bitmapIcebergs = new Bitmap[10];
        private final BitmapFactory.Options opt = new BitmapFactory.Options();

        // Always be square
        private int baseLength, baseLengthHalf;

        private int chestWidth, chestHeight, chestWidthHalf;
        private int headWidthHalf, headHeightHalf, headY, headToFlameDistance, handX, handY;
        private int flameWidth, flameHeight, flameWidthHalf;
        private int flameTargetHeightMax;
        private final Paint paintFlame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintLamp = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * -1 never matches a real size, so the next draw rebuilds baseMatrix and the text paint.
         */
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;
        /**
         * breathCounter swings between 0 and BREATH_COUNTER_MAX and breathDirection is +1 or -1.
         */
        private int breathCounter = 0, breathDirection = 1;
        /**
         * Per flame layer: the frame reached in its rise, and which flame bitmap (1, 2 or 3) it
         * shows.
         */
        private int[] flameFrameCounter;
        private int[] flameSwitcher;
        /**
         * Source is the top centre of the unscaled chest; mapPoints in draw writes where that
         * point lands after the breathing transform into the target.
         */
        private float[] headAnchorSource = new float[2], headAnchorTarget = new float[2];
        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        /**
         * Alpha for each flame frame, indexed by flameFrameCounter, so its length must equal
         * flameFrameMax.
         */
        private int[] flameAlphas;
        private int flameFrameMax;

        /**
         * Fixed pool of lamp slots reused in place; a slot is free while isAvailable is true.
         */
        private final OneLamp[] lamps = new OneLamp[LAMP_COUNT_MAX];
        private int lampStartX, lampStartY, lampDistance, lampDistanceMax;
        private float lampRunX, lampRunY;
        private float lampRunScale;
        /**
         * Vertical centres of the icebergs in 1280-pixel coordinates, scaled by modifier at lower
         * resolution.
         */
        private final int[] icebergsY = {920, 940, 950, 960, 970, 1000, 1010, 1030, 1040, 1060};
        private final Iceberg[] icebergs = new Iceberg[10];
        private int mistX1, mistXMovement;

        /**
         * Extra scale at full breath: the chest widens by 6% and grows 2.5% taller, and the hand
         * rises by 1.5% of its y.
         */
        private static final float BREATH_DELTA_SCALE_X_MAX = 0.06f;
        private static final float BREATH_DELTA_SCALE_Y_MAX = 0.025f;
        private static final float HAND_DELTA_Y_MAX = -0.015f;

        /**
         * Target frame period in milliseconds, about 30 frames per second.
         */
        private static final int FRAME_TIME = 33;
        private static final int BREATH_COUNTER_MAX = 60;
        private static final int LAMP_COUNT_MAX = 5;
        private static final int ICEBERG_COUNT_MAX = 10;
        /**
         * Positions in the 1280-pixel scene; setConfiguration multiplies them by modifier, e.g.
         * HEAD_Y gives 400 at the 640 resolution.
         */
        private static final int HEAD_Y = 800;
        private static final int HAND_X = 820;
        private static final int HAND_Y = 780;
        private static final int HEAD_TO_FLAME_DISTANCE = -100;
        private static final int LAMP_ORIGINAL_START_Y = 500;
        private static final float LAMP_START_SCALE = 0.2f;

        /**
         * Flame surge states; NORMAL has no case in draw, so the surge scales stay at whatever
         * TO_NORMAL left, which is 0.
         */
        private static final int FLAME_STATE_NORMAL = 0;
        private static final int FLAME_STATE_TO_BIGGER = 1;
        private static final int FLAME_STATE_BIG_WAIT = 2;
        private static final int FLAME_STATE_TO_NORMAL = 4;
        /**
         * FLAME_X_SCALE_DELTA is -0.4, so each flame narrows from 0.9 to 0.5 as it rises, while
         * FLAME_Y_SCALE_FINISH is added on top of the start height rather than being the final
         * height.
         */
        private static final float FLAME_X_SCALE_START = 0.9f;
        private static final float FLAME_Y_SCALE_START = 0.4f;
        private static final float FLAME_X_SCALE_FINISH = 0.5f;
        private static final float FLAME_Y_SCALE_FINISH = 0.8f;
        private static final float FLAME_X_SCALE_DELTA = FLAME_X_SCALE_FINISH - FLAME_X_SCALE_START;

        /**
         * Scale added at a full surge: 1 extra in height and 0.3 extra in width.
         */
        private static final float FLAME_ADDED_Y_SCALE = 1f;
        private static final float FLAME_ADDED_X_SCALE = 0.3f;

        private float flameXScaleStep, flameYScaleStep;

        private int flameState;
        private float flameAddedScaleCounter, flameAddedXScale, flameAddedYScale;
        private int flameStateBigWaitCountdown;

        /**
         * One Runnable instance, so removeCallbacks finds the same object that post and
         * postDelayed queued.
         */
        private final Runnable drawAnimation = this::draw;
        /**
         * Taken from the enclosing service when the engine is constructed.
         */
        private final Resources resources = getResources();
        private final Handler handler = new Handler();
        private final SharedPreferences pref = getApplicationContext()
                .getSharedPreferences("ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE);

        private SeventhSonEngine() {
            super();

            // Layers start on different bitmaps (1, 3, 2) so the three flames never show the same
            // image at once.
            flameSwitcher = new int[3];
            flameSwitcher[0] = 1;
            flameSwitcher[1] = 3;
            flameSwitcher[2] = 2;

            paintText.setColor(Color.WHITE);
            paintText.setAlpha(0xff);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * x is the iceberg's horizontal centre; xLimit is where it has fully left the right edge.
         */
        private class Iceberg {
            float x, y, xLimit, xSpeed;
            int widthHalf;
        }

        private class OneLamp {
            float x, y, scale;
            boolean isAvailable;
        }

        /**
         * Rebuilds the whole scene from the current preferences and resets all animation state;
         * called from onCreate, onSurfaceChanged and from draw when the settings timestamp
         * changes.
         */
        private void setConfiguration() {
            float modifier;
            // Value 1 selects full 1280 scale; any other value decodes with inSampleSize 2,
            // halving each bitmap side to match modifier 0.5.
            if (pref.getInt("ani_global_resolution", 0) == 1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
                modifier = 1f;
                // Both branches give the same per-frame lamp growth: 1280 × 0.000001 and 640 ×
                // 0.000002 are both 0.00128.
                lampRunScale = baseLength * 0.000001f;

            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
                modifier = 0.5f; // Factor that used to minimize the bitmap
                flameTargetHeightMax /= 2;
                lampRunScale = baseLength * 0.000002f;
            }
            baseLengthHalf = baseLength / 2;

            // Re-create the canvas
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            // A new base bitmap per call, and the old canvas size is forgotten above so baseMatrix
            // is rebuilt for the new baseLength.
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            bitmapLamp = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_lamp, opt);

            bitmapHead = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_head, opt);
            headWidthHalf = bitmapHead.getWidth() >> 1;
            headHeightHalf = bitmapHead.getHeight() >> 1;
            headY = (int) (HEAD_Y * modifier);

            bitmapChest = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_chest, opt);
            chestWidth = bitmapChest.getWidth();
            chestHeight = bitmapChest.getHeight();
            chestWidthHalf = chestWidth >> 1;
            // Top centre of the chest bitmap before any transform.
            headAnchorSource = new float[] {chestWidthHalf, 0};

            headToFlameDistance = (int) (HEAD_TO_FLAME_DISTANCE * modifier);

            bitmapHand = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_hand, opt);

            handX = (int) (HAND_X * modifier);
            handY = (int) (HAND_Y * modifier);

            // Lamps spawn with their left edge at minus their width, fully off the left side.
            lampStartX = -bitmapLamp.getWidth();
            lampStartY = (int) (LAMP_ORIGINAL_START_Y * modifier);
            // Frames between lamp spawns; 1280 × 0.15 / 1 and 640 × 0.15 / 0.5 both give 192
            // frames. At 1280 a lamp moves 1.92 px per frame, so it stays on screen for roughly
            // 670 frames plus its own width, keeping about four of the five slots busy.
            lampDistance = lampDistanceMax = (int) (baseLength * 0.15f / modifier);
            lampRunX = baseLength * 0.0015f;
            lampRunY = baseLength * 0.0005f;

            bitmapMist = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_mist, opt);
            mistX1 = 0;
            // Per-frame mist step, 0.4% of the mist's doubled width truncated to int; a mist
            // bitmap narrower than 250 pixels gives 0 and the mist stands still.
            mistXMovement = (int) (bitmapMist.getWidth() * 2f * 0.002f);

            bitmapIcebergs[0] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_1, opt);
            bitmapIcebergs[1] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_2, opt);
            bitmapIcebergs[2] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_3, opt);
            bitmapIcebergs[3] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_4, opt);
            bitmapIcebergs[4] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_5, opt);
            bitmapIcebergs[5] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_6, opt);
            bitmapIcebergs[6] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_7, opt);
            bitmapIcebergs[7] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_8, opt);
            bitmapIcebergs[8] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_9, opt);
            bitmapIcebergs[9] = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_iceberg_10, opt);

            for (int i = 0; i < ICEBERG_COUNT_MAX; i++) {
                icebergs[i] = new Iceberg();
                // Random start across the width; y is the top edge, found from the centre line
                // minus half the bitmap height.
                icebergs[i].x = random.nextFloat() * baseLength;
                icebergs[i].y = icebergsY[i] * modifier - (bitmapIcebergs[i].getHeight() >> 1);

                // Speed ranges from 0.064 to 0.704 px per frame at 1280 (0.00005 to 0.00055 of
                // baseLength).
                icebergs[i].xSpeed = 0.00005f * baseLength + random.nextFloat() * (0.0005f * baseLength);
                icebergs[i].widthHalf = bitmapIcebergs[i].getWidth() >> 1;
                icebergs[i].xLimit = baseLength + icebergs[i].widthHalf;
            }

            bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_seventhson_background, opt);

            int resIdFlame1, resIdFlame2, resIdFlame3;
            // 1 picks milk, 2 white, 3 blue, and any other value falls to orange.
            switch (pref.getInt("ani_seventh_son_flame_color", FLAME_COLOR_DEFAULT)) {
                case FLAME_COLOR_DEFAULT:
                    resIdFlame1 = R.drawable.ani_seventhson_flame_milk1;
                    resIdFlame2 = R.drawable.ani_seventhson_flame_milk2;
                    resIdFlame3 = R.drawable.ani_seventhson_flame_milk3;
                    break;
                case 2:
                    resIdFlame1 = R.drawable.ani_seventhson_flame_white1;
                    resIdFlame2 = R.drawable.ani_seventhson_flame_white2;
                    resIdFlame3 = R.drawable.ani_seventhson_flame_white3;
                    break;
                case 3:
                    resIdFlame1 = R.drawable.ani_seventhson_flame_blue1;
                    resIdFlame2 = R.drawable.ani_seventhson_flame_blue2;
                    resIdFlame3 = R.drawable.ani_seventhson_flame_blue3;
                    break;
                default:
                    resIdFlame1 = R.drawable.ani_seventhson_flame_orange1;
                    resIdFlame2 = R.drawable.ani_seventhson_flame_orange2;
                    resIdFlame3 = R.drawable.ani_seventhson_flame_orange3;
                    break;
            }

            bitmapFlame1 = BitmapFactory.decodeResource(resources, resIdFlame1, opt);
            bitmapFlame2 = BitmapFactory.decodeResource(resources, resIdFlame2, opt);
            bitmapFlame3 = BitmapFactory.decodeResource(resources, resIdFlame3, opt);

            flameState = FLAME_STATE_NORMAL;
            // Sizes come from the first flame only, so the anchors in draw assume all three flame
            // bitmaps share its size.
            flameWidth = bitmapFlame1.getWidth();
            flameHeight = bitmapFlame1.getHeight();
            flameWidthHalf = flameWidth / 2;
            flameAddedScaleCounter = flameAddedXScale = flameAddedYScale = 0f;

            final int flameSpeed = pref.getInt("ani_seventh_son_flame_speed", FLAME_SPEED_DEFAULT);
            // Speed 2 gives 27 frames per flame rise and higher speeds shorten it; the speed must
            // keep this positive, since it sizes flameAlphas and divides the frame counters.
            flameFrameMax = 39 - (flameSpeed * 6);
            flameFrameCounter = new int[3];
            flameFrameCounter[0] = 0;
            // Layers start a third of a cycle apart, e.g. 0, 9 and 18 for 27 frames.
            flameFrameCounter[1] = (int) (flameFrameMax / 3f);
            flameFrameCounter[2] = (int) (flameFrameMax * 2f / 3f);

            flameXScaleStep = (FLAME_X_SCALE_DELTA) / flameFrameMax;
            flameYScaleStep = (FLAME_Y_SCALE_START) / flameFrameMax;

            // Bilinear filtering when scaling, applied to the flame, lamp and base paints.
            final boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", false);
            paintFlame.setFilterBitmap(smoothEdges);
            paintLamp.setFilterBitmap(smoothEdges);
            paintBase.setFilterBitmap(smoothEdges);

            flameAlphas = new int[flameFrameMax];
            for (int i = 0; i < flameFrameMax; i++) {
                // Half a sine wave: alpha is 0 at frame 0, peaks near 200 mid-rise (frame 13 of 27
                // gives about 199) and falls back, so each flame fades in and out.
                flameAlphas[i] = (int) (Math.sin(Math.toRadians((float) i / (float) flameFrameMax * 180f)) * 200f);
            }

            for (int i = 0; i < LAMP_COUNT_MAX; i++) {
                lamps[i] = new OneLamp();
                lamps[i].isAvailable = true;
            }

            // Make lamps to scroll up a little
            Random historyRandom = new Random();
            // Pre-runs the lamps without drawing so the scene opens with lamps already mid-flight;
            // 320 to 419 steps at 640, 640 to 739 at 1280, against a 192-frame spawn interval.
            int historyCounter = (baseLength / 2) + historyRandom.nextInt(100);
            for (int i = 0; i < historyCounter; i++) {
                animateLamp(false);
            }

            // Preview keeps running (index 4 never pauses)
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_global_keep_alive", 2);

            showPaused = pref.getBoolean("ani_global_show_paused", true);
            nextPauseTime = getNextPauseTime();

            // Stored so draw can notice a later settings change by comparing timestamps.
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();

        }

        // In animation technique, values swung by:
        // ~~ Ease in out ~~
        // x * x / (2 * x * x - 2 * x + 1)
        // ~~ Ease in quadratic ~~
        // x * x
        // ~~ Ease out quadratic ~~
        // 1 - (x - 1) * (x - 1)

        private void draw() {

            // Draws one frame and schedules the next; nothing is reposted when invisible, when the
            // canvas can't be locked, or when the pause time has passed.
            long startTime, endTime, drawTime;
            long delayMillis;
            boolean needToPause;

            // Stops the loop; onVisibilityChanged posts a new frame when the wallpaper is shown
            // again.
            if (!visible) {
                return;
            }

            // Detect live wall paper setting settings changed
            if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                setConfiguration();
            }

            startTime = SystemClock.elapsedRealtime();
            // Past the pause time this frame is still drawn, with the label if enabled, but no
            // next frame is posted; a touch or becoming visible restarts it.
            if (userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime) {
                needToPause = true;
            } else {
                needToPause = false;
            }

            // Rendering onto the surface
            final Canvas canvas;
            // A hardware-accelerated canvas on Android O and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas = holder.lockHardwareCanvas();
            } else {
                canvas = holder.lockCanvas();
            }
            // A null canvas means the surface isn't ready; no repost happens, so the loop waits
            // for a callback to post again.
            if (canvas != null) {

                canvas.save();

                final int canvasWidth = canvas.getWidth(), canvasHeight = canvas.getHeight();

                // Canvas resized
                if ((canvasWidth != oldCanvasWidth) || (canvasHeight != oldCanvasHeight)) {
                    oldCanvasWidth = canvasWidth;
                    oldCanvasHeight = canvasHeight;

                    // Scale the base canvas
                    float scale = (float) Math.max(canvasWidth, canvasHeight) / (float) baseLength;

                    baseMatrix.reset();
                    // Centre the square on the origin, scale it, then move it to its screen
                    // position.
                    baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                    baseMatrix.postScale(scale, scale);

                    // Landscape
                    if (canvasWidth > canvasHeight) {
                        // The square's centre goes to a quarter of the height, so the screen shows
                        // the lower middle of the scene; at 2340×1080 that is about rows 492 to
                        // 1083 of the 1280 scene, where the lamps, head and icebergs sit.
                        baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 2);
                    }
                    // Potrait
                    else {
                        baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                    }

                    int maxRes = Math.max(canvasWidth, canvasHeight);
                    // Text is 2% of the longer side with a thin black shadow.
                    paintText.setTextSize(maxRes * 0.02f);
                    paintText.setShadowLayer(maxRes * 0.002f, 0f, 0f, Color.BLACK);
                }

                // The opaque background overwrites last frame; everything after is painted over it
                // in back-to-front order.
                canvasBase.drawBitmap(bitmapBackground, 0, 0, null);

                // Draw icebergs
                for (int i = 0; i < ICEBERG_COUNT_MAX; i++) {
                    matrix.reset();
                    // x is the centre, so half the width is subtracted for the left edge.
                    matrix.postTranslate(-icebergs[i].widthHalf + icebergs[i].x, icebergs[i].y);
                    canvasBase.drawBitmap(bitmapIcebergs[i], matrix, paintBase);
                    icebergs[i].x += icebergs[i].xSpeed;
                    if (icebergs[i].x > icebergs[i].xLimit) {
                        // Wraps to just beyond the left edge so the iceberg slides back in.
                        icebergs[i].x = -icebergs[i].widthHalf;
                    }
                }

                // Draw mist
                matrix.reset();
                // The mist is drawn at double size twice, the second copy one baseLength further
                // left; the two meet edge to edge when twice the mist width equals baseLength.
                matrix.postScale(2, 2);
                matrix.postTranslate(mistX1, 0);
                canvasBase.drawBitmap(bitmapMist, matrix, null);
                matrix.postTranslate(-baseLength, 0);
                canvasBase.drawBitmap(bitmapMist, matrix, null);

                // Keeps mistX1 in 0 to baseLength so the left copy always fills what the right one
                // leaves.
                mistX1 += mistXMovement;
                if (mistX1 >= baseLength) {
                    mistX1 -= baseLength;
                }

                // Lamps go after the mist and before the figure, so the figure covers them.
                animateLamp(true);

                // Eases the counter to 0..1; counter 30 of 60 gives t = 0.5 and a factor of 0.5.
                float breathFactor = easeInOut(breathCounter / (float) BREATH_COUNTER_MAX);
                float scaleX, scaleY;

                // Paint chest
                matrix.reset();
                // Anchoring the chest's bottom centre at the origin before scaling keeps the
                // bottom edge fixed at the base's bottom centre while it grows up and sideways.
                matrix.postTranslate(-chestWidthHalf, -chestHeight);
                scaleX = 1f + breathFactor * BREATH_DELTA_SCALE_X_MAX;
                scaleY = 1f + breathFactor * BREATH_DELTA_SCALE_Y_MAX;
                matrix.postScale(scaleX, scaleY);
                matrix.postTranslate(baseLengthHalf, baseLength);
                canvasBase.drawBitmap(bitmapChest, matrix, paintBase);

                // Projecting chest matrix transformation to find out where the chest is at canvas
                matrix.mapPoints(headAnchorTarget, headAnchorSource);

                // Ping-pong between 0 and 60; the end values are held for two frames, so a full
                // breath takes about 122 frames, roughly 4 s.
                breathCounter += breathDirection;
                if (breathCounter > BREATH_COUNTER_MAX) {
                    breathCounter = BREATH_COUNTER_MAX;
                    breathDirection *= -1;
                } else if (breathCounter < 0) {
                    breathCounter = 0;
                    breathDirection *= -1;
                }

                // The head rises by 1% of its y at full breath, 8 px at 1280.
                float headDrawY = headY + -0.01f * breathFactor * headY;

                // Flame
                switch (flameState) {
                    // Surge cycle: a touch enters TO_BIGGER, the counter grows 0.025 per frame to
                    // 1 in about 40 frames, BIG_WAIT then lasts 91 frames until the countdown
                    // drops below 0, and TO_NORMAL shrinks it back over about 40 frames; a touch
                    // mid-cycle restarts growth from the current counter.
                    case FLAME_STATE_TO_BIGGER:
                        flameAddedScaleCounter += 0.025f;
                        flameAddedXScale = FLAME_ADDED_X_SCALE * flameAddedScaleCounter;
                        flameAddedYScale = FLAME_ADDED_Y_SCALE * flameAddedScaleCounter;
                        if (flameAddedScaleCounter >= 1f) {
                            flameAddedScaleCounter = 1f;
                            flameState = FLAME_STATE_BIG_WAIT;
                            flameStateBigWaitCountdown = 90;

                            flameAddedXScale = FLAME_ADDED_X_SCALE;
                            flameAddedYScale = FLAME_ADDED_Y_SCALE;
                        }
                        break;
                    case FLAME_STATE_BIG_WAIT:
                        flameStateBigWaitCountdown--;
                        if (flameStateBigWaitCountdown < 0) {
                            flameState = FLAME_STATE_TO_NORMAL;
                        }
                        break;
                    case FLAME_STATE_TO_NORMAL:
                        flameAddedScaleCounter -= 0.025f;
                        flameAddedXScale = FLAME_ADDED_X_SCALE * flameAddedScaleCounter;
                        flameAddedYScale = FLAME_ADDED_Y_SCALE * flameAddedScaleCounter;
                        if (flameAddedScaleCounter <= 0) {
                            flameAddedScaleCounter = 0;
                            flameAddedXScale = 0;
                            flameAddedYScale = 0;
                            flameState = FLAME_STATE_NORMAL;
                        }
                        break;
                }

                for (int i = 0; i < 3; i++) {
                    // Quadratic easing makes a flame grow slowly at first; at factor 1, width is
                    // 0.9 - 0.4 = 0.5 and height 0.4 + 0.8 = 1.2, or 0.8 and 2.2 during a full
                    // surge.
                    float flameFactor = easeInQuadratic((float) flameFrameCounter[i] / flameFrameMax);
                    scaleX = FLAME_X_SCALE_START + FLAME_X_SCALE_DELTA * flameFactor + flameAddedXScale;
                    scaleY = FLAME_Y_SCALE_START + (FLAME_Y_SCALE_FINISH + flameAddedYScale) * flameFactor;

                    // The reset below keeps each counter under flameFrameMax, the bound of
                    // flameAlphas.
                    paintFlame.setAlpha(flameAlphas[flameFrameCounter[i]]);
                    matrix.reset();
                    // The flame's bottom centre is pinned above the head position (100 px at
                    // 1280), so it grows upward from there.
                    matrix.postTranslate(-flameWidthHalf, -flameHeight);
                    matrix.postScale(scaleX, scaleY);
                    matrix.postTranslate(baseLengthHalf, headToFlameDistance + headDrawY);
                    canvasBase.drawBitmap(
                            flameSwitcher[i] == 1 ? bitmapFlame1 : flameSwitcher[i] == 2 ? bitmapFlame2 : bitmapFlame3, matrix,
                            paintFlame);
                    flameFrameCounter[i]++;
                    if (flameFrameCounter[i] >= flameFrameMax) {
                        flameFrameCounter[i] = 0;
                        // Each time a layer restarts it moves on to the next bitmap, cycling 1, 2,
                        // 3, 1.
                        flameSwitcher[i]++;
                        if (flameSwitcher[i] > 3) {
                            flameSwitcher[i] = 1;
                        }
                    }
                }

                // Continue to draw head
                matrix.reset();
                // The head is centred horizontally and drawn after the flames so it covers their
                // bases.
                matrix.postTranslate(-headWidthHalf + baseLengthHalf, -headHeightHalf + headDrawY);
                canvasBase.drawBitmap(bitmapHead, matrix, paintBase);

                // Paint hand
                canvasBase.drawBitmap(bitmapHand, handX, handY + breathFactor * HAND_DELTA_Y_MAX * handY, paintBase);

                // One scaled blit of the finished base square onto the screen.
                canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                if (needToPause && showPaused) {
                    canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
                }

                canvas.restore();

                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                }

                // Determining the frame delay
                endTime = SystemClock.elapsedRealtime();
                drawTime = endTime - startTime;
                if (drawTime >= 0) {
                    // Sleeps for the rest of the 33 ms period; a 12 ms draw gives 21 ms, and a
                    // draw of 33 ms or more gives 0.
                    drawTime = FRAME_TIME - drawTime;
                    if (drawTime >= 0) {
                        delayMillis = drawTime;
                    } else {
                        delayMillis = 0;
                    }
                } else {
                    delayMillis = 0;
                }

                // Clearing first leaves at most one queued frame, since touch and visibility
                // callbacks also post this Runnable.
                handler.removeCallbacks(drawAnimation);
                if (!needToPause) {
                    handler.postDelayed(drawAnimation, delayMillis);
                }
            }

        }

        /**
         * Spawns lamps on a frame countdown and moves every active lamp; with showLamp false it
         * only advances state, which the pre-run in setConfiguration relies on.
         */
        private void animateLamp(boolean showLamp) {
            // It's time, let's create a lamp
            if (lampDistance <= 0) {
                // Check for availability
                int availableLamp = -1;
                // Takes the first free slot; if all are busy no lamp spawns, but the countdown
                // below still restarts.
                for (int i = 0; i < LAMP_COUNT_MAX; i++) {
                    if (lamps[i].isAvailable) {
                        availableLamp = i;
                        break;
                    }
                }
                // Found available lamp index
                if (availableLamp != -1) {
                    lamps[availableLamp].scale = LAMP_START_SCALE;
                    lamps[availableLamp].x = lampStartX;
                    lamps[availableLamp].y = lampStartY;
                    lamps[availableLamp].isAvailable = false;
                }

                // Lets re-create the timer
                lampDistance = lampDistanceMax;
            }
            lampDistance--;

            // Paint lamp
            for (int i = 0; i < LAMP_COUNT_MAX; i++) {
                // Draw active lamps
                if (!lamps[i].isAvailable) {
                    if (showLamp) {
                        matrix.reset();
                        matrix.postScale(lamps[i].scale, lamps[i].scale);
                        matrix.postTranslate(lamps[i].x, lamps[i].y);
                        canvasBase.drawBitmap(bitmapLamp, matrix, paintLamp);
                    }
                    // Each step moves a lamp right and up at a 3:1 ratio and enlarges it by
                    // lampRunScale.
                    lamps[i].x += lampRunX;
                    lamps[i].y -= lampRunY;
                    lamps[i].scale += lampRunScale;
                    // Freed once its left edge passes the right border.
                    if (lamps[i].x > baseLength) {
                        lamps[i].isAvailable = true;
                    }
                }
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Kept for draw, which locks and posts canvases through it.
            holder = surfaceHolder;

            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Drops any queued frame so draw isn't run after the engine is gone.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
            super.onVisibilityChanged(isVisible);
            this.visible = isVisible;

            if (isVisible) {
                // Becoming visible restarts the pause countdown and the frame loop.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            holder = surfaceHolder;
            // Reloads for the new surface and draws at once; draw returns early if the wallpaper
            // isn't visible yet.
            setConfiguration();
            draw();
            super.onSurfaceChanged(surfaceHolder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);

            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Reset the next pause time
            nextPauseTime = getNextPauseTime();
            // Restarts the loop in case it had paused, then starts a flame surge.
            handler.post(drawAnimation);
            flameState = FLAME_STATE_TO_BIGGER;
            super.onTouchEvent(event);
        }

        private int userKeepAliveTime;
        private boolean showPaused;
        private long nextPauseTime;
        private long lastTimeSettingsUpdate;

        private long getNextPauseTime() {
            // Pause deadline is now plus the keep-alive period chosen by userKeepAliveTime, which
            // must be a valid index into KEEP_ALIVE_TIME.
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        private float easeInOut(float t) {
            // Maps 0 to 0, 0.5 to 0.5 and 1 to 1; the denominator is at least 0.5 (at t = 0.5), so
            // it never reaches zero.
            return (t * t) / ((2 * t * t) - (2 * t) + 1);
        }

        private float easeInQuadratic(float t) {
            return t * t;
        }

        private float easeOutQuadratic(float t) {
            // Maps 0 to 0, 0.5 to 0.75 and 1 to 1, fast at the start and slow at the end.
            return 1 - (t - 1) * (t - 1);
        }
    }
}
