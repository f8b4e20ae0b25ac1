/*
 * Opens the language setup screen in one of two modes. getLaunchIntentToSelectLanguage tags the
 * intent with a fixed action and passes the languages already chosen.
 * getLaunchIntentToChangeLanguages sends a plain intent. requestUiFeatures reads the intent and
 * adds a single UiFeatureSetupLanguages feature, which it builds from the mode flag and the
 * language array.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.feature.setup.languages.UiFeatureSetupLanguages;

public class LanguagesActivity extends ABaseUiFeatureFragmentActivity {
    public static String INTENT_ACTION_GET_SELECTED_LANGUAGE = "get_selected_languages";
    public static String EXTRA_SELECTED_LANGUAGES = "extra_selected_languages";

    public static Intent getLaunchIntentToSelectLanguage(Context context, String[] selectedLanguages){
        Intent intent = new Intent(context, LanguagesActivity.class);
        intent.setAction(INTENT_ACTION_GET_SELECTED_LANGUAGE);
        intent.putExtra(EXTRA_SELECTED_LANGUAGES, selectedLanguages);
        return intent;
    }

    public static Intent getLaunchIntentToChangeLanguages(Context context) {
        return new Intent(context, LanguagesActivity.class);
    }


    @Override
    protected void requestUiFeatures(List<IUiFeature> output) {
        Intent intent = getIntent();
        // A missing intent or a missing extra leaves a null action or array, so the feature is
        // built in change mode and may receive null languages.
        String action = intent != null ? intent.getAction() : null;
        String[] selectedLanguages = intent != null ? intent.getStringArrayExtra(EXTRA_SELECTED_LANGUAGES) : null;

        // Selection mode is on only when the action equals the constant exactly. Any other action,
        // or none, gives false.
        output.add(new UiFeatureSetupLanguages(this, action != null
                && action.equals(INTENT_ACTION_GET_SELECTED_LANGUAGE), selectedLanguages));
    }
}
