/*
 * Shows the bundled open-source licenses page in a WebView under the app toolbar. It records a
 * screen view on each start and records whether the user left with Back or Up before closing.
 */
package travel.opas.client.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.BaseActivity;

public class OpenSourceLicensesActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.pref_open_source_license_title);

		setContentView(R.layout.activity_toolbar);

        // The WebView is built in code and added to the fragment_container of the shared toolbar
        // layout.
        WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/html/licenses.html");
        FrameLayout container = findViewById(R.id.fragment_container);
        container.addView(webView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // DISPLAY_HOME_AS_UP shows the Up arrow, which arrives as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
    }

    @Override
    protected void onStart() {
        super.onStart();

        StatisticHelper.sendScreenView(this, R.string.ga_screen_open_source_licenses);
    }

    @Override
    public void onBackPressed() {
        StatisticHelper.onNavigation(this, "Back");

        super.onBackPressed();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				StatisticHelper.onNavigation(this, "Up");

                // Up simply closes this screen instead of navigating to a parent activity.
                finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
