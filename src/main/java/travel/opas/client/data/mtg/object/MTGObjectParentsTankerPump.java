/*
 * Builds the GET request for the parent objects of one MTG object, identified by mUuid, in the
 * given languages, using a fixed limit of 50 and an offset that starts at 0, and asking for the
 * list-UI path set. MTGObjectExtendedPumpGroup sets the uuid and languages and keeps them across
 * restores through toBundle and the constructor bundle.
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
 * Pump for MTGO parents. Used internally by {@link MTGObjectExtendedPumpGroup}, use that instead if possible.
 * <br><br>
 * Supports only limit+offset paging.
 */
public class MTGObjectParentsTankerPump extends ATankerPump {

    private static final String EXTRA_UUID = MTGObjectParentsTankerPump.class.getSimpleName() + ".EXTRA_UUID";

    private static final String EXTRA_LANGUAGES = MTGObjectParentsTankerPump.class.getSimpleName() + ".EXTRA_LANGUAGES";

    private Set<String> mPathsToInclude = PredefinedPaths1_2.SET_MTGOBJECT_LIST_UI;

    private Set<String> mPathsToExclude = null;

    /**
     * The page size sent with each request; neither it nor mOffset is written by toBundle, so a
     * restored pump starts from these field defaults.
     */
    private int mLimit = 50;

    private int mOffset;

    private String mUuid;

    private String[] mLanguages;

    /**
     * @see ATankerPump#ATankerPump(String, String)
     */
    public MTGObjectParentsTankerPump(String tag, String logTag, Bundle bundle) {
        super(tag, logTag);
        // A null bundle leaves the uuid and languages null until setUuid and setLanguages are
        // called.
        if (bundle != null) {
            mUuid = bundle.getString(EXTRA_UUID);
            mLanguages = bundle.getStringArray(EXTRA_LANGUAGES);
        }
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public void setLanguages(String[] languages) {
        mLanguages = languages;
    }

    @Override
    protected Request paramsToRequest(String[] tankerDomains) {
        // Makes sure Models is initialised before a Model1_2 request builder is created.
        Models.mInstance.ensureInitialized();
        RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(getContext());

        // Sends getResultEntityName(), which is null for this pump, and a null in the slot that
        // follows it; the exclude paths stay null because nothing here sets them.
        return builder
                .tankerDomains(tankerDomains, RequestBuilderModel1_2.class)
                .appendGetMtgObjectParents(
                        Action.GET,
                        mUuid,
                        mLanguages,
                        mLimit,
                        mOffset,
                        getResultEntityName(),
                        null,
                        mPathsToInclude,
                        mPathsToExclude
                ).build(getContext());
    }

    /**
     * Only the uuid and languages are saved; the constructor reads them back under the same keys.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_UUID, mUuid);
        bundle.putStringArray(EXTRA_LANGUAGES, mLanguages);
        return bundle;
    }

    @Override
    protected String getResultEntityName() {
        return null;
    }
}
