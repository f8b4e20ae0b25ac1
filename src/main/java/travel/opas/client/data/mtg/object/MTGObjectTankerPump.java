/*
 * Turns the settings of the object pump (uuid, languages, publisher flag, child expansion,
 * children count, audio duration and include paths) into one GET request for a single MTG object
 * through RequestBuilderModel1_2. Only the uuid, languages and publisher flag are kept by toBundle
 * and the bundle constructor; the owner must reapply the other settings, as
 * MTGObjectExtendedPumpGroup does for the two include flags. The include paths default to the
 * full-UI set and are not sent once setExpandChildren has been called.
 */
package travel.opas.client.data.mtg.object;

import android.os.Bundle;

import java.util.Set;

import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.data.mtg.dataroot.ATankerPump;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

/**
 * Pump for MTGObjects. Used internally by {@link MTGObjectExtendedPumpGroup}, use that instead if possible.
 */
public class MTGObjectTankerPump extends ATankerPump {

    /**
     * Named path sets that callers can pass to setIncludePaths, ranging from uuid, content and
     * language only up to the full-UI and quiz sets.
     */
    public static final Set<String> INCLUDE_PATHS_MINIMAL = PredefinedPaths1_2.SET_MTGOBJECT_UUID_CONTENT_LANGUAGE;

    public static final Set<String> INCLUDE_PATHS_LIST_UI = PredefinedPaths1_2.SET_MTGOBJECT_LIST_UI;

    public static final Set<String> INCLUDE_PATHS_FULL_UI = PredefinedPaths1_2.SET_MTGOBJECT_FULL_UI;

    public static final Set<String> INCLUDE_PATHS_QUIZ = PredefinedPaths1_2.SET_MTGOBJECT_QUIZ;

    /**
     * Unlike the keys in the parents pump, these are literal strings rather than built from
     * getSimpleName(), so renaming or moving the class does not change them.
     */
    private static final String EXTRA_UUID = "org.tellevik.framework.data.mtg.object.MTGObjectTankerPump.EXTRA_UUID";

    private static final String EXTRA_LANGUAGES = "org.tellevik.framework.data.mtg.object.MTGObjectTankerPump.EXTRA_LANGUAGES";

    private static final String EXTRA_PUBLISHER = "org.tellevik.framework.data.mtg.object.MTGObjectTankerPump.EXTRA_PUBLISHER";

    protected Set<String> mPathsToInclude = INCLUDE_PATHS_FULL_UI;

    /**
     * Once true it stays true: no setter clears it, and toBundle does not save it.
     */
    private boolean mExpandChildren = false;

    private String mUuid;

    private String[] mLanguages;

    private boolean mPublisher;

    private boolean mIncludeChildrenCount;

    private boolean mIncludeAudioDuration;

    /**
     * @see ATankerPump#ATankerPump(String, String)
     */
    public MTGObjectTankerPump(String canisterTag, String canisterLogTag, Bundle bundle) {
        super(canisterTag, canisterLogTag);
        // Missing keys fall back to the Bundle defaults, which are null for the uuid and languages
        // and false for the publisher flag.
        if (bundle != null) {
            mUuid = bundle.getString(EXTRA_UUID);
            mLanguages = bundle.getStringArray(EXTRA_LANGUAGES);
            mPublisher = bundle.getBoolean(EXTRA_PUBLISHER);
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_UUID, mUuid);
        bundle.putStringArray(EXTRA_LANGUAGES, mLanguages);
        bundle.putBoolean(EXTRA_PUBLISHER, mPublisher);
        return bundle;
    }

    @Override
    protected Request paramsToRequest(String[] tankerDomains) {
        Models.mInstance.ensureInitialized();
        RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(getContext());

        // The literal arguments are constants this pump never varies; only the field-backed
        // arguments change from one request to the next.
        return builder
                .tankerDomains(tankerDomains, RequestBuilderModel1_2.class)
                .appendGetMtgObject(
                        Action.GET,
                        mUuid,
                        mLanguages,
                        mPublisher,
                        mExpandChildren,
                        false,
                        true,
                        mIncludeChildrenCount,
                        mIncludeAudioDuration,
                        null,
                        null,
                        false,
                        mExpandChildren ? null : mPathsToInclude,
                        null  // excludePaths
                ).build(getContext());
    }

    /**
     * Takes the caller's set as it is; a null set reaches the request as no include paths.
     */
    public void setIncludePaths(Set<String> pathsToInclude) {
        mPathsToInclude = pathsToInclude;
    }

    @Deprecated
    public void setExpandChildren() {
        mExpandChildren = true;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String[] getLanguages() {
        return mLanguages;
    }

    public void setLanguages(String[] languages) {
        mLanguages = languages;
    }

    /**
     * Saved by toBundle, unlike the two include flags below.
     */
    public void setPublisher(boolean publisher) {
        this.mPublisher = publisher;
    }

    /**
     * Not saved by toBundle, so it must be set again after a restore; the pump group does this
     * each time it creates the pump.
     */
    public void setIncludeChildrenCount(boolean includeChildrenCount) {
        mIncludeChildrenCount = includeChildrenCount;
    }

    @Override
    protected String getResultEntityName() {
        return null;
    }

    public void setIncludeAudioDuration(boolean includeAudioDuration) {
        mIncludeAudioDuration = includeAudioDuration;
    }
}
