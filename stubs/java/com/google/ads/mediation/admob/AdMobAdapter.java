/*
 * Stand-in for the AdMob mediation adapter (play-services-ads; replaces the served 19.0.1 with the rest of the ads
 * API): the class under which the ad screens add their network extras to an AdRequest.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
