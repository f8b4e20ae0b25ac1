/*
 * Publisher details screen that fills its layout from the publisher object once the parent
 * canister delivers data. onParentCanisterUpdated is called from PublisherFragment's listener. It
 * turns the data root into an MTG object and shows, for each non-null contact link, a button wired
 * to open that link. It also shows an about section when the best content has a non-empty
 * description. Every link helper first reveals the shared contacts block, so that block appears
 * only when at least one link is present, and this class only ever makes views visible.
 */
package travel.opas.client.ui.publisher.details;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContacts;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;

public class PublisherDetailsFragment extends PublisherFragment {

	/**
	 * Arguments key under which getInstance stores the canister feature id.
	 */
	private static final String EXTRA_ACTIVITY_CANISTER_FEATURE_ID = PublisherDetailsFragment.class.getName() + ".EXTRA_ACTIVITY_CANISTER_FEATURE_ID";

	/**
	 * Factory that passes the canister feature id through the fragment's arguments, which Android
	 * keeps when it recreates the fragment.
	 */
	public static PublisherDetailsFragment getInstance(final int canisterFeatureId) {
		final PublisherDetailsFragment instance = new PublisherDetailsFragment();
		final Bundle arguments = new Bundle();
		arguments.putInt(EXTRA_ACTIVITY_CANISTER_FEATURE_ID, canisterFeatureId);
		instance.setArguments(arguments);
		return instance;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// The layout is inflated only when no content view exists yet, and before super runs, so
		// the view is in place when the superclass registers the canister listeners that fill it.
		// It has no parent at inflation, hence the lint suppression.
		if (getContentView() == null) {
			setContentView(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_publisher_details, null));
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onParentCanisterUpdated(final DataRootCanister canister, final long token, final Bundle fetchExtras) {
		super.onParentCanisterUpdated(canister, token, fetchExtras);
		final FragmentActivity activity = getActivity();
		// Updates can arrive after the fragment has left its activity, and nothing is filled in
		// then.
		if (activity == null) {
			Log.e(LOG_TAG, "Context is detached");
			return;
		}
		// On an error nothing is filled in; any error toast comes from PublisherFragment's
		// listener.
		if (canister.getError() == null) {
			final IDataRoot dataRoot = canister.getData();
			final IMTGObject mtgObject = Models.ensureModel(dataRoot.getModel(), Model1_2.class).getMTGObject(dataRoot.getData(JsonElement.class));

			final IContacts contacts = mtgObject.getContacts();

			// The contacts block is touched only when at least one link is non-null; each link is
			// then enabled on its own, so any subset of buttons can show.
			if (contacts != null && (contacts.getWebSite() != null || contacts.getFacebook() != null || contacts.getGooglePlus() != null
					|| contacts.getInstagram() != null || contacts.getVK() != null || contacts.getYoutube() != null || contacts.getTwitter() != null)) {
				if (contacts.getWebSite() != null) {
					enableWebsite(contacts.getWebSite());
				}
				if (contacts.getFacebook() != null) {
					enableFacebook(contacts.getFacebook());
				}
				if (contacts.getTwitter() != null) {
					enableTwitter(contacts.getTwitter());
				}
				if (contacts.getGooglePlus() != null) {
					enableGooglePluse(contacts.getGooglePlus());
				}
				if (contacts.getInstagram() != null) {
					enableInstagram(contacts.getInstagram());
				}
				if (contacts.getVK() != null) {
					enableVK(contacts.getVK());
				}

				if (contacts.getYoutube() != null) {
					enableYouTube(contacts.getYoutube());
				}
			}
			// The about section is shown only for a non-null, non-empty description; a missing
			// content object is only logged.
			final IContent content = IMTGObjectUtils.findBestContent(mtgObject, activity, true);
			if (content != null) {
				final String description = content.getDescription();
				if (description != null && !description.isEmpty()) {
					enableAbout(description);
				}
			} else {
				Log.e(LOG_TAG, "The incoming item doens't have any content object");
			}
		}
	}

	/**
	 * Shows the shared contacts container; every link helper calls it, and repeat calls just set
	 * the same visibility.
	 */
	private void enableContacts() {
		final View view = getContentView().findViewById(R.id.publisher_details_contacts);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the website button and opens its URL with an ACTION_VIEW intent on click; if no app
	 * can handle the intent, a short error toast is shown instead.
	 */
	private void enableWebsite(final String url) {
		enableContacts();
		final View website = getContentView().findViewById(R.id.action_website);
		website.setVisibility(View.VISIBLE);
		website.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (final ActivityNotFoundException exc) {
					Toast.makeText(getActivity(), R.string.publisher_details_action_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Same pattern as enableWebsite, for the Facebook button.
	 */
	private void enableFacebook(final String url) {
		enableContacts();
		final View facebook = getContentView().findViewById(R.id.action_facebook);
		facebook.setVisibility(View.VISIBLE);
		facebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (final ActivityNotFoundException exc) {
					Toast.makeText(getActivity(), R.string.publisher_details_action_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Same pattern as enableWebsite, for the Twitter button.
	 */
	private void enableTwitter(final String url) {
		enableContacts();
		final View twitter = getContentView().findViewById(R.id.action_twitter);
		twitter.setVisibility(View.VISIBLE);
		twitter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (final ActivityNotFoundException exc) {
					Toast.makeText(getActivity(), R.string.publisher_details_action_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Same pattern as enableWebsite, for the Google Plus button.
	 */
	private void enableGooglePluse(final String url) {
		enableContacts();
		final View gplus = getContentView().findViewById(R.id.action_gplus);
		gplus.setVisibility(View.VISIBLE);
		gplus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (final ActivityNotFoundException exc) {
					Toast.makeText(getActivity(), R.string.publisher_details_action_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Same pattern as enableWebsite, for the Instagram button.
	 */
	private void enableInstagram(final String url) {
		enableContacts();
		final View instagram = getContentView().findViewById(R.id.action_instagram);
		instagram.setVisibility(View.VISIBLE);
		instagram.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (final ActivityNotFoundException exc) {
					Toast.makeText(getActivity(), R.string.publisher_details_action_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Same pattern as enableWebsite, for the VK button.
	 */
	private void enableVK(final String url) {
		enableContacts();
		final View vk = getContentView().findViewById(R.id.action_vk);
		vk.setVisibility(View.VISIBLE);
		vk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (final ActivityNotFoundException exc) {
					Toast.makeText(getActivity(), R.string.publisher_details_action_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Same pattern as enableWebsite, for the YouTube button.
	 */
	private void enableYouTube(final String url) {
		enableContacts();
		final View youtube = getContentView().findViewById(R.id.action_youtube);
		youtube.setVisibility(View.VISIBLE);
		youtube.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (final ActivityNotFoundException exc) {
					Toast.makeText(getActivity(), R.string.publisher_details_action_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Shows the about title and text; the description is passed through
	 * HtmlHelper.fromHtmlOrOriginal, and web URLs in it become clickable links.
	 */
	private void enableAbout(final String description) {
		final View parent = getContentView();
		View view = parent.findViewById(R.id.publisher_details_about_title);
		view.setVisibility(View.VISIBLE);

		final TextView about = (TextView) parent.findViewById(R.id.publisher_details_about);
		about.setVisibility(View.VISIBLE);
		about.setText(HtmlHelper.fromHtmlOrOriginal(description));
		HtmlHelper.linkify(about, Linkify.WEB_URLS);
	}

}
