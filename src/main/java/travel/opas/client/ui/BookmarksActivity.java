/*
 * Shows the bookmarks list through a single UI feature that holds BookmarksFragment, inside the
 * activity_toolbar layout. Two headless fragments are registered by tag: a canister fragment that
 * holds the bookmark list data, and BookmarksAuthResultFragment, which tracks sync state. The
 * IBookmarksActivity methods send list listeners and loading checks to the canister, addressed by
 * a pair of fragment tag and canister tag. Sync queries and auth results go to the auth fragment,
 * which is looked up by tag on every call. Analytics activity start and stop are reported in
 * onStart and onStop as a pair.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.bookmarks.BookmarksAuthResultFragment;
import travel.opas.client.ui.bookmarks.BookmarksCanisterFragment;
import travel.opas.client.ui.bookmarks.BookmarksFragment;
import travel.opas.client.ui.bookmarks.IBookmarksActivity;
import travel.opas.client.ui.bookmarks.IBookmarksSyncListener;

public class BookmarksActivity extends ABaseUiFeatureFragmentActivity implements IBookmarksActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, BookmarksActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bookmarks);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This is paired with reportActivityStart in onStart, so the analytics library sees a
        // complete visible period.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        StatisticHelper.sendScreenView(this, R.string.ga_screen_bookmarks);
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> uiFeatures) {
        return new UiFeatureManager(this, uiFeatures, R.layout.activity_toolbar, 2131362091);
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> outUiFeatures) {
        outUiFeatures.add(new BookmarksActivityMainFeature());
    }

    private class BookmarksActivityMainFeature extends AUiFeatureOneFragment {
        public BookmarksActivityMainFeature() {
            super(13, true);
        }

        @Override
        protected String getFragmentTag() {
            return BookmarksFragment.FRAGMENT_TAG;
        }

        @Override
        protected Fragment createFragment() {
            return BookmarksFragment.getInstance();
        }

        @Override
        public boolean onUiFeatureBackPressed() {

            boolean isHandled = false;

            Fragment fragmentByTag = mUiFeatureManager.getActivity().getSupportFragmentManager()
                    .findFragmentByTag(getFragmentTag());

            // The instanceof test protects the cast if some other fragment happens to use the same
            // tag.
            if (fragmentByTag != null && fragmentByTag instanceof BookmarksFragment) {
                BookmarksFragment bookmarksFragment = (BookmarksFragment) fragmentByTag;
                isHandled = bookmarksFragment.onBackPressed();
            }

            if (!isHandled) {
                isHandled = super.onUiFeatureBackPressed();
            }

            return isHandled;
        }
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // Each tag here is passed to createCanisterFragment, and the same string literals are used
        // in the lookups below, so a renamed tag must be changed everywhere.
        return new String[]{"bookmarks_canister_fragment", "BookmarksAuthResultFragment"};
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String type) {
        if ("bookmarks_canister_fragment".equals(type)) {
            return BookmarksCanisterFragment.getInstance();
        } else if ("BookmarksAuthResultFragment".equals(type)) {
            return new BookmarksAuthResultFragment();
        } else {
            // Any tag not listed in getCanisterFragmentTags ends here with an unchecked exception.
            throw new RuntimeException();
        }
    }

    @Override
    public void addCanisterListener(ICanisterListener canisterListener) {
        // The listener is attached to the canister tagged CANISTER_TAG_BOOKMARKS_LIST inside the
        // fragment registered as "bookmarks_canister_fragment".
        addCanisterListener("bookmarks_canister_fragment", BookmarksCanisterFragment.CANISTER_TAG_BOOKMARKS_LIST, canisterListener);
    }

    @Override
    public void removeCanisterListener(ICanisterListener canisterListener) {
        removeCanisterListener("bookmarks_canister_fragment", BookmarksCanisterFragment.CANISTER_TAG_BOOKMARKS_LIST, canisterListener);
    }

    @Override
    public IAuthResultListener getAuthResultListener() {
        // findFragmentByTag returns null when no fragment has that tag, and in that case this
        // method returns null.
        return (BookmarksAuthResultFragment) getSupportFragmentManager().findFragmentByTag("BookmarksAuthResultFragment");
    }

    @Override
    public boolean isSyncInProgress() {
        // Sync state lives in the auth result fragment, so this asks the fragment on each call
        // instead of keeping a copy here.
        return ((BookmarksAuthResultFragment) getSupportFragmentManager().findFragmentByTag("BookmarksAuthResultFragment")).isSyncInProgress();
    }

    @Override
    public void addSyncListener(IBookmarksSyncListener listener) {
        ((BookmarksAuthResultFragment) getSupportFragmentManager().findFragmentByTag("BookmarksAuthResultFragment")).addSyncListener(listener);
    }

    @Override
    public void removeSyncListener(IBookmarksSyncListener listener) {
        BookmarksAuthResultFragment bookmarksAuthResultFragment = (BookmarksAuthResultFragment) getSupportFragmentManager().findFragmentByTag("BookmarksAuthResultFragment");
        // When the fragment is not found, removing a listener does nothing.
        if (bookmarksAuthResultFragment != null) {
            bookmarksAuthResultFragment.removeSyncListener(listener);
        }
    }

    @Override
    public boolean isBookmarksLoading() {
        ICanister canister = findCanister("bookmarks_canister_fragment", BookmarksCanisterFragment.CANISTER_TAG_BOOKMARKS_LIST);
        // Reports false both when the canister cannot be found and when it is idle.
        return canister != null && canister.isLoading();
    }
}
