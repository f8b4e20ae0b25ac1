package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import travel.opas.client.R;
import travel.opas.client.util.PreferencesHelper;

/** Jobs 37 and 43: the settings screen, and the about and licences screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @org.junit.Before
    public void setUp() {
        travel.opas.client.app.TestDevice.prepare();
    }

    @Test
    public void aSettingChangedOnTheScreenIsReadBackByTheCodeThatUsesIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        boolean metric = PreferencesHelper.getInstance(settings).isMetricUnitsSystem();

        click(settings, R.string.pref_distance_units_title);

        assertNotEquals(metric, PreferencesHelper.getInstance(settings).isMetricUnitsSystem());
        assertEquals(settings.getString(metric ? R.string.pref_distance_units_summary_imperial : R.string.pref_distance_units_summary_metric),
                String.valueOf(preference(settings, R.string.pref_distance_units_title).getSummary()));
    }

    @Test
    public void aboutAndLicencesOpenFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get();

        click(settings, R.string.pref_about_title);
        Intent about = shadowOf(settings).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) aboutActivity.findViewById(R.id.about_app_version)).getText().toString().startsWith("Version "));

        click(settings, R.string.pref_open_source_license_title);
        Intent licences = shadowOf(settings).getNextStartedActivity();
        OpenSourceLicensesActivity licencesActivity = Robolectric.buildActivity(OpenSourceLicensesActivity.class, licences).setup().get();
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) licencesActivity.findViewById(R.id.fragment_container)).getChildAt(0);
        assertEquals("file:///android_asset/html/licenses.html", shadowOf(page).getLastLoadedUrl());
    }

    static void click(Activity settings, int titleId) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference(settings, titleId)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + settings.getString(titleId));
    }

    static Preference preference(Activity settings, int titleId) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && settings.getString(titleId).contentEquals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        return null;
    }
}
