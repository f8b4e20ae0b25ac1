package travel.opas.client.data.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.tellevik.core2.base.AModel;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;

import travel.opas.client.data.search.SearchTankerPump;
import travel.opas.client.download.service.DownloadService;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.sync.download.DownloadSyncTask;
import travel.opas.client.util.Log;

/**
 * A pump for canister on download list
 */
public class DownloadTankerPump extends SearchTankerPump {
    private static final String LOG_TAG = "DownloadTankerPump";
    /**
     * The keys are prefixed with the class name so they cannot collide with the keys
     * super.toBundle() writes into the same bundle.
     */
    private static final String EXTRA_UUID = DownloadTankerPump.class.getName() + ".EXTRA_UUID";
    private static final String EXTRA_LANGUAGE = DownloadTankerPump.class.getName() + ".EXTRA_LANGUAGE";

    private String mSpecificUuid;
    private String mSpecificLanguage;

    /**
     * Create new instance
     *
     * @param canisterTag
     * @param tag
     * @param extras Saved state to restore, may be null
     */
    public DownloadTankerPump(String canisterTag, String tag, Bundle extras) {
        // The parent restores its own state from the same extras; the specific object is read back
        // from the keys toBundle() adds.
        super(canisterTag, tag, extras);
        // Local tanker domain only
        setTankerDomainsMask(2);
        // With null extras no specific object is set, so paramsToRequest builds a search request.
        if (extras != null) {
            mSpecificUuid = extras.getString(EXTRA_UUID);
            mSpecificLanguage = extras.getString(EXTRA_LANGUAGE);
        }

    }

    /**
     * Attach context to this group. Start tracking downloads changes
     */
    @Override
    public void attachContext(final Context context) {
        super.attachContext(context);
        // Called after super.attachContext() because registration goes through getContext().
        startDownloadsTracking();
    }

    /**
     * Subscribe to downloads end and deletion events
     */
    private void startDownloadsTracking() {
        debugLog(LOG_TAG, "Start downloads tracking");
        // One receiver is registered three times: twice on the local broadcast manager and once on
        // the context for the sync broadcast. stopDownloadsTracking() must undo both kinds of
        // registration.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onPackagesChanged, new IntentFilter(DownloadService.ACTION_DELETION_FINISH));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onPackagesChanged, new IntentFilter(DownloadService.ACTION_DOWNLOAD_FINISH));
        getContext().registerReceiver(onPackagesChanged, new IntentFilter(DownloadSyncTask.ACTION_SYNC_TASK_FINISHED));
    }

    /**
     * De-attach context. Stop downloads tracking
     */
    @Override
    public void detachContext() {
        // Unregister first, while getContext() still returns the context the receivers were
        // registered on.
        stopDownloadsTracking();
        super.detachContext();
    }

