/*
 * Shows one museum screen: a header under a toolbar that fades as the list scrolls, a list of
 * collections or exhibits, rating and news headers, info and news drawers, and a search mode in
 * the action bar. Data comes from canisters owned by the hosting museum activity. The museum
 * listener fills the review widget and news header. The collections listener builds a grid of
 * collections, or, when the museum has none, attaches the exhibits listener so exhibits fill the
 * list instead. Both list listeners share mListAdapter and tear it down only when it is their own
 * kind. Action modes use ids 1 (info), 2 (search) and 3 (news), and whether info or news was open
 * is saved across recreation.
 */
package travel.opas.client.ui.museum;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.manuelpeinado.fadingactionbar.FadingToolbarHelper;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IRating;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.adapter.AListDataRootCanisterAdapter;
import org.tellevik.framework.data.adapter.ListGridCanisterAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.retry.AErrorStrategy;
import org.tellevik.framework.ui.view.FadeView;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;

import travel.opas.client.R;
import travel.opas.client.data.adapter.ListGrid3ColumnsCanisterAdapter;
import travel.opas.client.purchase.sync.SyncPurchaseServiceKt;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.actionbar.ActionBarView;
import travel.opas.client.ui.base.activity.BaseFragmentActivity;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.widget.RatingWidget;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumCanister;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumCollectionsCanister;
import travel.opas.client.ui.museum.MuseumCanisterFragment.MuseumExhibitsCanister;
import travel.opas.client.ui.museum.adapters.MuseumCollectionListAdapter;
import travel.opas.client.ui.museum.adapters.MuseumExhibitsListAdapter;
import travel.opas.client.ui.museum.base.AMuseumProgressFragment;
import travel.opas.client.ui.museum.info.MuseumInfoFragment;
import travel.opas.client.ui.museum.news.MuseumNewsFragment;
import travel.opas.client.ui.museum.search.MuseumSearchSuggestionsAdapter;
import travel.opas.client.ui.museum.toolbar.MuseumToolBarFragment;
import travel.opas.client.ui.review.RateDialogFragment;
import travel.opas.client.util.HtmlHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Receives clicks on collection grid cells and exhibit rows, action bar actions and action mode
 * callbacks, and state changes from the info drawer, which is the only drawer it registers with.
 */
