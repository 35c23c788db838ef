// Stand-in for Google Mobile Ads (served by no registry here): what a native ad load reports.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
