/*
 * Handles a broadcast that carries a referrer extra. It splits the referrer into key/value pairs
 * and, when a content_uuid is present, stores it with content_lang as the install object reference
 * in preferences. It then hands the same intent to CampaignTrackingReceiver for analytics. Intents
 * without extras are dropped, and neither step runs.
 */
package travel.opas.client.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.util.HashMap;
import java.util.Iterator;

import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class CampaignBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = CampaignBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent != null) && (intent.getExtras() != null)) {
            final String referrer = intent.getExtras().getString("referrer");
            Log.w(LOG_TAG, "New intent received, intent=" + intent + " referrer=" + referrer);
            final HashMap<String, String> params = extractReffererParams(referrer);
            final String contentUUID = params.get("content_uuid");
            final String contentLang = params.get("content_lang");
            // The language may still be null here when the referrer holds only content_uuid; it is
            // stored as is.
            if (contentUUID != null) {
                PreferencesHelper.getInstance(context).setInstallMtgObjectReference(contentUUID, contentLang);
            }

            /* Pass the intent on to CampaignTrackingReceiver for analytics */
            CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
            campaignTrackingReceiver.onReceive(context, intent);
        }
    }

    /**
     * Splits on '&' and then on '='. For content_uuid=abc&x&a=1=2, only content_uuid maps to abc:
     * x has no value, and a=1=2 has three parts, so it is only logged. A repeated key keeps its
     * last value, and a null referrer yields an empty map.
     */
    private HashMap<String, String> extractReffererParams(String referrer) {
        final HashMap<String, String> params = new HashMap<>();
        final TextUtils.SimpleStringSplitter splitter;

        if (referrer != null) {
            splitter = new TextUtils.SimpleStringSplitter('&');
            splitter.setString(referrer);
            // One splitter is reused for every pair; setString resets it to the new text.
            final TextUtils.SimpleStringSplitter keyValueSplitter = new TextUtils.SimpleStringSplitter('=');

            for (String keyValue : splitter) {
                keyValueSplitter.setString(keyValue);
                Iterator iterator = keyValueSplitter.iterator();
                if (iterator.hasNext()) {
                    final String key = (String) iterator.next();
                    if (iterator.hasNext()) {
                        final String value = (String) iterator.next();
                        if (iterator.hasNext()) {
                            Log.w(LOG_TAG, "Unexpected referrer format, key/value has extra parts, key=%s value=%s next=%s", key, value, iterator.next());
                        } else {
                            Log.i(LOG_TAG, "Referrer key=%s value=%s found successfully", key, value);
                            params.put(key, value);
                        }
                    }
                }
            }
        } else {
            Log.w(LOG_TAG, "Referrer string is empty");
        }

        return params;
    }
}
