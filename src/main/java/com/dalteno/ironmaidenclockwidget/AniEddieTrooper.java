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
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Live Wallpaper that composes Eddie, drifting Smoke and three fading Flames into one square
 * bitmap, then scales it onto the screen.
 */
public class AniEddieTrooper extends WallpaperService {
    //  Default Fire on Flame setting
    static final int FIRE_DEFAULT = 0 ;

    @Override
    public Engine onCreateEngine() {
        return ( new TrooperEngine() ) ;
    }

    /**
     * Each Engine keeps its own bitmaps, timers and animation state, and draws on the main thread
     * Handler.
     */
    private class TrooperEngine extends Engine {
        //  Trooper Constants
        private final int
                //  Default number of Flame bitmaps to fade in and out
                FLAME_COUNT = 3,
                //  Starting point for frame wait time between Flame in and out fade calculations
                FLAME_FRAME_BASE = 27,
                //  Fire increment for frame wait time
                FLAME_FRAME_INCREMENT = -6,
                //  Starting point for Flame opacity increases
                FLAME_OPACITY_BASE = 96,
                //  Fire increment for opacity calculations
                FLAME_OPACITY_INCREMENT = 25,
                //  Base number of pixels to shrink each side of a Flame Bitmap by, at low resolution
                FLAME_BASE_SHRINK_FACTOR = 40,
                //  Starting point for Smoke Bitmap opacity
                SMOKE_OPACITY_BASE = 128,
                //  Fire increment for opacity calculations
                SMOKE_OPACITY_INCREMENT = 60,
                //  ~Delay between frames, based on 30 FPS max
                IN_FRAME_DELAY = 33 ;

        //  Starting value and Fire increment for the Flame height cut scale
        private final float
                FLAME_HEIGHT_CUT_SCALE_BASE = 0.2f,
                FLAME_HEIGHT_CUT_SCALE_INCREMENT = 0.1f ;

        //  Bitmaps used to compose each frame
        private Bitmap
                bitmapBase,
                bitmapBackground,
                bitmapFlame1,
                bitmapFlame2,
                bitmapFlame3,
                bitmapSmoke,
                bitmapForeground ;
        //  Canvas drawing onto bitmapBase
        Canvas canvasBase ;
        /**
         * Built only when the Canvas size changes, and reused on every other frame.
         */
        private Matrix baseMatrix = new Matrix() ;
        private BitmapFactory.Options opt = new BitmapFactory.Options() ;
        private Paint
                paintFlame = new Paint( Paint.ANTI_ALIAS_FLAG ),
                paintSmoke = new Paint( Paint.ANTI_ALIAS_FLAG ),
                paintBase = new Paint( Paint.ANTI_ALIAS_FLAG ),
                paintText = new Paint( Paint.ANTI_ALIAS_FLAG ) ;

        //  Screen resolution chosen by the user
        private int resolution ;

        //  Side length of the square base Bitmap, set by the chosen Resolution
        private int baseLength ;

        //  Old Canvas bounds, compared later, when needing to regenerate the transformation matrix
        private int
                oldCanvasWidth = -1,
                oldCanvasHeight = -1 ;

        //  Number of frames in one Flame fade out/in cycle
        private int flameFrameMaximum ;

        //  Maximum number of pixels to clip off both sides of a Flame, based on Resolution
        private int otherShrinkFactor ;

        //  Current frame of each Flame's fade cycle
        private int flameFrameCounter[] = new int[ FLAME_COUNT ] ;

        //  Number for which flame is hidden and which are drawn, changes after a successful fade in/out cycle
        private int flameSwitcher[] = new int[ FLAME_COUNT ] ;

        //  Random number used to select which Flame is next in line for rotation out/in
        private int flameRandomizer ;

        private Rect
                rectSmokeSource = new Rect(),
                rectSource = new Rect(),
                rectTarget = new Rect() ;

        /**
         * Chooses which Flame bitmap replaces one that has finished its cycle.
         */
        private Random random = new Random() ;

        //  Fire on Flame drawable
        private int fire ;

        //  Share of the Flame Bitmap height to cut off when it fades out/in, based on Fire
        private float flameFinalHeightCutScale ;

