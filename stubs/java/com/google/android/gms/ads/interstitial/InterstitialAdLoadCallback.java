/*
 * Stand-in for the Google Mobile Ads API (play-services-ads; the served 19.0.1 lacks this class): the callback of
 * InterstitialAd.load, as StatisticHelper and OutdoorTourActivity extend it.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
