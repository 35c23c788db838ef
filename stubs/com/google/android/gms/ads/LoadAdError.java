// Stand-in for Google Mobile Ads (served by no registry here): the error a failed load answers with.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /** What the service answers a phone that is offline: no ad to fill the request. */
    public static final String NO_FILL = "No fill.";

    public LoadAdError(String message) {
        super(message);
    }
}
