// Stand-in for Google Mobile Ads (served by no registry here): the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