        //  Bitmap Flame W/H, modified by the Fire on Flame setting
        private int
                flameSourceWidth,
                flameSourceHeight,
                flameFinalHeight ;

        //  Maximum opacity of the Flame Bitmaps, based on Fire
        private int flameOpacityMax ;

        //  Final Smoke opacity, based on Fire
        private int smokeFinalOpacity ;

        //  Bitmap Smoke W/H
        private int
                smokeFileLength,
                smokeFileHeight ;

        //  Calculated number of pixels to move the Smoke Bitmap, based on Fire and Resolution
        private int smokeMovement ;

        //  Y coordinates of the two Smoke Bitmaps
        private int
                smokeY1,
                smokeY2 ;

        //  User-set index into Constants.KEEP_ALIVE_TIME for keeping the Live Wallpaper alive between user interactions
        private int userKeepAliveTime ;

        //  Boolean to set whether Live Wallpaper will display "PAUSED" text if it hasn't been touched in a set time
        private boolean showPaused ;

        //  Time at which to pause the Engine, set after a user interaction
        private long nextPauseTime ;

        //  Time at which user preferences were enacted
        private long lastTimeSettingsUpdate ;

        //  Engine status
        private boolean visible ;

        private SurfaceHolder holder ;

        private Resources resources ;
        //  Foundational Main Thread Handler
        private Handler handler ;
        //  User Preferences
        private SharedPreferences pref ;

        /**
         * One reusable Runnable, so removeCallbacks() can always cancel the pending frame.
         */
        private Runnable drawAnimation = new Runnable() {
            //  Runs the method in the Handler
            @Override
            public void run() {
                draw() ;
            }
        } ;

        /**
         * Only lightweight setup happens here; bitmaps are decoded later in setConfiguration().
         */
        private TrooperEngine() {
            //  Boot up
            super() ;

            //  Resources used to decode the Bitmaps
            resources = getResources() ;
            //  Attach Live Wallpaper to Main Thread Handler
            handler = new Handler() ;

            // Private preferences file from which every setting below is read.
            pref = getApplicationContext().getSharedPreferences( "ironmaidenclockwidget_v1.10.1", Context.MODE_PRIVATE ) ;

            paintText.setColor( Color.WHITE ) ;
            paintText.setAlpha( 255 ) ;
            paintText.setTextAlign( Paint.Align.CENTER ) ;
        }

