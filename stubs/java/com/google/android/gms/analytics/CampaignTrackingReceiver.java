/*
 * Stand-in for Google Analytics (play-services-analytics; the served 8.4.0 fails when run): the install referrer
 * receiver that CampaignBroadcastReceiver forwards the referrer intent to. No analytics service is rebuilt, so
 * the campaign goes to no one.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
