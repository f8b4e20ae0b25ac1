/*
 * Stand-in for the Google Mobile Ads API (play-services-ads; replaces the served 19.0.1, whose AdListener has no
 * onAdFailedToLoad(LoadAdError)): the banner view of the explore, search and tour screens. The ad service is not
 * rebuilt: the view stays empty and loadAd answers "no fill" to the listener on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    /** The error code of a load that found no ad. */
    private static final int NO_FILL = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(new LoadAdError(NO_FILL, "No fill: there is no ad service here"));
                }
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    /**
     * A load still pending is not answered.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
