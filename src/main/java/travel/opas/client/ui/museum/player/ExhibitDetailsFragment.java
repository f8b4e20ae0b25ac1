/*
 * Shows one exhibit from a museum playlist: its title, its HTML description, and video, share and
 * bookmark buttons, plus a nested links fragment when the content has references. The exhibit is
 * picked by position from the playlist canister whose parent uuid arrives in the arguments, which
 * getInstance writes and onCreate reads back. onCreateView only binds views; all filling happens
 * in the playlist canister listener, which addCanisterListeners registers with the museum
 * activity. A second listener caches the museum title and location, which the share and bookmark
 * click handlers read only at click time, so what they do depends on whether the museum canister
 * has already delivered.
 */
package travel.opas.client.ui.museum.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;

import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMTGObjectReference;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.R;
import travel.opas.client.record.BookmarksManager;
import travel.opas.client.ui.base.widget.IconyTextView;
import travel.opas.client.ui.bookmarks.BookmarksSyncSignInDialog;
import travel.opas.client.ui.museum.IMuseumPurchasePoliceman;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumFragment;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ShareHelper;
import travel.opas.client.util.VideoHelper;

public class ExhibitDetailsFragment extends AMuseumFragment {

    private static final String LOG_TAG = ExhibitDetailsFragment.class.getSimpleName();
    /**
     * Keys for the three optional playlist-parent strings; each is namespaced with the class name,
     * so it cannot clash with the plain keys used for uuid and position.
     */
    private static final String EXTRA_PLAYLIST_PARENT_URI = ExhibitDetailsFragment.class.getSimpleName() + "#EXTRA_PLAYLIST_PARENT_URI";
    private static final String EXTRA_PLAYLIST_PARENT_TITLE = ExhibitDetailsFragment.class.getSimpleName() + "#EXTRA_PLAYLIST_PARENT_TITLE";
    private static final String EXTRA_PLAYLIST_PARENT_IMAGE_URI = ExhibitDetailsFragment.class.getSimpleName() + "#EXTRA_PLAYLIST_PARENT_IMAGE_URI";
    /**
     * Both values come from the arguments in onCreate and stay fixed for the fragment's life; the
     * uuid also keys listener registration and the nested links fragment.
     */
    private String mPlayListParentUUID;
    private int mPosition;

    private TextView mDescriptionView;
    private TextView mTitleView;
    private View mActionsContainer;
    private IconyTextView mShareButton;
    private IconyTextView mBookmarkButton;
    private IconyTextView mVideoButton;

    /**
     * Stays null until the museum listener sees museum content in the museum language; the share
     * handler picks its overload on this.
     */
    private String mMuseumTitle;
    /**
     * Fallback location for a bookmark whose exhibit has no usable location of its own; it may
     * still be null if the museum has not loaded.
     */
    private ILocation mMuseumLocation;

