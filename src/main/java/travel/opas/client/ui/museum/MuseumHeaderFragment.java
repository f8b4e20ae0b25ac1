/*
 * Builds the museum header: a looping slideshow of the story images, the museum title, and a
 * credit line that is either the publisher, a single sponsor, or a row of up to five sponsor
 * logos. The hooks addCanisterListeners and removeCanisterListeners register a listener with the
 * museum activity, and each successful canister update rebuilds the whole header from the museum
 * object in the canister's language. onCreateView binds the views that the listener writes to. The
 * slideshow's state is stored in mInternalSavedStateInstance by onSaveInstanceState or
 * onDestroyView and is restored when the view is recreated without a platform bundle; onDestroy
 * discards it.
 */
package travel.opas.client.ui.museum;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.core2.v1_2.ISponsor;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

import travel.opas.client.R;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.widget.ImageAnimator;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.base.AMuseumFragment;
import travel.opas.client.util.Log;

public class MuseumHeaderFragment extends AMuseumFragment {

	private static final String LOG_TAG				= MuseumHeaderFragment.class.getSimpleName();

	private SimpleCanisterListener	mMuseumCanisterListener = new SimpleCanisterListener(false) {

		@Override
		public void onAttachedToCanister(ICanister canister) {
			// The inherited token is reset to 0 each time the listener attaches, before the
			// superclass attach handling runs.
			this.mToken = 0;
			super.onAttachedToCanister(canister);
			
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
		    Log.v(LOG_TAG, "OnCannister updated called");
			final MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
			final MTGObjectExError error = museumCanister.getError();
			final IDataRoot data = museumCanister.getData();
			// An update that carries an error or no data leaves the header exactly as it was.
			if (error == null && data != null) {
				final Model1_2 model = (Model1_2) data.getModel();
				final IMTGObject museum = model.getMTGObject(data.getData(JsonElement.class));

				// The content comes from the language the canister reports, and it is used below
				// without a null check, so the museum must have content in that language.
				final IContent content = museum.getContent(museumCanister.getMuseumLanguage());
				final IContentProvider contentProvider = museum.getContentProvider();

				List<IMedia> images = content.getStoryImages();

				if ((images != null) && (images.size() > 0)) {

					// The list is sorted in place in ascending getOrder; for example, orders 3, 1,
					// 2 play as 1, 2, 3.
					Collections.sort(images, new Comparator<IMedia>() {

						@Override
						public int compare(IMedia object1, IMedia object2) {
							return object1.getOrder() - object2.getOrder();
						}

					});

					// The animator addresses images through the provider's UUID, so without a
					// content provider the slideshow is never configured or started. It loops with
					// a pause of 1000 * 10 ms, which is 10 seconds.
					if (contentProvider != null) {
						mImageAnimator.setLooped(true);
						mImageAnimator.setAnimationPauseDelay(1000 * 10);
						mImageAnimator.setContentProviderUUID(contentProvider.getUuid());
						mImageAnimator.setImages(images);
						mImageAnimator.start();
					}
				}
				mTitle.setText(content.getTitle());
				
				// Sponsor logos are resolved against the museum's content provider, whereas the
				// publisher logo uses the publisher's own getCpUuid.
				final String cpUuid = (contentProvider != null) ? contentProvider.getUuid() : null;
				final List<ISponsor> sponsors = museum.getSponsors();
				final Resources resources = getActivity().getResources();
				// The sponsor count picks the layout. No sponsors (or null) shows the publisher
				// credit, more than one shows the logo row, and exactly one shows a single sponsor
				// credit.
				if ((sponsors == null) || sponsors.isEmpty()) {
					final IPublisher publisher = museum.getPublisher();
					final String name = (publisher != null) ? publisher.getName() : null;
					// The name and the logo are shown or hidden independently, so a publisher with
					// a name but no logo shows only the text.
					mSingleDescription.setVisibility((name != null) ? View.VISIBLE : View.GONE);
					if (name != null) {
						mSingleDescription.setText(resources.getString(R.string.museum_provided_by, name));
					}
					final String logoUUid = (publisher != null) ? publisher.getLogo() : null;
					mSingleIcon.setVisibility((logoUUid != null) ? View.VISIBLE : View.GONE);
					if (logoUUid != null) {
						final NetworkImagePath path = new NetworkImagePath(logoUUid, publisher.getCpUuid(), false, "png");
						mSingleIcon.setImagePath(path, 0);
					}
					mSingleImageView.setVisibility(View.VISIBLE);
					mMultipleImageView.setVisibility(View.GONE);
				} else {
					if (sponsors.size() > 1) {
						final ViewGroup container = mMultipleImageView;
						// The container is cleared first so that repeated canister updates do not
						// keep adding logos.
						container.removeAllViews();
						final LayoutInflater inflater = getActivity().getLayoutInflater();
						int count = 0;
						// Show at most five sponsor logos
						for (final Iterator<ISponsor> iterator = sponsors.iterator(); count<5&&iterator.hasNext();) {
							final ISponsor sponsor = iterator.next();
							final IMedia logo = (sponsor != null) ? sponsor.getLogo() : null;
							final String logoUuid = (logo != null) ? logo.getUuid() : null;
							if (logoUuid != null) {
								final NetworkImageView iv = (NetworkImageView) inflater.inflate(R.layout.sponsor_logo_item, container, false);
								final NetworkImagePath path = new NetworkImagePath(logoUuid, cpUuid, false, "png");
								iv.setImagePath(path, 0);
								container.addView(iv);
								// count grows only when a logo is actually added, so sponsors
								// without a logo UUID are skipped and do not use up a slot. With
								// seven sponsors where the second has no logo, sponsors 1, 3, 4, 5
								// and 6 are shown.
								count++;
							}
						}
						mSingleImageView.setVisibility(View.GONE);
						mMultipleImageView.setVisibility(View.VISIBLE);
					} else {
						// This is the exactly-one case. Unlike the loop above, the sponsor is
						// dereferenced without a null check.
						final ISponsor sponsor = sponsors.get(0);
						final String name = sponsor.getName();
						mSingleDescription.setVisibility((name != null) ? View.VISIBLE : View.GONE);
						if (name != null) {
							mSingleDescription.setText(resources.getString(R.string.in_partnership_with_sponsor, name));
						}
						final IMedia logo = sponsor.getLogo();
						final String logoUuid = (logo != null) ? logo.getUuid() : null;
						mSingleIcon.setVisibility((logoUuid != null) ? View.VISIBLE : View.GONE);
						if (logoUuid != null) {
							final NetworkImagePath path = new NetworkImagePath(logoUuid, cpUuid, false, "png");
							mSingleIcon.setImagePath(path, 0);
						}
						mSingleImageView.setVisibility(View.VISIBLE);
						mMultipleImageView.setVisibility(View.GONE);
					}
				}
			}
		}
	};

