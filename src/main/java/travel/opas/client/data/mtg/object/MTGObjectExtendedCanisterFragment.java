/*
 * Hosts one data root canister that loads a single object by UUID and language, with optional
 * extra checks chosen at creation. getInstance or the nested Builder write the options into the
 * fragment arguments. onAddCanister reads them back, builds and applies the pump, registers the
 * canister and decides whether to start a request. onSaveInstanceState stores the canister, pump,
 * in-progress flag and first language, which onAddCanister restores after recreation. mCanister
 * and mPump are assigned only in onAddCanister, so every instance method except
 * onSaveInstanceState dereferences them and needs that call to have run first.
 */
package travel.opas.client.data.mtg.object;

import android.os.Bundle;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.Invalidatable;
import org.tellevik.framework.data.mtg.dataroot.AExtendedDataRootPumpGroup;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.util.Log;

public class MTGObjectExtendedCanisterFragment extends CanisterFragment implements IRequestable, Invalidatable {

    public static final String LOG_TAG = MTGObjectExtendedCanisterFragment.class.getSimpleName();
    /**
     * Argument keys use the simple class name plus "#", while the saved-state keys below use "."
     * so the two sets cannot collide.
     */
    private static final String EXTRA_ARGS_UUID = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_UUID";
    private static final String EXTRA_ARGS_LANGUAGE = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_LANGUAGE";
    private static final String EXTRA_ARGS_CHECK_PURCHASE = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_CHECK_PURCHASE";
    private static final String EXTRA_ARGS_CHECK_DOWNLOADS = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_CHECK_DOWNLOADS";
    private static final String EXTRA_ARGS_CHECK_BOOKMARKS = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_CHECK_BOOKMARKS";
    private static final String EXTRA_ARGS_CHECK_QUIZ_RESULTS = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_CHECK_QUIZ_RESULTS";
    private static final String EXTRA_ARGS_CHECK_REVIEWS = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_CHECK_REVIEWS";
    private static final String EXTRA_ARGS_CHECK_PARENTS = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_CHECK_PARENTS";
    private static final String EXTRA_ARGS_CHECK_PRICE = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_CHECK_PRICE";
    @Deprecated
    private static final String EXTRA_ARGS_EXPAND_CHILDREN = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_EXPAND_CHILDREN";
    private static final String EXTRA_ARGS_LOAD_MASK = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_LOAD_MASK";
    @Deprecated
    private static final String EXTRA_ARGS_PRELOADED_OBJECT = MTGObjectExtendedCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_PRELOADED_OBJECT";
    /**
     * These keys go into the saved instance state, not into the fragment arguments.
     */
    private static final String EXTRA_CANISTER = MTGObjectExtendedCanisterFragment.class.getSimpleName() + ".EXTRA_CANISTER";
    private static final String EXTRA_PUMP = MTGObjectExtendedCanisterFragment.class.getSimpleName() + ".EXTRA_PUMP";
    private static final String EXTRA_REQUEST_IN_PROGRESS = MTGObjectExtendedCanisterFragment.class.getSimpleName() + ".EXTRA_REQUEST_IN_PROGRESS";
    private static final String EXTRA_LANGUAGE = MTGObjectExtendedCanisterFragment.class.getSimpleName() + ".EXTRA_LANGUAGE";

    /**
     * Both stay null until onAddCanister; onSaveInstanceState checks mCanister for that reason.
     */
    private DataRootCanister mCanister;
    private MTGObjectExtendedPumpGroup mPump;

    public MTGObjectExtendedCanisterFragment() {
    }


