/*
 * Stand-in for the Google Mobile Ads API (play-services-ads; replaces the served 19.0.1, whose AdListener has no
 * onAdFailedToLoad(LoadAdError)): an ad request with the network extras (the consent's non-personalised flag)
 * that the ad screens add.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {

    private final Map<Class<?>, Bundle> mNetworkExtras;

    private AdRequest(Builder builder) {
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
    }

    @Override
    public String toString() {
        return "AdRequest{networkExtras=" + mNetworkExtras + "}";
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
