/*
 * Opens the settings activity under Robolectric with native graphics, so rows get real sizes and
 * window positions, and checks it the way a user sees it. scrollTo pages through the drawn list
 * from the top and records the rows fully visible below the toolbar; click taps such a row and
 * lets the main looper run. One test flips two preferences, then reads them back through
 * PreferencesHelper and through a second settings screen. The other follows the about and licences
 * entries to the activities they start.
 */
package travel.opas.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import travel.opas.client.R;
import travel.opas.client.app.Screen;
import travel.opas.client.util.PreferencesHelper;

/** The settings screen, and the about and licences screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @org.junit.Before
    public void setUp() {
        travel.opas.client.app.TestDevice.prepare();
    }

    @Test
    public void aSettingChangedOnTheScreenIsReadBackByTheCodeThatUsesIt() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        Screen.writePng(Screen.draw(settings), "settings");
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        assertEquals(settings.getString(R.string.settings), String.valueOf(toolbar.getTitle()));
        // A navigation icon and a nonzero height show the toolbar was laid out, which shownWhole
        // relies on for its top edge.
        assertTrue(toolbar.getNavigationIcon() != null && toolbar.getHeight() > 0);
        // Titles of all adapter items. As a Set, duplicates count once and order is ignored by
        // equals, matching how scrollTo collects what it saw.
        Set<String> entries = new LinkedHashSet<>();
        for (int i = 0; i < list(settings).getAdapter().getCount(); i++) {
            entries.add(String.valueOf(((Preference) list(settings).getAdapter().getItem(i)).getTitle()));
        }
        Set<String> shown = new LinkedHashSet<>();
        // A null title matches no row, so scrollTo pages to the end. Equality then means every
        // preference's title showed up as the first text of a wholly visible row, and nothing else
        // did.
        scrollTo(settings, null, shown);
        assertEquals(entries, shown);
        // Read before the taps so the assertions can demand the opposite value whatever the
        // starting state was.
        boolean metric = PreferencesHelper.getInstance(settings).isMetricUnitsSystem();
        boolean streaming = PreferencesHelper.getInstance(settings).isAudioStreaming();

        click(settings, R.string.pref_distance_units_title);
        click(settings, R.string.pref_audio_streaming_title);

        assertNotEquals(metric, PreferencesHelper.getInstance(settings).isMetricUnitsSystem());
        assertNotEquals(streaming, PreferencesHelper.getInstance(settings).isAudioStreaming());
        // A new screen rebuilds its list from stored preferences, so its summary and checkbox show
        // whether the change was saved, not just held by the first screen's views.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getIntent(settings)).setup().get();
        // If metric was true before the tap, the summary must now read the imperial text, and the
        // other way round.
        assertEquals(again.getString(metric ? R.string.pref_distance_units_summary_imperial : R.string.pref_distance_units_summary_metric),
                String.valueOf(preference(again, R.string.pref_distance_units_title).getSummary()));
        assertEquals(!streaming, ((CheckBoxPreference) preference(again, R.string.pref_audio_streaming_title)).isChecked());
    }

    @Test
    public void aboutAndLicencesOpenFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get();

        click(settings, R.string.pref_about_title);
        // Robolectric only records the started intent, so the test builds the about activity from
        // it itself.
        Intent about = shadowOf(settings).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) aboutActivity.findViewById(R.id.about_app_version)).getText().toString().startsWith("Version "));

        click(settings, R.string.pref_open_source_license_title);
        Intent licences = shadowOf(settings).getNextStartedActivity();
        OpenSourceLicensesActivity licencesActivity = Robolectric.buildActivity(OpenSourceLicensesActivity.class, licences).setup().get();
        // The licences screen's web view is the first child of the fragment container; the shadow
        // reports the last loaded URL without rendering the page.
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) licencesActivity.findViewById(R.id.fragment_container)).getChildAt(0);
        assertEquals("file:///android_asset/html/licenses.html", shadowOf(page).getLastLoadedUrl());
    }

    /** Taps the preference's row where the screen draws it, scrolling the list to it as a user does. */
    static void click(Activity settings, int titleId) {
        // A throwaway set is passed because only the returned row matters here.
        View row = scrollTo(settings, settings.getString(titleId), new LinkedHashSet<>());
        // Null means no wholly visible row held the title before the list could scroll no further
        // or 100 steps were used.
        if (row == null) {
            throw new AssertionError("no row " + settings.getString(titleId) + " shown under the toolbar");
        }
        Screen.tap(settings, row);
        // One second of looper time lets the click's handlers, preference writes and activity
        // starts run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Scrolls the drawn list from its top as a user does, adding the first text of each row shown
     * whole under the toolbar to seen, until the row showing the title (returned) or the end.
     */
    private static View scrollTo(Activity settings, String title, Set<String> seen) {
        ListView list = list(settings);
        // Starting from the top on each call keeps the order of seen rows the same; idle lets the
        // selection apply before the first draw.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // At most 100 steps, so a list that never reports its end cannot loop forever.
        for (int step = 0; step < 100; step++) {
            Screen.draw(settings);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Rows without text are skipped, since they have no first text to record or
                // compare.
                if (shownWhole(settings, row) && !Screen.texts(row).isEmpty()) {
                    seen.add(Screen.texts(row).get(0));
                    if (Screen.texts(row).contains(title)) {
                        return row;
                    }
                }
            }
            // canScrollList(1) turns false once the list cannot move further down, which ends the
            // scan.
            if (!list.canScrollList(1)) {
                break;
            }
            // A third of the visible height per step makes consecutive passes overlap.
            list.scrollListBy(list.getHeight() / 3);
        }
        return null;
    }

    /**
     * Compares window coordinates: the row must be shown with a height, its top at or below the
     * toolbar's bottom, and its bottom within the decor view. With a toolbar at y 24 and 56 high,
     * the top must be at least 80; a 120-high row at y 1900 in a 2000-high window fails.
     */
    private static boolean shownWhole(Activity settings, View row) {
        int[] at = new int[2];
        int[] bar = new int[2];
        View toolbar = settings.findViewById(R.id.toolbar);
        row.getLocationInWindow(at);
        toolbar.getLocationInWindow(bar);
        View decor = settings.getWindow().getDecorView();
        return row.isShown() && row.getHeight() > 0 && at[1] >= bar[1] + toolbar.getHeight() && at[1] + row.getHeight() <= decor.getHeight();
    }

    private static ListView list(Activity settings) {
        return settings.findViewById(android.R.id.list);
    }

    /**
     * Searches the adapter's items rather than drawn rows, so it finds preferences that are off
     * screen; it returns null when no title matches.
     */
    static Preference preference(Activity settings, int titleId) {
        ListView list = list(settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && settings.getString(titleId).contentEquals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        return null;
    }
}