    /**
     * The preloaded object is stored only when non-null. The check* flags are stored under the
     * CHECK_* keys that onAddCanister reads back.
     */
    public static MTGObjectExtendedCanisterFragment getInstance(String uuid, String language, boolean checkPurchase, boolean checkDownloads, boolean checkBookmarks, boolean checkQuizResults, boolean checkReviews, boolean checkParents, boolean checkPrice, int loadMask, @Deprecated boolean expandChildren, @Deprecated IMTGObject preloadedObject ) {
        MTGObjectExtendedCanisterFragment fragment = new MTGObjectExtendedCanisterFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_ARGS_UUID, uuid);
        args.putString(EXTRA_ARGS_LANGUAGE, language);
        args.putBoolean(EXTRA_ARGS_CHECK_PURCHASE, checkPurchase);
        args.putBoolean(EXTRA_ARGS_CHECK_DOWNLOADS, checkDownloads);
        args.putBoolean(EXTRA_ARGS_CHECK_BOOKMARKS, checkBookmarks);
        args.putBoolean(EXTRA_ARGS_CHECK_QUIZ_RESULTS, checkQuizResults);
        args.putBoolean(EXTRA_ARGS_CHECK_REVIEWS, checkReviews);
        args.putBoolean(EXTRA_ARGS_CHECK_PARENTS, checkParents);
        args.putBoolean(EXTRA_ARGS_CHECK_PRICE, checkPrice);
        // The deprecated flag is still written and is still read by onAddCanister, where it
        // switches on child expansion after the pump is built.
        args.putBoolean(EXTRA_ARGS_EXPAND_CHILDREN, expandChildren);
        args.putInt(EXTRA_ARGS_LOAD_MASK, loadMask);