        //  Set up the rules dictated by user Preferences
        private void setConfiguration() {
            //  Screen resolution chosen by the user
            resolution = pref.getInt( "ani_global_resolution", 0 ) ;

            //  Resolution-specific Bitmap scale factors and baseLength
            if ( resolution == 1 ) {
                //  High Resolution  =   1280 x 1280
                opt.inSampleSize = 1 ;
                baseLength = 1280 ;
                // High resolution decodes at full size (inSampleSize 1) instead of half, so the
                // shrink is doubled to keep the same visual proportion.
                otherShrinkFactor = FLAME_BASE_SHRINK_FACTOR * 2 ;
            } else {
                //  Low Resolution  =   640 x 640
                opt.inSampleSize = 2 ;
                baseLength = 640 ;
                otherShrinkFactor = FLAME_BASE_SHRINK_FACTOR ;
            }

            //  After Resolution is set, reset bounds for recalculation
            oldCanvasWidth = oldCanvasHeight = -1 ;

            //  Canvas with which to draw new Bitmaps onto, set with specific Bounds
            bitmapBase = Bitmap.createBitmap( baseLength, baseLength, Bitmap.Config.ARGB_8888 ) ;
            // Every frame is composed on this square bitmap first and only then scaled onto the
            // screen Canvas.
            canvasBase = new Canvas( bitmapBase ) ;

            //  Decode the three Flame Bitmaps
            bitmapFlame1 = BitmapFactory.decodeResource( resources, R.drawable.ani_trooper_flame1, opt ) ;
            bitmapFlame2 = BitmapFactory.decodeResource( resources, R.drawable.ani_trooper_flame2, opt ) ;
            bitmapFlame3 = BitmapFactory.decodeResource( resources, R.drawable.ani_trooper_flame3, opt ) ;

            //  Fire on Flame drawable
            fire = pref.getInt( "ani_trooper_fire", FIRE_DEFAULT ) ;

            //  Number of frames in one Flame fade out/in cycle, based on Fire
            flameFrameMaximum = ( FLAME_FRAME_BASE + fire * FLAME_FRAME_INCREMENT ) ;

            //  General amount of Bitmap to clip off, based on Fire
            flameFinalHeightCutScale = ( FLAME_HEIGHT_CUT_SCALE_BASE + ( fire * FLAME_HEIGHT_CUT_SCALE_INCREMENT ) ) ;

            //  How solid each Flame Bitmap is, based on Fire
            flameOpacityMax = FLAME_OPACITY_BASE + fire * FLAME_OPACITY_INCREMENT ;

            //  How solid the Smoke Bitmaps are, based on Fire
            smokeFinalOpacity = SMOKE_OPACITY_BASE + fire * SMOKE_OPACITY_INCREMENT ;

            //  Reset the Flame Bitmap priorities
            for ( int flame = 0 ; flame < FLAME_COUNT ; flame++ ) {
                //  Stagger the starting frame of each Flame's fade cycle
                flameFrameCounter[ flame ] = ( int ) ( ( float ) ( flameFrameMaximum * flame ) / FLAME_COUNT ) ;
                //  Simple number for which flame is hidden and which are drawn, changes after fade in/out
                flameSwitcher[ flame ] = flame + 1 ;
            }

            //  Reset the target rectangle to the full base Bitmap
            rectTarget.set( 0, 0, baseLength, baseLength ) ;

            //  Flames are a constant width; their height changes based on other factors
            flameSourceWidth = bitmapFlame1.getWidth() ;
            flameSourceHeight = bitmapFlame1.getHeight() ;
            // Deepest cut reached at the end of a fade cycle. A 640 px tall Flame at Fire 0 (scale
            // 0.2) gives 128 px.
            flameFinalHeight = ( int ) ( flameSourceHeight * flameFinalHeightCutScale ) ;

            //  Get all other Background Bitmaps
            bitmapBackground = BitmapFactory.decodeResource( resources, R.drawable.ani_trooper_background, opt )  ;

            bitmapSmoke = BitmapFactory.decodeResource( resources, R.drawable.ani_trooper_smoke, opt ) ;
            // The Smoke source rectangle covers the whole decoded file and is stretched to a full
            // baseLength square.
            smokeFileLength = bitmapSmoke.getWidth() ;
            smokeFileHeight = bitmapSmoke.getHeight() ;

            //  Smoke height needs to be reset back to the beginning Y coord
            smokeY1 = 0 ;
            //  The second Smoke Bitmap starts directly below the first so the loop is seamless
            smokeY2 = baseLength ;

            //  Calculated number of pixels to move the Smoke Bitmap, based on Fire
            smokeMovement = ( int ) ( baseLength * ( ( fire * .005f ) + .005f ) ) ;
            // Smoke opacity rises with Fire, so Fire 0 gives 128 and Fire 1 gives 188. The
            // movement above is 1% of baseLength at Fire 1, which is 6 px per frame at 640.
            paintSmoke.setAlpha( smokeFinalOpacity ) ;

            rectSmokeSource = new Rect( 0, 0, smokeFileLength, smokeFileHeight ) ;

            //  Foreground Eddie Bitmap, drawn over the Smoke and Flames
            bitmapForeground = BitmapFactory.decodeResource( resources, R.drawable.ani_trooper_eddie, opt ) ;

            //  User-set boolean for how Live Wallpapers should handle scaling distortion
            paintBase.setFilterBitmap( pref.getBoolean( "ani_global_smooth_edges", false ) ) ;

            //  User-set time to keep Live Wallpaper alive between touches
            if ( isPreview() ) {
                // Index 4 is the value draw() treats as never pausing, so the preview keeps
                // animating. KEEP_ALIVE_TIME must still have an entry at index 4 for
                // getNextPauseTime().
                userKeepAliveTime = 4 ;
            } else {
                userKeepAliveTime = pref.getInt( "ani_global_keep_alive", 2 ) ;
            }

            //  Boolean to set whether Live Wallpaper will display "PAUSED" text
            showPaused = pref.getBoolean( "ani_global_show_paused", true ) ;

            //  Time at which to pause the Engine, set after a user interaction
            nextPauseTime = getNextPauseTime() ;

            //  Time at which user preferences were enacted
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged() ;
        }

