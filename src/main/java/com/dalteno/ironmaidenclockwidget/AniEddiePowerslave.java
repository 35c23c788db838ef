/*
 * Draws a live wallpaper in which random white lightning bolts grow from eighteen fixed anchor
 * points, layered between a background image and a body image. The service returns one engine. The
 * engine loads preferences and bitmaps in setConfiguration, then runs draw as a self-rescheduling
 * Handler callback at about 30 fps. Each frame is composed into a square off-screen bitmap, which
 * baseMatrix scales onto the screen. Visibility, surface and touch callbacks start or stop that
 * loop, a keep-alive deadline halts it, and a touch briefly raises the bolt rate.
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
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniEddiePowerslave extends WallpaperService {
    /**
     * Defaults for the count and length preferences; setConfiguration turns them into a start
     * probability and a stroke shrink factor.
     */
    static final int LIGHTNING_COUNT_DEFAULT = 2;
    static final int LIGHTNING_LENGTH_DEFAULT = 2;

    public Engine onCreateEngine() {
        return new MummyEngine();
    }

    private void logDebug(String msg) {
        Log.d("IRMA", "[PSLAVE] "+msg);
    }

    private class MummyEngine extends Engine {
        private static final int BRANCH_MAX = 8;
        private static final int LIGHTNING_POINT_TOTAL = 18;
        private static final int FRAME_TIME = 33; //~30 fps
        /**
         * Drawn with DST_IN each frame, this alpha of 0xd7 keeps 215/255 (about 84%) of every
         * lightning pixel's alpha, so a stroke falls to about 13% after twelve frames.
         */
        private static final int FADE_COLOR = 0xd7000000;

        private final Random random = new Random();
        private final Matrix baseMatrix = new Matrix();
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintLightning = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * -1 never equals a real canvas size, so the next draw rebuilds baseMatrix and the text
         * size.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;
        private int lightningPointIndex = 0;
        private final LightningPoint[] lightningPoints = new LightningPoint[LIGHTNING_POINT_TOTAL];
        /**
         * Work list for one bolt: slot 0 holds the start, forks are appended behind it, and draw
         * traces them in order.
         */
        private final BranchPoint[] lightningBranch = new BranchPoint[BRANCH_MAX+1];
        /**
         * Per-point start odds are 1 in lightningProbabilitySeed; a touch lowers it for
         * lightningProbabilityCountdown frames, and the Max copy restores it afterwards.
         */
        private int lightningProbabilitySeed;
        private int lightningProbabilitySeedMax;
        private int lightningProbabilityCountdown;
        private Bitmap bitmapLightning;
        private Canvas canvasLightning;
        private float lineLengthSeed;
        private float lineLengthFixed;
        private float lightningStrokeWidthShrinkFactor;
        private float initialStrokeWidth;
        private int resolution;
        private Bitmap bitmapMummy;
        private Bitmap bitmapBackground;
        private Bitmap bitmapBase;
        private Canvas canvasBase;
        private final Resources resources;
        private boolean visible;
        private SurfaceHolder holder;
        private final Handler handler;
        private boolean highMode = false;
        private int userKeepAliveTime;
        private int baseLength;
        private final SharedPreferences pref;
        private boolean showPaused;
        private long lastTimeSettingsUpdate;
        private long nextPauseTime;
        /**
         * Stored once so that removeCallbacks can match every post of this exact Runnable.
         */
        private final Runnable drawAnimation = () -> draw();

        private MummyEngine() {
            resources = getResources();
            handler = new Handler();
            pref = getApplicationContext().getSharedPreferences(
                    "ironmaidenclockwidget_v1.10.1", MODE_PRIVATE);
            paintLightning.setColor(Color.WHITE);
            // Anchor coordinates and directions are in 1280-pixel base space; draw halves the
            // coordinates when the base bitmap is 640.
            insertLightningPoint(345, 1143, 180);
            insertLightningPoint(301, 986, 180);
            insertLightningPoint(381, 886, 225);
            insertLightningPoint(477, 837, 225);
            insertLightningPoint(538, 735, 180);
            insertLightningPoint(514, 651, 135);
            insertLightningPoint(472, 601, 180);
            insertLightningPoint(491, 485, 225);
            insertLightningPoint(581, 408, 260);
            insertLightningPoint(697, 413, 280);
            insertLightningPoint(774, 500, 315);
            insertLightningPoint(765, 604, 0);
            insertLightningPoint(739, 693, 45);
            insertLightningPoint(793, 833, 315);
            insertLightningPoint(931, 886, 315);
            insertLightningPoint(965, 965, 0);
            insertLightningPoint(954, 1104, 90);
            insertLightningPoint(908, 1347, 0);
            for (int i=0; i<BRANCH_MAX; i++) {
                lightningBranch[i] = new BranchPoint();
            }
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(255);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Fills the next slot in lightningPoints, so it must be called no more than
         * LIGHTNING_POINT_TOTAL times.
         */
        private void insertLightningPoint(int x, int y, int angle) {
            lightningPoints[lightningPointIndex] = new LightningPoint();
            lightningPoints[lightningPointIndex].x = x;
            lightningPoints[lightningPointIndex].y = y;
            lightningPoints[lightningPointIndex].angle = angle;
            lightningPointIndex++;
        }

        class LightningPoint {
            float x;
            float y;
            int angle;
        }

        class BranchPoint {
            float x;
            float y;
            int angle;
            float strokeWidth;
        }

        /**
         * Rebuilds all bitmaps and derived sizes from the preferences; it is called on create, on
         * surface change, and from draw when the settings timestamp moves.
         */
        private void setConfiguration() {
            resolution = pref.getInt("ani_global_resolution",0);
            // Resolution 1 decodes the drawables at full size into a 1280 base; any other value
            // decodes them at half size into a 640 base.
            if (resolution==1) {
                opt.inSampleSize = 1;
                baseLength = 1280;
            } else {
                opt.inSampleSize = 2;
                baseLength = 640;
            }
            // baseLength may have changed, so the cached canvas size is cleared to force a new
            // matrix.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);
            bitmapLightning = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            bitmapMummy = BitmapFactory.decodeResource(resources, R.drawable.ani_powerslave_body, opt);
            bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_powerslave_background, opt);
            canvasLightning = new Canvas(bitmapLightning);
            // Stroke width and segment length scale with baseLength, so bolts look the same at
            // both resolutions.
            initialStrokeWidth = baseLength*0.005f;
            lineLengthSeed = baseLength*0.0065f;
            lineLengthFixed = baseLength*0.0065f;
            highMode = false;

            // UI Configurable Pref
            lightningProbabilitySeed = 60 - pref.getInt("ani_power_slave_lightning_count", LIGHTNING_COUNT_DEFAULT) * 10;
            lightningProbabilitySeedMax = lightningProbabilitySeed;
            lightningProbabilityCountdown = 0;
            // Length 2 gives 0.925: each segment keeps 92.5% of the previous stroke width, so
            // higher settings make bolts run longer.
            lightningStrokeWidthShrinkFactor = 0.875f + pref.getInt("ani_power_slave_lightning_length", LIGHTNING_LENGTH_DEFAULT) * 0.025f;
            boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", false);
            paintLightning.setFilterBitmap(smoothEdges);
            paintBase.setFilterBitmap(smoothEdges);
            // In preview, the value 4 is used, which draw treats as "never pause".
            userKeepAliveTime = (isPreview()) ? 4 :
                    pref.getInt("ani_global_keep_alive",2);
            showPaused = pref.getBoolean("ani_global_show_paused",true);
            nextPauseTime = getNextPauseTime();

            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

        private void draw() {
            if (!visible) return;
            // Another component records when the settings change; a different timestamp reloads
            // the configuration before this frame.
            if (Constants.getTimeLiveWallpaperSettingsChanged()!=lastTimeSettingsUpdate) {
                setConfiguration();
            }
            final long startTime = SystemClock.elapsedRealtime();
            // Once the deadline passes, this frame is still drawn (with the paused label), but no
            // next frame is scheduled.
            boolean paused = (userKeepAliveTime!=4) && SystemClock.elapsedRealtime()>nextPauseTime;
            Canvas canvas = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    holder.lockHardwareCanvas() : holder.lockCanvas();
            if (canvas!=null) {
                canvas.save();
                final int canvasWidth  = canvas.getWidth();
                final int canvasHeight = canvas.getHeight();
                if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                    // Scales so the larger canvas side equals the base side. For example, a
                    // 1080x1920 portrait canvas with a 640 base gets a scale of 3.0, so the
                    // 1920-pixel image is centred and its left and right edges are cropped.
                    float baseScale = (float) Math.max(canvasWidth,canvasHeight) / baseLength;
                    oldCanvasWidth = canvasWidth;
                    oldCanvasHeight = canvasHeight;
                    baseMatrix.reset();
                    baseMatrix.postTranslate(-(baseLength>>1),-(baseLength>>1));
                    baseMatrix.postScale(baseScale,baseScale);
                    // In landscape the image centre is placed 3/8 of the height down, not at the
                    // middle.
                    if (canvasWidth>canvasHeight)
                        baseMatrix.postTranslate((canvasWidth >> 1), (canvasHeight >> 3) * 3);
                    else
                        baseMatrix.postTranslate((canvasWidth >> 1), (canvasHeight >> 1));
                    int maxDim = Math.max(canvasWidth,canvasHeight);
                    paintText.setTextSize(0.02f*(float)maxDim);
                    paintText.setShadowLayer(maxDim*0.002f, 0, 0, Color.BLACK);
                }
                canvasBase.drawBitmap(bitmapBackground, 0, 0, null);
                // The lightning layer is faded rather than cleared, so bolts from earlier frames
                // linger as afterglow.
                canvasLightning.drawColor(FADE_COLOR, PorterDuff.Mode.DST_IN);
                for (int i = 0; i < LIGHTNING_POINT_TOTAL; i++) {
                    if (random.nextInt(lightningProbabilitySeed) == 0) {
                        lightningBranch[0].x = lightningPoints[i].x;
                        lightningBranch[0].y = lightningPoints[i].y;
                        if (resolution == 0) {
                            lightningBranch[0].x = lightningBranch[0].x / 2.0f;
                            lightningBranch[0].y = lightningBranch[0].y / 2.0f;
                        }
                        lightningBranch[0].angle = lightningPoints[i].angle;
                        // The starting width is random up to initialStrokeWidth, which is 3.2 on a
                        // 640 base.
                        lightningBranch[0].strokeWidth = random.nextFloat() * initialStrokeWidth;
                        int currentCount = 0;
                        int branchCount = 0;
                        // The outer loop traces slot currentCount; forks added while tracing are
                        // appended and traced later in the same loop.
                        while (true) {
                            float startX = lightningBranch[currentCount].x;
                            float startY = lightningBranch[currentCount].y;
                            float endX, endY, strokeWidth;
                            float angle;
                            strokeWidth = lightningBranch[currentCount].strokeWidth;
                            while (true) {
                                // Each segment turns by -70 to +60 degrees, in steps of 10, from
                                // the branch's base angle rather than from the previous segment.
                                angle = lightningBranch[currentCount].angle + random.nextInt(14) * 10 - 70;
                                float lineLength = lineLengthFixed + random.nextFloat() * lineLengthSeed;
                                // Each segment's width is multiplied by the shrink factor. With
                                // 3.2 and 0.925, the width drops below 0.5 after 24 segments, each
                                // 4.16 to 8.32 pixels long on a 640 base.
                                strokeWidth = strokeWidth * lightningStrokeWidthShrinkFactor;
                                endX = startX + (float) Math.cos(Math.toRadians(angle)) * lineLength;
                                endY = startY + (float) Math.sin(Math.toRadians(angle)) * lineLength;
                                paintLightning.setStrokeWidth(strokeWidth);
                                canvasLightning.drawLine(startX, startY, endX, endY, paintLightning);
                                // Each segment has a 1-in-20 chance to fork, up to seven forks per
                                // bolt. A fork starts at this segment's end, takes its angle, and
                                // gets a random fraction of its width.
                                if (random.nextInt(20) == 0 && branchCount < BRANCH_MAX-1) {
                                    branchCount++;
                                    lightningBranch[branchCount].x = endX;
                                    lightningBranch[branchCount].y = endY;
                                    lightningBranch[branchCount].angle = (int) angle;
                                    lightningBranch[branchCount].strokeWidth = random.nextFloat() * (strokeWidth);
                                }
                                // A branch ends when it leaves the base bitmap or becomes too thin
                                // to see.
                                if (!inCanvas(endX, endY) || strokeWidth < 0.5f) break;
                                startX = endX;
                                startY = endY;
                            }
                            // When currentCount passes branchCount, every queued fork has been
                            // traced and the bolt is done.
                            if (++currentCount > branchCount) break;
                        }
                    }
                }
                // The countdown runs only in high mode; 90 frames is about three seconds at 30 fps
                // before the normal seed returns.
                if (highMode && --lightningProbabilityCountdown < 0) {
                    highMode = false;
                    lightningProbabilitySeed = lightningProbabilitySeedMax;
                }
                // Layer order is background, then lightning, then body, so the body covers the
                // bolts passing behind it.
                canvasBase.drawBitmap(bitmapLightning, 0.0f, 0.0f, null);
                canvasBase.drawBitmap(bitmapMummy, 0.0f, 0.0f, null);
                canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);
                if (paused && showPaused)
                    canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
                canvas.restore();
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    // Does Nothing
                }
                final long drawTime = SystemClock.elapsedRealtime() - startTime;
                // Sleeps for the rest of the 33 ms frame; a 20 ms draw sleeps 13 ms, and an
                // overrun sleeps 0.
                long sleepTime = (drawTime>=0) ? Math.max(FRAME_TIME - drawTime, 0) : 0;
                // Removes any pending post, such as one from a touch, so only one frame is ever
                // queued.
                handler.removeCallbacks(drawAnimation);
                if (!paused) handler.postDelayed(drawAnimation, sleepTime);
            }
        }

        /**
         * Bounds are inclusive and in base-bitmap coordinates, not screen pixels.
         */
        private boolean inCanvas(float drawPosX, float drawPosY) {
            return !(drawPosX < 0 || drawPosX > baseLength || drawPosY < 0 || drawPosY > baseLength);
        }

        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
            setConfiguration();
        }

        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        /**
         * Becoming visible renews the keep-alive deadline and restarts the loop; becoming hidden
         * cancels the pending frame.
         */
        public void onVisibilityChanged(boolean isVisible) {
            super.onVisibilityChanged(isVisible);
            visible = isVisible;
            if (isVisible) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        /**
         * A new size or format reloads the configuration and draws at once, which resets the
         * cached size so the matrix is rebuilt.
         */
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            holder = surfaceHolder;
            setConfiguration();
            draw();
            super.onSurfaceChanged(surfaceHolder, format, width, height);
        }

        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            handler.removeCallbacks(drawAnimation);
        }

        /**
         * A touch renews the deadline, restarts a paused loop, and sets a 1-in-5 start chance per
         * anchor for 90 frames.
         */
        public void onTouchEvent(MotionEvent motionEvent) {
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            highMode = true;
            lightningProbabilitySeed = 5;
            lightningProbabilityCountdown = 90;
            super.onTouchEvent(motionEvent);
        }

        /**
         * userKeepAliveTime indexes Constants.KEEP_ALIVE_TIME, so it must be a valid index into
         * that table.
         */
        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime()+Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
        }
    }
}
