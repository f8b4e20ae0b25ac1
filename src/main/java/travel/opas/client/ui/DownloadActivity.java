/*
 * Shows the downloads list through a single UI feature that holds DownloadListFragment, inside the
 * activity_toolbar layout. One headless canister fragment, registered under
 * "downloads_list_fragment_tag", holds the download data. The IDownloadActivity methods reach that
 * data in two ways: through the fragment cast to IPager, and through the canister tagged
 * CANISTER_TAG_DOWNLOADS for listeners and loading checks. A back press goes to the list fragment
 * before the framework default. Analytics start and stop are reported as a pair, and a screen view
 * is sent on each start.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.download.DownloadListCanisterFragment;
import travel.opas.client.ui.download.DownloadListFragment;
import travel.opas.client.ui.download.IDownloadActivity;
import travel.opas.client.util.Log;

public class DownloadActivity extends ABaseUiFeatureFragmentActivity implements IDownloadActivity {

    private static final String LOG_TAG = DownloadActivity.class.getSimpleName();

    public static Intent getIntent(Context context) {
        return new Intent(context, DownloadActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate() called");
        super.onCreate(savedInstanceState);
        setTitle(R.string.downloads);
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> uiFeatures) {
        return new UiFeatureManager(this, uiFeatures, R.layout.activity_toolbar, 2131362091);
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> outUiFeatures) {
        outUiFeatures.add(new DownloadActivityMainFeature());
    }

    private class DownloadActivityMainFeature extends AUiFeatureOneFragment {
        public DownloadActivityMainFeature() {

            super(13, true);
        }

        @Override
        protected String getFragmentTag() {
            return DownloadListFragment.FRAGMENT_TAG;
        }

        @Override
        protected Fragment createFragment() {
            return DownloadListFragment.getInstance();
        }

        @Override
        public boolean onUiFeatureBackPressed() {

            boolean isHandled = false;

            Fragment fragmentByTag = mUiFeatureManager.getActivity().getSupportFragmentManager()
                    .findFragmentByTag(getFragmentTag());

            // The instanceof check covers both a missing fragment and a different fragment stored
            // under the same tag.
            if (fragmentByTag != null && fragmentByTag instanceof DownloadListFragment) {
                DownloadListFragment downloadListFragment = (DownloadListFragment) fragmentByTag;
                isHandled = downloadListFragment.onBackPressed();
            }

            if (!isHandled) {
                // The framework default runs only when the list fragment does not consume the back
                // press.
                isHandled = super.onUiFeatureBackPressed();
            }

            return isHandled;
        }
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // This one-element array has a trailing comma, which Java allows. The tag must match the
        // literal used in createCanisterFragment and in the lookups below.
        return new String[]{"downloads_list_fragment_tag",};
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String type) {
        if ("downloads_list_fragment_tag".equals(type)) {
            return DownloadListCanisterFragment.getInstance();
        } else {
            // A tag other than the one registered ends here with an unchecked exception.
            throw new RuntimeException();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so each visible period is reported with both a
        // start and a stop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        StatisticHelper.sendScreenView(this, R.string.ga_screen_downloads);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public IPager getCanisterPager() {
        // The canister fragment itself is cast to IPager. The result is null when no fragment with
        // this tag is attached.
        return (IPager) getSupportFragmentManager().findFragmentByTag("downloads_list_fragment_tag");
    }

    @Override
    public void addCanisterListener(ICanisterListener canisterListener) {
        // The listener is attached to the CANISTER_TAG_DOWNLOADS canister inside the fragment
        // registered under "downloads_list_fragment_tag".
        addCanisterListener("downloads_list_fragment_tag", DownloadListCanisterFragment.CANISTER_TAG_DOWNLOADS, canisterListener);
    }

    @Override
    public void removeCanisterListener(ICanisterListener canisterListener) {
        removeCanisterListener("downloads_list_fragment_tag", DownloadListCanisterFragment.CANISTER_TAG_DOWNLOADS, canisterListener);
    }

    @Override
    public boolean isDownloadLoading() {
        ICanister canister = findCanister("downloads_list_fragment_tag", DownloadListCanisterFragment.CANISTER_TAG_DOWNLOADS);
        // Returns false when the canister cannot be found, as well as when it is not loading.
        return canister != null && canister.isLoading();
    }
}