        private void draw() {
            // Queued callbacks can still arrive after the wallpaper is hidden; nothing is drawn or
            // rescheduled then.
            if ( visible == true ) {

                //  Reset configuration, if user has adjusted Live Wallpaper preferences
                if ( Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate ) {
                    // Settings are detected by a changed timestamp. setConfiguration() also resets
                    // the old Canvas bounds, so the matrix below is rebuilt for the new
                    // baseLength.
                    setConfiguration( ) ;
                }

                //  Mark the beginning of the frame draw
                final long beginTime = SystemClock.elapsedRealtime( ) ;
                //  User-set amount of time has elapsed since the last interaction
                final boolean isPaused = ( ( userKeepAliveTime != 4 ) && ( SystemClock.elapsedRealtime( ) > nextPauseTime ) ) ;

                Canvas canvasDraw ;
                //  Use hardware-accelerated canvas in the Oreo and higher
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    // lockHardwareCanvas() exists only from API 26.
                    canvasDraw = holder.lockHardwareCanvas() ;
                } else {
                    canvasDraw = holder.lockCanvas() ;
                }

                //  In case it didn't lock right
                if ( canvasDraw != null ) {
                    //  After the Canvas is unlocked, it can be restored to its previous state
                    canvasDraw.save() ;

                    //  Current Canvas bounds
                    final int
                            canvasWidth = canvasDraw.getWidth(),
                            canvasHeight = canvasDraw.getHeight() ;

                    //  Code to only run if the Canvas size has changed
                    if ( ( ( canvasWidth != oldCanvasWidth ) || ( canvasHeight != oldCanvasHeight ) ) ) {
                        //  Get larger of the available Canvas W/H, then divide it by "baseLength"
                        float scale = Math.max( canvasWidth, canvasHeight ) / (float) ( baseLength ) ;

                        //  Information about the Canvas can be saved now it has changed
                        oldCanvasWidth = canvasWidth ;
                        oldCanvasHeight = canvasHeight ;

                        //  Reset for new incoming settings
                        baseMatrix.reset( ) ;
                        //  Centre the Bitmap on the origin
                        baseMatrix.postTranslate( -( baseLength >> 1 ), -( baseLength >> 1 ) ) ;
                        //  Scale to fill the Canvas's largest dimension
                        baseMatrix.postScale( scale, scale ) ;

                        // Scale comes from the larger side, so in landscape the bitmap overflows
                        // the height. At 1920x1080 low resolution, scale is 3 and the bitmap is
                        // 1920 tall. Its centre lands at y 675, cutting 285 px off the top and 555
                        // px off the bottom.
                        if ( canvasWidth > canvasHeight ) {
                            //  Landscape: place the Bitmap centre 5/8 of the way down the Canvas
                            baseMatrix.postTranslate( ( canvasWidth >> 1 ), ( canvasHeight >> 3 ) * 5 ) ;
                        } else {
                            //  Portrait: Centre the Bitmap on the Canvas
                            baseMatrix.postTranslate( ( canvasWidth >> 1 ), ( canvasHeight >> 1 ) ) ;
                        }

                        //  Scale the paused text to the Canvas
                        int maxGlobalCoord = Math.max( canvasWidth, canvasHeight ) ;
                        // Text size is 2% of the larger side, so 1920 px gives 38.4 px text with a
                        // 3.84 px shadow.
                        paintText.setTextSize( maxGlobalCoord * .02f ) ;
                        paintText.setShadowLayer( maxGlobalCoord * .002f, 0f, 0f, Color.BLACK ) ;
                    }

                    //  Draw the Background Bitmap onto the Canvas
                    canvasBase.drawBitmap( bitmapBackground, 0f, 0f, null ) ;

                    //  Set Smoke destination and draw, move up the Canvas, reset coordinates when it exceeds the Canvas bounds
                    rectTarget.set( 0, smokeY1, baseLength, smokeY1 + baseLength ) ;
                    canvasBase.drawBitmap( bitmapSmoke, rectSmokeSource, rectTarget, paintSmoke ) ;
                    smokeY1 -= smokeMovement ;
                    // Once a Smoke tile has risen a full baseLength above the top, it jumps down
                    // by two tiles. That places it below the other tile, so the two tiles always
                    // stay baseLength apart and the loop is seamless.
                    if ( smokeY1 < -baseLength ) smokeY1 = smokeY1 + ( baseLength << 1 ) ;

                    rectTarget.set( 0, smokeY2, baseLength, smokeY2 + baseLength ) ;
                    canvasBase.drawBitmap( bitmapSmoke, rectSmokeSource, rectTarget, paintSmoke ) ;
                    //  Move up the Canvas and recycle
                    smokeY2 -= smokeMovement ;
                    // Same wrap as the first tile; for example at 640 px, a y of -642 becomes 638.
                    if ( smokeY2 < -baseLength ) smokeY2 = smokeY2 + ( baseLength << 1 ) ;

                    //  Draw all the Flames
                    for ( int eachFlame = 0; eachFlame < FLAME_COUNT; eachFlame++ ) {
                        //  Draw each Flame Bitmap, fading over time
                        final int currentCutLocationFinal = ( int ) ( flameFinalHeight * ( ( float ) flameFrameCounter[ eachFlame ] / flameFrameMaximum ) ) ;
                        // The side shrink follows a quarter sine: 0 px at frame 0, rising to
                        // otherShrinkFactor at the end. At low resolution (40 px), halfway through
                        // the cycle gives sin(45°) * 40 ≈ 28 px off each side.
                        final int shrinkDegrees = ( int ) ( Math.sin( Math.toRadians( ( float ) flameFrameCounter[ eachFlame ] / flameFrameMaximum * 90 ) ) * otherShrinkFactor ) ;
                        // Opacity follows a half sine over the cycle: 0 at frame 0,
                        // flameOpacityMax at the midpoint, and back to near 0 at the last frame.
                        // That is why the bitmap can be swapped at the end of the cycle without a
                        // visible jump. With Fire 0 the peak alpha is 96; with Fire 2 it is 146.
                        paintFlame.setAlpha( ( int ) ( ( double ) flameOpacityMax * Math.sin( Math.toRadians( ( float ) flameFrameCounter[ eachFlame ] / flameFrameMaximum * 180 ) ) ) ) ;
                        // The source top moves down as the frame advances, so more of the flame's
                        // top is cut away. This reaches flameFinalHeight pixels on the last frame.
                        rectSource.set( 0, currentCutLocationFinal, flameSourceWidth, flameSourceHeight ) ;
                        rectTarget.set( shrinkDegrees, 0, baseLength - shrinkDegrees, baseLength ) ;
                        // Only 1 and 2 are tested explicitly; any other switcher value draws Flame
                        // 3.
                        canvasBase.drawBitmap( ( ( flameSwitcher[ eachFlame ] == 1 ) ? bitmapFlame1 : ( ( flameSwitcher[ eachFlame ] == 2 ) ? bitmapFlame2 : bitmapFlame3 ) ), rectSource, rectTarget, paintFlame ) ;

                        //  Advance the Flame's frame, restarting with a random Flame at the end of its cycle
                        flameFrameCounter[ eachFlame ]++ ;
                        if ( flameFrameCounter[ eachFlame ] >= flameFrameMaximum ) {
                            flameFrameCounter[ eachFlame ] = 0 ;
                            // Picks 1 to 3 at random, so the same Flame can be chosen again, or
                            // one already shown by another slot.
                            flameRandomizer = ( random.nextInt( FLAME_COUNT ) + 1 ) ;
                            flameSwitcher[ eachFlame ] = flameRandomizer ;
                        }
                    }

                    //  Draw Foreground Bitmap over everything else
                    canvasBase.drawBitmap( bitmapForeground, 0f, 0f, null ) ;

                    //  Draw the complete Bitmap onto the real Canvas
                    canvasDraw.drawBitmap( bitmapBase, baseMatrix, paintBase ) ;

                    //  Waits until you haven't touched the Wallpaper in a long time to display that you've left it paused
                    if ( ( isPaused == true ) && ( showPaused == true ) ) {
                        canvasDraw.drawText( "P A U S E D", ( canvasWidth >> 1 ), ( canvasHeight >> 1 ), paintText ) ;
                    }

                    //  Restore the Canvas to its previous state, undoing any current modifications
                    canvasDraw.restore( ) ;

                    //  Record the Live Wallpaper Bitmap onto the Screen Bitmap
                    try {
                        // A failed post is ignored, and the next frame is still scheduled below.
                        holder.unlockCanvasAndPost( canvasDraw ) ;
                    } catch ( Exception e ) {
                    }

                    //  Time taken to draw the frame
                    long framerateActual = SystemClock.elapsedRealtime( ) - beginTime ;
                    //  The next delay becomes whatever the remaining delay is, or none if the framerate was exceeded
                    long nextFrameDelay = 0 ;
                    // Frames that took longer than the delay get no wait. A 10 ms draw waits 23
                    // ms; a 40 ms draw waits 0.
                    if ( framerateActual >= 0 ) {
                        long differenceFromFirstDelay = IN_FRAME_DELAY - framerateActual ;
                        if ( differenceFromFirstDelay >= 0 ) {
                            nextFrameDelay = differenceFromFirstDelay ;
                        }
                    }

                    //  Reset Handler notifications
                    handler.removeCallbacks( drawAnimation ) ;
                    //  If paused, do nothing; but if not, draw again
                    if ( isPaused == false ) handler.postDelayed( drawAnimation, nextFrameDelay ) ;

                } // End if ( canvasDraw != null )

            } // End if ( visible == true )
        } // End private void draw()

