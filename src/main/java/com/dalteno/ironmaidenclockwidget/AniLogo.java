/*
 * Runs an animated live wallpaper. Each frame draws scrolling smoke, a cross-fading logo and
 * rising sparks into an off-screen square bitmap. A swaying camera shift, zoom and tilt copies
 * that square into a second square, which is then scaled onto the wallpaper surface. A Handler
 * reposts the draw step about every 33 ms while the wallpaper is visible and until a keep-alive
 * deadline passes; a touch or becoming visible moves the deadline forward and restarts the loop.
 * setConfiguration loads settings from shared preferences on creation, on surface change, and
 * whenever a shared settings timestamp changes.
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class AniLogo extends WallpaperService {

    /**
     * Motion speed used when the preference is unset; setConfiguration turns it into the three
     * per-frame angle steps.
     */
    static final int MOTION_SPEED_DEFAULT = 2;

    @Override
    public Engine onCreateEngine() {
        return new AniLogoEngine();
    }

    private class AniLogoEngine extends Engine {

        /**
         * Drives the starting logo, fade frame and camera phases, and every spark's spawn chance
         * and motion.
         */
        private final Random random = new Random();
        /**
         * Shared by every decodeResource call, so the sample size set in setConfiguration applies
         * to all four decoded images.
         */
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private final Paint paintLogo, paintSpark, paintBase, paintText;
        private final Matrix matrix, baseMatrix;
        private final ArrayList<Spark> sparkles;
        private final Runnable drawAnimation;
        private final Resources resources;
        private final Handler handler;
        private final SharedPreferences pref;

        private int oldCanvasWidth, oldCanvasHeight;
        /**
         * Camera-transformed square, cleared to black each frame and then scaled onto the surface
         * through baseMatrix.
         */
        private Bitmap bitmapBase;
        /**
         * Scene square holding smoke, logos and sparks; it is never cleared, so each frame draws
         * over the previous one.
         */
        private Bitmap bitmapTemp;
        private Bitmap bitmapLogo1;
        private Bitmap bitmapLogo2;
        private Bitmap bitmapLogo3;
        private Bitmap bitmapSmoke;
        private Canvas canvasBase;
        private Canvas canvasTemp;
        private SurfaceHolder holder;
        /**
         * Side of both off-screen squares in pixels: 1280 at full resolution, otherwise 640.
         */
        private int baseLength;
        private int baseLengthHalf;
        private float scaleAngle;
        private float scaleAngleAdder;
        private float slipXAngle;
        private float slipXAngleAdder;
        /**
         * Largest horizontal camera shift, 20% of baseLength, so 128 px at 640.
         */
        private int slipXMax;
        private float rotationAngle;
        private float rotationAngleAdder;
        /**
         * Index into logoAlpha, 0 to FRAME_MAX - 1; reaching FRAME_MAX moves to the next logo.
         */
        private int frameCounter;
        private int logoPosX;
        private int logoPosY;
        /**
         * Logo fading in, from 1 to LOGO_MAX; the previous logo in the cycle is drawn opaque
         * beneath it.
         */
        private int logoIndex;
        private float globalScale;
        private float smokeY;
        private float smokeSpeed;
        private boolean visible;
        /**
         * When true, the paused frame shows a centred text label.
         */
        private boolean showPaused;
        private int[] logoAlpha;
        /**
         * Index into Constants.KEEP_ALIVE_TIME; the value 4 means the animation never pauses.
         */
        private int userKeepAliveTime;
        /**
         * elapsedRealtime deadline after which draw stops rescheduling itself.
         */
        private long nextPauseTime;
        /**
         * Settings timestamp seen at the last configuration; draw compares it to detect changed
         * settings.
         */
        private long lastTimeSettingsUpdate;

        private static final float CAM_ANGLE_MAX = 60;
        private static final float CAM_SCALE_DELTA = 1.0f;
        /**
         * Together with CAM_SCALE_MIN this bounds the camera zoom term sc to 0.9 through 1.9.
         */
        private static final float CAM_SCALE_MAX = 0.9f + CAM_SCALE_DELTA;
        private static final float CAM_SCALE_MIN = 0.9f;
        private static final float SMOKE_SCALE = 2;
        private static final float SMOKE_SPEED = 4;
        private static final int IN_FRAME_DELAY = 33;   //  30 FPS
        private static final int FRAME_MAX = 40;        //  40 frames
        private static final int LOGO_MAX = 3;          //  total of 3 logo images
        private static final int SPARKLES_MAX_COUNT = 100;

        //--------------------------------------------------------------------------------------------------------------

        private AniLogoEngine() {
            opt.inMutable = true;
            resources = getResources();
            pref = getApplicationContext().getSharedPreferences("ironmaidenclockwidget_v1.10.1", MODE_PRIVATE);
            // Starts on a random logo (1 to 3) partway through its fade, so each new engine begins
            // at a different point.
            logoIndex = random.nextInt(LOGO_MAX) + 1;
            frameCounter = random.nextInt(FRAME_MAX);
            logoAlpha = new int[FRAME_MAX];
            // Fade table rising linearly: entry i is 255 / 40 * i, so entry 0 is 0 and entry 39
            // truncates to 248.
            for (int i = 0; i < FRAME_MAX; i++) logoAlpha[i] = (int)(255f / FRAME_MAX * i);
            scaleAngle = random.nextFloat() * 360;
            slipXAngle = 0;
            rotationAngle = random.nextFloat() * 360;
            sparkles = new ArrayList<>();
            smokeY = 0;
            paintLogo = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintSpark = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            matrix = new Matrix();
            baseMatrix = new Matrix();
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(255);
            paintText.setTextAlign(Paint.Align.CENTER);
            paintSpark.setStyle(Paint.Style.FILL);
            paintSpark.setColor(0xFFFFAA00);
            handler = new Handler();
            // One Runnable instance, so removeCallbacks can cancel exactly what post and
            // postDelayed queued.
            drawAnimation = AniLogoEngine.this::draw;
        }

        //--------------------------------------------------------------------------------------------------------------

        private void setConfiguration() {
            // Any stored value other than 1 selects half resolution, where inSampleSize 2 halves
            // each decoded image to match the 640 square.
            if(pref.getInt("ani_global_resolution", 0) == 1) {
                opt.inSampleSize = 1;   //  1:1
                baseLength = 1280;
                globalScale = 1;        // 100%
            }
            else {
                opt.inSampleSize = 2;   //  1:2
                baseLength = 640;
                globalScale = 0.5f;     //  50%
            }
            // Forces draw to rebuild baseMatrix and the text size, since baseLength may have just
            // changed.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            baseLengthHalf = baseLength / 2;
            slipXMax = (int)(baseLength * 0.2f);
            bitmapLogo1 = BitmapFactory.decodeResource(resources, R.drawable.ani_logo_logo1, opt);
            bitmapLogo2 = BitmapFactory.decodeResource(resources, R.drawable.ani_logo_logo2, opt);
            bitmapLogo3 = BitmapFactory.decodeResource(resources, R.drawable.ani_logo_logo3, opt);
            bitmapSmoke = BitmapFactory.decodeResource(resources, R.drawable.ani_logo_smoke, opt);
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            bitmapTemp = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            // Centres the logo in the square using logo1's size; all three logos are drawn at this
            // one position.
            logoPosX = baseLengthHalf - bitmapLogo1.getWidth() / 2;
            logoPosY = baseLengthHalf - bitmapLogo1.getHeight() / 2;
            // Smoke moves 4 px per frame at full resolution and 2 px at half.
            smokeSpeed = (int)(SMOKE_SPEED * globalScale);
            canvasBase = new Canvas(bitmapBase);
            canvasTemp = new Canvas(bitmapTemp);
            float motionSpeed = pref.getInt("ani_logo_motion_speed", MOTION_SPEED_DEFAULT);
            // With the default speed 2 the steps are 0.125, 0.35 and 0.225 degrees per frame; the
            // rotation cycle then takes 2880 frames, about 96 s at 30 FPS.
            rotationAngleAdder = 0.025f + (0.05f * motionSpeed);
            slipXAngleAdder = 0.25f + (0.05f * motionSpeed);
            scaleAngleAdder = 0.025f + (0.1f * motionSpeed);
            paintBase.setFilterBitmap((pref.getBoolean("ani_global_smooth_edges", false)));
            // The preview always uses index 4, so it never pauses.
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_global_keep_alive", 2);
            showPaused = pref.getBoolean("ani_global_show_paused", true);
            nextPauseTime = getNextPauseTime();
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

        //--------------------------------------------------------------------------------------------------------------

        private void draw() {
            if(visible) {
                long timeStart = SystemClock.elapsedRealtime();
                if(Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                    setConfiguration();
                }
                // Decided before drawing, so the frame that passes the deadline is still drawn,
                // with the label, and then not rescheduled.
                boolean isPaused = (userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime);
                Canvas canvas = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                        holder.lockHardwareCanvas() : holder.lockCanvas();
                // If no canvas is available, nothing is drawn and no further frame is posted.
                if (canvas != null) {
                    canvas.save();
                    int cw = canvas.getWidth();
                    int ch = canvas.getHeight();
                    // Only when the surface size changes: the base square is centred and scaled so
                    // its side matches the longer canvas side. At 1080x2340 with baseLength 640
                    // the scale is 3.656, so the sides are cropped.
                    if(cw != oldCanvasWidth || ch != oldCanvasHeight) {
                        float size = Math.max(cw, ch);
                        float scale = size / (float)baseLength;
                        oldCanvasWidth = cw;
                        oldCanvasHeight = ch;
                        baseMatrix.reset();
                        baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                        baseMatrix.postScale(scale, scale);
                        baseMatrix.postTranslate(cw >> 1, ch >> 1);
                        size = Math.max(cw, ch);
                        paintText.setTextSize(size * 0.02f);
                        paintText.setShadowLayer(size * 0.002f, 0, 0, Color.BLACK);
                    }
                    matrix.reset();
                    // The smoke tile is drawn twice, one baseLength apart, so the lower copy fills
                    // the gap as the upper one scrolls off the top.
                    matrix.postScale(SMOKE_SCALE, SMOKE_SCALE);
                    matrix.postTranslate(0, smokeY);
                    canvasTemp.drawBitmap(bitmapSmoke, matrix, null);
                    matrix.postTranslate(0, baseLength);
                    canvasTemp.drawBitmap(bitmapSmoke, matrix, null);
                    smokeY -= smokeSpeed;
                    // Wrapping by exactly one baseLength keeps the two tiles in the same places,
                    // so the scroll loops without a jump.
                    if(smokeY <= -baseLength) smokeY += baseLength;
                    matrix.reset();
                    matrix.postTranslate(logoPosX, logoPosY);
                    // Draws the previous logo in the cycle opaque: for index 1 that is logo 3, for
                    // 2 it is logo 1.
                    canvasTemp.drawBitmap(
                            ((logoIndex == 1) ? bitmapLogo3 : (logoIndex == 2) ? bitmapLogo1 : bitmapLogo2),
                            matrix, null);
                    // Draws the current logo on top with rising alpha, so over 40 frames (about
                    // 1.3 s) it cross-fades from the previous one.
                    paintLogo.setAlpha(logoAlpha[frameCounter]);
                    canvasTemp.drawBitmap(
                            ((logoIndex == 1) ? bitmapLogo1 : (logoIndex == 2) ? bitmapLogo2 : bitmapLogo3),
                            matrix, paintLogo);
                    frameCounter++;
                    if(frameCounter >= FRAME_MAX) {
                        frameCounter = 0;
                        logoIndex++;
                        if(logoIndex > LOGO_MAX) logoIndex = 1;
                    }
                    /*  SPARKLES  */
                    if (random.nextInt(3) == 0 && (sparkles.size() < SPARKLES_MAX_COUNT)) {
                        Spark s = new Spark();
                        s.x = random.nextInt(baseLength);
                        s.y = baseLength;
                        // Horizontal speed starts in [-2, 2) and upward speed in (-8, -2], both
                        // halved at half resolution.
                        s.speedX = (random.nextFloat() * 4.0f - 2.0f) * globalScale;
                        s.speedY = ((random.nextFloat() * -6.f) - 2.0f) * globalScale;
                        s.radius = (0.5f + random.nextFloat()) * globalScale;
                        s.horizontalSpeed = random.nextFloat() * 0.2f;
                        s.horizontalSpeedMax = 0.1f + random.nextFloat() * 2.5f;
                        s.direction = random.nextBoolean() ? 1 : -1;
                        sparkles.add(s);
                    }
                    if (sparkles.size() > 0) {
                        for (Spark s : sparkles) {
                            canvasTemp.drawCircle(s.x, s.y, s.radius, paintSpark);
                            s.x += s.speedX;
                            s.y += s.speedY;
                            // Sideways speed drifts in one direction until its magnitude exceeds
                            // horizontalSpeedMax, then reverses, so sparks weave as they rise.
                            s.speedX += s.horizontalSpeed * s.direction;
                            if (s.speedX > s.horizontalSpeedMax || s.speedX < -s.horizontalSpeedMax) {
                                s.direction *= -1;
                            }
                        }
                        //  rescan after each removal until no sparkle is out of bounds
                        for (boolean b = true; b; ) {
                            b = false;
                            for (int i = 0; i < sparkles.size(); i++) {
                                Spark s = sparkles.get(i);
                                // Sparks leave once they pass the top or either side; y can't
                                // exceed the bottom because speedY is always negative.
                                if (s.y < 0 || s.x < 0 || s.x > baseLength) {
                                    sparkles.remove(i);
                                    b = true;
                                    break;
                                }
                            }
                        }
                    }
                    /*  BLIT TO CANVAS  */
                    bitmapBase.eraseColor(Color.BLACK);
                    float rot = ((float)(Math.sin(Math.toRadians(rotationAngle)))) * CAM_ANGLE_MAX;
                    float sX = ((float)(Math.cos(Math.toRadians(slipXAngle)))) * slipXMax;
                    // The sine is mapped from -1..1 to 0..1, so sc lies between 0.9 and 1.9; the
                    // scale below adds CAM_SCALE_MIN again, giving 1.8 to 2.8.
                    float sc = ((float) ((Math.sin(Math.toRadians(scaleAngle)) + 1) / 2)) * CAM_SCALE_DELTA + CAM_SCALE_MIN;
                    matrix.reset();
                    // Moves the square's centre to the origin with the horizontal sway, so zoom
                    // and tilt act about the centre; the last translate moves it back.
                    matrix.postTranslate(-baseLengthHalf + sX, -baseLengthHalf);
                    matrix.postScale(sc + CAM_SCALE_MIN, sc + CAM_SCALE_MIN);
                    // rot swings between -60 and 60 degrees.
                    matrix.postRotate(rot);
                    matrix.postTranslate(baseLengthHalf, baseLengthHalf);
                    canvasBase.drawBitmap(bitmapTemp, matrix, paintBase);
                    // Angles advance after drawing and wrap at 360, which leaves the sine and
                    // cosine values unchanged.
                    rotationAngle = (rotationAngle + rotationAngleAdder) % 360;
                    slipXAngle = (slipXAngle + slipXAngleAdder) % 360;
                    scaleAngle = (scaleAngle + scaleAngleAdder) % 360;
                    /*  DRAW TO SURFACE  */
                    canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);
                    if(isPaused && showPaused) canvas.drawText("P A U S E D", cw >> 1, ch >> 1, paintText);
                    canvas.restore();
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) { }
                    long duration = SystemClock.elapsedRealtime() - timeStart;
                    // Subtracts the frame's own work from the 33 ms budget: a 10 ms frame waits 23
                    // ms, and a 50 ms frame gives a negative result that the next line clamps to
                    // 0.
                    duration = (duration >= 0) ? IN_FRAME_DELAY - duration : 0;
                    duration = (duration >= 0) ? duration : 0;
                    // Clears any queued frame first, so posts from touches or visibility changes
                    // can't start a second loop.
                    handler.removeCallbacks(drawAnimation);
                    if(!isPaused) handler.postDelayed(drawAnimation, duration);
                }
            }
        }

        //--------------------------------------------------------------------------------------------------------------

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
            // Loads the settings before the first draw, which needs the bitmaps, canvases and
            // holder.
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops queued frames so draw does not run after the engine is gone.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            if (visible) {
                // Each return to visible starts a new keep-alive period and restarts the loop,
                // even if it had paused.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            }
            else handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            // Reloads settings and bitmaps for the new surface and draws at once, without waiting
            // for the handler.
            setConfiguration();
            draw();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch extends the keep-alive deadline and resumes a paused animation.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // The deadline is the current uptime plus the keep-alive entry chosen by
            // userKeepAliveTime.
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        //--------------------------------------------------------------------------------------------------------------

        private class Spark {
            /**
             * Position in base-square pixels, starting on the bottom edge.
             */
            float x;
            float y;
            float radius;
            float speedX;
            float speedY;
            float horizontalSpeed;
            float horizontalSpeedMax;
            /**
             * Either 1 or -1; it flips each time speedX passes horizontalSpeedMax.
             */
            int direction;
        }
    }
}
