// Stand-in for androidx.renderscript, which no registry serves: its scripts run on the CPU here.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
