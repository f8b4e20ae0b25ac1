/*
 * Launches and hosts a full-screen offer for the ad-free purchase. It opens only once the stored
 * next-nudge time has passed and exactly four products are available. startActivityIfNeeded packs
 * the product list into the intent under "sku_details", and MainFeature reads it back to build the
 * single fragment through the UI feature manager. Pressing back reports a denied purchase to the
 * statistics helper before the activity closes.
 */
package travel.opas.client.ui.ad_free;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.framework.purchase.billing.GooglePlaySkuDetails;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeData;
import travel.opas.client.util.Log;

public class AdFreeNudgeActivity extends ABaseUiFeatureFragmentActivity {
    private static final String LOG_TAG = AdFreeNudgeActivity.class.getSimpleName();

    /**
     * The "sku_details" key must match the one MainFeature reads in createFragment.
     */
    public static Intent getLaunchIntent(Context ctx, @NonNull ArrayList<GooglePlaySkuDetails> products) {
        Intent intent = new Intent(ctx, AdFreeNudgeActivity.class);
        intent.putParcelableArrayListExtra("sku_details", products);
        return intent;
    }

    /**
     * Does nothing and launches nothing unless every condition below holds.
     */
    public static void startActivityIfNeeded(@NonNull Context context, AdFreeNudgeData adFreeNudgeData) {
        long currentT = System.currentTimeMillis();
        // The launch needs non-null data, a next-nudge time strictly before now, and a product
        // list of exactly four entries.
        if (adFreeNudgeData == null || adFreeNudgeData.mNextNudgeTime >= currentT || adFreeNudgeData.mProducts == null || adFreeNudgeData.mProducts.size() != 4) {
            // This logs only when data exists but the launch is skipped. The millisecond gap is
            // divided by 86,400,000, so a gap of 172,800,000 shows as 2.0 days.
            if (adFreeNudgeData != null)
                Log.d(LOG_TAG, "Donation activity can be started in %f days next = %d, current = %d", (float) (adFreeNudgeData.mNextNudgeTime - currentT) / (24 * 60 * 60 * 1000), adFreeNudgeData.mNextNudgeTime, currentT);
        } else {
            // Slides the activity up from the bottom on open.
            ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_bottom_up, R.anim.slide_down);
            context.startActivity(getLaunchIntent(context, new ArrayList<>(adFreeNudgeData.mProducts)), activityOptions.toBundle());
        }
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> uiFeatures) {
        // Uses a layout without a toolbar and places the fragment into the base module's content
        // container.
        return new UiFeatureManager(this, uiFeatures, R.layout.activity_no_toolbar, travel.opas.client.ui.base.R.id.content_container);
    }

    @Override
    protected void onUiFeatureManagerCreated(@NonNull UiFeatureManager featureManager) {
        super.onUiFeatureManagerCreated(featureManager);
        // The loading placeholder is told that no action bar is shown, which matches the
        // toolbar-less layout.
        featureManager.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator() {
            @Override public boolean isActionBarDisplayed() { return false; }
        });
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> uiFeatures) {
        uiFeatures.add(new MainFeature());
    }


    @Override
    public void onBackPressed() {
        // Leaving with back is recorded as a denied purchase with a value of 0.
        StatisticHelper.onAdFreePurchase(this, "Denied", 0);
        super.onBackPressed();
    }

    /**
     * Supplies the activity's only fragment, built from the intent extra.
     */
    private class MainFeature extends AUiFeatureOneFragment {

        MainFeature() {
            super(13, false);
        }

        @Override
        protected Fragment createFragment() {
            // Reads the list stored by getLaunchIntent. Opening the activity without that extra
            // passes null here.
            return AdFreeFragmentKt.createAdFreeFragment(getIntent().getParcelableArrayListExtra("sku_details"));
        }

        @Override
        protected String getFragmentTag() {
            return "ad_free_fragment_tag";
        }

    }

}
