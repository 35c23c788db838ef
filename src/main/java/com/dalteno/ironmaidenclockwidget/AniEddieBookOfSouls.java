/*
 * Animates a live wallpaper in which a mask bitmap with a separate eyes bitmap is drawn into a
 * square offscreen buffer, and that buffer is scaled to cover the screen. Each frame, a
 * Handler-driven loop advances a mask state machine (idle, tilt, darkness, jump scare), an
 * eye-glance state machine and four ping-pong breathing oscillators, then draws eyes, mask and a
 * black overlay through one shared Matrix. SharedPreferences set the buffer size, the decode
 * sample size, smoothing, aggressive mode and the keep-alive period, and they are reloaded
 * whenever a shared settings timestamp changes. Once the keep-alive period runs out, the loop
 * stops scheduling frames until a touch or a visibility change starts it again. setConfiguration
 * must run before draw; onCreate and onSurfaceChanged both call it first.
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

import java.util.Random;

public class AniEddieBookOfSouls extends WallpaperService {

    /**
     * Package-visible default for the aggressive-mode preference, used when reading it in
     * setConfiguration.
     */
    static final boolean AGGRESSIVE_MODE_DEFAULT = false;
    private static final float MASK_JUMPSCARE_SCALE_MAX = 2.0f;
    private static final int MASK_JUMPSCARE_ANGLE_MAX = 30;
    private static final float MASK_DARKNESS_SCALE_FINAL = 0.6f;
    /**
     * Frame count for every tilt that starts from TILT_IDLE; the first tilt chosen by RANDOMIZE
     * uses its own 20 or 30 frames instead.
     */
    private static final int MASK_TILT_FRAME_MAX = 10;
    private static final int MASK_TILT_ANGLE_MAX = 10;
    private static final int MASK_TILT_ANGLE_WAR_MODE_MAX = 15;
    /**
     * Eye states cycle PREPARATION, then MOVING, then IDLE, then back to PREPARATION.
     */
    private static final int EYE_STATE_PREPARATION = 0;
    private static final int EYE_STATE_MOVING = 1;
    private static final int EYE_STATE_IDLE = 2;
    /**
     * Target frame period in milliseconds, about 30 frames per second; the time spent drawing is
     * subtracted before the next frame is posted.
     */
    private static final int IN_FRAME_DELAY = 33;
    /**
     * Mask state codes are grouped by effect: 1x for darkness, 2x for jump scare, 3x for tilt and
     * 40 for idle; RANDOMIZE picks the next group.
     */
    private static final int MASK_STATE_RANDOMIZE = 0;
    private static final int MASK_STATE_JUMPSCARE_ON = 20;
    private static final int MASK_STATE_JUMPSCARE_IDLE = 21;
    private static final int MASK_STATE_JUMPSCARE_OFF = 22;
    private static final int MASK_STATE_DARKNESS_ON = 10;
    private static final int MASK_STATE_DARKNESS_IDLE = 11;
    private static final int MASK_STATE_DARKNESS_OFF = 12;
    private static final int MASK_STATE_TILT_ON = 30;
    private static final int MASK_STATE_TILT_IDLE = 31;
    private static final int MASK_STATE_TILT_OFF = 32;
    private static final int MASK_STATE_IDLE = 40;
    private static final int MASK_STATE_DARKNESS_TO_JUMPSCARE_ON = 13;
    /**
     * Eye offset range in pixels at full resolution; setConfiguration halves it when bitmaps are
     * decoded at half size, giving -20..20 by -15..15.
     */
    private static final int EYE_MOVEMENT_X_MIN = -40;
    private static final int EYE_MOVEMENT_X_MAX = 40;
    private static final int EYE_MOVEMENT_Y_MIN = -30;
    private static final int EYE_MOVEMENT_Y_MAX = 30;

    private class BookOfSoulsEngine extends Engine {
        private boolean aggressiveMode;
        /**
         * Side of the square offscreen buffer in pixels, 1280 or 640; breathing and step
         * amplitudes are fractions of it, so motion keeps the same proportions at either
         * resolution.
         */
        private int bufferLength;
        private int bufferLengthHalf;
        private Canvas canvasBuffer;
        private Bitmap bitmapBuffer;
        private int eyeFrameMax;
        private int eyeXMax;
        private int eyeXMin;
        private int eyeYMin;
        private int eyeYMax;
        private float eyeXNew;
        private float eyeYNew;
        private float breathXCurrent;
        private float breathYCurrent;
        private float breathAngleCurrent;
        private float breathAngle2Current;
        private float breathYMax;
        /**
         * Index into Constants.KEEP_ALIVE_TIME, so the stored value must be a valid index; the
         * value 4 disables pausing and is forced in preview.
         */
        private int userKeepAliveTime;

        private int maskHeightHalf;

        private SurfaceHolder holder;
        /**
         * The primary rocking angle sweeps 0..1.5 degrees in 47 frames per direction and is drawn
         * centred, as -0.75..0.75.
         */
        private float breathAngleMax = 1.5f;
        private float breathAngleMaxHalf = breathAngleMax / 2.0f;
        private float breathAngle = 0;
        private float breathAngleModifier = breathAngleMax / 47.0f;

        /**
         * The second rocking oscillator uses a different amplitude and a 73-frame sweep, so the
         * sum of the two angles does not repeat on a short cycle.
         */
        private float breathAngle2Max = 1.13f;
        private float breathAngle2MaxHalf = breathAngle2Max / 2.0f;
        private float breathAngle2 = 0;
        private float breathAngle2Modifier = breathAngle2Max / 73.0f;

        /**
         * elapsedRealtime deadline after which frames stop being rescheduled; it is pushed forward
         * on touch and on becoming visible.
         */
        private long nextPauseTime;
        private boolean showPaused;
        /**
         * Settings timestamp seen at the last setConfiguration; draw compares it with Constants to
         * detect changed settings.
         */
        private long lastTimeSettingsUpdate;
        private int maskWidthHalf;

        private boolean visible;
        /**
         * Set to -1 so the first draw after configuration always rebuilds baseMatrix and the text
         * size.
         */
        private int oldCanvasWidth = -1;
        private int oldCanvasHeight = -1;
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private Bitmap bitmapMask;
        private Bitmap bitmapEyes;
        private int eyesWidthHalf;
        private int eyesHeightHalf;
        private final Random random = new Random();
        /**
         * Each animated property uses an old/new/delta triple, and the current value is
         * ease(counter / max) * delta + old, so at counter 0 it equals old and near max it
         * approaches new.
         */
        private int maskState = MASK_STATE_RANDOMIZE;
        private int maskFrameCounter;
        private int maskFrameMax;
        private int eyeState = EYE_STATE_PREPARATION;
        private int eyeFrameCounter;
        private float maskScaleNew = 1;
        private float maskScaleOld = 1;
        private float maskScaleCurrent = 1;
        private float maskScaleDelta;
        private float maskAngleCurrent;
        private float maskAngleDelta;
        private float maskAngleOld;
        private float maskAngleNew;
        /**
         * Eye offset uses the same old/delta scheme as the mask but with linear interpolation; old
         * is updated to the target when a glance finishes.
         */
        private float eyeXOld;
        private float eyeYOld;
        private float eyeXDelta;
        private float eyeYDelta;
        private float breathXMax;
        private float breathXMaxHalf;
        /**
         * Phase accumulators for the horizontal and vertical breathing; each moves by its modifier
         * every frame, and the modifier's sign flips at the ends of its range.
         */
        private float breathX = 0;
        private float breathY = 0;
        private float breathYModifier;
        private float breathXModifier;
        private float eyeXCurrent = 0;
        private float eyeYCurrent = 0;
        /**
         * Peak height of the stepping bounce added to the upward offset during darkness and the
         * jump-scare return, 2.5% of the buffer side.
         */
        private float stepsYMax;
        private float stepsY = 0;

        private final Paint paintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintBuffer = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();

        /**
         * Only one instance is ever scheduled: draw removes pending copies before posting again,
         * so extra posts from touch or visibility do not stack loops.
         */
        private Runnable drawAnimation = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private final Resources resources = AniEddieBookOfSouls.this.getResources();
        private final Handler handler = new Handler();
        private final SharedPreferences pref;

        /**
         * The Handler field is created on the constructing thread, so all frames run on that
         * thread's Looper.
         */
        private BookOfSoulsEngine() {
            pref = getApplicationContext()
                    .getSharedPreferences("ironmaidenclockwidget_v1.10.1", MODE_PRIVATE);
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(255);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Reloads every preference-dependent value and recreates the buffer and both bitmaps; it
         * runs on creation, on surface change and whenever the settings timestamp changes.
         */
        private void setConfiguration() {
            int globalRes = pref.getInt("ani_global_resolution", 0);

            float resolutionFactor;
            if (globalRes == 1) {//HD
                resolutionFactor = 1f;
                // inSampleSize 2 decodes both bitmaps at half width and height, which matches the
                // 640 buffer and the 0.5 factor applied to eye offsets.
                opt.inSampleSize = 1;
                bufferLength = 1280;
            } else {
                resolutionFactor = 0.5f;
                opt.inSampleSize = 2;
                bufferLength = 640;
            }

            // Forces draw to rebuild baseMatrix, because bufferLength may have changed while the
            // canvas size did not.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            bufferLengthHalf = bufferLength >> 1;
            bitmapBuffer = Bitmap.createBitmap(bufferLength, bufferLength, Bitmap.Config.ARGB_8888);
            canvasBuffer = new Canvas(bitmapBuffer);

            bitmapMask = BitmapFactory.decodeResource(resources, R.drawable.ani_book_of_souls_mask, opt);
            maskWidthHalf = bitmapMask.getWidth() >> 1;
            maskHeightHalf = bitmapMask.getHeight() >> 1;


            bitmapEyes = BitmapFactory.decodeResource(resources, R.drawable.ani_book_of_souls_eyes, opt);
            eyesWidthHalf = bitmapEyes.getWidth() >> 1;
            eyesHeightHalf = bitmapEyes.getHeight() >> 1;

            eyeXMin = (int) (EYE_MOVEMENT_X_MIN * resolutionFactor);
            eyeXMax = (int) (EYE_MOVEMENT_X_MAX * resolutionFactor);
            eyeYMin = (int) (EYE_MOVEMENT_Y_MIN * resolutionFactor);
            eyeYMax = (int) (EYE_MOVEMENT_Y_MAX * resolutionFactor);

            aggressiveMode = pref.getBoolean("ani_book_of_souls_aggressive_mode", AGGRESSIVE_MODE_DEFAULT);
            // Amplitudes as fractions of the buffer: with 1280, horizontal sway is 6.4 px,
            // vertical lift 25.6 px and stepping 32 px.
            breathXMax = bufferLength * 0.005f;
            breathXMaxHalf = breathXMax / 2.0f;
            breathXModifier = breathXMax / 80.0f;
            breathYMax = bufferLength * 0.02f;
            // Aggressive mode covers the same lift in 30 frames instead of 50, so the vertical
            // breathing runs faster.
            breathYModifier = breathYMax / (aggressiveMode ? 30 : 50);
            stepsYMax = bufferLength * 0.025f;

            boolean antiAlias = pref.getBoolean("ani_global_smooth_edges", false);
            paintMask.setFilterBitmap(antiAlias);
            paintBuffer.setFilterBitmap(antiAlias);

            // Preview always uses index 4, which draw treats as never pausing.
            userKeepAliveTime = isPreview() ? 4 : pref.getInt("ani_global_keep_alive", 2);
            showPaused = pref.getBoolean("ani_global_show_paused", true);
            nextPauseTime = getNextPauseTime();
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * Renders one frame and posts the next, unless the engine is hidden, no canvas is
         * available or the keep-alive deadline has passed.
         */
        private void draw() {
            if (!visible) {
                return;
            }
            if (lastTimeSettingsUpdate != Constants.getTimeLiveWallpaperSettingsChanged()) {
                setConfiguration();
            }
            final long frameTime = SystemClock.elapsedRealtime();
            // When paused, this frame is still drawn, with the pause label, but no follow-up frame
            // is posted.
            boolean paused = userKeepAliveTime != 4 && SystemClock.elapsedRealtime() > nextPauseTime;
            // On API 26 and later a hardware-accelerated canvas is locked; on older versions a
            // software one is used.
            final Canvas canvas = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? holder.lockHardwareCanvas() : holder.lockCanvas();
            // If locking fails, the frame is skipped and nothing is rescheduled, so drawing
            // resumes only through a later callback.
            if (canvas != null) {
                canvas.save();
                final int canvasWidth = canvas.getWidth();
                final int canvasHeight = canvas.getHeight();
                if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                    // Scaling by the longer canvas side makes the square buffer cover the whole
                    // screen and crops the shorter axis; a 1080x2340 screen with a 640 buffer
                    // gives a scale of about 3.66.
                    final float scale = (float) (Math.max(canvasWidth, canvasHeight)) / bufferLength;
                    oldCanvasWidth = canvasWidth;
                    oldCanvasHeight = canvasHeight;
                    baseMatrix.reset();
                    // Moves the buffer centre to the origin, scales it there, then puts it at the
                    // canvas centre, so the buffer stays centred on any aspect ratio.
                    baseMatrix.postTranslate(-(bufferLength >> 1), -(bufferLength >> 1));
                    baseMatrix.postScale(scale, scale);
                    baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
                    final int maxSide = Math.max(canvasWidth, canvasHeight);
                    paintText.setTextSize(maxSide * 0.02f);
                    paintText.setShadowLayer(maxSide * 0.002f, 0, 0, Color.BLACK);
                }

                switch (maskState) {
                    case MASK_STATE_RANDOMIZE:
                        // Outcomes of nextInt(10): 0 is a jump scare (aggressive mode only,
                        // otherwise it becomes a tilt), 1-3 tilt, 4-7 idle and 8-9 darkness.
                        int choice = random.nextInt(10);
                        if (!aggressiveMode && choice == 0) {
                            choice = 1;
                        }
                        if (choice == 0) {
                            // Jump scare
                            maskState = MASK_STATE_JUMPSCARE_ON;
                            maskScaleOld = 1;
                            maskScaleNew = MASK_JUMPSCARE_SCALE_MAX;
                            maskScaleCurrent = 1;
                            maskScaleDelta = MASK_JUMPSCARE_SCALE_MAX - maskScaleCurrent;

                            maskAngleOld = 0f;
                            maskAngleNew = random.nextFloat() * MASK_JUMPSCARE_ANGLE_MAX * (random.nextBoolean() ? 1 : -1);
                            maskAngleDelta = maskAngleNew - maskAngleOld;

                            maskFrameCounter = 0;
                            maskFrameMax = 8;
                            break;
                        } else if (choice < 4) {
                            // Tilt!
                            maskState = MASK_STATE_TILT_ON;
                            maskAngleNew = random.nextFloat() * (aggressiveMode ? MASK_TILT_ANGLE_WAR_MODE_MAX : MASK_TILT_ANGLE_MAX) * (random.nextBoolean() ? 1 : -1);
                            maskAngleDelta = maskAngleNew - maskAngleOld;
                            maskFrameCounter = 0;
                            // Gives 20 frames in aggressive mode or 30 otherwise for this first
                            // tilt.
                            maskFrameMax = (aggressiveMode ? 10 : 20) + 10;
                        } else if (choice < 8) {
                            // No action
                            maskState = MASK_STATE_IDLE;
                            maskFrameCounter = 0;
                            // Idle lasts 30 to 59 frames, about 1 to 2 seconds at the frame
                            // period.
                            maskFrameMax = random.nextInt(30) + 30;
                        } else {
                            // Darkness
                            maskState = MASK_STATE_DARKNESS_ON;
                            maskScaleOld = 1;
                            maskScaleNew = MASK_DARKNESS_SCALE_FINAL;
                            // Delta of -0.4 shrinks the mask from full size to 0.6, which makes it
                            // look farther away before the screen goes dark.
                            maskScaleDelta = MASK_DARKNESS_SCALE_FINAL - 1;
                            maskFrameCounter = 0;
                            // Darkness fades in over 30..59 frames in aggressive mode or 60..89
                            // otherwise.
                            maskFrameMax = (aggressiveMode ? 30 : 60) + random.nextInt(30);
                        }
                        // The first frame of every non-jump-scare action also runs the tilt step
                        maskAngleCurrent = easeInOut(maskFrameCounter / (float) maskFrameMax) * maskAngleDelta + maskAngleOld;
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            maskState = MASK_STATE_TILT_IDLE;
                            maskAngleOld = maskAngleNew;
                            maskAngleCurrent = maskAngleOld;
                            maskFrameCounter = 0;
                            maskFrameMax = aggressiveMode ? random.nextInt(60) : 30;
                        }
                        break;
                    case MASK_STATE_DARKNESS_ON:
                        // Progress runs from 0 toward 1; easeInQuad starts the shrink slowly, and
                        // twoSteps adds two bounces while it happens.
                        float progressDarknessOn = maskFrameCounter / (float) maskFrameMax;
                        maskScaleCurrent = easeInQuad(progressDarknessOn) * maskScaleDelta + maskScaleOld;
                        stepsY = twoSteps(progressDarknessOn);
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            maskState = MASK_STATE_DARKNESS_IDLE;
                            maskFrameCounter = 0;
                            // Full darkness is held for 30 to 179 frames before leaving.
                            maskFrameMax = random.nextInt(150) + 30;
                            stepsY = 0;
                        }
                        break;
                    case MASK_STATE_DARKNESS_IDLE:
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            if (aggressiveMode) {
                                // Only aggressive mode can leave darkness with a jump scare, at
                                // even odds; otherwise the mask returns to its normal size.
                                maskState = random.nextBoolean() ? MASK_STATE_DARKNESS_TO_JUMPSCARE_ON : MASK_STATE_DARKNESS_OFF;
                            } else {
                                maskState = MASK_STATE_DARKNESS_OFF;
                            }
                            if (maskState == MASK_STATE_DARKNESS_TO_JUMPSCARE_ON) {
                                // Jump Scare from darkness
                                maskScaleOld = maskScaleNew;
                                maskScaleNew = MASK_JUMPSCARE_SCALE_MAX;
                                maskScaleDelta = maskScaleNew - maskScaleOld;
                                maskAngleOld = 0f;
                                maskAngleNew = random.nextFloat() * MASK_JUMPSCARE_ANGLE_MAX * (random.nextBoolean() ? 1 : -1);
                                maskAngleDelta = maskAngleNew - maskAngleOld;
                                maskFrameCounter = 0;
                                // This jump scare takes 6 frames, against 8 for one chosen
                                // directly from RANDOMIZE.
                                maskFrameMax = 6;
                            } else {
                                // Reset from darkness
                                maskScaleOld = maskScaleNew;
                                maskScaleNew = 1;
                                maskScaleDelta = maskScaleNew - maskScaleOld;
                                maskAngleOld = 0;
                                maskFrameCounter = 0;
                                // The return from darkness takes 15..59 frames in aggressive mode
                                // or 45..89 otherwise; the angle delta is left unchanged here.
                                maskFrameMax = (aggressiveMode ? 15 : 45) + random.nextInt(45);
                            }
                        }
                        break;
                    case MASK_STATE_DARKNESS_OFF:
                        float progressDarknessOff = maskFrameCounter / (float) maskFrameMax;
                        // easeOutQuad makes the regrowth fast at first; at progress 0.5 the scale
                        // is 0.6 + 0.75 * 0.4 = 0.9.
                        maskScaleCurrent = easeOutQuad(progressDarknessOff) * maskScaleDelta + maskScaleOld;
                        stepsY = twoSteps(progressDarknessOff);
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            maskState = MASK_STATE_RANDOMIZE;
                            stepsY = 0;
                        }
                        break;
                    case MASK_STATE_DARKNESS_TO_JUMPSCARE_ON:
                    case MASK_STATE_JUMPSCARE_ON:
                        // The darkness jump scare shares this easing; only its starting scale and
                        // frame count differ, and the overlay fades out over the same frames.
                        float progressJumpscareOn = maskFrameCounter / (float) maskFrameMax;
                        maskAngleCurrent = easeOutCubic(progressJumpscareOn) * maskAngleDelta + maskAngleOld;
                        // The quartic ease-out reaches 94% of the scale change by progress 0.5, so
                        // the mask seems to lunge forward.
                        maskScaleCurrent = easeOutQuartic(progressJumpscareOn) * maskScaleDelta + maskScaleOld;
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            maskState = MASK_STATE_JUMPSCARE_IDLE;
                            // Snaps to the exact targets so the hold starts without any leftover
                            // easing error.
                            maskAngleCurrent = maskAngleNew;
                            maskScaleCurrent = maskScaleNew;
                            maskFrameCounter = 0;
                            // The hold is short, 10..39 frames, or long, 60..119 frames, at even
                            // odds.
                            maskFrameMax = random.nextBoolean() ? random.nextInt(30) + 10 : random.nextInt(60) + 60;
                        }
                        break;
                    case MASK_STATE_JUMPSCARE_IDLE:
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            maskState = MASK_STATE_JUMPSCARE_OFF;
                            maskScaleOld = maskScaleNew;
                            maskScaleNew = 1;
                            maskScaleDelta = maskScaleNew - maskScaleOld;
                            // Every jump scare starts from angle 0, so the delta equals the
                            // reached angle; easing back by its negative returns the mask to 0.
                            maskAngleOld = maskAngleDelta;
                            maskAngleDelta = -maskAngleOld;
                            maskFrameCounter = 0;
                            maskFrameMax = 30 + random.nextInt(30);
                        }
                        break;
                    case MASK_STATE_JUMPSCARE_OFF:
                        float progressJumpscareOff = maskFrameCounter / (float) maskFrameMax;
                        maskAngleCurrent = easeOutQuad(progressJumpscareOff) * maskAngleDelta + maskAngleOld;
                        // Scale eases back to 1 while the angle settles with easeOutQuad, and the
                        // stepping bounce runs at the same time.
                        maskScaleCurrent = easeInOut(progressJumpscareOff) * maskScaleDelta + maskScaleOld;
                        stepsY = twoSteps(progressJumpscareOff);
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            maskState = MASK_STATE_RANDOMIZE;
                            // Resets scale and angle bases so the next action chosen by RANDOMIZE
                            // starts from the neutral pose.
                            maskScaleOld = 1;
                            maskAngleOld = 0;
                            maskAngleCurrent = 0;
                            stepsY = 0;
                        }
                        break;
                    case MASK_STATE_TILT_ON:
                        maskAngleCurrent = easeInOut(maskFrameCounter / (float) maskFrameMax) * maskAngleDelta + maskAngleOld;
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            maskState = MASK_STATE_TILT_IDLE;
                            maskAngleOld = maskAngleNew;
                            maskAngleCurrent = maskAngleOld;
                            maskFrameCounter = 0;
                            // Aggressive holds last 0..59 frames; with 0, the next frame already
                            // leaves the hold.
                            maskFrameMax = aggressiveMode ? random.nextInt(60) : 30;
                        }
                        break;
                    case MASK_STATE_TILT_IDLE:
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            // At even odds the mask either tilts to a new random angle or eases
                            // back to 0; a new tilt starts from the current angle, so tilts can
                            // chain.
                            maskState = random.nextBoolean() ? MASK_STATE_TILT_ON : MASK_STATE_TILT_OFF;
                            if (maskState == MASK_STATE_TILT_ON) {
                                maskAngleNew = random.nextFloat() * (aggressiveMode ? MASK_TILT_ANGLE_WAR_MODE_MAX : MASK_TILT_ANGLE_MAX) * (random.nextBoolean() ? 1 : -1);
                            } else {
                                maskAngleNew = 0;
                            }
                            maskAngleDelta = maskAngleNew - maskAngleOld;
                            maskFrameCounter = 0;
                            maskFrameMax = MASK_TILT_FRAME_MAX;
                        }
                        break;
                    case MASK_STATE_TILT_OFF:
                        maskAngleCurrent = easeInOut(maskFrameCounter / (float) maskFrameMax) * maskAngleDelta + maskAngleOld;
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            // A tilt sequence always ends back at 0 degrees and scale 1 before the
                            // next random choice.
                            maskState = MASK_STATE_RANDOMIZE;
                            maskAngleCurrent = 0;
                            maskAngleOld = 0;
                            maskScaleCurrent = 1;
                            maskScaleOld = 1;
                        }
                        break;
                    case MASK_STATE_IDLE:
                        maskFrameCounter++;
                        if (maskFrameCounter >= maskFrameMax) {
                            maskState = MASK_STATE_RANDOMIZE;
                        }
                        break;
                }

                switch (eyeState) {
                    case EYE_STATE_PREPARATION:
                        eyeState = EYE_STATE_MOVING;
                        if (random.nextBoolean()) {
                            // Half the glances go to a random point within the allowed range and
                            // half go back to the centre.
                            eyeXNew = eyeXMin + (eyeXMax - eyeXMin) * random.nextFloat();
                            eyeYNew = eyeYMin + (eyeYMax - eyeYMin) * random.nextFloat();
                        } else {
                            eyeXNew = 0;
                            eyeYNew = 0;
                        }
                        eyeXDelta = eyeXNew - eyeXOld;
                        eyeYDelta = eyeYNew - eyeYOld;
                        eyeFrameCounter = 0;
                        // Glances are quick, moving linearly over 3 frames.
                        eyeFrameMax = 3;
                        break;
                    case EYE_STATE_MOVING:
                        float eyeProgress = eyeFrameCounter / (float) eyeFrameMax;
                        eyeXCurrent = eyeXOld + eyeXDelta * eyeProgress;
                        eyeYCurrent = eyeYOld + eyeYDelta * eyeProgress;
                        eyeFrameCounter++;
                        if (eyeFrameCounter >= eyeFrameMax) {
                            eyeState = EYE_STATE_IDLE;
                            eyeXCurrent = eyeXOld = eyeXNew;
                            eyeYCurrent = eyeYOld = eyeYNew;
                            eyeFrameCounter = 0;
                            // Holds for 0..24 frames in aggressive mode or 0..39 otherwise;
                            // nextInt can return 0, and then the next glance starts on the
                            // following frame.
                            eyeFrameMax = random.nextInt(aggressiveMode ? 25 : 40);
                        }
                        break;
                    case EYE_STATE_IDLE:
                        eyeFrameCounter++;
                        if (eyeFrameCounter >= eyeFrameMax) {
                            eyeState = EYE_STATE_PREPARATION;
                        }
                        break;
                }

                // The phase is normalised to 0..1, eased, rescaled and centred, so the angle
                // swings smoothly through zero.
                breathAngleCurrent = easeInOut(breathAngle / breathAngleMax) * breathAngleMax - breathAngleMaxHalf;
                breathAngle += breathAngleModifier;
                // The check runs after the step, so the phase can pass the range by one step
                // before the direction flips.
                if (breathAngle < 0 || breathAngle > breathAngleMax) {
                    breathAngleModifier *= -1;
                }

                breathAngle2Current = easeInOut(breathAngle2 / breathAngle2Max) * breathAngle2Max - breathAngle2MaxHalf;
                breathAngle2 += breathAngle2Modifier;
                if (breathAngle2 < 0 || breathAngle2 > breathAngle2Max) {
                    breathAngle2Modifier *= -1;
                }

                breathXCurrent = easeInOut(breathX / breathXMax) * breathXMax - breathXMaxHalf;
                breathX += breathXModifier;
                if (breathX < 0 || breathX > breathXMax) {
                    breathXModifier *= -1;
                }

                // Unlike the other oscillators this one is not centred: the offset stays in
                // 0..breathYMax and is subtracted from Y, so it only lifts the mask upward from
                // rest.
                breathYCurrent = easeInOutQuartic(breathY / breathYMax) * breathYMax;
                breathY += breathYModifier;
                if (breathY < 0 || breathY > breathYMax) {
                    breathYModifier *= -1;
                }

                // Clears the buffer each frame, because everything in it is drawn again with new
                // transforms.
                bitmapBuffer.eraseColor(Color.BLACK);

                // Eyes
                matrix.reset();
                // The eyes use the same transform chain as the mask, plus their own offset before
                // rotation, so they rotate, bob and scale with the mask while also glancing.
                matrix.postTranslate(-eyesWidthHalf + eyeXCurrent, -eyesHeightHalf + eyeYCurrent);
                matrix.postRotate(maskAngleCurrent + breathAngleCurrent + breathAngle2Current);
                matrix.postTranslate(breathXCurrent, -breathYCurrent - stepsY);
                // Scaling comes after the offsets, so breathing and stepping distances grow with
                // the jump scare and shrink in darkness.
                matrix.postScale(maskScaleCurrent, maskScaleCurrent);
                matrix.postTranslate(bufferLengthHalf, bufferLengthHalf);
                // Eyes are drawn before the mask, so the mask covers them wherever the two
                // overlap.
                canvasBuffer.drawBitmap(bitmapEyes, matrix, paintMask);

                // Mask
                matrix.reset();
                matrix.postTranslate(-maskWidthHalf, -maskHeightHalf);
                matrix.postRotate(maskAngleCurrent + breathAngleCurrent + breathAngle2Current);
                matrix.postTranslate(breathXCurrent, -breathYCurrent - stepsY);
                matrix.postScale(maskScaleCurrent, maskScaleCurrent);
                matrix.postTranslate(bufferLengthHalf, bufferLengthHalf);
                canvasBuffer.drawBitmap(bitmapMask, matrix, paintMask);

                // Darkness effect
                int darknessAlpha = 0;
                switch (maskState) {
                    case MASK_STATE_DARKNESS_ON:
                        // Alpha grows with the counter; with max 60 and counter 30, alpha is 127.
                        darknessAlpha = (int) (maskFrameCounter / (float) maskFrameMax * 255);
                        break;
                    case MASK_STATE_DARKNESS_IDLE:
                        darknessAlpha = 255;
                        break;
                    case MASK_STATE_DARKNESS_OFF:
                    case MASK_STATE_DARKNESS_TO_JUMPSCARE_ON:
                        // The overlay fades out as the mask returns to size or as it lunges out of
                        // darkness.
                        darknessAlpha = 255 - (int) (maskFrameCounter / (float) maskFrameMax * 255);
                        break;
                }
                // Skipping the call at alpha 0 avoids a full-buffer fill on most frames.
                if (darknessAlpha != 0) {
                    canvasBuffer.drawColor(Color.argb(darknessAlpha, 0, 0, 0));
                }

                canvas.drawBitmap(bitmapBuffer, baseMatrix, paintBuffer);

                if (paused && showPaused) {
                    canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
                }

                canvas.restore();
                try {
                    // Any exception from posting is ignored, so the rescheduling below still runs.
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                }

                // Repeat?
                long delay = 0;
                long finalFrameTime = SystemClock.elapsedRealtime();
                // If the clock reading did not move forward, the delay stays 0; otherwise a frame
                // that took 12 ms is followed 21 ms later, and one over 33 ms is posted at once.
                if (finalFrameTime >= frameTime) {
                    delay = IN_FRAME_DELAY - (finalFrameTime - frameTime);
                    if (delay < 0) {
                        delay = 0;
                    }
                }
                handler.removeCallbacks(drawAnimation);
                if (!paused) {
                    handler.postDelayed(drawAnimation, delay);
                }
            }
        }

        private float easeOutQuad(float f) {
            return 1 - easeInQuad(1 - f);
        }

        private float easeInQuad(float f) {
            return (float) Math.pow(f, 2);
        }

        private float easeOutCubic(float f) {
            return 1 - easeInCubic(1 - f);
        }

        private float easeInCubic(float f) {
            return (float) Math.pow(f, 3);
        }

        /**
         * Maps progress 0..1 to two identical bounces: doubling and taking the remainder repeats
         * the curve, which rises over the first 60% of each half and falls over the rest. At
         * progress 0.15, v is 0.3, the rise gives 1 - 0.5² = 0.75, and with a 1280 buffer that is
         * a 24 px lift.
         */
        private float twoSteps(float v) {
            v = 2 * v;
            v %= 1;
            if (v < .6f) {
                return stepsYMax * easeOutQuad(v * 1.666f);
            } else {
                return stepsYMax * (1 - easeInOutCubic((v - .6f) * 2.5f));
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // Loads the configuration as soon as the holder exists, since draw depends on the
            // buffer and bitmaps it creates.
            super.onCreate(surfaceHolder);
            this.holder = surfaceHolder;
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // draw checks this flag first, so a callback that was already queued does nothing
            // while hidden.
            this.visible = visible;
            if (visible) {
                // Becoming visible restarts the keep-alive period and the frame loop.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            this.holder = surfaceHolder;
            // Reconfiguring resets the cached canvas size, so the immediate draw rebuilds the base
            // transform for the new dimensions.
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
            // A touch both extends the keep-alive period and restarts a loop that had stopped
            // after a pause.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        private float easeInOut(float v) {
            // Smooth S-curve that maps 0 to 0, 0.5 to 0.5 and 1 to 1; at 0.25 it gives 0.0625 /
            // 0.625 = 0.1.
            return v * v / (2 * (v * v - v) + 1);
        }

        private float easeInOutCubic(float v) {
            float t = v - 1;
            float doubled = 2 * v;
            // Below 0.5 this is 4v³; above it, 4(v - 1)³ + 1, so both halves meet at 0.5.
            return doubled < 1 ? v * doubled * doubled : t * t * t * 4 + 1;
        }

        private float easeInOutQuartic(float v) {
            float t = v - 1;
            float doubled = 2 * v;
            // Below 0.5 this is 8v⁴; above it, 1 - 8(v - 1)⁴, a steeper S-curve than the cubic
            // one.
            return doubled < 1 ? v * doubled * doubled * doubled : 1 - 8 * t * t * t * t;
        }

        private float easeOutQuartic(float v) {
            float t = v - 1;
            // Ends with zero slope at 1, and at 0.5 it already returns 0.9375.
            return 1 - t * t * t * t;
        }
    }

    @Override
    public Engine onCreateEngine() {
        // A new engine is created for each wallpaper instance, so each one keeps its own animation
        // state and buffer.
        return new BookOfSoulsEngine();
    }
}
