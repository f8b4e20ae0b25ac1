/*
 * Builds a single GET request for one object, identified by a uuid and a set of languages. The
 * type string picks a city request, a country request, or a generic object request. The uuid,
 * languages and type come either from the setters or from a Bundle made earlier by toBundle and
 * passed back into the constructor. Every request asks for the same fixed set of included paths,
 * and no paths are excluded.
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

public class SimpleMtgObjectTankerPump extends ATankerPump {

    /**
     * The keys are prefixed with the class name, so they stay distinct from keys other classes put
     * in the same Bundle.
     */
    private static final String EXTRA_UUID = SimpleMtgObjectTankerPump.class.getName() + ".EXTRA_UUID";
    private static final String EXTRA_LANGUAGES = SimpleMtgObjectTankerPump.class.getName() + ".EXTRA_LANGUAGES";
    private static final String EXTRA_TYPE = SimpleMtgObjectTankerPump.class.getName() + ".EXTRA_TYPE";

    private String mUuid;
    private String[] mLanguages;
    private String mType;
    /**
     * No setter for either path set exists in this class, so every request built here uses the
     * full-UI include set and a null exclude set.
     */
    private Set<String> mPathsToInclude = PredefinedPaths1_2.SET_MTGOBJECT_FULL_UI;
    private Set<String> mPathsToExclude = null;

    /**
     * With a null bundle, uuid, languages and type stay null until their setters are called. A
     * restored bundle brings back only those three fields, not the path sets.
     */
    public SimpleMtgObjectTankerPump(String tag, String logTag, @SuppressWarnings("NullableProblems") Bundle savedInstanceState) {
        super(tag, logTag);
        if(savedInstanceState != null) {
            mUuid = savedInstanceState.getString(EXTRA_UUID);
            mLanguages = savedInstanceState.getStringArray(EXTRA_LANGUAGES);
            mType = savedInstanceState.getString(EXTRA_TYPE);
        }
    }

    /**
     * The returned Bundle holds exactly what the constructor reads back, so passing it as
     * savedInstanceState restores the pump's parameters.
     */
    public Bundle toBundle() {
        Bundle out = new Bundle();
        out.putString(EXTRA_UUID, mUuid);
        out.putStringArray(EXTRA_LANGUAGES, mLanguages);
        out.putString(EXTRA_TYPE, mType);
        return out;
    }

    @Override
    protected String getResultEntityName() {
        return null;
    }

    @Override
    protected Request paramsToRequest(String[] tankerDomains) {
        // Models must be initialized before the request builder can resolve the model, so this
        // runs before any branch.
        Models.mInstance.ensureInitialized();

        // The match is exact and case-sensitive. For example, "city" takes this branch, but
        // "City", null or "museum" fall through to the generic branch.
        if(mType != null && "city".equals(mType)) {
            return new RequestBuilderModel1_2(getContext())
                    .tankerDomains(tankerDomains, RequestBuilderModel1_2.class)
                    .appendGetCity(
                            Action.GET, mUuid, mLanguages, null, null, mPathsToInclude, mPathsToExclude)
                    .build(getContext());
        } else if(mType != null && "country".equals(mType)) {
            return new RequestBuilderModel1_2(getContext())
                    .tankerDomains(tankerDomains, RequestBuilderModel1_2.class)
                    .appendGetCountry(
                            Action.GET, mUuid, mLanguages, null, null, mPathsToInclude, mPathsToExclude)
                    .build(getContext());
        } else{
            // Generic object request, used for every type other than "city" and "country". All of
            // its boolean options are passed as false and both of its nullable options as null, so
            // only uuid, languages and paths shape it.
            return new RequestBuilderModel1_2(getContext())
                    .tankerDomains(tankerDomains, RequestBuilderModel1_2.class)
                    .appendGetMtgObject(
                            Action.GET, mUuid, mLanguages,
                            false, false, false, false, false, false, null, null, false,
                            mPathsToInclude, mPathsToExclude)
                    .build(getContext());
        }
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public void setLanguages(String[] languages) {
        this.mLanguages = languages;
    }

    public void setType(String type) {
        mType = type;
    }
}