        @Override
        public void onCreate( SurfaceHolder surfaceHolder ) {
            super.onCreate( surfaceHolder ) ;

            holder = surfaceHolder ;

            // Configuration runs here as well as on surface change, so the bitmaps exist before
            // the first draw().
            setConfiguration( ) ;
        }

        @Override
        public void onDestroy() {
            super.onDestroy() ;

            // Drops any queued frame so draw() does not run after the Engine is gone.
            handler.removeCallbacks( drawAnimation ) ;
        }

        @Override
        public void onVisibilityChanged( final boolean visible ) {
            super.onVisibilityChanged( visible ) ;

            this.visible = visible ;

            if ( visible == true ) {
                nextPauseTime = getNextPauseTime( ) ;
                // Becoming visible restarts the keep-alive timer and kicks off the frame loop.
                handler.post( drawAnimation ) ;
            } else {
                // Stops the loop while hidden so no frames are drawn in the background.
                handler.removeCallbacks( drawAnimation ) ;
            }
        }

        @Override
        public void onSurfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height ) {
            // The surface may be a new one, so the holder is replaced before drawing into it.
            holder = surfaceHolder ;

            // Bitmaps and all animation state are rebuilt, then one frame is drawn straight away
            // instead of waiting for the Handler.
            setConfiguration( ) ;
            draw( ) ;

            super.onSurfaceChanged( surfaceHolder, format, width, height ) ;
        }

        @Override
        public void onSurfaceDestroyed( SurfaceHolder surfaceHolder ) {
            super.onSurfaceDestroyed( surfaceHolder ) ;

            // No frames may be queued once the surface they lock is gone.
            handler.removeCallbacks( drawAnimation ) ;
        }

        @Override
        public void onTouchEvent( MotionEvent motionEvent ) {
            // A touch restarts the keep-alive timer and wakes a paused loop. draw() removes
            // pending callbacks before rescheduling, so the extra post does not start a second
            // loop.
            nextPauseTime = getNextPauseTime( ) ;
            handler.post( drawAnimation ) ;

            super.onTouchEvent( motionEvent ) ;
        }

        private long getNextPauseTime( ) {
            // userKeepAliveTime must be a valid index into KEEP_ALIVE_TIME; preferences store it
            // unchecked.
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[ userKeepAliveTime ] ;
        }

    }  // End private class TrooperEngine extends Engine

}
