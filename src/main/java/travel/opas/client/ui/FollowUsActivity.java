/*
 * Shows the Follow Us screen as a single UI feature that holds FollowUsFragment. It uses a drawer
 * layout with a translucent toolbar and up navigation. Analytics activity start and stop, plus a
 * screen view, are reported in onStart and onStop.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.followus.FollowUsFragment;
import travel.opas.client.util.Log;

public class FollowUsActivity extends ABaseUiFeatureFragmentActivity {

    private static final String LOG_TAG = FollowUsActivity.class.getSimpleName();

    public static Intent getIntent(Context context) {
        return new Intent(context, FollowUsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate() called");
        // The translucent-toolbar drawer layout is chosen before super.onCreate runs, while the
        // title and up navigation are set only after it returns.
        setCustomLayout(R.layout.activity_drawer_translucent_toolbar);
        super.onCreate(savedInstanceState);
        setTitle(R.string.follow_us_title);
        setupNavigateUp();
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> uiFeatures) {
        // Passes -1 where the sibling activities pass a layout resource, since this activity's
        // layout comes from setCustomLayout in onCreate.
        return new UiFeatureManager(this, uiFeatures, -1, 2131362091);
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> outUiFeatures) {
        outUiFeatures.add(new MainFeature());
    }

    private class MainFeature extends AUiFeatureOneFragment {
        public MainFeature() {
            // Uses the one-argument constructor, unlike the sibling features, which also pass a
            // boolean.
            super(13);
        }

        @Override
        protected Fragment createFragment() {
            // The fragment receives the same value 13 that the feature passes to its constructor.
            return FollowUsFragment.newInstance(13);
        }

        @Override
        protected String getFragmentTag() {
            return "travel.opas.client.ui.followus.FollowUsFragment";
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "onStart()");
        // Paired with reportActivityStop in onStop; the screen view is sent again on every start.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        StatisticHelper.sendScreenView(this, R.string.ga_screen_follow_us);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "onStop()");
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
