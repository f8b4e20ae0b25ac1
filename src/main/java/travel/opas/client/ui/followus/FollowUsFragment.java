/*
 * Builds a screen whose header fades the toolbar as the content scrolls, shows the app version,
 * and has buttons that open feedback, a store page, a share chooser and several social pages
 * through intents. onCreateView creates the FadingToolbarHelper once and inflates the view from
 * it. onActivityCreated then adds a scroll listener that switches the title color and wraps the
 * same helper in a drawer connector, so onCreateView must run first. The connector's state is
 * written in onSaveInstanceState and read back from the bundle passed to its constructor. Every
 * click goes through one onClick switch keyed by view id, and statistics are sent only after a
 * first-choice launch succeeds.
 */
package travel.opas.client.ui.followus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.manuelpeinado.fadingactionbar.FadingActionBarHelperBase;
import com.manuelpeinado.fadingactionbar.FadingToolbarHelper;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.BaseFragmentActivity;
import travel.opas.client.ui.base.drawer.DrawerFadingActionbarConnector;
import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.Log;

public class FollowUsFragment extends Fragment implements View.OnClickListener{
	public static final String EXTRA_ACTIVITY_FEATURE_ID = "travel.opas.client.ui.followus.FollowUsFragment.EXTRA_ACTIVITY_FEATURE_ID";
	private static final String OPAS_APP_DOWNLOAD_URL = "https://sampleguide.example/app";
	private static final String OPAS_WEBSITE = "https://sampleguide.example";
	/**
	 * App deep link, launched only with the Facebook package set, so devices without that app fall
	 * back to OPAS_FACEBOOK.
	 */
	private static final String OPAS_FACEBOOK_APP = "fb://profile/100000000000000";
	private static final String OPAS_FACEBOOK = "https://www.facebook.com/SampleGuide";
	private static final String OPAS_TWITTER = "https://twitter.com/SampleGuide";
	private static final String OPAS_INSTAGRAM = "http://instagram.com/sampleguide";
	/**
	 * Launched with the foursquare package set; if that app is missing, OPAS_FOURSQUARE opens
	 * instead.
	 */
	private static final String OPAS_FOURSQUARE_APP = "http://m.foursquare.com/user?uid=10000000";
	private static final String OPAS_FOURSQUARE = "https://foursquare.com/sampleguide";
	private static final String OPAS_VKONTAKTE = "http://vk.com/public1000000";

	private static final String LOG_TAG = FollowUsFragment.class.getSimpleName();
	/**
	 * Created once in onCreateView and kept when the view is recreated; onActivityCreated uses it
	 * without a null check.
	 */
	private FadingToolbarHelper mFadingHelper;
	/**
	 * Built in onActivityCreated from mFadingHelper; onSaveInstanceState writes its state into the
	 * outgoing bundle.
	 */
	private DrawerFadingActionbarConnector mDrawerFadingActionbarConnector;
	
