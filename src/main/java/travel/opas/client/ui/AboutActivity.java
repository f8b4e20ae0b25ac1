/*
 * Shows the app's About screen. onCreate loads the layout, fills in the installed version name
 * from PackageManager, and shows optional HTML info text when the current theme supplies an
 * aboutInfo string resource. It also installs a toolbar whose up arrow closes the screen. Screen
 * views are reported on each start, and back and up presses are logged as navigation events before
 * the screen closes.
 */
package travel.opas.client.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.BaseActivity;
import travel.opas.client.util.Log;

public class AboutActivity extends BaseActivity {
    private static final String LOG_TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate() called");
        super.onCreate(savedInstanceState);

        // set appropriate title to the actionbar
        setTitle(R.string.pref_about_title);

        setContentView(R.layout.activity_about);

        // display version in TextView
        final TextView appVersion = (TextView) findViewById(R.id.about_app_version);
        try {
            // getAppVersion throws NameNotFoundException if the package lookup fails; the version
            // view then keeps whatever text the layout gives it, and only a warning is logged.
            appVersion.setText(getString(R.string.format_about_version, getAppVersion()));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, e);
        }

        //display about info if exists
        final int infoStringId = getAppInfoStringId();
        // getAppInfoStringId returns -1 when the theme lacks aboutInfo, so this check skips the
        // info block. A resolved value whose resourceId is 0, meaning it is not a resource
        // reference, is skipped as well.
        if (infoStringId > 0) {
            TextView appInfo = (TextView) findViewById(R.id.info_fonts);
            appInfo.setText(Html.fromHtml(getString(infoStringId)));
            // Without LinkMovementMethod, links produced by Html.fromHtml would show as styled
            // text but would not respond to taps.
            appInfo.setMovementMethod(LinkMovementMethod.getInstance());
        }

        //set toolbar and actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The HOME_AS_UP option shows the up arrow, whose press reaches onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen view is sent on every onStart, so coming back to this screen from another
        // activity counts again.
        StatisticHelper.sendScreenView(this, R.string.ga_screen_about);
    }

    /**
     * Fetch the application version to display in About section
     */
    private String getAppVersion() throws PackageManager.NameNotFoundException {
        Log.v(LOG_TAG, "getAppVersion() called");
        PackageManager packageManager = getPackageManager();
        // Flags 0 ask for no optional package data; only versionName is read.
        PackageInfo info = packageManager.getPackageInfo(this.getPackageName(), 0);
        return info.versionName;
    }

    /**
     * @return resource id or {@code -1} if no id.
     */
    private int getAppInfoStringId() {
        TypedValue typedValue = new TypedValue();
        Theme currentTheme = getTheme();
        // Passing true for resolveRefs follows attribute references down to the final value, so
        // resourceId names the string itself rather than an intermediate attribute.
        if (currentTheme.resolveAttribute(R.attr.aboutInfo, typedValue, true)) {
            return typedValue.resourceId;
        }
        return -1;
    }

    @Override
    public void onBackPressed() {
        StatisticHelper.onNavigation(this, "Back");
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                StatisticHelper.onNavigation(this, "Up");
                // Up just finishes this activity, which returns to whatever launched it instead of
                // building a parent stack.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
