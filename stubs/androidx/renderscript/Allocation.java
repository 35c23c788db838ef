// Stand-in for androidx.renderscript, which no registry serves: a copy of an ARGB_8888 bitmap's
// pixels, four premultiplied bytes a pixel, as the bitmap holds them.
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {

    final int width;
    final int height;
    final byte[] data;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.data = new byte[width * height * 4];
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());

        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(allocation.data));
        return allocation;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }

    /** The pixels lie on the Java heap here, so they go with this object: nothing to free. */
    public void destroy() {
    }
}
