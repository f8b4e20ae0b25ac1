/*
 * Shows a publisher's profile or details as one UI feature, choosing the fragment by a tag string
 * taken from saved state, then the intent, then a profile default. Data flows through a single
 * view model tag whose factory is built from the intent's UUID and language plus the preferred
 * languages. Listener and pager calls from the fragments all go to that view model. Up navigation
 * finishes an internal launch and opens the main activity in a new task for an external one.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.Arrays;
import java.util.LinkedList;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.ui.CanisterViewModel;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivityKt;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.publisher.details.IPublisherActivity;
import travel.opas.client.ui.publisher.details.PublisherDetailsFragment;
import travel.opas.client.ui.publisher.details.PublisherProfileFragment;
import travel.opas.client.ui.publisher.details.PublisherViewModel;
import travel.opas.client.ui.publisher.details.PublisherViewModelFactory;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class PublisherActivity extends ABaseUiFeatureFragmentActivityKt implements IPublisherActivity {
	private static final String LOG_TAG = PublisherActivity.class.getSimpleName();

	public static Intent getLaunchIntent(Context context, String mtgObjectUuid, String language) {
		Intent intent = new Intent(context, PublisherActivity.class);
		intent.putExtra("travel.opas.client.extra.UUID", mtgObjectUuid);
		intent.putExtra("travel.opas.client.extra.LANGUAGE", language);
		intent.putExtra(EXTRA_SELECTED_FRAGMENT_TAG, "travel.opas.client.ui.publisher.details.PublisherProfileFragment");
		intent.putExtra("extra_internal_view", true);
		return intent;
	}

	public static Intent getExternalLaunchIntent(Context context, String mtgObjectUuid, String language) {
		Intent intent = new Intent(context, PublisherActivity.class);
		intent.putExtra("travel.opas.client.extra.UUID", mtgObjectUuid);
		intent.putExtra("travel.opas.client.extra.LANGUAGE", language);
		intent.putExtra(EXTRA_SELECTED_FRAGMENT_TAG, "travel.opas.client.ui.publisher.details.PublisherProfileFragment");
		intent.putExtra("extra_internal_view", false);
		return intent;
	}

	protected final static String EXTRA_SELECTED_FRAGMENT_TAG = "travel.opas.client.ui.PublisherProfileActivity.EXTRA_SELECTED_FRAGMENT_TAG";


	private PublisherViewModelFactory mViewModelFactory = null;

	private String mSelectedFragmentTag = "travel.opas.client.ui.publisher.details.PublisherProfileFragment";
	private boolean mInternalView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Saved state wins over the intent, so after recreation the same fragment is shown;
		// onSaveInstanceState writes the tag back under the same key.
		if (savedInstanceState != null)
			mSelectedFragmentTag = savedInstanceState.getString(EXTRA_SELECTED_FRAGMENT_TAG);
		else
			mSelectedFragmentTag = getIntent().getStringExtra(EXTRA_SELECTED_FRAGMENT_TAG);
		// Both sources can yield null, for example an intent built without the tag extra, so the
		// profile tag is the fallback.
		if (mSelectedFragmentTag == null)
			mSelectedFragmentTag = "travel.opas.client.ui.publisher.details.PublisherProfileFragment";
		// The tag is settled before super.onCreate because MainFeature's getFragmentTag and
		// createFragment read it.
		super.onCreate(savedInstanceState);
		// A missing extra counts as an internal launch, as in the subclass's launch intent, which
		// does not set it.
		mInternalView = getIntent().getBooleanExtra("extra_internal_view", true);
		setTitle(R.string.publisher_profile_title);
		setTitleTextColor(ContextCompat.getColor(this, R.color.text_color_primary));
		setupNavigateUp();
	}

	@Override
	protected UiFeatureManager createUiManager(@NonNull LinkedList<IUiFeature> features) {
		return new UiFeatureManager(this, features,R.layout.activity_translucent_toolbar , R.id.fragment_container);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_SELECTED_FRAGMENT_TAG, mSelectedFragmentTag);
	}

	private class MainFeature extends AUiFeatureOneFragment {
		MainFeature() {
			super(13, false);
		}

		@Override
		protected String getFragmentTag() {
			return mSelectedFragmentTag;
		}

		@Override
		protected Fragment createFragment() {
			if (mSelectedFragmentTag.equals("travel.opas.client.ui.publisher.details.PublisherProfileFragment"))
				return PublisherProfileFragment.getInstance(6);
			else if (mSelectedFragmentTag.equals("travel.opas.client.ui.publisher.details.PublisherDetailsFragment"))
				return PublisherDetailsFragment.getInstance(6);
			else
				throw new RuntimeException("Unexpected selected fragment tag value " + mSelectedFragmentTag);
		}

		@Override
		public boolean onUiFeatureBackPressed() {
			StatisticHelper.onNavigation(getContext(), "Back");
			return super.onUiFeatureBackPressed();
		}

		@Override
		public boolean onUiFeatureHomeButtonPressed() {
			StatisticHelper.onNavigation(getContext(), "Up");
			// External launches start the main activity in a new task and leave this activity in
			// place; both branches report the press as handled.
			if (! mInternalView) {
				Intent i = new Intent(PublisherActivity.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return true;
			} else {
				finish();
				return true;
			}
		}
	}

	@Override
	protected void requestUiFeatures(@NonNull LinkedList<IUiFeature> features) {
		features.add(new MainFeature());
	}

	@NonNull
	@Override
	public String[] getViewModelTags() {
		return new String[] {"publisher_view_model"};
	}

	@NonNull
	@Override
	public ViewModelProvider.Factory getViewModelFactory(@NonNull String tag){
		return getFactory();
	}

	@NonNull
	@Override
	public <T extends CanisterViewModel> Class<T> getViewModelClass(@NonNull String tag) {
		// Every tag maps to PublisherViewModel; the cast to the caller's type parameter is
		// unchecked.
		return (Class<T>)PublisherViewModel.class;
	}

	@Override
	public void addCanisterListener(@NonNull ICanisterListener canisterListener) {
		getViewModel("publisher_view_model")
				.addCanisterListener("CANISTER_TAG_MTG_OBJECT",canisterListener);
	}

	@Override
	public void removeCanisterListener(@NonNull ICanisterListener canisterListener) {
		getViewModel("publisher_view_model")
				.removeCanisterListener("CANISTER_TAG_MTG_OBJECT",canisterListener);
	}

	@Override
	public void addChildrenListener(@NonNull ICanisterListener canisterListener) {
		getViewModel("publisher_view_model")
				.addCanisterListener("CANISTER_TAG_MTG_OBJECT_CHILDREN",canisterListener);
	}

	@Override
	public void removeChildrenListener(@NonNull ICanisterListener canisterListener) {
		getViewModel("publisher_view_model")
				.removeCanisterListener("CANISTER_TAG_MTG_OBJECT_CHILDREN",canisterListener);
	}

	@NonNull
	@Override
	public IPager getChildrenPager() {
		// The view model is handed out directly as the pager, so the class from getViewModelClass
		// must implement IPager.
		return (IPager)getViewModel("publisher_view_model");
	}
	


	@Override protected void onStart() {
		super.onStart();
		Log.v(LOG_TAG, "onStart()");
		StatisticHelper.sendScreenView(this, R.string.ga_screen_publisher);
	}

	protected void setupNavigateUp() {
		Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The system up handling is tried first; only when it reports false does the
					// click go to the current feature, cast to AUiFeatureOneFragment, the type of
					// the one feature requested.
					if (!onNavigateUp()) {
						((AUiFeatureOneFragment)getCurrentFeature()).onUiFeatureHomeButtonPressed();
					}
				}
			});
		}
	}

	/**
	 * The factory is built once, on the first call where the UUID extra is present, and reused
	 * after that.
	 */
	private PublisherViewModelFactory getFactory(){
		Intent intent = getIntent();
		String lang = intent.getStringExtra("travel.opas.client.extra.LANGUAGE");
		String uuid = intent.getStringExtra("travel.opas.client.extra.UUID");

		if(mViewModelFactory==null && uuid!=null) {

			// For preferred languages ["en","de"], a requested "fr" gives ["en","de","fr"] while
			// "de" leaves the array as it is; a null language leaves the preferred list unchanged
			// and is passed on as null.
			String[] langs = PreferencesHelper.getInstance(this).getLanguages();
			if(lang!=null) {
				boolean found = false;
				for (String ll: langs) {
					if (lang.equals(ll)) {
						found = true;
						break;
					}
				}
				// Append the requested language when it's not among the preferred ones
				if (!found) {
					String[] newLangs = Arrays.copyOf(langs, langs.length + 1);
					newLangs[langs.length] = lang;
					langs = newLangs;
				}
			}
			mViewModelFactory = new PublisherViewModelFactory(uuid,lang,langs);
		}
		return mViewModelFactory;
	}
}