    /**
     * Get instance of ExhibitDetailsFragment for current exhibit.
     *
     * @param playListParentUuid parent playlist uuid
     * @param position item position
     * @param playListParentUri parent uri string for input playlist, if any
     * @param playListParentTitle parent title string for input playlist, if any
     * @param playListParentImageUri parent image uri for input playlist, if any
     * @return result fragment instance
     */
    public static ExhibitDetailsFragment getInstance(String playListParentUuid, int position, String playListParentUri, String playListParentTitle,
                                                     String playListParentImageUri) {
        ExhibitDetailsFragment fragment = new ExhibitDetailsFragment();
        Bundle args = new Bundle();
        // Uuid and position use plain string keys that ExhibitLinksFragment also reads, so both
        // fragments locate the same playlist item the same way.
        args.putString("playlist_parent_uuid_extra", playListParentUuid);
        args.putInt("position_extra", position);
        args.putString(EXTRA_PLAYLIST_PARENT_URI, playListParentUri);
        args.putString(EXTRA_PLAYLIST_PARENT_TITLE, playListParentTitle);
        args.putString(EXTRA_PLAYLIST_PARENT_IMAGE_URI, playListParentImageUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // getArguments() is null unless the fragment was built through getInstance, so creating it
        // any other way fails here.
        mPlayListParentUUID = arguments.getString("playlist_parent_uuid_extra");
        mPosition = arguments.getInt("position_extra");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are only bound here; the playlist listener writes to them later, and only
        // while getView() is non-null.
        final View view = inflater.inflate(R.layout.fragment_exhibit_details, container, false);
        mTitleView = view.findViewById(android.R.id.title);
        mActionsContainer = view.findViewById(R.id.exhibit_actions);
        mShareButton = (IconyTextView) view.findViewById(R.id.share_ibtn);
        mBookmarkButton = (IconyTextView) view.findViewById(R.id.bookmark_ibtn);
        mVideoButton = (IconyTextView) view.findViewById(R.id.video_ibtn);
        mDescriptionView = (TextView) view.findViewById(R.id.text);
        return view;
    }

    /**
     * Fills the whole UI from the playlist canister; it may fire again on each update, so every
     * branch sets visibility both ways instead of assuming the inflated state.
     */
    private SimpleCanisterListener mPlayListCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Clears the inherited token before the base class handles the attach.
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            MuseumCanisterFragment.MuseumExhibitsCanister playListCanister = (MuseumCanisterFragment.MuseumExhibitsCanister) canister;
            // The canister can update before onCreateView or after the view is gone, so both the
            // data and the view must be present before any view is touched.
            if (playListCanister.getData() != null && getView() != null) {
                final String language = playListCanister.getMuseumLanguage();
                IDataRoot data = playListCanister.getData();
                // Guards the list lookup: with a list of 3 items, positions 0 to 2 pass, and
                // position 3 returns early, leaving the views as inflated.
                if (mPosition >= data.getListSize()) {
                    return;
                }

                // Turns the raw JSON element at mPosition into a typed object through the data
                // root's model, checked to be Model1_2.
                final IMTGObject mtgObject = Models.ensureModel(data.getModel(), Model1_2.class).getMTGObject(
                        data.getListElement(JsonElement.class, mPosition));

                // Content is looked up in the museum language; if there is none for that language,
                // nothing below runs and the views keep their previous state.
                final IContent content = mtgObject.getContent(language);
                if (content != null) {
                    // A collection or museum entry shows the fixed introduction title instead of
                    // its own title.
                    if (!mtgObject.isCollection() && !mtgObject.isMuseum()) {
                        mTitleView.setText(content.getTitle());
                    } else {
                        mTitleView.setText(R.string.introduction);
                    }

                    // DESCRIPTION
                    final String description = content.getDescription();
                    // Set by each of the three buttons that becomes visible; it decides whether
                    // the whole actions row is shown at the end.
                    boolean hasActions = false;
                    if (!TextUtils.isEmpty(description)) {
                        // The description is rendered through HtmlHelper and then has web URLs
                        // linkified; an empty or null description hides the view instead.
                        mDescriptionView.setText(HtmlHelper.fromHtmlOrOriginal(description));
                        mDescriptionView.setVisibility(View.VISIBLE);
                        HtmlHelper.linkify(mDescriptionView, Linkify.WEB_URLS);
                    } else {
                        mDescriptionView.setVisibility(View.GONE);
                    }

                    // VIDEO BUTTON
                    final IMedia video = content.getFirstVideo();
                    // Only the content's first video gets a button.
                    if (video != null) {
                        hasActions = true;
                        mVideoButton.setVisibility(View.VISIBLE);
                        mVideoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Fragment parentFragment = getParentFragment();
                                // When the parent is an IMuseumPurchasePoliceman and the video is
                                // not YouTube, playback depends on its onContentRequest answer; in
                                // every other case (no parent, another parent type, or a YouTube
                                // video) it is allowed. Short-circuiting means the cast runs only
                                // when the parent really is that type.
                                boolean allowed = !(parentFragment != null && parentFragment instanceof IMuseumPurchasePoliceman && !video
                                        .isYoutube()) || ((IMuseumPurchasePoliceman) parentFragment).onContentRequest(mtgObject, 2);
                                // Even when allowed, the video launches only if it has a uri or
                                // network loading is permitted; otherwise the click does nothing.
                                if (allowed && (video.getUri() != null || Tankers.mInstance.isNetworkLoadingAllowed())) {
                                    VideoHelper.launchVideo(getActivity(), mtgObject, content, video, mPlayListParentUUID);
                                }
                            }
                        });
                    } else {
                        mVideoButton.setVisibility(View.GONE);
                    }

