/*
 * Hosts AddLanguageFragment as the single UI feature of a feature-based activity. Callers build
 * the launch intent with getLaunchIntent, which stores the language and translation arrays as
 * extras; createFragment reads them back and passes them to the fragment. A back press goes to the
 * fragment first and falls back to the framework default only if the fragment does not consume it.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.R;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.language.AddLanguageFragment;

public class AddLanguageActivity extends ABaseUiFeatureFragmentActivity {
    /**
     * Both keys start with the class's toString(), which is "class " plus the qualified name, so
     * they cannot collide with extras defined by other classes.
     */
    private static final String EXTRA_LANGUAGES = AddLanguageActivity.class.toString() + "#LANGUAGES";
    private static final String EXTRA_TRANSLATIONS = AddLanguageActivity.class.toString() + "#TRANSLATIONS";

    public static Intent getLaunchIntent(Context context, String[] languages, String[] translations) {
        Intent i = new Intent(context, AddLanguageActivity.class);
        i.putExtra(EXTRA_LANGUAGES, languages);
        i.putExtra(EXTRA_TRANSLATIONS, translations);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setup_languages_title);
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> outUiFeatures) {
        outUiFeatures.add(new AddLanguageActivityMainFeature());
    }

    private class AddLanguageActivityMainFeature extends AUiFeatureOneFragment {
        public AddLanguageActivityMainFeature() {

            super(13, true);
        }

        @Override
        protected String getFragmentTag() {
            return AddLanguageFragment.FRAGMENT_TAG;
        }

        @Override
        protected Fragment createFragment() {
            Intent i = AddLanguageActivity.this.getIntent();
            // getStringArrayExtra returns null for a missing extra, and that null is passed on to
            // the fragment unchanged.
            return AddLanguageFragment.getInstance(i.getStringArrayExtra(EXTRA_LANGUAGES), i.getStringArrayExtra(EXTRA_TRANSLATIONS));
        }

        @Override
        public boolean onUiFeatureBackPressed() {

            boolean isHandled = false;

            // The fragment is looked up with the same tag the feature used to add it, so this
            // finds the instance that createFragment built.
            Fragment fragmentByTag = mUiFeatureManager.getActivity().getSupportFragmentManager()
                    .findFragmentByTag(getFragmentTag());

            if (fragmentByTag != null && fragmentByTag instanceof AddLanguageFragment) {
                AddLanguageFragment addLanguageFragment = (AddLanguageFragment) fragmentByTag;
                // The fragment's onBackPressed result decides whether the press counts as handled
                // here.
                isHandled = addLanguageFragment.onBackPressed();
            }

            if (!isHandled) {
                // Default handling runs only when no matching fragment is found or the fragment
                // declines the press.
                isHandled = super.onUiFeatureBackPressed();
            }

            return isHandled;
        }
    }
}
