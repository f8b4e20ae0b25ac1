/*
 * Hosts the CMS invitation screen. It shows one feature with WelcomeToCMSFragment in a
 * content-only layout and a progress view without an action bar. One canister fragment,
 * WelcomeToCMSBackgroundFragment, performs the invite. inviteContentProvider packs the email and
 * language into a nested Bundle and starts background task 1 with it. A screen view statistic is
 * sent on every onStart.
 */
package travel.opas.client.ui.user.story.welcometocms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.background.ABackgroundTaskActivity;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;

public class WelcomeToCMSActivity extends ABackgroundTaskActivity implements IWelcomeToCMSActivity {

	@NonNull
	public static Intent getLaunchIntent(@NonNull Context context) {
		return new Intent(context, WelcomeToCMSActivity.class);
	}

	@Override
	protected void onStart() {
		super.onStart();
		StatisticHelper.sendScreenView(this, R.string.ga_screen_user_stories_cms_invitation);
	}

	@Override
	protected UiFeatureManager createUiManager(List<IUiFeature> features) {
		return new UiFeatureManager(this, features, R.layout.activity_content_only, R.id.container);
	}

	@Override
	protected void onUiFeatureManagerCreated(UiFeatureManager manager) {
		super.onUiFeatureManagerCreated(manager);
		manager.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator() {
			@Override
			public boolean isActionBarDisplayed() {
				return false;
			}
		});
	}

	@Override
	protected void requestUiFeatures(List<IUiFeature> features) {
		features.add(new WelcomeToCMSMainFeature());
	}

	@Override
	protected String[] getCanisterFragmentTags() {
		return new String[] {
				"welcome_to_cms_background_fragment_tag"
		};
	}

	@Override
	protected ICanisterFragment createCanisterFragment(@NonNull String fragmentTag) {
		// Must match the tag returned by getCanisterFragmentTags; any other tag yields null.
		switch (fragmentTag) {
			case "welcome_to_cms_background_fragment_tag":
				return new WelcomeToCMSBackgroundFragment();
			default:
				return null;
		}
	}

	public void inviteContentProvider(String email, String language) {
		Bundle b = new Bundle();

		Bundle params = new Bundle();
		// These keys must match those read in ContentProviderInviteTask.doInBackground, which
		// looks them up under "extra_key_params".
		params.putString("WelcomeToCMSBackgroundFragment#EXTRA_EMAIL", email);
		params.putString("WelcomeToCMSBackgroundFragment#EXTRA_LANGUAGE", language);
		b.putParcelable("extra_key_params", params);

		// Tag 1 is the only tag WelcomeToCMSBackgroundFragment.execute accepts; any other returns
		// false.
		executeBackgroundTask(1, b);
	}

	private class WelcomeToCMSMainFeature extends AUiFeatureOneFragment {
		WelcomeToCMSMainFeature() {
			super(13);
		}

		@Override
		protected String getFragmentTag() {
			return WelcomeToCMSFragment.FRAGMENT_TAG;
		}

		@Override
		protected Fragment createFragment() {
			return WelcomeToCMSFragment.getInstance();
		}

	}
}