                    // SHARE BUTTON + museum request
                    if (!mtgObject.isLimited() && !mtgObject.isHidden() && !mtgObject.isStoryNavigation()) {
                        hasActions = true;
                        mShareButton.setVisibility(View.VISIBLE);
                        mShareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PreferencesHelper pref = PreferencesHelper.getInstance(getActivity());
                                // With the museum title cached, the share includes it; before the
                                // museum listener has delivered, the overload without a title is
                                // used.
                                if (mMuseumTitle != null) {
                                    ShareHelper.share(mtgObject, mMuseumTitle, language, getActivity(), pref.isRentalModeEnabled());
                                } else {
                                    ShareHelper.share(mtgObject, language, getActivity(), pref.isRentalModeEnabled());
                                }
                            }
                        });
                        // Asks the museum activity for the museum; the museum listener below is
                        // what fills mMuseumTitle and mMuseumLocation for the handlers.
                        mMuseumActivity.requestMuseum(false);
                    } else {
                        mShareButton.setVisibility(View.GONE);
                    }

                    // BOOKMARK BUTTON
                    if (!mtgObject.isStoryNavigation() && !mtgObject.isHidden()) {
                        hasActions = true;
                        mBookmarkButton.setVisibility(View.VISIBLE);
                        // The colour and the icon both mirror the content's bookmarked flag; the
                        // click handler repeats these two steps after toggling the flag.
                        mBookmarkButton.setTextColor(getActivity().getResources().getColor(
                                content.isBookmarked() ? R.color.action_button_color_selected : R.color.action_button_color));
                        mBookmarkButton.setText(content.isBookmarked() ? R.string.icon_bookmark : R.string.icon_bookmark_outline);
                        mBookmarkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BookmarksManager manager = BookmarksManager.getInstance(getActivity());
                                // The content's in-memory flag decides whether the click removes
                                // or adds a record.
                                if (content.isBookmarked()) {
                                    manager.removeRecord(getActivity(), mtgObject.getUuid(), language);
                                } else {
                                    // A record needs the content provider's uuid; without one, no
                                    // record is added and an internal error toast is shown.
                                    String contentProviderUuid = mtgObject.getContentProvider() != null ? mtgObject.getContentProvider().getUuid
                                            () : null;
                                    if (contentProviderUuid != null) {
                                        String imageUuid = content.getFirstImage() != null ? content.getFirstImage().getUuid() : null;
                                        ILocation location = mtgObject.getLocation();
                                        // Falls back to the museum location when the exhibit has
                                        // none, or when both its altitude and longitude are zero;
                                        // for example, altitude 0 with longitude 10.5 keeps the
                                        // exhibit's own location.
                                        if (location == null || (location.getAltitude() == 0 && location.getLongitude() == 0)) {
                                            location = mMuseumLocation;
                                        }
                                        manager.addRecord(getActivity(), mtgObject.getType(), mtgObject.getUuid(), language,
                                                mtgObject.getParentUuid(), content.getTitle(), contentProviderUuid, imageUuid, location, mtgObject.isQuest());
                                        Toast.makeText(getActivity(), R.string.toast_bookmark_add, Toast.LENGTH_SHORT).show();
                                        // The sign-in offer appears only while online, and the
                                        // preference is cleared before showing it, so it is
                                        // offered at most once.
                                        if (ConnectivityUtils.isOnline(getActivity()) && PreferencesHelper.getInstance(getActivity())
                                                .getShouldShowBookmarksAddSignInDialog()) {
                                            PreferencesHelper.getInstance(getActivity()).setShouldShowBookmarksAddSignInDialog(false);

                                            Fragment parentFragment = getParentFragment();
                                            // The dialog is shown through the parent's fragment
                                            // manager; without a parent, nothing is shown even
                                            // though the preference is already cleared.
                                            FragmentManager fragmentManager = parentFragment != null ? parentFragment.getFragmentManager() : null;
                                            // The tag lookup keeps a second dialog from stacking
                                            // on one that is already showing.
                                            if (fragmentManager != null && fragmentManager.findFragmentByTag(BookmarksSyncSignInDialog.FRAGMENT_TAG) == null) {
                                                BookmarksSyncSignInDialog.newInstance(parentFragment).show(fragmentManager, BookmarksSyncSignInDialog.FRAGMENT_TAG);
                                            }
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), R.string.toast_internal_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // The flag is flipped after either branch and the button is
                                // redrawn from it, so a later click takes the opposite path.
                                content.setBookmarked(!content.isBookmarked());
                                mBookmarkButton.setTextColor(getActivity().getResources().getColor(
                                        content.isBookmarked() ? R.color.action_button_color_selected : R.color.action_button_color));
                                mBookmarkButton.setText(content.isBookmarked() ? R.string.icon_bookmark : R.string.icon_bookmark_outline);
                            }
                        });
                    } else {
                        mBookmarkButton.setVisibility(View.GONE);
                    }

                    // ACTIONS CONTAINER
                    if (!hasActions) {
                        mActionsContainer.setVisibility(View.GONE);
                    } else {
                        mActionsContainer.setVisibility(View.VISIBLE);
                    }

                    List<IMTGObjectReference> references = content.getReferences();
                    FragmentManager manager = getChildFragmentManager();
                    // The links child fragment is found by its tag, so repeated updates reuse it
                    // instead of adding another copy.
                    Fragment fragment = manager.findFragmentByTag("exhibit_links_fragment");
                    // The links fragment is added only the first time references appear, and
                    // removed once a later update has none; it reads the same playlist item
                    // itself.
                    if (references != null && references.size() > 0) {
                        if (fragment == null) {
                            fragment = ExhibitLinksFragment.getInstance(mPlayListParentUUID, mPosition);
                            manager.beginTransaction().replace(R.id.container, fragment, "exhibit_links_fragment").commit();
                        }
                    } else {
                        if (fragment != null) {
                            manager.beginTransaction().remove(fragment).commit();
                        }
                    }
                }
            }
        }
    };

    /**
     * Caches the museum's title in the museum language and its location for the click handlers; it
     * touches no views, so it needs no view check.
     */
    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            if (museumCanister.getData() != null) {
                IMTGObject museum = museumCanister.getMuseum();
                IContent museumContent = museum.getContent(museumCanister.getMuseumLanguage());
                if (museumContent != null) {
                    // If there is no content in that language, any title cached earlier is kept.
                    mMuseumTitle = museumContent.getTitle();
                }
                // The location is refreshed whenever data is present, independent of whether the
                // content was found.
                mMuseumLocation = museum.getLocation();
            }
        }
    };

    @Override
    protected void addCanisterListeners() {
        // The playlist listener is keyed by the parent uuid, and removeCanisterListeners passes
        // the same uuid so the pairing matches.
        mMuseumActivity.addPlaylistCanisterListener(mPlayListCanisterListener, mPlayListParentUUID);
        mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removePlaylistCanisterListener(mPlayListCanisterListener, mPlayListParentUUID);
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
    }
}