    /**
     * Unsubscribe from downloads end and deletion events
     */
    private void stopDownloadsTracking() {
        debugLog(LOG_TAG, "Stop downloads tracking");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onPackagesChanged);
        getContext().unregisterReceiver(onPackagesChanged);
    }

    /**
     * Set package UUID and language to work only with it
     */
    public void setSpecificObject(String uuid, String language) {
        // Both values must be non-null and non-empty. If only one were set, paramsToRequest would
        // fall back to search and toBundle would drop the pair.
        if (uuid == null) {
            throw new IllegalArgumentException("Specific UUID cannot be null");
        } else if (uuid.isEmpty()) {
            throw new IllegalArgumentException("Specific UUID has to contain symbols");
        }
        if (language == null) {
            throw new IllegalArgumentException("Specific language cannot be null");
        } else if (language.isEmpty()) {
            throw new IllegalArgumentException("Specific language has to contain symbols");
        }

        // Nothing is reloaded here; the new object takes effect on the next request.
        mSpecificUuid = uuid;
        mSpecificLanguage = language;
    }

    /**
     * Process tanker domains list and create according request
     *
     * @param tankerDomains A list of allowed tanker domains
     * @return Prepared request to execute on tanker
     */
    @Override
    protected Request paramsToRequest(final String[] tankerDomains) {
        // The model registry and default model must be ready before the request builder is used.
        Models.mInstance.ensureInitialized();
        Models.ensureModelDefault(Model1_2.class);
        // Create request and return it
        Request request;
        // Both values set means a single GET of that object in that one language. Search location,
        // filter, sort and limit are then ignored.
        if (mSpecificUuid != null && mSpecificLanguage != null) {
            // Create request builder and return request builder result
            request = new RequestBuilderModel1_2(getContext())
                    .tankerDomains(tankerDomains, RequestBuilderModel1_2.class).appendGetMtgObject(
                            Action.GET,
                            mSpecificUuid,
                            new String[] { mSpecificLanguage },
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            null,
                            null,
                            false,
                            mPathsToInclude,
                            null).build(getContext());
        } else {
            // Create request builder and return request builder result
            request = new RequestBuilderModel1_2(getContext())
                    .tankerDomains(tankerDomains).appendSearch(Action.GET, getSearchLocation(),
                            getSearchRadius(), getSearchBoundingBox(), getExcludeLocation(),
                            getExcludeRadius(), getQuery(), null,
                            getFilter(), getSort(), getLimit(), getFirstPageOffset(), "compact",
                            false,
                            null, null, mPathsToInclude, null).build(getContext());
        }
        return request;
    }

    /*
     * Subscription to changes in installed packages
     * Should initiate refresh, if needed
     */
    private final BroadcastReceiver onPackagesChanged = new BroadcastReceiver() {
        /**
         * Requests data again unless the operation was canceled; for a finished sync with a specific
         * object set, only when the synced URIs contain that object
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            debugLog(LOG_TAG, "Got installed packages changed notification");
            // A missing canceled extra reads as false, so the event counts as a real change.
            Boolean invalidate = !intent.getBooleanExtra(DownloadService.EXTRA_CANCELED, false);
            // Filter events
            if (invalidate && intent.getAction().equals(DownloadSyncTask.ACTION_SYNC_TASK_FINISHED) && mSpecificUuid != null &&
                    mSpecificLanguage != null) {
                // Check if we should react to event
                invalidate = false;
                // Only sync-finished events are narrowed, and only when a specific object is set.
                // Download-finish and deletion events refresh whenever they are not canceled. A
                // null URI list means no refresh.
                String[] uris = intent.getStringArrayExtra(DownloadSyncTask.EXTRA_URI);
                if (uris != null) {
                    AModel model = Models.mInstance.getModel(Model1_2.class);
                    for (String uriString : uris) {
                        Uri uri = Uri.parse(uriString);
                        // URIs of any other scheme are logged and skipped.
                        if (uri.getScheme().equals(model.getScheme())) {
                            Pair<String, String> parts = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
                            // UUID and language are compared case-insensitively; the first match
                            // is enough.
                            if (parts.first.equalsIgnoreCase(mSpecificUuid) && parts.second.equalsIgnoreCase(mSpecificLanguage)) {
                                invalidate = true;
                                break;
                            }
                        } else {
                            Log.w(LOG_TAG, "Skip URI processing %s", uri);
                        }
                    }
                }
            }
            if (invalidate) {
                // Reload with the current parameters and no extras.
                request(null);
            }
        }
    };

    /**
     * Convert object to bundle
     *
     * @return Bundle in which object is stored
     */
    @Override
    public Bundle toBundle() {
        Bundle result = super.toBundle();
        // The pair is stored only when complete, which matches the check in paramsToRequest.
        if (mSpecificUuid != null && mSpecificLanguage != null) {
            result.putString(EXTRA_UUID, mSpecificUuid);
            result.putString(EXTRA_LANGUAGE, mSpecificLanguage);
        }
        return result;
    }

}
