// Stand-in for the native ad template style of Google Mobile Ads (served by no registry here): it
// carries nothing.
package com.dalteno.ironmaidenclockwidget;

public class NativeTemplateStyle {

    public static class Builder {

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
