/*
 * Stand-in for the Google Mobile Ads API (play-services-ads; replaces the served 19.0.1, whose AdListener has no
 * onAdFailedToLoad(LoadAdError)): the listener of a banner, as StatisticHelper.StatisticAdListener and
 * ExploreListFragment extend it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }
}
