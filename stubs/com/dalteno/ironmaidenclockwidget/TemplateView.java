// Stand-in for the native ad template view of Google Mobile Ads (served by no registry here): an
// empty frame, since the ads stand-in delivers no native ad.
package com.dalteno.ironmaidenclockwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
    }

    public void setNativeAd(NativeAd nativeAd) {
    }
}