public class MuseumFragment extends AMuseumProgressFragment
        implements ListGridCanisterAdapter.OnListClickListener, AdapterView.OnItemClickListener,
        ActionBarView.ActionListener, ActionBarView.ActionModeCallback,
        MTGObjectErrorFragment.IMTGObjectErrorFragmentListener, DrawerContainer.StateListener {

    /**
     * Tag used by every log call in this class.
     */
    private static final String LOG_TAG = MuseumFragment.class.getSimpleName();

    /**
     * Bundle key recording whether the info action mode (id 1) was open when state was saved.
     */
    private static final String MUSEUM_INFO_ACTION_MODE_EXTRA = "museum_info_action_mode_extra";
    /**
     * Bundle key recording whether the news action mode (id 3) was open when state was saved.
     */
    private static final String MUSEUM_NEWS_ACTION_MODE_EXTRA = "museum_news_action_mode_extra";
    /**
     * Child fragment tags let onViewCreated find fragments the FragmentManager restored, instead
     * of adding duplicates.
     */
    private static final String TOOLBAR_FRAGMENT_TAG = "tool_bar_fragment_tag";
    private static final String MUSEUM_HEADER_FRAGMENT_TAG = "museum_header_fragment";
    private static final String MUSEUM_INFO_FRAGMENT_TAG = "museum_info_fragment";
    private static final String MUSEUM_NEWS_FRAGMENT_TAG = "museum_news_fragment";

    /**
     * Created in onCreateContentView when null and set back to null in onDestroyView, so each new
     * view hierarchy gets a new helper.
     */
    private FadingToolbarHelper mFadingToolbarHelper;
    private ListView mListView;
    private FadeView mFadeView;
    private AErrorStrategy mImageLoadErrorStrategy;

    /**
     * Holds either a MuseumExhibitsListAdapter or a MuseumCollectionListAdapter. The two
     * invalidation handlers check its runtime type so each one clears only its own adapter.
     */
    private AListDataRootCanisterAdapter<ListDataRootCanister> mListAdapter;

    /**
     * Created lazily in addCanisterListeners and closed in onDestroyView. It feeds both the search
     * suggestions and the suggestion click handling.
     */
    private MuseumSearchSuggestionsAdapter mSuggestionsAdapter;

    /**
     * Non-null while the info action mode is open. Saved state records only whether it is null.
     */
    private ActionBarView.ActionMode mMuseumInfoActionMode;
    private DrawerContainer mMuseumInfoContainer;
    private DrawerContainer mMuseumNewsContainer;
    private RatingWidget mRatingWidget;
    private View mRateItWidget;
    private View mMuseumNewsHeader;
    /**
     * Filled in onDestroyView when the view is destroyed but the fragment instance stays alive.
     * onCreateContentView reads it when no system saved state is given, then clears it.
     */
    private Bundle mBackStackSavedInstanceState;
    /**
     * Set from saved state so onActivityCreated reopens the info drawer. onActionModeStart clears
     * it after using it to skip the open animation.
     */
    private boolean mStartInfoActionMode;
    private boolean mStartNewsActionMode;
    /**
     * Non-selectable "collections" subtitle header. It is added only while collections are listed
     * and removed by either invalidation handler.
     */
    private View mCollectionsSubTitle;
    /**
     * Non-null while the news action mode is open. It mirrors mMuseumInfoActionMode.
     */
    private ActionBarView.ActionMode mMuseumNewsActionMode;

    /**
     * Extends the fading toolbar so that, besides the background, the action bar item color moves
     * from white when the header is fully visible to the museum accent color when the toolbar is
     * opaque.
     */
    private class MuseumFadingActionBarHelper extends FadingToolbarHelper {

        private final int red;
        private final int white;

        public MuseumFadingActionBarHelper() {
            // Both colors are read once from resources, so the constructor needs the fragment to
            // be attached to an activity.
            red = getActivity().getResources().getColor(R.color.museum_action_bar_item_color);
            white = getActivity().getResources().getColor(android.R.color.white);
        }

        @Override
        protected void setActionBarBackgroundAlpha(int alpha) {
            super.setActionBarBackgroundAlpha(alpha);

            // iAlpha is the complement of alpha, so the two weights always add up to 255.
            int iAlpha = 255 - alpha;
            // At alpha 0 the items are pure white (b*255*255/65025 = b), at alpha 255 they are
            // pure accent. At alpha 128, channels 255 and 255 blend to 128 + 63 = 191.
            mActionBarView.setItemsColor(Color.argb(
                    outAlpha(alpha, iAlpha),
                    outColor(Color.red(red), Color.red(white), alpha, iAlpha),
                    outColor(Color.green(red), Color.green(white), alpha, iAlpha),
                    outColor(Color.blue(red), Color.blue(white), alpha, iAlpha)
            ));
            // Keeps the custom action bar view's background in step with the toolbar background
            // the base helper just changed.
            mActionBarView.setBackgroundAlpha(alpha);
        }

        // Blends two color channels according to the given alpha values
        private int outColor(int a, int b, int alpha, int iAlpha) {
            // Because iAlpha equals 255 - alpha, the second term weights b by the square of iAlpha
            // over 65025. The mix therefore leans toward the accent color faster than a straight
            // linear blend. Integer division drops fractions.
            return a * alpha / 255 + b * iAlpha * (255 - alpha) / (255 * 255);
        }

        private int outAlpha(int alpha, int iAlpha) {
            // Resulting opacity is 255 at both ends. For example, alpha 128 gives 128 +
            // 127*127/255 = 191, so items are only partly transparent in the middle of the fade.
            return alpha + iAlpha * (255 - alpha) / 255;
        }
    }

    /**
     * Used only when the collections canister reports zero collections. It builds the plain
     * exhibit list from the exhibits canister.
     */
    private SimpleCanisterListener mMuseumExhibitsListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Clears the stored token before the base attach runs, so each attachment starts from
            // zero rather than from an earlier canister's token.
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);
            // Updates can arrive while the fragment is detached or before its view exists. Both
            // cases are logged and skipped, because the list view and activity are needed below.
            if (mMuseumActivity == null) {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }
            if (getView() == null) {
                Log.w(LOG_TAG, "fragment view is not created yet");
                return;
            }
            MuseumExhibitsCanister exhibitsCanister = (MuseumExhibitsCanister) canister;
            if (exhibitsCanister.getData() != null) {
                // The adapter is built only once and then registered as an exhibits listener
                // itself, so later pages reach it directly rather than through this method.
                if (mListAdapter == null) {
                    mListAdapter = new MuseumExhibitsListAdapter(getActivity(), mMuseumActivity.getExhibitListPager(),
                            exhibitsCanister.getMuseumLanguage(), mImageLoadErrorStrategy);
                    MuseumCanister museumCanister = (MuseumCanister) mMuseumActivity.getMuseumCanister();
                    // The museum's data becomes the list header only when its content in the
                    // current language has at least one audio track. Otherwise the header is
                    // explicitly null. If the museum has no data yet, no header is set.
                    if (museumCanister != null && museumCanister.getData() != null) {
                        IContent currentMuseumContent = museumCanister.getMuseum().getContent(museumCanister.getMuseumLanguage());
                        if (currentMuseumContent != null && currentMuseumContent.getFirstAudio() != null)
                            mListAdapter.setHeader(museumCanister.getData(), true);
                        else
                            mListAdapter.setHeader(null, true);
                    }
                    mListView.setAdapter(mListAdapter);
                    mMuseumActivity.addExhibitsCanisterListener(mListAdapter);
                    // Exhibit rows use the ListView item click path (onItemClick), while
                    // collections use the grid adapter's own click listener.
                    mListView.setOnItemClickListener(MuseumFragment.this);
                }
                showContent();
            } else {
                // A canister with no data is treated as a failure and its error is shown in place
                // of the content.
                showError(exhibitsCanister.getError());
            }
        }

        @Override
        public void onCanisterInvalidated(ICanister canister, Bundle extras) {
            super.onCanisterInvalidated(canister, extras);
            // The instanceof check stops an exhibits invalidation from discarding a collections
            // adapter that currently owns the list.
            if (mListAdapter instanceof MuseumExhibitsListAdapter) {
                mListView.setAdapter(null);
                mMuseumActivity.removeExhibitsCanisterListener(mListAdapter);
                mListAdapter = null;
                if (mCollectionsSubTitle != null) {
                    mListView.removeHeaderView(mCollectionsSubTitle);
                    mCollectionsSubTitle = null;
                }
            }
        }

    };

    /**
     * Decides what fills the list. If there is at least one collection it shows a grid of
     * collections, and if there are none it switches to the exhibits listener.
     */
    private SimpleCanisterListener mMuseumCollectionsListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);
            if (mMuseumActivity == null) {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }
            if (getView() == null) {
                Log.w(LOG_TAG, "fragment view is not created yet");
                return;
            }
            MuseumCollectionsCanister collectionsCanister = (MuseumCollectionsCanister) canister;
            if (collectionsCanister.getData() != null) {
                if (collectionsCanister.getData().getListSize() > 0) {
                    // First non-empty update builds the collection adapter, wraps it in a grid
                    // adapter, removes row dividers and registers the inner adapter for further
                    // canister updates.
                    if (mListAdapter == null) {
                        mListAdapter = new MuseumCollectionListAdapter(getActivity(),
                                mMuseumActivity.getCollectionListPager(),
                                collectionsCanister.getMuseumLanguage(), getMuseum(), mImageLoadErrorStrategy);
                        // The grid adapter is what the ListView shows. Its cell clicks go to
                        // onListAdapterClick with the inner adapter's position.
                        ListGridCanisterAdapter gridAdapter = new ListGrid3ColumnsCanisterAdapter(mListView,
                                R.layout.listview_grid_museum_collection_item, mListAdapter);
                        gridAdapter.setOnListClickListener(MuseumFragment.this);
                        mListView.setAdapter(gridAdapter);
                        mListView.setDivider(null);

                        // The subtitle is added only if it is not already present, so repeated
                        // updates do not stack headers.
                        if (mCollectionsSubTitle == null)
                            mListView.addHeaderView(mCollectionsSubTitle = LayoutInflater.from(getActivity()).inflate(R.layout.museum_collections_subtitle, null, false), null, false);

                        mMuseumActivity.addCollectionsCanisterListener(mListAdapter);
                    }
                    // Content is shown here only for the non-empty case. In the empty case,
                    // showing waits for the exhibits listener's update.
                    showContent();
                } else {
                    // Museum have no collections, loading exhibits
                    mMuseumActivity.addExhibitsCanisterListener(mMuseumExhibitsListener);
                }
            } else {
                showError(collectionsCanister.getError());
            }
        }

        @Override
        public void onCanisterInvalidated(ICanister canister, Bundle extras) {
            super.onCanisterInvalidated(canister, extras);
            // Clears only a collections adapter, for the same reason as the exhibits invalidation
            // handler.
            if (mListAdapter instanceof MuseumCollectionListAdapter) {
                mListView.setAdapter(null);
                mMuseumActivity.removeCollectionsCanisterListener(mListAdapter);
                mListAdapter = null;
                if (mCollectionsSubTitle != null) {
                    mListView.removeHeaderView(mCollectionsSubTitle);
                    mCollectionsSubTitle = null;
                }
            }
        }
    };

    /**
     * Reacts to the museum object itself: it resets the toolbar on reload, fills the review and
     * news headers, and starts a purchase sync once.
     */
    private final SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {

        // Null until the first error-free update. It remembers the last purchase state seen by
        // this listener instance.
        Boolean isBeingPaid = null;

        @Override
        public void onAttachedToCanister(ICanister canister) {
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle fetchExtras) {
            // When loading starts, the fading toolbar is reset and its fake background made fully
            // transparent, so the reloaded screen starts from the unscrolled look.
            if (isLoading && getView() != null) {
                if (mFadingToolbarHelper != null) {
                    mFadingToolbarHelper.reset();
                    mFadingToolbarHelper.setFakeActionBarBackgroundAlpha(0);
                }
                showLoading();
            }
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);
            if (mMuseumActivity == null) {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }
            if (getView() == null) {
                Log.w(LOG_TAG, "fragment view is not created yet");
                return;
            }
            MuseumCanister museumCanister = (MuseumCanister) canister;
            if (museumCanister.getError() == null) {
                IMTGObject museum = museumCanister.getMuseum();
                // Everything below uses the content for the canister's chosen language. When that
                // language has no content, the review widget and news header are left as they
                // were.
                IContent museumContent = museum.getContent(museumCanister.getMuseumLanguage());
                if (museumContent != null) {
                    mMuseumActivity.onMuseumOpen(museum, museumCanister.getMuseumLanguage());
                    // Uses the content's own hash when it has one, otherwise the museum's hash.
                    // initReviewView hides the rating UI if the chosen hash or the URI is null.
                    initReviewView(museum,
                            museumContent.getHash() != null ? museumContent.getHash() : museum.getHash(),
                            museumContent.getUri(),
                            museumContent.getTitle());
                    String museumNews = museumContent.getNews();
                    // The news header is hidden when there is no news text. Otherwise the HTML is
                    // rendered, or the raw text is used if the helper falls back to it.
                    if (museumNews != null) {
                        ((TextView)mMuseumNewsHeader.findViewById(android.R.id.message)).setText(HtmlHelper.fromHtmlOrOriginal(museumNews));
                        mMuseumNewsHeader.setVisibility(View.VISIBLE);
                    } else {
                        mMuseumNewsHeader.setVisibility(View.GONE);
                    }
                }

                // Sync is sent only if the first error-free update already shows a purchase in
                // progress. Later updates never send it because isBeingPaid is then non-null.
                if (isBeingPaid == null && museum.isBeingPurchased()) {
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                        SyncPurchaseServiceKt.sendSyncIntent(activity, PreferencesHelper.getInstance(activity).getLanguages());
                }
                isBeingPaid = museum.isBeingPurchased();

            } else {
                showError(museumCanister.getError());
            }
        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFadingToolbarHelper.parallax(true);
        mFadingToolbarHelper.initToolbar(getActivity(), ((BaseFragmentActivity) getActivity()).getToolbar());
        // Non-forced request, unlike onRefresh, which passes true.
        mMuseumActivity.requestMuseum(false);
        // Reopens whichever drawer was open when state was saved. Info takes priority if both
        // flags are set.
        if (mStartInfoActionMode)
            showMuseumInfo();
        else if (mStartNewsActionMode)
            showMuseumNews();

        mActionBarView.setShowTitle(false);
        mActionBarView.addActionListener(this);
        // Adds the search button whose press reaches onAction. onDestroyView removes it again so
        // re-created views do not add a duplicate.
        mActionBarView.addAction(new ActionBarView.ActionItem(R.id.action_search, R.string.icon_search, 1));
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {

        // System saved state wins. Otherwise the bundle kept in onDestroyView restores scroll and
        // drawer state when returning from the back stack.
        Bundle instanceState = savedInstanceState != null ? savedInstanceState : mBackStackSavedInstanceState;

        View root = inflater.inflate(R.layout.fragment_museum, null, false);
        FrameLayout contentContainer = (FrameLayout) root.findViewById(R.id.fragment_museum_content_container);

        // The info drawer starts hidden and slides in when action mode 1 starts. Its state
        // listener toggles the info child fragment's visibility.
        mMuseumInfoContainer = (DrawerContainer) root.findViewById(R.id.fragment_museum_info_container);
        mMuseumInfoContainer.setBackgroundColor(getActivity().getResources().getColor(android.R.color.white));
        mMuseumInfoContainer.setTop(false);
        mMuseumInfoContainer.setSlideAnimationFactor(0.4f);
        mStartInfoActionMode = instanceState != null && instanceState.getBoolean(MUSEUM_INFO_ACTION_MODE_EXTRA);
        mMuseumInfoContainer.hide(false);
        mMuseumInfoContainer.registerStateListener(this);

        mMuseumNewsContainer = (DrawerContainer) root.findViewById(R.id.fragment_museum_news_container);
        // Clicking the news drawer container opens news mode. Unlike the info drawer, it is not
        // given a state listener.
        mMuseumNewsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMuseumNews();
            }
        });
        mMuseumNewsContainer.setTop(false);
        mMuseumNewsContainer.setSlideAnimationFactor(0.4f);
        mMuseumNewsContainer.hide(false);
        mStartNewsActionMode = instanceState != null && instanceState.getBoolean(MUSEUM_NEWS_ACTION_MODE_EXTRA);

        // The helper and action bar view are set only when the helper is null, which is true on
        // first creation and after each onDestroyView.
        if (mFadingToolbarHelper == null) {
            mActionBarView = mMuseumActivity.getActionBarView();
            mFadingToolbarHelper = (FadingToolbarHelper)
                    new MuseumFadingActionBarHelper()
                            .actionBarBackground(mActionBarView.getBackground())
                            .headerLayout(R.layout.fragment_museum_header_container)
                            .contentLayout(R.layout.fragment_museum_content);
        }
        // The helper inflates the header and content layouts and uses the chosen state to restore
        // the fade position.
        View museumContent = mFadingToolbarHelper.createView(getActivity().getLayoutInflater(), instanceState);
        mListView = (ListView) museumContent.findViewById(android.R.id.list);
        // The toolbar container and news header are added as the first non-selectable list
        // headers. onItemClick subtracts their count, together with any subtitle, to get item
        // positions.
        mListView.addHeaderView(inflater.inflate(R.layout.toolbar_fragment_container, null, false), null, false);
        View newsHeaderContainer = inflater.inflate(R.layout.museum_news_header, null, false);
        mListView.addHeaderView(newsHeaderContainer, null, false);

        newsHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMuseumNews();
            }
        });

        contentContainer.addView(museumContent);

        mFadeView = (FadeView) root.findViewById(R.id.fragment_museum_fade_view);

        // Created once and shared by both list adapters for network image failures. It is
        // destroyed in onDestroyView.
        if (mImageLoadErrorStrategy == null)
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());

        // Cleared so later view creations do not reuse stale back-stack state.
        mBackStackSavedInstanceState = null;

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onViewCreated() called");
        super.onViewCreated(view, savedInstanceState);

        mRatingWidget = (RatingWidget) view.findViewById(R.id.rating_widget);
        mRateItWidget = view.findViewById(R.id.rate_it_widget);
        // The rate-it widget reads the URI, hash and title that initReviewView stored as view
        // tags. Its dialog targets this fragment.
        if (mRateItWidget != null)
            mRateItWidget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = (String) v.getTag(R.id.resource_uri);
                    String hash = (String) v.getTag(R.id.reference_key);
                    String title = (String) v.getTag(R.id.resource_title);
                    RateDialogFragment dlg = RateDialogFragment.newInstance(MuseumFragment.this, uri, hash, -1, null, title);
                    dlg.show(getFragmentManager(), "rate_dialog");
                }
            });
        mMuseumNewsHeader = view.findViewById(R.id.museum_news_container);
        // Each child fragment is added only when no fragment with its tag exists, so restored
        // children are kept rather than duplicated.
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(TOOLBAR_FRAGMENT_TAG) == null)
            fm.beginTransaction().replace(R.id.tool_bar_container,
                    new MuseumToolBarFragment(), TOOLBAR_FRAGMENT_TAG).commit();
        if (fm.findFragmentByTag(MUSEUM_HEADER_FRAGMENT_TAG) == null)
            fm.beginTransaction().replace(R.id.fragment_museum_header_container,
                    new MuseumHeaderFragment(), MUSEUM_HEADER_FRAGMENT_TAG).commit();
        if (fm.findFragmentByTag(MUSEUM_INFO_FRAGMENT_TAG) == null)
            fm.beginTransaction().replace(R.id.fragment_museum_info_container,
                    new MuseumInfoFragment(), MUSEUM_INFO_FRAGMENT_TAG).commit();
        if (fm.findFragmentByTag(MUSEUM_NEWS_FRAGMENT_TAG) == null)
            fm.beginTransaction().replace(R.id.fragment_museum_news_container,
                    new MuseumNewsFragment(), MUSEUM_NEWS_FRAGMENT_TAG).commit();
        // Runs the commits now so the children exist immediately for later lookups such as
        // setMuseumInfoFragmentVisible and onActivityResult.
        fm.executePendingTransactions();
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_museum);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether each mode is open is stored. onCreateContentView turns these into the start
        // flags.
        outState.putBoolean(MUSEUM_INFO_ACTION_MODE_EXTRA, mMuseumInfoActionMode != null);
        outState.putBoolean(MUSEUM_NEWS_ACTION_MODE_EXTRA, mMuseumNewsActionMode != null);
        if (mFadingToolbarHelper != null)
            mFadingToolbarHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the toolbar child fragment so it can handle requests it
        // started.
        Fragment toolBarFragment = getChildFragmentManager().findFragmentByTag(TOOLBAR_FRAGMENT_TAG);
        if (toolBarFragment != null)
            toolBarFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onAction(ActionBarView.ActionItem item) {
        if (item.getId() == R.id.action_search) {
            // Search is action mode 2. Its layout is inflated with the support action bar's themed
            // context so the search view matches the action bar styling.
            mActionBarView.startActionMode(2, this, R.layout.action_mode_museum_search,
                    getActivity().getLayoutInflater().cloneInContext(((AppCompatActivity)getActivity()).getSupportActionBar().getThemedContext()));
            return true;
        } else
            return false;
    }

    @Override
    public void onDrawerContainerNewState(DrawerContainer container, DrawerContainer.State oldState, DrawerContainer.State newState) {
        // Only the info drawer registers this listener, so these states always refer to it.
        // Intermediate states are ignored.
        switch (newState) {
            case SHOWN:
                setMuseumInfoFragmentVisible(true);
                break;
            case HIDDEN:
                setMuseumInfoFragmentVisible(false);
                break;
        }
    }

    @Override
    public void onActionModeStart(final ActionBarView.ActionMode actionMode) {
        final View container = actionMode.getActionModeView();
        switch (actionMode.getId()) {
            // Info mode: the close button ends the mode. The drawer is shown with both flags false
            // when restoring saved state and true when opened by the user.
            case 1:
                container.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionMode.finish();
                    }
                });
                mMuseumInfoContainer.show(!mStartInfoActionMode, !mStartInfoActionMode);
                break;
            case 2:
                // Search mode dims the screen with the fade view. Tapping it, pressing home or
                // losing search focus ends the mode. The action bar is made fully opaque while
                // searching.
                mFadeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionMode.finish();
                    }
                });
                mFadeView.setVisibility(View.VISIBLE);
                mFadeView.fadein(true);
                configureSearchView((SearchView) actionMode.getActionModeView().findViewById(R.id.search_view), actionMode);
                container.findViewById(android.R.id.home).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionMode.finish();
                    }
                });
                mActionBarView.setBackgroundAlpha(255);
                break;
            case 3:
                container.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records an "Up" navigation event before closing news mode.
                        StatisticHelper.onNavigation(getContext(), "Up");
                        actionMode.finish();
                    }
                });
                mMuseumNewsContainer.show(!mStartNewsActionMode, !mStartNewsActionMode);
                break;

        }
        // Restore flags apply only to the first mode started after recreation. They are cleared
        // after any start, whatever its id.
        mStartInfoActionMode = mStartNewsActionMode = false;
    }

    @Override
    public void onActionModeFinish(ActionBarView.ActionMode actionMode) {
        switch (actionMode.getId()) {
            case 1:
                // Ending info or news mode hides its drawer and clears the matching field, so
                // saved state reports it closed.
                mMuseumInfoContainer.hide(true, true);
                mMuseumInfoActionMode = null;
                break;
            case 2:
                mFadeView.setOnClickListener(null);
                mFadeView.setVisibility(View.INVISIBLE);
                mFadeView.fadeout(true);
                // Ending search resets the action bar background to fully transparent and removes
                // the fade view's click handler.
                mActionBarView.setBackgroundAlpha(0);
                break;
            case 3:
                mMuseumNewsContainer.hide(true, true);
                mMuseumNewsActionMode = null;
                break;
        }
    }

    private IMTGObject getMuseum() {
        MuseumCanister museumCanister = (MuseumCanister) mMuseumActivity.getMuseumCanister();
        // Returns null when the activity has no museum canister yet or it holds no data.
        return museumCanister != null && museumCanister.hasData() ? museumCanister.getMuseum() : null;
    }

    /**
     * Shows either the rating summary or a rate-it prompt, or neither when the hash or URI is
     * missing. It does nothing before onViewCreated has found the rating widget.
     */
    private void initReviewView(IMTGObject museum, String museumHash, String museumURI, String museumTitle) {
        if (mRatingWidget == null)
            return;
        if (museumHash == null || museumURI == null) {
            mRatingWidget.setVisibility(View.GONE);
            if (mRateItWidget != null)
                mRateItWidget.setVisibility(View.GONE);
        } else {
            IRating rating = museum.getRating();
            JsonObject myReview = museum.getMyReview();
            // The summary is shown when there is at least one public rating or the user has their
            // own review.
            if ((rating != null && rating.getRatingsCount() > 0) || myReview != null) {
                mRatingWidget.setVisibility(View.VISIBLE);
                if (mRateItWidget != null)
                    mRateItWidget.setVisibility(View.GONE);
                float ratingAverage;
                int ratingCount;
                // With no public ratings but an own review, the summary shows that review's rating
                // with count 1. For example, an own 4-star review shows 4 from 1 rating.
                if (rating == null || rating.getRatingsCount() == 0) {
                    ratingAverage = Models.mInstance.getModel(ModelReview.class).getRating(myReview);
                    ratingCount = 1;
                } else {
                    ratingAverage = rating.getRatingAverage();
                    ratingCount = rating.getRatingsCount();
                }
                mRatingWidget.findViewById(R.id.rate_it_star).setVisibility(View.VISIBLE);
                mRatingWidget.findViewById(R.id.rate_it_text).setVisibility(View.VISIBLE);
                mRatingWidget.setData(museumURI, museumHash, ratingAverage, Integer.toString(ratingCount), museumTitle);
            } else {
                mRatingWidget.setVisibility(View.GONE);
                if (mRateItWidget != null) {
                    // Stores the details the rate-it click handler reads back when it builds the
                    // rating dialog.
                    mRateItWidget.setTag(R.id.resource_uri, museumURI);
                    mRateItWidget.setTag(R.id.reference_key, museumHash);
                    mRateItWidget.setTag(R.id.resource_title, museumTitle);
                    mRateItWidget.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves drawer flags and toolbar scroll state into a bundle that outlives the view, for
        // use when the fragment's view is recreated from the back stack.
        mBackStackSavedInstanceState = new Bundle();
        mBackStackSavedInstanceState.putBoolean(MUSEUM_INFO_ACTION_MODE_EXTRA, mMuseumInfoActionMode != null);
        mBackStackSavedInstanceState.putBoolean(MUSEUM_NEWS_ACTION_MODE_EXTRA, mMuseumNewsActionMode != null);
        if (mFadingToolbarHelper != null) {
            mFadingToolbarHelper.onSaveInstanceState(mBackStackSavedInstanceState);
            // The helper is destroyed and nulled so the next onCreateContentView builds a new one
            // tied to the new views.
            mFadingToolbarHelper.destroyView();
            mFadingToolbarHelper = null;
        }
        mListAdapter = null;
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter.close();
            mSuggestionsAdapter = null;
        }
        // Undoes the action listener and search action added in onActivityCreated and the drawer
        // listener added in onCreateContentView.
        mActionBarView.removeActionListener(this);
        mActionBarView.removeAction(R.id.action_search);
        mMuseumInfoContainer.unregisterStateListener(this);
        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
        if (mRateItWidget != null)
            mRateItWidget.setOnClickListener(null);
        mRateItWidget = null;
        mRatingWidget = null;
        mCollectionsSubTitle = null;
    }

    public void showMuseumInfo() {
        // Both drawers share one action mode layout. Ids 1 and 3 tell them apart in the action
        // mode callbacks.
        mMuseumInfoActionMode = mActionBarView.startActionMode(1, this, R.layout.action_mode_info);
    }

    public void showMuseumNews() {
        mMuseumNewsActionMode = mActionBarView.startActionMode(3, this, R.layout.action_mode_info);
    }

    @Override
    protected void addCanisterListeners() {
        // Recreated here if onDestroyView closed it. The museum and collections listeners are
        // registered directly, while the exhibits listener is attached only when there are no
        // collections.
        if (mSuggestionsAdapter == null)
            mSuggestionsAdapter = new MuseumSearchSuggestionsAdapter(mMuseumActivity, getActivity(),
                    R.layout.list_item_museum_search_suggestion);
        mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
        mMuseumActivity.addCollectionsCanisterListener(mMuseumCollectionsListener);
        mMuseumActivity.addSearchSuggestCanisterListener(mSuggestionsAdapter);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
        mMuseumActivity.removeCollectionsCanisterListener(mMuseumCollectionsListener);
        // The exhibits listener and the adapter are removed from both canisters, because which
        // ones they are currently attached to depends on whether collections were found.
        mMuseumActivity.removeExhibitsCanisterListener(mMuseumExhibitsListener);
        if (mListAdapter != null) {
            mMuseumActivity.removeCollectionsCanisterListener(mListAdapter);
            mMuseumActivity.removeExhibitsCanisterListener(mListAdapter);
        }
        mMuseumActivity.removeSearchSuggestCanisterListener(mSuggestionsAdapter);
    }

    @Override
    public void onListAdapterClick(View view, int position) {
        if (mListAdapter != null) {
            // The final position, where getCount() equals position + 1, opens the museum's own
            // playlist. With a count of 5, position 4 opens the museum and positions 0 to 3 open
            // their collection.
            if (mListAdapter.getCount() == position + 1) {
                mMuseumActivity.showPlayList(mMuseumActivity.getMuseumUUID(), null,
                        null, true);
            } else {
                IMTGObject mtgObject = Models.ensureModel(mListAdapter.getDataModel(), Model1_2.class).getMTGObject(mListAdapter.getItemAs(JsonElement.class, position));
                mMuseumActivity.showPlayList(mtgObject.getUuid(), null, null, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListAdapter != null) {
            // ListView positions include header rows. With only the toolbar and news headers,
            // position 2 is adapter item 0. The exhibit opens inside the museum playlist.
            IMTGObject mtgObject = Models.ensureModel(mListAdapter.getDataModel(), Model1_2.class).getMTGObject(mListAdapter.getItemAs(JsonElement.class, position - mListView.getHeaderViewsCount()));
            mMuseumActivity.showPlayList(mMuseumActivity.getMuseumUUID(), mtgObject.getUuid(), null, true);
        }
    }

    @Override
    public void onRefresh() {
        // Forced reload of the museum. The loading callback then resets the toolbar and shows
        // progress.
        mMuseumActivity.requestMuseum(true);
    }

    /**
     * Lets the info child fragment know whether its drawer is on screen. It does nothing if that
     * fragment is not present.
     */
    private void setMuseumInfoFragmentVisible(boolean isVisible) {
        FragmentManager fm = getChildFragmentManager();
        MuseumInfoFragment infoFragment = (MuseumInfoFragment) fm.findFragmentByTag(MUSEUM_INFO_FRAGMENT_TAG);
        if (infoFragment != null)
            infoFragment.setFragmentVisible(isVisible);
    }

    /**
     * Wires the search view of action mode 2 to the activity's searchable configuration and to the
     * suggestions adapter. Every exit path ends the mode first.
     */
    private void configureSearchView(SearchView searchView, final ActionBarView.ActionMode actionMode) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSuggestionsAdapter(mSuggestionsAdapter);
        searchView.onActionViewExpanded();
        searchView.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.max_search_view_width));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Ends the mode before opening search results, so the fade overlay and opaque bar
                // are reset.
                actionMode.finish();
                mMuseumActivity.showMuseumSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-queries suggestions. It returns false to let the default
                // handling run if the adapter has already been closed.
                if (mSuggestionsAdapter != null) {
                    mSuggestionsAdapter.query(newText);
                    return true;
                }
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                actionMode.finish();
                // Collection suggestions open their own playlist, and any other type opens the
                // item inside the museum playlist. Both pass the suggestion's activation type.
                if (mSuggestionsAdapter.getItemType(position).equals("collection"))
                    mMuseumActivity.showPlayList(mSuggestionsAdapter.getItemUuid(position), null,
                            mSuggestionsAdapter.getPlayActivationType(position), false);
                else
                    mMuseumActivity.showPlayList(mMuseumActivity.getMuseumUUID(), mSuggestionsAdapter.getItemUuid(position),
                            mSuggestionsAdapter.getPlayActivationType(position), false);
                return true;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus ends search mode, so tapping outside the field closes it.
                if (!hasFocus)
                    actionMode.finish();
            }
        });
    }

}