	/**
	 * Initialize a new fragment instance and configures args.
	 */
	public static FollowUsFragment newInstance(int activityFeatureId) {
		FollowUsFragment fragment = new FollowUsFragment();
		Bundle args = new Bundle();
		// Kept in the arguments bundle, which the framework restores when it recreates the
		// fragment through the no-arg constructor.
		args.putInt(EXTRA_ACTIVITY_FEATURE_ID, activityFeatureId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be a BaseFragmentActivity; any other host throws
		// ClassCastException here.
		BaseFragmentActivity activity = ((BaseFragmentActivity)getActivity());
		//by default
		activity.setTitleTextColor(getResources().getColor(R.color.text_color_primary_inverse));
		
		// The comparison is strict: with a trigger offset of 100 px, position 150 selects the
		// primary color, while position 100 keeps the inverse color.
		mFadingHelper.setOnScrollListener(new FadingActionBarHelperBase.onScrollListener() {
			@Override
			public void onScroll(int position) {
				//past the trigger offset use the primary title color, otherwise the inverse one
				if(position>getResources().getDimensionPixelOffset(R.dimen.fading_ab_title_color_trigger)) {
					((BaseFragmentActivity)getActivity()).setTitleTextColor(getResources().getColor(R.color.text_color_primary));
				} else {
					((BaseFragmentActivity)getActivity()).setTitleTextColor(getResources().getColor(R.color.text_color_primary_inverse));
				}
			}
		});
		
		// Receives savedInstanceState so drawer and toolbar state saved by onSaveInstanceState is
		// restored after recreation.
		mDrawerFadingActionbarConnector = new LocalDrawerFadingActionbarConnector(mFadingHelper, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this guard, a second onCreateView would rebuild the helper and call initToolbar
		// on the toolbar again.
		if(mFadingHelper==null) {
			FragmentActivity activity = getActivity();
			Toolbar toolbar = ((BaseFragmentActivity)getActivity()).getToolbar();
			// Passes the toolbar's current background drawable to the helper as the action bar
			// background, with the header and content layouts it stacks.
			mFadingHelper = (FadingToolbarHelper) new FadingToolbarHelper()
				.actionBarBackground(toolbar.getBackground())
				.headerLayout(R.layout.fragment_share_and_follow_header)
				.contentLayout(R.layout.fragment_share_and_follow_content);
			mFadingHelper.initToolbar(activity, toolbar);
		}
	    // No container is passed; the helper builds the header plus content hierarchy itself.
	    View rootView = mFadingHelper.createView(inflater, null);
		
	    TextView version = ((TextView)rootView.findViewById(R.id.follow_us_version_text));
	    // getFormattedAppVersion returns null when the package lookup fails, and TextView shows
	    // null as empty text.
	    version.setText(getFormattedAppVersion());
	    //setup handlers
	    rootView.findViewById(R.id.follow_us_feedback_button).setOnClickListener(this);
		//feedback
	    rootView.findViewById(R.id.follow_us_share_with_friends_button).setOnClickListener(this);
		//share with friends
	    rootView.findViewById(R.id.follow_us_rate_this_app_button).setOnClickListener(this);
		//google store
	    rootView.findViewById(R.id.follow_us_website_button).setOnClickListener(this);
		//website
	    rootView.findViewById(R.id.follow_us_facebook_button).setOnClickListener(this);
		//facebook
	    rootView.findViewById(R.id.follow_us_twitter_button).setOnClickListener(this);
		//twitter
	    
	    rootView.findViewById(R.id.follow_us_instagram_button).setOnClickListener(this);
		//insta
	    
	    rootView.findViewById(R.id.follow_us_foursquare_button).setOnClickListener(this);
		//foursquare
	    
	    rootView.findViewById(R.id.follow_us_vkontakte_button).setOnClickListener(this);
		//vkontakte
	    
		return rootView;
	}

	/**
	 * Saves the drawer/action bar connector state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Depends on onActivityCreated having already created the connector.
		mDrawerFadingActionbarConnector.toBundle(outState);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so each return to this screen is reported again.
		StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_follow_us);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	OpasApplication.watchRef( getActivity(),this);
	}
	/**
	 * Handles clicks on the feedback, rate, share and social channel buttons.
	 */
	@Override
	public void onClick(View v){
		FragmentActivity activity = getActivity();
		// A click can arrive while the fragment is detached; logging and returning avoids calls on
		// a null activity.
		if(activity==null) {
			Log.e(LOG_TAG,"Activity not attached, view click failed");
			return;
		}

		switch (v.getId()) {
		case R.id.follow_us_feedback_button:{
			UserVoiceHelper.startUserVoice(activity, null);
			StatisticHelper.onShareAppAndFollowUs(activity, "Feedback");//send to feedback to ga
		}break;
		case R.id.follow_us_rate_this_app_button:{
			String appPackageName = activity.getPackageName();
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				activity.startActivity(intent);
				StatisticHelper.onShareAppAndFollowUs(activity, "App Store");
			}catch(ActivityNotFoundException ex){
				//no market app, fall back to the web store page
				activity.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://play.google.com/store/apps/details?id="+appPackageName)));
			}
		}break;
		case R.id.follow_us_website_button:{
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_WEBSITE)));
				StatisticHelper.onShareAppAndFollowUs(activity, "Website");
			}catch(ActivityNotFoundException ex){
				// Fallback when no activity handles the website URL; it is launched outside the
				// try and is not reported.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_FOURSQUARE)));
			}
		}break;
		case R.id.follow_us_facebook_button:{
			//facebook://profile/{user_id}
			try{
				Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_FACEBOOK_APP));
				// setPackage restricts resolution to that one app, so its absence throws
				// ActivityNotFoundException and the web page opens instead.
				facebookIntent.setPackage("com.facebook.katana");
				activity.startActivity(facebookIntent);
				StatisticHelper.onShareAppAndFollowUs(activity, "Facebook");
			}catch(ActivityNotFoundException ex){
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_FACEBOOK)));
			}
		}break;
		case R.id.follow_us_share_with_friends_button:{
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			// The shared text is the localized message, a newline, then OPAS_APP_DOWNLOAD_URL.
			shareIntent.putExtra(Intent.EXTRA_TEXT, 
					activity.getString(R.string.follow_us_share_text)+"\n"+OPAS_APP_DOWNLOAD_URL);
			shareIntent.setType("text/plain");
			try{
				// The chooser lets the user pick any app that accepts text/plain ACTION_SEND; a
				// toast is shown if nothing can start.
				activity.startActivity(Intent.createChooser(shareIntent, 
						activity.getString(R.string.follow_us_share_with_friends_dialog_title)));
				
				StatisticHelper.onShareAppAndFollowUs(activity, "Share With Friend");
			}catch(ActivityNotFoundException ex){
				Toast.makeText(activity, R.string.toast_follow_us_action_error, Toast.LENGTH_SHORT).show();
			}
		}break;
		case R.id.follow_us_twitter_button:{
			try{
				// A plain web URL with no package restriction; failure shows a toast instead of
				// trying another address.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_TWITTER)));
				StatisticHelper.onShareAppAndFollowUs(activity, "Twitter");
			}catch(ActivityNotFoundException ex){
				Toast.makeText(activity, R.string.toast_follow_us_action_error, Toast.LENGTH_SHORT).show();
			}
		}break;
		case R.id.follow_us_instagram_button:{
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_INSTAGRAM)));
				StatisticHelper.onShareAppAndFollowUs(activity, "Instagram");
			}catch(ActivityNotFoundException ex){
				Toast.makeText(activity, R.string.toast_follow_us_action_error, Toast.LENGTH_SHORT).show();
			}
		}break;
		case R.id.follow_us_foursquare_button:{
			try{
				Intent foursquareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_FOURSQUARE_APP));
				// As with Facebook, the package restriction makes a missing app throw, which leads
				// to the web fallback below.
				foursquareIntent.setPackage("com.joelapenna.foursquared");
				activity.startActivity(foursquareIntent);
				StatisticHelper.onShareAppAndFollowUs(activity, "Foursquare");
			}catch(ActivityNotFoundException ex){
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_FOURSQUARE)));
			}
		}break;
		case R.id.follow_us_vkontakte_button:{
			try{
				// The fallback below opens OPAS_FOURSQUARE, is outside the try and is not
				// reported.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_VKONTAKTE)));
				StatisticHelper.onShareAppAndFollowUs(activity, "Vkontakte");
			}catch(ActivityNotFoundException ex){
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OPAS_FOURSQUARE)));
			}
		}break;

		default:
			// Any view registered with this listener that has no case here throws, so a new button
			// needs a matching case.
			throw new IllegalArgumentException("Unexpected view id="+v.getId());
		}
	}
	
	/**
	 * Formats versionName with R.string.format_about_version, or returns null if
	 * NameNotFoundException is thrown; the activity must be attached, as it is during
	 * onCreateView.
	 */
	private String getFormattedAppVersion(){
		String ver = null;
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			ver = getString(R.string.format_about_version, packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ver;
	}
	/**
	 * Sets the activity title to the app name while the drawer is open and to the follow-us title
	 * once it closes, after the base class has handled the event; the null checks cover callbacks
	 * that arrive after detach.
	 */
	private class LocalDrawerFadingActionbarConnector extends DrawerFadingActionbarConnector {
		public LocalDrawerFadingActionbarConnector(FadingToolbarHelper fadingActionBarHelper, Bundle savedInstanceState) {
			super(fadingActionBarHelper, savedInstanceState);
		}
		
		@Override
		public void onMenuDrawerOpen() {
			super.onMenuDrawerOpen();
			Activity activity = FollowUsFragment.this.getActivity();
			if(activity!=null) {
				activity.setTitle(R.string.app_name);
			}
		}
		
		@Override
		public void onMenuDrawerClose() {
			super.onMenuDrawerClose();
			Activity activity = FollowUsFragment.this.getActivity();
			if(activity!=null) {
				activity.setTitle(R.string.follow_us_title);
			}
		}
	}
}
