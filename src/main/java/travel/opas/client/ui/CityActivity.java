/*
 * Shows a single city whose content URI arrives as a string extra. onCreate records the object
 * uuid from that URI through CrashlyticsKeys. createCanisterFragment builds a CityCanisterFragment
 * only when the URI matches and yields a uuid; it also passes along the language list saved in
 * preferences. The single feature hosts CityFragment without adding it to the back stack path used
 * by the other screens. It uses a progress placeholder that shows no action bar. ICityActivity
 * callers add and remove listeners on the city canister, ask whether the launch was internal, and
 * can restart the activity with its original intent.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.data.mtg.object.CityCanisterFragment;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.statistic.fabric.CrashlyticsKeys;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.city.CityFragment;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;
import travel.opas.client.ui.ta.ICityActivity;
import travel.opas.client.util.PreferencesHelper;

public class CityActivity extends ABaseUiFeatureFragmentActivity implements ICityActivity {

    /**
     * Read from "extra_internal_view", defaulting to true. getLaunchIntent never sets that extra,
     * so launches made through it count as internal.
     */
    private boolean mIsInternalLaunch;

    public static Intent getLaunchIntent(Context context, String cityUriString) {
        Intent i = new Intent(context, CityActivity.class);
        i.putExtra("travel.opas.client.extra.EXTRA_CONTENT_URI", cityUriString);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate, so isInternalLaunch already returns the intent's
        // value during base-class setup.
        mIsInternalLaunch = getIntent().getBooleanExtra("extra_internal_view", true);
        super.onCreate(savedInstanceState);

        String uri = getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI");
        if (uri != null) {
            Pair<String, String> contentInfo = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(Uri.parse(uri));
            // The pair's first element is the object uuid; the second, the content language, is
            // not used here.
            CrashlyticsKeys.setLastOpenedMtgObjectUuid(contentInfo.first);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(this, R.string.ga_string_city);
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        return new String[]{"city_canister_fragment"};
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String type) {
        ICanisterFragment canisterFragment = null;

        if ("city_canister_fragment".equals(type)) {
            String uriString = getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI");

            if (uriString != null) {
                Uri cityUri = Uri.parse(uriString);

                // Only URIs that sUriMatcher maps to 13 produce a canister. For any other URI,
                // including a missing extra or a missing uuid, this method returns null.
                if (cityUri != null && Model1_2.sUriMatcher.match(cityUri) == 13) {
                    Pair<String, String> contentInfo = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(cityUri);
                    String objectUuid = contentInfo.first;

                    if (objectUuid != null) {
                        // The languages from preferences are handed to the canister fragment
                        // together with the uuid.
                        String[] languages = PreferencesHelper.getInstance(this).getLanguages();
                        canisterFragment = CityCanisterFragment.getInstance(objectUuid, languages);
                    }
                }
            }
        }

        return canisterFragment;
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> outUiFeatures) {
        outUiFeatures.add(new DetailsFeature());
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> uiFeatures) {
        return new UiFeatureManager(this, uiFeatures, R.layout.activity_outdoor_quest, 2131362091);
    }

    @Override
    protected void onUiFeatureManagerCreated(UiFeatureManager uiFeatureManager) {
        super.onUiFeatureManagerCreated(uiFeatureManager);

        // A custom progress fragment creator is used so the default progress screen is shown
        // without an action bar.
        uiFeatureManager.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator() {

            @Override
            public boolean isActionBarDisplayed() {
                return false;
            }
        });
    }

    @Override
    protected void onAddCanisterListeners() {
        super.onAddCanisterListeners();
    }

    @Override
    protected void onRemoveCanisterListeners() {
        super.onRemoveCanisterListeners();
    }

    @Override
    public void addCityCanisterListener(ICanisterListener canisterListener) {
        // The fragment tag and the literal canister tag together select the city canister. The
        // same pair is used in removeCityCanisterListener.
        addCanisterListener("city_canister_fragment", "CANISTER_TAG_CITY", canisterListener);
    }

    @Override
    public void removeCityCanisterListener(ICanisterListener canisterListener) {
        removeCanisterListener("city_canister_fragment", "CANISTER_TAG_CITY", canisterListener);
    }

    @Override
    public boolean isInternalLaunch() {
        return mIsInternalLaunch;
    }

    @Override
    public void restartActivity() {
        // Starting with getIntent() keeps the URI and internal-launch extras. The finish that
        // follows removes the old instance, leaving only the new one.
        startActivity(getIntent());
        finish();
    }

    private class DetailsFeature extends AUiFeatureOneFragment {
        public DetailsFeature() {
            // The false second argument is the difference from the sibling activities' main
            // features, which pass true.
            super(13, false);

        }

        @Override
        protected Fragment createFragment() {
            return CityFragment.getInstance();
        }

        @Override
        protected String getFragmentTag() {
            return "city_fragment";
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            // Back is logged as a navigation event before the default back handling runs.
            StatisticHelper.onNavigation(CityActivity.this, "Back");
            return super.onUiFeatureBackPressed();
        }
    }
}
