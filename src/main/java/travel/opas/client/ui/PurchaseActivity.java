/*
 * Shows the purchases screen. One UI feature places PurchaseFragment into main_content of the
 * toolbar layout. A canister fragment tagged "purchase_canister_fragment" holds the purchases list
 * canister. The activity gives fragments access to that canister through IPurchaseActivity: they
 * can add or remove a listener and ask whether the list is still loading. Google Analytics
 * activity start and stop are reported in onStart and onStop.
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
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.purchase.IPurchaseActivity;
import travel.opas.client.ui.purchase.PurchaseCanisterFragment;
import travel.opas.client.ui.purchase.PurchaseFragment;

public class PurchaseActivity extends ABaseUiFeatureFragmentActivity implements IPurchaseActivity {
    /**
     * Builds an explicit intent with no extras; the screen reads nothing from its launch intent.
     */
    public static Intent getIntent(Context context) {
        Intent i = new Intent(context, PurchaseActivity.class);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.purchases);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with reportActivityStart in onStart, so analytics always receives a matching
        // start and stop for each visible period.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        StatisticHelper.sendScreenView(this, R.string.ga_screen_purchases);
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> features) {
        // The manager inflates activity_toolbar and uses main_content as the container for feature
        // fragments.
        return new UiFeatureManager(this, features, R.layout.activity_toolbar, R.id.main_content);
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> features) {
        features.add(new HistoryActivityMainFeature());
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // This is the only tag createCanisterFragment accepts; the two must be kept in step.
        return new String[] { "purchase_canister_fragment" };
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String tag) {
        if ("purchase_canister_fragment".equals(tag)) {
            return PurchaseCanisterFragment.getInstance();
        }
        // Any tag other than the one from getCanisterFragmentTags fails with an unchecked
        // exception.
        throw new RuntimeException();
    }

    @Override
    public void addCanisterListener(ICanisterListener l) {
        // Listeners always attach to the purchases list canister inside the purchase canister
        // fragment; removeCanisterListener uses the same fragment tag and canister tag, so add and
        // remove match.
        addCanisterListener("purchase_canister_fragment", PurchaseCanisterFragment.CANISTER_TAG_PURCHASES_LIST, l);
    }

    @Override
    public void removeCanisterListener(ICanisterListener l) {
        removeCanisterListener("purchase_canister_fragment", PurchaseCanisterFragment.CANISTER_TAG_PURCHASES_LIST, l);
    }

    @Override
    public boolean isPurchaseLoading() {
        ICanister purchasesCanister = findCanister("purchase_canister_fragment", PurchaseCanisterFragment.CANISTER_TAG_PURCHASES_LIST);
        // When findCanister returns null, this reports not loading rather than failing.
        return purchasesCanister != null && purchasesCanister.isLoading();
    }

    /**
     * Feature that supplies PurchaseFragment under PurchaseFragment.FRAGMENT_TAG.
     */
    private class HistoryActivityMainFeature extends AUiFeatureOneFragment {

        public HistoryActivityMainFeature() {
            super(13, true);
        }

        @Override
        protected String getFragmentTag() {
            return PurchaseFragment.FRAGMENT_TAG;
        }

        @Override
        protected Fragment createFragment() {
            return PurchaseFragment.getInstance();
        }
    }
}
