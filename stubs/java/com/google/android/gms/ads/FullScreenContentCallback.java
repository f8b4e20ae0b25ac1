/*
 * Stand-in for the Google Mobile Ads API (play-services-ads; the served 19.0.1 lacks this class): the callback of
 * a full-screen ad, as StatisticHelper and OutdoorTourActivity extend it. The ads stand-in loads no ad, so
 * nothing calls it here.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
