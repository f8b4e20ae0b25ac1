/*
 * Shows the quest user guide, an HTML string resource rendered in a WebView inside the toolbar
 * layout. The toolbar gets a white-tinted back arrow and a bright blue action bar. When launched
 * with a quest URI, the UUID and content language are taken from it, and an
 * OutdoorQuestPlaybackNotificationClient is connected for the activity's lifetime. onDestroy
 * disconnects that client if it is still connected and removes the icon tint. Both Up and Back are
 * reported to statistics.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.tellevik.core2.v1_2.UrisModel1_2;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.BaseActivity;
import travel.opas.client.ui.quest.outdoor.OutdoorQuestPlaybackNotificationClient;

public class QuestUserGuideActivity extends BaseActivity {

	private static final String LOG_TAG = QuestUserGuideActivity.class.getSimpleName();

	/**
	 * Unlike the other keys in this package, this one is prefixed with the simple class name.
	 */
	private static final String EXTRA_QUEST_URI = QuestUserGuideActivity.class.getSimpleName() + "#EXTRA_QUEST_URI";

	/**
	 * Held in a field so onDestroy can remove the color filter set in onCreate.
	 */
	private Drawable mUpIcon;
	private OutdoorQuestPlaybackNotificationClient mOutdoorQuestPlaybackNotificationClient;

	public static Intent getLaunchIntent(Context context, String questUri) {
		final Intent intent = new Intent(context, QuestUserGuideActivity.class);
		intent.putExtra(EXTRA_QUEST_URI, questUri);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.quest_user_guide_title);
		setContentView(R.layout.activity_toolbar);
		WebView webView = new WebView(this);
		((FrameLayout) findViewById(R.id.main_content)).addView(webView);
		// The HTML comes from a string resource with no base URL and is declared as UTF-8.
		webView.loadDataWithBaseURL(null, getString(R.string.quest_user_guide), "text/html; charset=utf-8", "UTF-8", null);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
		mUpIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
		if (mUpIcon != null) {
			// SRC_ATOP keeps the arrow's shape and paints it white. The filter is set on the
			// drawable returned by resources without mutate(), so onDestroy clears it again.
			mUpIcon.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
			toolbar.setNavigationIcon(mUpIcon);
		}
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bright_blue)));
			// Shows the home area, the Up arrow and the title together.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		}

		String questUri = getIntent().getStringExtra(EXTRA_QUEST_URI);
		if (questUri != null) {
			// first holds the object UUID and second the content language; both are passed to the
			// client below.
			Pair<String, String> uuidLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(Uri.parse(questUri));
			mOutdoorQuestPlaybackNotificationClient = new OutdoorQuestPlaybackNotificationClient(this, uuidLanguage.first, uuidLanguage.second, null, LOG_TAG);
			mOutdoorQuestPlaybackNotificationClient.connect();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		StatisticHelper.sendScreenView(this, R.string.ga_screen_quest_help);
	}

	@Override
	public void onBackPressed() {
		StatisticHelper.onNavigation(this, "Back");
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the white tint applied in onCreate.
		mUpIcon.setColorFilter(null);
		// The client is disconnected and cleared only when it reports being connected to the
		// playback service.
		if (mOutdoorQuestPlaybackNotificationClient != null && mOutdoorQuestPlaybackNotificationClient.isConnectedToPlaybackService()) {
			mOutdoorQuestPlaybackNotificationClient.disconnect();
			mOutdoorQuestPlaybackNotificationClient = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up finishes this activity instead of navigating to a parent, and it is logged as "Up"
		// apart from Back.
		case android.R.id.home:
			StatisticHelper.onNavigation(this, "Up");
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