	private ImageAnimator					mImageAnimator;
	private NetworkImageErrorStrategy mImageLoadErrorStrategy;
	private TextView mTitle;
	
	private ViewGroup mMultipleImageView;
	private View mSingleImageView;
	private NetworkImageView mSingleIcon;
	private TextView mSingleDescription;
	
	/**
	 * This holds the slideshow state across a view teardown in which the fragment itself survives.
	 * onCreateView reads it when it receives no bundle.
	 */
	private Bundle					mInternalSavedStateInstance;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (savedInstanceState == null) {
			// Falling back to the kept bundle lets a recreated view resume the slideshow even when
			// the platform passes no saved state.
			savedInstanceState = mInternalSavedStateInstance;
		}

		View root = inflater.inflate(R.layout.fragment_museum_header, container, false);

		mImageAnimator = (ImageAnimator) root.findViewById(R.id.image_animator);
		mImageAnimator.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		mTitle = ((TextView) root.findViewById(android.R.id.title));
		
		// The click handler casts the parent fragment, so this fragment must be hosted inside a
		// MuseumFragment.
		root.findViewById(R.id.dashboard_info_container).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MuseumFragment) getParentFragment()).showMuseumInfo();
			}
		});

		mSingleImageView = root.findViewById(R.id.dashboard_logo_sponsor_logo_layout);
		mMultipleImageView = (ViewGroup) root.findViewById(R.id.dashboard_logo_sponsors_logos_container);
		mSingleIcon = ((NetworkImageView) root.findViewById(R.id.dashboard_logo_sponsor_logo));
		mSingleDescription = ((TextView) root.findViewById(R.id.dashboard_logo_sponsor));

		// The strategy is created once per view lifetime and is destroyed and nulled in
		// onDestroyView.
		if (mImageLoadErrorStrategy == null) {
			mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
		}

		if (savedInstanceState != null && savedInstanceState.containsKey("image_animator_extra")) {
			mImageAnimator.restoreInstanceState(savedInstanceState.getBundle("image_animator_extra"));
		}

		// The bundle is cleared after it is consumed, so a later view creation cannot restore
		// stale slideshow state.
		mInternalSavedStateInstance = null;

		return root;
	}

	@Override
	protected void addCanisterListeners() {
		mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
	}

	@Override
	protected void removeCanisterListeners() {
		mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mImageLoadErrorStrategy != null) {
			mImageLoadErrorStrategy.destroy();
			mImageLoadErrorStrategy = null;
		}

		// A snapshot is taken only when onSaveInstanceState has not already stored a bundle here.
		// It must run before the animator is destroyed below.
		if (mInternalSavedStateInstance == null) {
			mInternalSavedStateInstance = new Bundle();
			if (mImageAnimator != null) {
				mInternalSavedStateInstance.putBundle("image_animator_extra", mImageAnimator.saveInstanceState());
			}
		}

		if (mImageAnimator != null) {
			mImageAnimator.destroy();
			mImageAnimator = null;
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mImageAnimator != null) {
			outState.putBundle("image_animator_extra", mImageAnimator.saveInstanceState());
		}
		// Keeping a reference to outState means onDestroyView does not overwrite it, and a
		// recreated view can restore from it.
		mInternalSavedStateInstance = outState;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Once the fragment itself is destroyed, the kept state is no longer needed.
		mInternalSavedStateInstance = null;
	}
	
}