        // An absent key reads back as null in onAddCanister, so skipping a null object gives the
        // same result there as storing it.
        if (preloadedObject != null) {
            args.putParcelable(EXTRA_ARGS_PRELOADED_OBJECT, preloadedObject);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * @param savedInstanceState can be NULL
     */
    @Override
    protected void onAddCanister(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A fragment made with the bare constructor, without getInstance or the Builder, fails
        // here when it is added.
        if (args == null) throw new RuntimeException("Arguments not found");

        String specificUuid = args.getString(EXTRA_ARGS_UUID);
        String specificLanguage;
        if (savedInstanceState == null) {
            specificLanguage = args.getString(EXTRA_ARGS_LANGUAGE);
        } else {
            specificLanguage = savedInstanceState.getString(EXTRA_LANGUAGE);
        }

        /*
        The language saved in the instance state takes precedence over the one in the arguments,
        so the last specified language is used after recreation. Fall back to the arguments otherwise.
         */
        if(specificLanguage == null){
            specificLanguage = args.getString(EXTRA_ARGS_LANGUAGE);
        }
        // Only downloads defaults to true; every other check is off unless its key holds true. The
        // Builder has no setters for purchase, quiz results, reviews or price, so fragments it
        // builds never enable those.
        boolean checkPurchase = args.getBoolean(EXTRA_ARGS_CHECK_PURCHASE, false);
        boolean checkDownloads = args.getBoolean(EXTRA_ARGS_CHECK_DOWNLOADS, true);
        boolean checkBookmarks = args.getBoolean(EXTRA_ARGS_CHECK_BOOKMARKS, false);
        boolean checkQuizResults = args.getBoolean(EXTRA_ARGS_CHECK_QUIZ_RESULTS, false);
        boolean checkReviews = args.getBoolean(EXTRA_ARGS_CHECK_REVIEWS, false);
        boolean checkParents = args.getBoolean(EXTRA_ARGS_CHECK_PARENTS, false);
        boolean checkPrice = args.getBoolean(EXTRA_ARGS_CHECK_PRICE, false);
        boolean expandChildren = args.getBoolean(EXTRA_ARGS_EXPAND_CHILDREN, false);
        // A missing mask reads as 0, which the check before setTankerDomainsMask treats as no
        // mask.
        int loadMask = args.getInt(EXTRA_ARGS_LOAD_MASK);
        IMTGObject preloadedObject = args.getParcelable(EXTRA_ARGS_PRELOADED_OBJECT);

        Log.d(LOG_TAG,"Create MTG object canister for uuid=%s language=%s checkPurchase=%s checkBookmarks=%s checkQuizResults=%s loadMask=%s", specificUuid, specificLanguage, Boolean.toString(checkPurchase), Boolean.toString(checkBookmarks), Boolean.toString(checkQuizResults), Integer.toString(loadMask));

        // Both stay null on first creation, so the canister and pump builder then start without
        // restored state.
        Bundle savedCanister = null;
        Bundle savedPump = null;
        if (savedInstanceState != null) {
            savedCanister = savedInstanceState.getBundle(EXTRA_CANISTER);
            savedPump = savedInstanceState.getBundle(EXTRA_PUMP);
        }

        // The same tag literal is passed to withCanisterTag below, and LOG_TAG is the parent tag
        // for both.
        mCanister = new DataRootCanister("CANISTER_TAG_MTG_OBJECT", LOG_TAG, savedCanister);

        // After recreation savedPump holds the output of mPump.toBundle() written in
        // onSaveInstanceState.
        MTGObjectExtendedPumpGroup.Builder pumpBuilder = new MTGObjectExtendedPumpGroup.Builder()
                .withCanisterTag("CANISTER_TAG_MTG_OBJECT")
                .withParentTag(LOG_TAG)
                .withBundle(savedPump);

        if (checkPurchase) {
            pumpBuilder.withPurchase();
        }

        if (checkDownloads){
            pumpBuilder.withDownloads();
        }
        if (checkBookmarks){
            pumpBuilder.withBookmarks();
        }
        if (checkQuizResults){
            pumpBuilder.withQuizResults();
        }
        if (checkReviews){
            pumpBuilder.withReviews();
        }

        if (checkParents){
            pumpBuilder.withParents();
        }

        if (checkPrice){
            pumpBuilder.withPrice();
        }

        mPump = pumpBuilder.build();
        // Child expansion is set on the built pump, not through the builder, so it sits outside
        // the builder chain.
        if (expandChildren) {
            mPump.setExpandChildren();
        }
        // Without a stored mask the pump keeps its default domains.
        if (loadMask != 0) {
            // For example, setLoadMask(5) on the Builder reaches here as 5 and is passed through
            // unchanged.
            mPump.setTankerDomainsMask(loadMask);
        }
        // The pump is applied before the canister is registered with addCanister.
        mCanister.applyPump(mPump);
        addCanister(mCanister);

        // A request starts if the arguments give both a UUID and a language, or if the pump
        // already has a UUID. This check runs before setUuid below, so the second case depends on
        // restored pump state. After recreation with an invalidated canister, it repeats the
        // request only if one was in progress at save time. With the flag saved as false it stays
        // idle; with true it requests again.
        boolean request = false;
        if ((specificUuid != null && specificLanguage != null) || mPump.getUuid() != null) {
            request = true;
            if (mCanister.isInvalidated() && savedInstanceState != null) {
                boolean requestInProgress = savedInstanceState.getBoolean(EXTRA_REQUEST_IN_PROGRESS);
                if (!requestInProgress) {
                    request = false;
                }
            }
        }

        // An argument UUID overrides any UUID restored into the pump. The language is the resolved
        // one, so a saved language wins over the argument language.
        if (specificUuid != null && specificLanguage != null) {
            mPump.setUuid(specificUuid);
            mPump.setLanguages(new String[] { specificLanguage });
        }

        // Stays null without a preloaded object. Otherwise the object goes into a pump bundle,
        // which is nested in the loader bundle passed to the canister request.
        Bundle loaderArguments = null;
        if (preloadedObject != null) {
            loaderArguments = new Bundle();
            Bundle mtgObjectPumpBundle = new Bundle();
            MTGObjectExtendedPumpGroup.addPreloadedMTGObjectToLoaderBundle(mtgObjectPumpBundle, preloadedObject);
            AExtendedDataRootPumpGroup.addMtgObjectCanisterBundle(loaderArguments, mtgObjectPumpBundle);
        }

        if (request) {
            mCanister.request(loaderArguments);
        }
    }

    /**
     * Use to change requested object. Does not request, if you want to request data added by this
     * canister, use {@link #request(Bundle)}.
     */
    public void setSpecificObject(String specificUUID, String specificLanguage) {
        // Wraps the language in a one-element array, the form whose index 0 onSaveInstanceState
        // saves.
        mPump.setUuid(specificUUID);
        mPump.setLanguages(new String[]{specificLanguage});
    }

    /**
     * Returns UUID of the object requested.
     */
    public String getSpecificObjectUUID() {
        // Reads the pump's current UUID, which setSpecificObject may have changed since creation.
        return mPump.getUuid();
    }

    /**
     * Use this to change requested object.
     * Unlike {@link #setSpecificObject(String, String)} you provide an array of languages.
     */
    public void setSpecificObject(String specificUUID, String[] specificLanguages) {
        // With a null array, onSaveInstanceState stores no language, and onAddCanister then falls
        // back to the argument language.
        mPump.setUuid(specificUUID);
        mPump.setLanguages(specificLanguages);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass state is written first, then this fragment's keys are added to the same
        // bundle.
        super.onSaveInstanceState(outState);
        // Nothing of this fragment's own is saved when it has not passed onAddCanister yet.
        if (mCanister != null) {
            outState.putBundle(EXTRA_CANISTER, mCanister.toBundle());
            outState.putBundle(EXTRA_PUMP, mPump.toBundle());
            // onAddCanister reads this flag back to decide whether an invalidated canister should
            // request again.
            outState.putBoolean(EXTRA_REQUEST_IN_PROGRESS, mCanister.isRequestInProgress());
            // Only the first language is kept. An object set with several languages comes back
            // with one language after recreation.
            String[] languageArray = mPump.getLanguages();
            if(languageArray != null) {
                outState.putString(EXTRA_LANGUAGE, languageArray[0]);
            }
        }
    }

    @Override
    public void request(Bundle arguments) {
        // Passes straight to the canister, which needs onAddCanister to have created it.
        mCanister.request(arguments);
    }

    @Override
    public void invalidate(Bundle arguments) {
        // Forwards to the canister the same way as request, and needs the same setup.
        mCanister.invalidate(arguments);
    }

    /**
     * Fills the same argument keys as getInstance, but only some of them. Keys left unset take
     * onAddCanister's defaults, so downloads stay enabled even if checkDownloads is never called.
     */
    public static class Builder {
        private Bundle mArguments = new Bundle();

        public Builder setUUID(String uuid) {
            mArguments.putString(EXTRA_ARGS_UUID, uuid);
            return this;
        }

        public Builder setLanguage(String language) {
            mArguments.putString(EXTRA_ARGS_LANGUAGE, language);
            return this;
        }

        /**
         * A mask of 0 behaves the same as never calling this setter.
         */
        public Builder setLoadMask(int mask) {
            mArguments.putInt(EXTRA_ARGS_LOAD_MASK, mask);
            return this;
        }

        public Builder checkDownloads() {
            mArguments.putBoolean(EXTRA_ARGS_CHECK_DOWNLOADS, true);
            return this;
        }

        public Builder checkBookmarks() {
            mArguments.putBoolean(EXTRA_ARGS_CHECK_BOOKMARKS, true);
            return this;
        }

        public Builder checkParents() {
            mArguments.putBoolean(EXTRA_ARGS_CHECK_PARENTS, true);
            return this;
        }

        /**
         * Only the keys set so far are passed; onAddCanister fills in the rest from its defaults.
         */
        public MTGObjectExtendedCanisterFragment build() {
            MTGObjectExtendedCanisterFragment fragment = new MTGObjectExtendedCanisterFragment();
            fragment.setArguments(mArguments);
            return fragment;
        }
    }
}
