/*
 * Shows the user's history list: one UI feature places HistoryFragment in a toolbar layout, and a
 * single view model, created through HistoryListViewModelFactory, holds the history canister.
 * Fragments reach that canister through this activity's listener and loading methods, which all
 * address it by the same view-model tag and canister tag. Start and stop are reported to Google
 * Analytics, and start also sends a history screen view.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.LinkedList;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.ui.CanisterViewModel;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivityKt;
import travel.opas.client.ui.history.HistoryFragment;
import travel.opas.client.ui.history.HistoryListViewModel;
import travel.opas.client.ui.history.HistoryListViewModelFactory;
import travel.opas.client.ui.history.IHistoryActivity;

public class HistoryActivity extends ABaseUiFeatureFragmentActivityKt implements IHistoryActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, HistoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.history);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with reportActivityStart in onStart, so analytics sees each visible period of the
        // screen.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        StatisticHelper.sendScreenView(this, R.string.ga_screen_history);
    }

    @Override
    protected void requestUiFeatures(LinkedList<IUiFeature> features) {
        features.add(new HistoryActivityMainFeature());
    }

    @Override
    protected UiFeatureManager createUiManager(LinkedList<IUiFeature> features) {
        return new UiFeatureManager(this, features, R.layout.activity_toolbar, R.id.Root);
    }

    @Override
    public String[] getViewModelTags() {
        // Only one view model is used, so getViewModelClass and getViewModelFactory ignore their
        // tag argument.
        return new String[] {"history_list_view_model_tag"};
    }

    @Override
    public <T extends CanisterViewModel> Class<T> getViewModelClass(String tag) {
        // The double cast turns the concrete class into the caller's generic type parameter.
        return (Class<T>) (Class) HistoryListViewModel.class;
    }

    @Override
    public ViewModelProvider.Factory getViewModelFactory(String tag) {
        return new HistoryListViewModelFactory();
    }

    @Override
    public void addCanisterListener(ICanisterListener canisterListener) {
        // Listeners are attached to the history canister inside the view model registered under
        // the single tag.
        getViewModel("history_list_view_model_tag").addCanisterListener("history_list_canister_tag", canisterListener);
    }

    @Override
    public void removeCanisterListener(ICanisterListener canisterListener) {
        getViewModel("history_list_view_model_tag").removeCanisterListener("history_list_canister_tag", canisterListener);
    }

    @Override
    public boolean isHistoryLoading() {
        // Reports whether the history canister is loading.
        return getViewModel("history_list_view_model_tag").isLoading("history_list_canister_tag");
    }

    private static class HistoryActivityMainFeature extends AUiFeatureOneFragment {

        HistoryActivityMainFeature() {
            // Uses feature id 13, the same id that FreeWalkingActivity's feature uses.
            super(13, true);
        }

        @Override
        protected String getFragmentTag() {
            return HistoryFragment.FRAGMENT_TAG;
        }

        @Override
        protected Fragment createFragment() {
            return HistoryFragment.getInstance();
        }

        @Override
        public boolean onUiFeatureBackPressed() {
            FragmentManager fragmentManager = mUiFeatureManager.getActivity().getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(getFragmentTag());
            // The back press is first offered to HistoryFragment. If the fragment is missing or
            // does not consume it, the default feature handling decides.
            return (fragment instanceof HistoryFragment && ((HistoryFragment) fragment).onBackPressed()) || super.onUiFeatureBackPressed();
        }
    }
}
