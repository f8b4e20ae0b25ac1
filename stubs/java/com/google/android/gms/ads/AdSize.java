/*
 * Stand-in for the Google Mobile Ads API (play-services-ads; replaces the served 19.0.1, whose AdListener has no
 * onAdFailedToLoad(LoadAdError)): the size of a banner, as ExploreListFragment sets it.
 */
package com.google.android.gms.ads;

public final class AdSize {

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
