/*
 * Hosts the user story editing screen: it places five child editor fragments (images, title,
 * location, audio, description), passes the loaded story to them, and combines their validation,
 * emptiness and busy state. Title and description edits are gathered into ContentValues and sent
 * through the hosting activity. When something changed, the chosen follow-up action (publish or
 * preview) waits until the canister reports the update; otherwise it runs at once. A toolbar
 * submenu lists the user's preferred languages, kept in preferences, and switching language
 * updates both the story and the toolbar subtitle. The view state, pending action and change list
 * survive recreation through the saved instance state.
 */
package travel.opas.client.ui.user.story;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.ui.dialog.IDialogListener;
import org.tellevik.framework.utils.StringUtils;

import travel.opas.client.R;
import travel.opas.client.account.ISignInListener;
import travel.opas.client.account.SimpleSignInListener;
import travel.opas.client.data.userstory.UserStoriesListCanister;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.AddLanguageActivity;
import travel.opas.client.ui.OutdoorTouristAttractionActivity;
import travel.opas.client.ui.base.widget.KeyboardHelper;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class UserStoryCreateFragment extends AUserStoryProgressFragment implements IDialogListener, IUserStoryCreateFragment {
    /**
     * What to do once pending edits are saved: nothing, publish the story, or open a preview.
     */
    private enum AfterUpdateAction {
        NONE, PUBLISH, PREVIEW
    }

    private static final String LOG_TAG = UserStoryCreateFragment.class.getSimpleName();
    /**
     * Bundle keys are prefixed with the class simple name so they stay distinct from keys the base
     * class may write into the same bundle.
     */
    public static final String EXTRA_VIEW_STATE = UserStoryCreateFragment.class.getSimpleName() + "#EXTRA_VIEW_STATE";
    public static final String EXTRA_AFTER_UPDATE_ACTION = UserStoryCreateFragment.class.getSimpleName() + "#EXTRA_AFTER_UPDATE_ACTION";
    public static final String EXTRA_CHANGES = UserStoryCreateFragment.class.getSimpleName() + "#EXTRA_CHANGES";

    /**
     * Every language the app knows, built from the paired code and name resource arrays in
     * onCreate; used for code and name lookups.
     */
    private List<LanguageInfo> mAllLanguageList;
    /**
     * Set by updateData and consumed by processAfterUpdateAction, which resets it to NONE so a
     * later canister update does not repeat the action.
     */
    private AfterUpdateAction mAfterUpdateAction = AfterUpdateAction.NONE;
    /**
     * Change types reported by child fragments, without duplicates. It is only created fresh when
     * there is no saved state, so after recreation it is whatever the bundle held and may be null.
     */
    private ArrayList<String> mChanges;
    /**
     * Language currently chosen for the story; it drives the checked submenu item, the subtitle
     * and the preview URI.
     */
    private String mSelectedLanguageCode;
    /**
     * Languages shown in the submenu, in order. A submenu item's order equals its index here,
     * which is how onOptionsItemSelected maps a tap back to a code.
     */
    private ArrayList<String> mSelectedLanguageCodes;
    /**
     * False until the first story arrives and is pushed to the children; after that, canister
     * updates are treated as save confirmations instead.
     */
    private boolean mIsInitialized;
    private TextView mErrorFooter;
    private UserStoryCreateViewState mViewState = UserStoryCreateViewState.IDLE;
    /**
     * Tracked so the "story not initialized" callback fires only while this fragment is in the
     * foreground.
     */
    private boolean mResumed = false;
    private Toolbar mToolbar;
    private Menu mMenu;

    /**
     * Keeps the publish item title in step with the sign-in state.
     */
    private ISignInListener mSignInListener = new SimpleSignInListener() {
        @Override
        public void onSignedIn() {
            refreshMenuItems();
        }

        @Override
        public void onSignedOut() {
            refreshMenuItems();
        }
    };

    public static UserStoryCreateFragment getInstance() {
        return new UserStoryCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The language list must be built before the preference codes are used, since names and
        // codes are resolved against it.
        mAllLanguageList = getLanguageList();
        mSelectedLanguageCodes = new ArrayList<>();
        String[] languageCodes = PreferencesHelper.getInstance(getContext()).getLanguages();
        if (languageCodes != null) {
            mSelectedLanguageCodes.addAll(Arrays.asList(languageCodes));
        }
        // Without saved state the defaults IDLE and NONE from the field initialisers apply.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_VIEW_STATE)) {
                mViewState = (UserStoryCreateViewState) savedInstanceState.getSerializable(EXTRA_VIEW_STATE);
            }
            if (savedInstanceState.containsKey(EXTRA_AFTER_UPDATE_ACTION)) {
                mAfterUpdateAction = (AfterUpdateAction) savedInstanceState.getSerializable(EXTRA_AFTER_UPDATE_ACTION);
            }
            if (savedInstanceState.containsKey(EXTRA_CHANGES)) {
                mChanges = savedInstanceState.getStringArrayList(EXTRA_CHANGES);
            }
        } else {
            mChanges = new ArrayList<>();
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Child fragments are added only when the child manager does not already hold one with
        // that tag, because after recreation it restores them itself and adding again would create
        // duplicates.
        View result = inflater.inflate(R.layout.fragment_user_story_create, null, false);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction tr;

        String imagesTag = UserStoryImagePickerFragment.FRAGMENT_TAG;
        Fragment imagesFragment = fragmentManager.findFragmentByTag(imagesTag);
        if (imagesFragment == null) {
            imagesFragment = UserStoryImagePickerFragment.getInstance();
            tr = fragmentManager.beginTransaction();
            tr.add(R.id.images_fragment_container, imagesFragment, imagesTag);
            tr.commit();
        }

        String titleTag = UserStoryTitleFragment.FRAGMENT_TAG;
        Fragment titleFragment = fragmentManager.findFragmentByTag(titleTag);
        if (titleFragment == null) {
            titleFragment = UserStoryTitleFragment.getInstance();
            tr = fragmentManager.beginTransaction();
            tr.add(R.id.title_fragment_container, titleFragment, titleTag);
            tr.commit();
        }

        String locationTag = UserStoryLocationPickerFragment.FRAGMENT_TAG;
        Fragment locationFragment = fragmentManager.findFragmentByTag(locationTag);
        if (locationFragment == null) {
            locationFragment = UserStoryLocationPickerFragment.getInstance();
            tr = fragmentManager.beginTransaction();
            tr.add(R.id.location_fragment_container, locationFragment, locationTag);
            tr.commit();
        }

        String audioTag = UserStoryAudioPickerFragment.FRAGMENT_TAG;
        Fragment audioFragment = fragmentManager.findFragmentByTag(audioTag);
        if (audioFragment == null) {
            audioFragment = UserStoryAudioPickerFragment.getInstance();
            tr = fragmentManager.beginTransaction();
            tr.add(R.id.audio_fragment_container, audioFragment, audioTag);
            tr.commit();
        }

        String descriptionTag = UserStoryDescriptionFragment.FRAGMENT_TAG;
        Fragment descriptionFragment = fragmentManager.findFragmentByTag(descriptionTag);
        if (descriptionFragment == null) {
            descriptionFragment = UserStoryDescriptionFragment.getInstance();
            tr = fragmentManager.beginTransaction();
            tr.add(R.id.description_fragment_container, descriptionFragment, descriptionTag);
            tr.commit();
        }

        mErrorFooter = result.findViewById(R.id.create_user_story_error_footer);

        // The listener lets the publish menu title follow sign-in and sign-out events reported by
        // the activity.
        if (mUserStoryActivity != null) {
            mUserStoryActivity.addSignInListener(mSignInListener);
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();
        // Requires the host to be a UserStoryEditorActivity; the subtitle shows the selected
        // language.
        mToolbar = ((UserStoryEditorActivity) getActivity()).getToolbar();
        mToolbar.setSubtitleTextAppearance(context, R.style.TextAppearance_Toolbar_Subtitle);
        // Re-applies the stored view state (possibly restored from the bundle) to the freshly
        // inflated error footer.
        applyViewState(mViewState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4829 matches the request code used in startLanguageSelector. The result carries the
        // language display name, which is mapped back to its code; an unknown or empty name leaves
        // everything unchanged.
        if (requestCode == 4829 && resultCode == Activity.RESULT_OK) {
            String languageName = data.getStringExtra("travel.opas.client.extra.EXTRA_RESULT_STRING");
            String langCode = getLanguageCode(languageName);
            if (TextUtils.isEmpty(langCode)) {
                return;
            }
            mSelectedLanguageCodes.add(langCode);
            // The grown list is written back to preferences, so the new language appears in the
            // submenu on later launches too.
            PreferencesHelper.getInstance(getContext()).setLanguages(mSelectedLanguageCodes.toArray(new String[mSelectedLanguageCodes.size()]));
            selectLanguage(langCode);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        mMenu = menu;
        inflater.inflate(R.menu.user_story_create, menu);
        MenuItem publishItem = menu.findItem(R.id.action_publish);
        if (publishItem != null && publishItem.getIcon() != null) {
            // Tints the publish icon with the primary colour; the icon and its presence are
            // checked because the menu resource decides them.
            publishItem.getIcon().setColorFilter(ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu == null || getContext() == null) {
            return;
        }
        // The submenu is rebuilt on each prepare: one checkable item per preferred language with
        // order i, then the add-language entry. For codes [en, de] with "de" selected, "de" is
        // order 1 and checked, and the add entry has order 3.
        SubMenu languagesMenu = menu.findItem(R.id.action_select_language).getSubMenu();
        if (languagesMenu == null) {
            return;
        }
        languagesMenu.clear();
        for (int i = 0; i < mSelectedLanguageCodes.size(); i++) {
            MenuItem menuItem = languagesMenu.add(R.id.select_language_group, Menu.NONE, i, getLanguageName(mSelectedLanguageCodes.get(i)));
            menuItem.setChecked(mSelectedLanguageCodes.get(i).equals(mSelectedLanguageCode));
        }
        // Exclusive checkable group, so at most one language item shows as checked.
        languagesMenu.setGroupCheckable(R.id.select_language_group, true, true);
        languagesMenu.add(Menu.NONE, R.id.select_language, mSelectedLanguageCodes.size() + 1, R.string.user_story_add_language);
        // The publish title is refreshed here as well, so a rebuilt menu also reflects the current
        // sign-in state.
        refreshMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_publish:
                publishUserStory();
                return true;
            case R.id.select_language:
                startLanguageSelector();
                return true;
            case R.id.action_preview:
                updateData(AfterUpdateAction.PREVIEW);
                return true;
        }
        // Language items have no own id, only the group, so they fall through the switch; getOrder
        // gives the index into mSelectedLanguageCodes set in onPrepareOptionsMenu.
        if (item.getGroupId() == R.id.select_language_group) {
            selectLanguage(mSelectedLanguageCodes.get(item.getOrder()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Cleared so refreshMenuItems does not touch a menu that no longer exists.
        mMenu = null;
    }

    @Override
    protected void onUserStoryCanisterLoading(ICanister canister, boolean loading, Bundle extra) {
        // The progress indicator is shown only for the first load; later saves reload silently
        // without hiding the form.
        if (!mIsInitialized && loading) {
            setContentShown(false);
        }
    }

    @Override
    protected void onUserStoryCanisterUpdated(ICanister canister, long version, Bundle extra) {
        IUserStory userStory = mUserStoryActivity.getUserStory();
        if (userStory != null) {
            // First arrival: fill the children, show content and, when the story carries a
            // publishing error, show the error dialog once. The tag lookup prevents a second
            // dialog when one was already restored with the fragment.
            if (!mIsInitialized) {
                setData(userStory);
                setContentShown(true);
                if (userStory.getPublishingErrorCode() != null) {
                    FragmentManager fm = getChildFragmentManager();
                    if (fm.findFragmentByTag("user_story_publishing_error_fragment") == null) {
                        UserStoryPublishingErrorFragment
                                .getInstance(userStory.getPublishingErrorCode(), userStory.getProcessingErrors())
                                .show(getChildFragmentManager(), "user_story_publishing_error_fragment");
                    }
                }
                mIsInitialized = true;
            } else {
                // Later updates are the result of updateUserStory calls, so the pending publish or
                // preview can now run on saved data.
                processAfterUpdateAction();
            }
        } else if (mUserStoryActivity != null
                && !mUserStoryActivity.isFinishing()
                && !mIsInitialized
                && mResumed
                && canister != null
                && !canister.hasError()
                && !canister.isLoading()
                && !canister.isRequestInProgress()
                && canister.hasData()
                && !((UserStoriesListCanister) canister).getData().getIterator(JsonElement.class).hasNext()) {
                    // Reached only when no story exists yet and the canister has finished loading
                    // without error, has data, and that data holds no entries; the canister must
                    // be a UserStoriesListCanister for the cast.
                    mUserStoryActivity.onNotInitializedStory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume");
        mResumed = true;
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause");
        super.onPause();
        mResumed = false;
        // Saves edited title and description whenever the screen is left. Passing NONE also
        // replaces any pending publish or preview action.
        updateData(AfterUpdateAction.NONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_VIEW_STATE, mViewState);
        outState.putSerializable(EXTRA_AFTER_UPDATE_ACTION, mAfterUpdateAction);
        outState.putStringArrayList(EXTRA_CHANGES, mChanges);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The footer and toolbar belong to the old view hierarchy and are not used once it is
        // gone.
        mErrorFooter = null;
        mToolbar = null;
    }

    @Override
    public void applyViewState(UserStoryCreateViewState viewState) {
        // The footer view must exist here, so this is only valid between onCreateContentView and
        // onDestroyView.
        switch (viewState) {
            case IDLE:
                mErrorFooter.setVisibility(View.GONE);
                break;
            case ERROR_CHECK_FIELDS:
                mErrorFooter.setText(R.string.user_story_validation_hint_check);
                mErrorFooter.setVisibility(View.VISIBLE);
                break;
            case ERROR_ALL_FIELDS:
                mErrorFooter.setText(R.string.user_story_validation_hint_all);
                mErrorFooter.setVisibility(View.VISIBLE);
                break;
        }
        mViewState = viewState;
    }

    @Override
    public void addChanges(String[] changes) {
        // Ignores null or empty input and skips types already present, so each change type is
        // stored once.
        if (mChanges != null && changes != null && changes.length > 0) {
            for (String change : changes) {
                if (!mChanges.contains(change)) {
                    mChanges.add(change);
                }
            }
        }
    }

    @Override
    public boolean containsChange(String changeType) {
        return mChanges != null && mChanges.contains(changeType);
    }

    @Override
    public boolean setDataRequired() {
        return true;
    }

    @Override
    public void setData(IUserStory userStory) {
        // Language of the incoming story becomes the selection and is appended to the preferred
        // list if new, so the submenu can always check it.
        mSelectedLanguageCode = userStory != null ? userStory.getLanguage() : null;
        if (!mSelectedLanguageCodes.contains(mSelectedLanguageCode)) {
            mSelectedLanguageCodes.add(mSelectedLanguageCode);
        }
        refreshLanguageSubtitle();
        FragmentManager fm = getChildFragmentManager();
        // Only children that ask for data via setDataRequired receive the story.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != null && fragment instanceof IUserStoryDataFragment) {
                IUserStoryDataFragment dataFragment = (IUserStoryDataFragment) fragment;
                if (dataFragment.setDataRequired()) {
                    dataFragment.setData(userStory);
                }
            }
        }
    }

    /**
     * The action is stored before the activity check, so it is kept (and saved with instance
     * state) even when the update cannot run yet.
     */
    public void updateData(AfterUpdateAction afterUpdateAction) {
        mAfterUpdateAction = afterUpdateAction;
        if (mUserStoryActivity == null) {
            return;
        }
        IUserStory userStory = mUserStoryActivity.getUserStory();
        if (userStory != null) {
            ContentValues cv = new ContentValues();
            FragmentManager fm = getChildFragmentManager();
            Fragment fragment = fm.findFragmentByTag(UserStoryTitleFragment.FRAGMENT_TAG);
            if (fragment != null) {
                // Trimmed text is compared with the stored value, and an empty result counts as
                // null, so clearing a field writes null. For example, " Trip " against a stored
                // "Trip" adds nothing, while "" against "Trip" puts a null title.
                String newTitle = ((UserStoryTitleFragment) fragment).getTextValue().trim();
                if (TextUtils.isEmpty(newTitle)) {
                    newTitle = null;
                }
                if (!StringUtils.equals(newTitle, userStory.getTitle())) {
                    cv.put("title", newTitle);
                }
            }
            fragment = fm.findFragmentByTag(UserStoryDescriptionFragment.FRAGMENT_TAG);
            if (fragment != null) {
                String newDescription = ((UserStoryDescriptionFragment) fragment).getTextValue().trim();
                if (TextUtils.isEmpty(newDescription)) {
                    newDescription = null;
                }
                if (!StringUtils.equals(newDescription, userStory.getDescription())) {
                    cv.put("desc", newDescription);
                }
            }
            // With nothing to save there will be no canister update to wait for, so the follow-up
            // action runs right away.
            if (cv.size() > 0) {
                mUserStoryActivity.updateUserStory(cv);
            } else {
                processAfterUpdateAction();
            }
        }
    }

    @Override
    public boolean validateData() {
        boolean result = true;
        String imagesError = null;
        String audioError = null;
        String titleError = null;
        String descriptionError = null;
        String locationError = null;
        FragmentManager fm = getChildFragmentManager();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof IUserStoryDataFragment) {
                IUserStoryDataFragment dataFragment = (IUserStoryDataFragment) fragment;
                // The child call comes first so every child validates and shows its own error even
                // after an earlier one failed; putting result first would short-circuit and skip
                // them.
                result = dataFragment.validateData() && result;
                if (fragment instanceof UserStoryImagePickerFragment) {
                    imagesError = ((UserStoryImagePickerFragment) fragment).getErrorReason();
                } else if (fragment instanceof UserStoryAudioPickerFragment) {
                    audioError = ((UserStoryAudioPickerFragment) fragment).getErrorReason();
                } else if (fragment instanceof UserStoryTitleFragment) {
                    titleError = ((UserStoryTitleFragment) fragment).getErrorReason();
                } else if (fragment instanceof UserStoryDescriptionFragment) {
                    descriptionError = ((UserStoryDescriptionFragment) fragment).getErrorReason();
                } else if (fragment instanceof UserStoryLocationPickerFragment) {
                    locationError = ((UserStoryLocationPickerFragment) fragment).getErrorReason();
                }
            }
        }
        if (!result) {
            StatisticHelper.onUserValidationFailed(imagesError, audioError, titleError, descriptionError, locationError);
            // ERROR_ALL_FIELDS is chosen when isEmpty reports an empty child, otherwise the softer
            // "check fields" hint is shown.
            applyViewState(isEmpty() ? UserStoryCreateViewState.ERROR_ALL_FIELDS : UserStoryCreateViewState.ERROR_CHECK_FIELDS);
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        boolean result = false;
        FragmentManager fm = getChildFragmentManager();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof IUserStoryDataFragment) {
                IUserStoryDataFragment dataFragment = (IUserStoryDataFragment) fragment;
                // The child call comes first so each child is asked; the result is true as soon as
                // any child reports itself empty.
                result = dataFragment.isEmpty() || result;
            }
        }
        return result;
    }

    @Override
    public boolean isBusy() {
        // True if any child data fragment is still busy; publishing is refused while this holds.
        FragmentManager fm = getChildFragmentManager();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof IUserStoryDataFragment) {
                if (((IUserStoryDataFragment) fragment).isBusy()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks run in order: sign-in first, then busy children, then validation. Only when all pass
     * are edits saved with PUBLISH, so the actual publish happens after the save is confirmed.
     */
    private void publishUserStory() {
        if (mUserStoryActivity != null) {
            StatisticHelper.onUserStoryPublishingStarted(mUserStoryActivity.isExistingUserStoryOpened());
            KeyboardHelper.hideKeyboard(getView());
            if (!mUserStoryActivity.isSignedIn()) {
                mUserStoryActivity.performSignIn(true);
            } else if (isBusy()) {
                Toast.makeText(getContext(), R.string.user_story_publishing_warning_busy, Toast.LENGTH_SHORT).show();
            } else if (validateData()) {
                updateData(AfterUpdateAction.PUBLISH);
            }
        }
    }

    private void processAfterUpdateAction() {
        switch (mAfterUpdateAction) {
            case PUBLISH:
                if (mUserStoryActivity != null) {
                    // Audio playback in the audio picker is stopped before publishing starts.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(UserStoryAudioPickerFragment.FRAGMENT_TAG);
                    if (fragment instanceof UserStoryAudioPickerFragment) {
                        ((UserStoryAudioPickerFragment) fragment).stopAudio();
                    }
                    mUserStoryActivity.publishUserStory();
                }
                break;
            case PREVIEW:
                IUserStory userStory = mUserStoryActivity.getUserStory();
                if (userStory != null) {
                    Context context = getContext();
                    // The preview opens the story's content URI built from the current model
                    // scheme, the current authority, the story UUID and the selected language.
                    String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();
                    String scheme = Models.mInstance.getModel(Model1_2.class).getScheme();
                    Uri uri = UrisModel1_2.getContentUri(scheme, authority, userStory.getUUID(), mSelectedLanguageCode);
                    Intent intent = OutdoorTouristAttractionActivity.getLaunchPreviewIntent(context, uri.toString());
                    startActivity(intent);
                }
                break;
        }
        // Reset after every run so later canister updates do not trigger the same action again.
        mAfterUpdateAction = AfterUpdateAction.NONE;
    }

    private void refreshMenuItems() {
        if (mUserStoryActivity != null && mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_publish);
            if (item != null) {
                // The title invites the user to sign in when not signed in, matching the sign-in
                // branch of publishUserStory.
                item.setTitle(mUserStoryActivity.isSignedIn() ? R.string.user_story_publish : R.string.user_story_sign_in_to_publish);
            }
        }
    }

    private void startLanguageSelector() {
        // Only languages not yet in the preferred list are offered. Names and translations go into
        // two arrays with matching indexes, so entry i of each describes the same language.
        List<String> languagesList = new LinkedList<>();
        List<String> translationsList = new LinkedList<>();
        for (LanguageInfo languageInfo : mAllLanguageList) {
            if (!mSelectedLanguageCodes.contains(languageInfo.getCode())) {
                languagesList.add(languageInfo.getName());
                translationsList.add(languageInfo.getTranslation());
            }
        }
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = AddLanguageActivity.getLaunchIntent(activity,
                    languagesList.toArray(new String[languagesList.size()]),
                    translationsList.toArray(new String[translationsList.size()]));
            // Started from the host activity with request code 4829, the same code checked in
            // onActivityResult.
            activity.startActivityForResult(intent, 4829);
        }
    }

    private void selectLanguage(String languageCode) {
        mSelectedLanguageCode = languageCode;
        // The "language" change is recorded even when the story already has that language; the
        // story itself is updated only when the language differs.
        addChanges(new String[]{"language"});
        refreshLanguageSubtitle();
        IUserStory userStory = mUserStoryActivity.getUserStory();
        if (userStory != null && !userStory.getLanguage().equals(mSelectedLanguageCode)) {
            ContentValues cv = new ContentValues();
            cv.put("language", mSelectedLanguageCode);
            mUserStoryActivity.updateUserStory(cv);
        }
    }

    private void refreshLanguageSubtitle() {
        if (mToolbar == null) {
            return;
        }
        String subtitle = "";
        if (mSelectedLanguageCode != null) {
            String languageName = getLanguageName(mSelectedLanguageCode);
            // Falls back to the raw code when the code has no name in the language list; with no
            // selection the subtitle is cleared.
            subtitle = String.format(getString(R.string.user_story_create_subtitle), TextUtils.isEmpty(languageName) ? mSelectedLanguageCode : languageName);
        }
        mToolbar.setSubtitle(subtitle);
    }

    /**
     * Linear search over the language list; returns the first matching name, or null for an empty
     * or unknown code.
     */
    private String getLanguageName(String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return null;
        }
        for (LanguageInfo languageInfo : mAllLanguageList) {
            if (languageCode.equals(languageInfo.getCode())) {
                return languageInfo.getName();
            }
        }
        return null;
    }

    /**
     * Reverse of getLanguageName: matches on the display name and returns the first code found, or
     * null.
     */
    private String getLanguageCode(String languageName) {
        if (TextUtils.isEmpty(languageName)) {
            return null;
        }
        for (LanguageInfo languageInfo : mAllLanguageList) {
            if (languageName.equals(languageInfo.getName())) {
                return languageInfo.getCode();
            }
        }
        return null;
    }

    /**
     * Dismissing the publishing error dialog only clears the stored errors.
     */
    @Override
    public void doNegativeClick(String tag) {
        switch (tag) {
            case "user_story_publishing_error_fragment":
                clearUserStoryErrors();
                break;
        }
    }

    @Override
    public void doPositiveClick(String tag) {
        // Confirming the dialog clears the errors and then runs the full publish sequence again.
        switch (tag) {
            case "user_story_publishing_error_fragment":
                clearUserStoryErrors();
                publishUserStory();
                break;
        }
    }

    /**
     * Nulls the error code, processing errors and published status on the story, then removes the
     * error notification for its UUID. Needs an activity holding a story.
     */
    private void clearUserStoryErrors() {
        ContentValues cv = new ContentValues();
        cv.put("publishing_error_code", (String)null);
        cv.put("processing_errors", (String)null);
        cv.put("published_status", (String)null);
        mUserStoryActivity.updateUserStory(cv);
        UserStoryService.removeErrorNotification(getContext(), mUserStoryActivity.getUserStory().getUUID());
    }

    private List<LanguageInfo> getLanguageList() {
        ArrayList<LanguageInfo> result = new ArrayList<>();
        // Codes and names are paired by index; when the names array is shorter, later codes get a
        // null name.
        String[] codes = getResources().getStringArray(R.array.language_codes);
        String[] names = getResources().getStringArray(R.array.language_names);
        String name;
        String code;
        String translation;
        for (int i = 0; i < codes.length; i++) {
            code = codes[i];
            name = names.length > i ? names[i] : null;
            // The translation is the language name in the device's default locale, for example
            // "German" for code "de" when the default locale is English.
            translation = new Locale(code).getDisplayLanguage();
            result.add(new LanguageInfo(code, name, translation));
        }
        return result;
    }

    /**
     * Holds one language's code, resource name and locale display name; set once in the
     * constructor.
     */
    private final class LanguageInfo {
        private String mCode;
        private String mName;
        private String mTranslation;

        LanguageInfo(String code, String name, String translation) {
            mCode = code;
            mName = name;
            mTranslation = translation;
        }

        String getCode() {
            return mCode;
        }

        String getName() {
            return mName;
        }

        String getTranslation() {
            return mTranslation;
        }
    }
}
