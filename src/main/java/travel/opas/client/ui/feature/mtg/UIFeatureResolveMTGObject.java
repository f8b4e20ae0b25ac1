package travel.opas.client.ui.feature.mtg;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;

import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.main.MainActivity;

/**
 * UI feature to find and open MTGObject by its UUID.
 */
public class UIFeatureResolveMTGObject extends AUiFeatureOneFragment {

    /**
     * UUID of the object to load
     */
    private String mUUID;

    /**
     * Language to find.
     */
    private String mLanguage;

    /**
     * Object type passed to the resolving fragment.
     */
    private String mType;

    /**
     * Whether the fragment may use any language if the object is not found in the requested one.
     */
    private boolean mUseAllLanguagesIfNotFound;

    /**
     * If false the feature was opened from outside, so navigation opens the main activity and finishes the feature.
     */
    private boolean mInternalView;

    /**
     * Result object passed in {@link #setMTGObjectAndLanguage(IMTGObject, String)} callback.
     */
    private IMTGObject mMTGObject;


    public UIFeatureResolveMTGObject(int containerId, String uUID, String language, String type,
                                     boolean useAllLanguagesIfNotFound, boolean internalView, boolean addToBackStack) {
        super(containerId, true, addToBackStack);
        this.mUUID = uUID;
        this.mLanguage = language;
        this.mType = type;
        this.mUseAllLanguagesIfNotFound = useAllLanguagesIfNotFound;
        this.mInternalView = internalView;
    }

    /**
     * Stores the resolved object and its language and completes the feature.
     */
    public void setMTGObjectAndLanguage(IMTGObject mtgObject, String language) {

        this.mMTGObject = mtgObject;
        // Replaces the requested language with the one the object was resolved in, so getLanguage
        // returns the requested language until this callback runs.
        this.mLanguage = language;
        // Both fields are set before completion is signalled, so a listener reading getMTGObject
        // or getLanguage sees the result.
        notifyOnSuccessCompletePostponed();

    }

    /**
     * Investigated and loaded MTGObject
     *
     * @return loaded MTGObject
     */
    public IMTGObject getMTGObject() {
        // Null until setMTGObjectAndLanguage has been called.
        return mMTGObject;
    }

    /**
     * Result language or original if not found.
     *
     * @return used language
     */
    public String getLanguage() {
        return mLanguage;
    }

    @Override
    protected Fragment createFragment() {
        // Reads mLanguage when the fragment is created; once a result has arrived, this field
        // holds the resolved language instead of the requested one.
        return ResolveMTGObjectFragment.getInstance(mUUID, mLanguage, mUseAllLanguagesIfNotFound, mType);
    }

    @Override
    public boolean onUiFeatureHomeButtonPressed() {
        StatisticHelper.onNavigation(getContext(), "Up");
        // Opened from outside, there is no app screen below this one, so the main activity is
        // started before finishing and the press is always consumed.
        if (!mInternalView) {
            mUiFeatureManager.getActivity().startActivity(new Intent(getContext(), MainActivity.class));
            notifyToFinish();
            return true;
        } else {
            // Inside the app, the press is consumed only when the loaded fragment shows a content
            // error; a null fragment or no error returns false and leaves default handling to run.
            ResolveMTGObjectFragment fragment = (ResolveMTGObjectFragment) getLoadedFragment();
            if (fragment != null && fragment.isContentError()) {
                notifyToFinish();
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean onUiFeatureBackPressed() {
        // Same rules as the Up button; only the statistics label differs.
        StatisticHelper.onNavigation(getContext(), "Back");
        if (!mInternalView) {
            mUiFeatureManager.getActivity().startActivity(new Intent(getContext(), MainActivity.class));
            notifyToFinish();
            return true;
        } else {
            ResolveMTGObjectFragment fragment = (ResolveMTGObjectFragment) getLoadedFragment();
            if (fragment != null && fragment.isContentError()) {
                notifyToFinish();
                return true;
            }
            return false;
        }
    }


    @Override
    protected String getFragmentTag() {
        return "obtain_mtg_object";
    }

}
