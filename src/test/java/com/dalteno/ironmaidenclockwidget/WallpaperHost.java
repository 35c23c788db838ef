package com.dalteno.ironmaidenclockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a live wallpaper, as the system plays it: it creates the service and an
 * engine, attaches the engine as a home screen wallpaper (not a preview) and hands it a surface
 * whose canvases draw into one bitmap and record the texts drawn. Each frame takes 1 ms.
 */
class WallpaperHost implements SurfaceHolder {

    /** The eight live wallpapers the manifest declares. */
    @SuppressWarnings("unchecked")
    static final Class<? extends WallpaperService>[] WALLPAPERS = new Class[] {AniLogo.class, AniEddiePieceOfMind.class,
            AniEddieFearOfTheDark.class, AniEddieBookOfSouls.class, AniEddieAcesHigh.class,
            AniEddieSeventhSon.class, AniEddiePowerslave.class, AniEddieTrooper.class};

    final Bitmap bitmap;
    final WallpaperService.Engine engine;
    /** Every text drawn on the surface. */
    final List<String> texts = new ArrayList<>();
    int framesPosted = 0;

    WallpaperHost(Class<? extends WallpaperService> service, int width, int height) throws Exception {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        engine = Robolectric.buildService(service).create().get().onCreateEngine();

        // What the system's engine wrapper holds: only whether this is a preview is read.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object wrapper = ((sun.misc.Unsafe) field.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);

        engine.onCreate(this);
        engine.onSurfaceCreated(this);
        engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
    }

    /** Lets the next frame come due and runs it; tells whether the engine posted one. */
    boolean frame() {
        int before = framesPosted;
        AppHost.idleFor(33);
        return framesPosted > before;
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
    }

    @Override
    public Canvas lockHardwareCanvas() {
        return lockCanvas();
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // A frame takes a millisecond, so the engine posts the next one 32 ms later.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        framesPosted++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
