/*
 * Hosts the map screen used to pick a story location. It sets the title, enables up navigation and
 * reports a screen view on every start. Its single UI feature supplies UserStoryMapFragment under
 * a fixed tag.
 */
package travel.opas.client.ui.user.story;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;

public class UserStoryMapActivity extends ABaseUiFeatureFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupNavigateUp();
		setTitle(getString(R.string.user_story_map_title));
	}

	@Override
	protected void requestUiFeatures(List<IUiFeature> pRequestedFeatures) {
		pRequestedFeatures.add(new MainFeature());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sent in onStart rather than onCreate, so each return to the screen is counted.
		StatisticHelper.sendScreenView(this, R.string.ga_screen_user_stories_location_picker);
	}

	private class MainFeature extends AUiFeatureOneFragment {

		private String mFragmentTag = "user_story_map_fragment_tag";

		MainFeature() {
			super(13);
		}

		@Override
		protected String getFragmentTag() {
			return mFragmentTag;
		}

		@Override
		protected Fragment createFragment() {
			// The tag is fixed to the one case, so this returns the map fragment; null is reached
			// only for another tag value.
			switch (mFragmentTag) {
			case "user_story_map_fragment_tag":
				return UserStoryMapFragment.getInstance();
			}
			return null;
		}

	}
}
