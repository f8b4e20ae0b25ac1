/*
 * Fetches one MTG object from the server as a tanker coroutine feature and keeps the result for
 * later features. getRequest builds a GET for the uuid under the entity name
 * GET_MTG_OBJECT_ENTITY. onCoroutineComplete picks that entity from the response and stores either
 * its error or its data root before completing. The data root is written to the saved state as its
 * model scheme plus JSON text and rebuilt from them on create, so getMtgObject still works after
 * recreation.
 */
package travel.opas.client.ui.feature.mtg;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.ui.feature.AUIFeatureTankerCoroutine;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Feature that requests an MTG object by uuid and language from the server.
 */
public class UIFeatureObtainMTGObject extends AUIFeatureTankerCoroutine
{
    private static final String LOG_TAG = UIFeatureObtainMTGObject.class.getSimpleName();

    private static final String EXTRA_DATA_SCHEME = "travel.opas.client.ui.feature.mtg.UIFeatureObtainMTGObject.EXTRA_DATA_SCHEME";
    private static final String EXTRA_DATA_ROOT = "travel.opas.client.ui.feature.mtg.UIFeatureObtainMTGObject.EXTRA_DATA_ROOT";
    private static final String GET_MTG_OBJECT_ENTITY = "GetMTGObjectEntity";

    private IDataRoot mDataRoot;

    private TankerError mTankerError;

    private String mUuid;
    private String mLanguage;
    /**
     * Sets the request scope: true sends the app's preferred languages plus "any", false sends
     * only mLanguage.
     */
    private final boolean mUseAllLanguagesIfNotFound;

    public UIFeatureObtainMTGObject(final int minFeatureId, String uuid, String language, boolean useAllLanguagesIfNotFound)
    {
        super(LOG_TAG, minFeatureId, false);
        mUuid = uuid;
        mLanguage = language;
        mUseAllLanguagesIfNotFound = useAllLanguagesIfNotFound;
    }

    @Override
    public void onUiFeatureCreate(UiFeatureManager uiFeatureManager, Bundle savedState)
    {
        super.onUiFeatureCreate(uiFeatureManager, savedState);
        // Only a saved data root is restored. The saved scheme selects the model registered in
        // Models, and a scheme with no model there stops with a RuntimeException.
        if (savedState != null ) 
        {
            if (savedState.containsKey(EXTRA_DATA_ROOT)) 
            {
                String schemeName = savedState.getString(EXTRA_DATA_SCHEME);
                String jsonString = savedState.getString(EXTRA_DATA_ROOT);
                IModel model = Models.mInstance.findModel(schemeName);
                if (model == null)
                    throw new RuntimeException("Model not found, scheme=" + schemeName);
                JsonParser parser = new JsonParser();
                JsonElement json = parser.parse(jsonString);
                mDataRoot = new JsonRoot(json, model);
            }
        }
    }

    @Override
    public void onUiFeatureStart() 
    {
        // Without a uuid there is nothing to fetch, so the feature completes at once and the base
        // start is skipped.
        if (mUuid == null) 
        {
            notifyOnSuccessComplete();
        }   
        else 
        {
            super.onUiFeatureStart();
        }
    }


    @Override
    public void onUiFeatureSaveInstanceState(Bundle savedState)
    {
        super.onUiFeatureSaveInstanceState(savedState);
        // serialize feature result into the save state
        if (mDataRoot != null) {
            String data = mDataRoot.getData(String.class);
            savedState.putString(EXTRA_DATA_SCHEME, mDataRoot.getModel().getScheme());
            savedState.putString(EXTRA_DATA_ROOT, data);
        }
    }

    @Override
    public void onCoroutineComplete(Response response)
    {
        // The entity is looked up by the same name getRequest gave it, and its absence is treated
        // as a fatal mismatch.
        final Response.Entity entity = response.find(GET_MTG_OBJECT_ENTITY);

        if (entity == null)
        {
            throw new RuntimeException("Request entiity not found");
        }
        // Success is signalled even when the entity carries an error, so readers must check
        // getError. getMtgObject returns null when no data root was stored.
        mTankerError = entity.getError();
        if (mTankerError != null)
        {
            Log.v(LOG_TAG, mTankerError.toString());
        }
        else
        {
            mDataRoot = entity.getValue();
        }
        notifyOnSuccessCompletePostponed();
    }


    @Override 
    public IUiFeature.UI_MODE getUiMode() 
    {
        return IUiFeature.UI_MODE.FEATURE_FRAGMENTS;
    }


    public String getUuid()
    {
        return mUuid;
    }

    public void setUuid(String uuid)
    {
        mUuid = uuid;
    }

    public TankerError getError()
    {
        return mTankerError;
    }

    public String getLanguage()
    {
        return mLanguage;
    }

    public void setLanguage(String language)
    {
        mLanguage = language;
    }

    @Override
    protected Request getRequest()
    {
        final RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(mUiFeatureManager.getActivity());

        // Only the uuid, the language list and the entity name vary here; the remaining flags and
        // nulls are fixed for this request.
        return builder.appendGetMtgObject(Action.GET, mUuid, getLanguages(), false, false, false, false, false, false, GET_MTG_OBJECT_ENTITY, null, false, null, null).build(getContext());
    }

    /**
     * Rebuilds the IMTGObject from the stored JSON on every call, after narrowing the model to
     * Model1_2.
     */
    public IMTGObject getMtgObject() 
    {
        if (mDataRoot != null) 
        {
            return Models.ensureModel(mDataRoot.getModel(), Model1_2.class).getMTGObject(mDataRoot.getData(JsonElement.class));
        }
        else 
        {
            return null;
        }
    }

    /**
     * Example: with preferences ["en","fr"] and the wide scope, the list is ["en","fr","any"].
     * Unlike the nested fragment in ResolveMTGObjectFragment, the requested language is not put
     * first. With the narrow scope the result is just [mLanguage], even when that is null.
     */
    private String[] getLanguages()
    {
        if (mUseAllLanguagesIfNotFound)
        {
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getContext());
            List<String> listPreferredLanguages = new LinkedList<>(Arrays.asList(preferencesHelper.getLanguages()));
            listPreferredLanguages.add("any");

            String[] arrayPreferredLanguages = new String[listPreferredLanguages.size()];
            listPreferredLanguages.toArray(arrayPreferredLanguages);

            return arrayPreferredLanguages;
        }
        else
        {
            return new String[]{mLanguage};
        }
    }

}
