/*
 * Hosts a single SetupLanguagesFragment, passing it the save-as-result flag and preselected codes.
 * It reports a screen view when started and finishes the feature on back press.
 */
package travel.opas.client.ui.feature.setup.languages;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;

public class UiFeatureSetupLanguages extends AUiFeatureOneFragment {
    private final Context mContext;
    private boolean mSaveAsActivityResult;
    private String[] mSelectedLanguages;

    /**
     * Creates feature.
     *
     * @param context Context.
     */
    public UiFeatureSetupLanguages(Context context, boolean saveAsActivityResult, String[] selectedLanguages) {
        super(2);
        mContext = context;
        mSaveAsActivityResult = saveAsActivityResult;
        mSelectedLanguages = selectedLanguages;
    }

    @Override
    public void onUiFeatureStart() {
        super.onUiFeatureStart();
        StatisticHelper.sendScreenView(mContext, R.string.ga_screen_language_setup);
    }

    @Override
    protected Fragment createFragment() {
        // Each fragment is built from the values captured in the constructor.
        return SetupLanguagesFragment.getInstance(mSaveAsActivityResult, mSelectedLanguages);
    }

    @Override
    public boolean onUiFeatureBackPressed() {
        // Back is always consumed by asking the feature to finish.
        notifyToFinish();
        return true;
    }

    @Override
    protected String getFragmentTag() {
        return "setup_languages_fragment";
    }
}
