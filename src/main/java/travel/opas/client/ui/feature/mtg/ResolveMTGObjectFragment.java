/*
 * Decides which language an MTG object should be opened in, and asks the user when that cannot be
 * decided automatically. A nested canister fragment loads the object by uuid through a pump, with
 * a language list built from the arguments. This fragment listens to that canister, hides the
 * content while it loads and shows an error fragment if loading fails. On success it tries, in
 * order, the requested language, a sole available language, the first content's language when its
 * download state is 4, and the app's preferred languages. Otherwise it fills a list for the user
 * to pick from, and each resolved language is handed to the current UIFeatureResolveMTGObject
 * feature.
 */
package travel.opas.client.ui.feature.mtg;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.ui.ACanisterClientProgressFragment;
import org.tellevik.framework.data.ui.CanisterFragment;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.feature.activity.IUiFeatureActivity;

import travel.opas.client.R;
import travel.opas.client.data.mtg.object.SimpleMtgObjectTankerPump;
import travel.opas.client.ui.error.MTGObjectErrorFragment;
import travel.opas.client.util.PreferencesHelper;

public class ResolveMTGObjectFragment extends ACanisterClientProgressFragment implements MTGObjectErrorFragment.IMTGObjectErrorFragmentListener
{
    /**
     * The pair identifies the canister: CANISTER_FRAGMENT_TAG names the nested fragment and
     * CANISTER_TAG the canister inside it. The listener hooks, onRefresh and the nested
     * onAddCanister must all use the same pair.
     */
    private static final String CANISTER_TAG = "mtg_object_canister_tag";
    private static final String CANISTER_FRAGMENT_TAG = "resolve_mtg_object_canister_fragment";

    /**
     * Argument keys shared by this fragment and MTGObjectCanisterFragment, which receives the same
     * four values.
     */
    private static final String EXTRA_UUID = "uuid_extra";
    private static final String EXTRA_LANGUAGE = "language_extra";
    private static final String EXTRA_USE_ALL_LANGUAGES = "use_all_languages_extra";
    private static final String EXTRA_MTGOBJECT_TYPE = "mtgobject_type_extra";

    private View mContentView;
    private ListView mListView;
    private TextView mTitleView;

    /**
     * Starts as the requested language from the arguments and is overwritten with whichever
     * language is resolved or picked. Null means still unresolved, and it gates each later step of
     * the update handler.
     */
    private String mLanguage;
    private IUiFeatureActivity mUIFeatureActivity;

    /**
     * Packs the four values into arguments so they survive fragment recreation;
     * useAllLanguagesIfNotFound widens the server request to the preferred languages plus "any".
     */
    public static ResolveMTGObjectFragment getInstance(String uuid, String language, boolean useAllLanguagesIfNotFound, String mtgObjectType)
    {
        ResolveMTGObjectFragment ret = new ResolveMTGObjectFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_UUID, uuid);
        args.putString(EXTRA_LANGUAGE, language);
        args.putBoolean(EXTRA_USE_ALL_LANGUAGES, useAllLanguagesIfNotFound);
        args.putString(EXTRA_MTGOBJECT_TYPE, mtgObjectType);
        ret.setArguments(args);
        return ret;
    }

    private SimpleCanisterListener mMtgObjectCanisterListener = new SimpleCanisterListener(false)
    {
        @Override public void onAttachedToCanister(ICanister canister)
        {
            // Resets the token inherited from SimpleCanisterListener on every attach, before the
            // base handler runs.
            mToken = 0L;
            super.onAttachedToCanister(canister);
        }

        @Override public void onCanisterLoading(ICanister canister, boolean isLoading, Bundle bundle)
        {
            super.onCanisterLoading(canister, isLoading, bundle);
            // Only the start of loading hides the content; onCanisterUpdated later shows either
            // the language list or an error.
            if (isLoading)
            {
                setContentShown(false);
            }
        }

        @Override public void onCanisterUpdated(ICanister canister, long token, Bundle bundle)
        {
            super.onCanisterUpdated(canister, token, bundle);

            Canister collector = (Canister) canister;

            // A failed load maps the canister error, which must be an MTGObjectExError, to the
            // error fragment's UI mode. The content area is then shown so the error replaces the
            // progress state.
            if (collector.hasError())
            {
                setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(MTGObjectErrorFragment.mtgObjectErrorToUIMode((MTGObjectExError) collector.getError())));
                setContentEmpty(false, true);
                setContentShown(true);
            }
            else
            {
                IDataRoot dataRoot = (IDataRoot) collector.getData();
                // The data root's model is narrowed to Model1_2 so its JSON can be read as an
                // IMTGObject.
                Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
                final IMTGObject mtgObject = model.getMTGObject(dataRoot.getData(JsonElement.class));

                String[] languages = mtgObject.getLanguages();
                // Step 1: the requested language is kept only if the object lists it; otherwise it
                // is cleared so the later steps run. Example: requested "de" with languages
                // ["en","de"] resolves to "de", while with ["en","fr"] it becomes null.
                if (languages != null && mLanguage != null)
                {
                    boolean found = false;
                    for (String language : languages)
                    {
                        if (mLanguage.equals(language))
                        {
                            notifyResolved(mtgObject, mLanguage);
                            found = true;
                        }
                    }
                    if (!found)
                        mLanguage = null;
                }

                // Step 2: an object with exactly one language resolves to it without asking.
                if (mLanguage == null && languages != null && languages.length == 1)
                {
                    mLanguage = languages[0];
                    notifyResolved(mtgObject, mLanguage);
                }

                // Step 3: when the first content's download state is 4, that content's own
                // language is used.
                if (mLanguage == null && mtgObject.getFirstContent().getDownloadState() == 4)
                {
                    mLanguage = mtgObject.getFirstContent().getLanguage();
                    notifyResolved(mtgObject, mLanguage);
                }

                // Step 4: walks the app's preferred languages in order and takes the first one the
                // object also offers. Example: preferences ["fr","en"] and object languages
                // ["en","de"]. "fr" matches nothing, "en" matches, so "en" is resolved and the
                // loop stops.
                if (mLanguage == null && languages != null && languages.length > 0)
                {
                    PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getActivity());
                    String[] preferredLanguages = preferencesHelper.getLanguages();
                    for (String appPreferredLanguage : preferredLanguages)
                    {
                        for (String tourPreferredLanguage : languages)
                        {
                            if (tourPreferredLanguage != null && appPreferredLanguage != null && tourPreferredLanguage.equals(appPreferredLanguage))
                            {
                                mLanguage = tourPreferredLanguage;
                            }
                        }
                        if (mLanguage != null)
                        {
                            notifyResolved(mtgObject, mLanguage);
                            break;
                        }
                    }
                }

                // Step 5: still unresolved but languages exist, so a title and a list of the
                // object's languages are shown, and a tap on a row resolves it.
                if (mLanguage == null && languages != null && languages.length > 0)
                {
                    // The prompt takes the title of the first content entry, inserts it into the
                    // format string and renders the result as HTML.
                    String mtgObjectTitle = mtgObject.getContents()[0].getTitle();

                    mTitleView.setText(Html.fromHtml(String.format(getActivity().getString(R.string.select_language_to_see_content), mtgObjectTitle)));
                    mListView.setAdapter(new LanguageListAdapter(getActivity(), languages));
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // The adapter item is the raw language code, not the display name
                            // shown in the row.
                            mLanguage = parent.getAdapter().getItem(position).toString();
                            notifyResolved(mtgObject, mLanguage);
                        }
                    });
                    setContentEmpty(false, false);
                    setContentShown(true);
                }
                else if (mLanguage == null)
                {
                    setErrorFragment(getChildFragmentManager(), MTGObjectErrorFragment.getInstance(3));
                    setContentEmpty(false, true);
                    setContentShown(true);
                }
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Arguments must be set, as getInstance does; without them this throws
        // NullPointerException.
        mLanguage = getArguments().getString(EXTRA_LANGUAGE);
    }

    @Override
    protected String[] getCanisterFragmentTags()
    {
        return new String[]{CANISTER_FRAGMENT_TAG};
    }

    /**
     * Builds the nested canister fragment for the single tag listed in getCanisterFragmentTags;
     * any other tag gets null.
     */
    @Override
    protected ICanisterFragment createCanisterFragment(String s)
    {
        if (CANISTER_FRAGMENT_TAG.equals(s))
        {
            final Bundle args = getArguments();
            // Forwards this fragment's own arguments so the canister requests the same uuid,
            // language, scope and type.
            return MTGObjectCanisterFragment.getInstance(args.getString(EXTRA_UUID), args.getString(EXTRA_LANGUAGE), args.getBoolean(EXTRA_USE_ALL_LANGUAGES), args.getString(EXTRA_MTGOBJECT_TYPE));
        }
        return null;
    }

    @Override public void onAttach(Context context)
    {
        super.onAttach(context);

        // notifyResolved reads the current feature from this host, so attaching to any other
        // context is rejected.
        if (context instanceof IUiFeatureActivity)
        {
            mUIFeatureActivity = (IUiFeatureActivity) context;
        }
        else
        {
            throw new IllegalStateException("fragment shall be attached to IUIFeatureActivity");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // The language-list layout is inflated without a parent and kept aside. The base view
        // returned here receives it only in onViewCreated, through setContentView.
        mContentView = inflater.inflate(R.layout.fragment_select_language, null, false);
        mListView = (ListView) mContentView.findViewById(android.R.id.list);
        mTitleView = (TextView) mContentView.findViewById(android.R.id.title);

        return result;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setContentView(mContentView);
    }

    @Override public void onRefresh()
    {
        // Invalidates the canister, then requests it again, so a refresh runs a new load through
        // the listener.
        ICanister canister = findCanister(CANISTER_FRAGMENT_TAG, CANISTER_TAG);
        canister.invalidate(null);
        canister.request(null);
    }

    /**
     * The listener is added and removed in this pair of hooks, so it receives updates only while
     * the base class keeps it registered.
     */
    @Override protected void onAddCanisterListeners()
    {
        addCanisterListener(CANISTER_FRAGMENT_TAG, CANISTER_TAG, mMtgObjectCanisterListener);
    }

    @Override protected void onRemoveCanisterListeners()
    {
        removeCanisterListener(CANISTER_FRAGMENT_TAG, CANISTER_TAG, mMtgObjectCanisterListener);
    }


    /**
     * The current feature is assumed to be a UIFeatureResolveMTGObject. A null feature is ignored,
     * while a feature of another type throws ClassCastException.
     */
    private void notifyResolved(IMTGObject mtgObject, String language)
    {
        UIFeatureResolveMTGObject uiFeatureResolveMTGObject = (UIFeatureResolveMTGObject) mUIFeatureActivity.getCurrentFeature();
        if (uiFeatureResolveMTGObject != null)
        {
            uiFeatureResolveMTGObject.setMTGObjectAndLanguage(mtgObject, language);
        }
    }

    /**
     * Shows each language code as that language's name written in the language itself,
     * capitalized. Example: "de" shows as "Deutsch" and "fr" as "Français".
     */
    private static class LanguageListAdapter extends ArrayAdapter<String>
    {
        LanguageListAdapter(Context context, String[] languages)
        {
            super(context, R.layout.list_item_mtg_language, languages);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            final String language = getItem(position);

            final Locale locale = new Locale(language);
            final String languageFullName = WordUtils.capitalize(locale.getDisplayName(locale));

            TextView result = (TextView) convertView;
            // Reuses a recycled row when one is offered and inflates a new one only otherwise; the
            // row layout's root must be a TextView.
            if (result == null)
            {
                result = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.list_item_mtg_language, parent, false);
            }
            result.setText(languageFullName);
            return result;
        }
    }

    public static class MTGObjectCanisterFragment extends CanisterFragment
    {
        public static MTGObjectCanisterFragment getInstance(String uuid, String language, boolean useAllLanguagesIfNotFound, String mtgObjectType)
        {
            MTGObjectCanisterFragment ret = new MTGObjectCanisterFragment();
            Bundle args = new Bundle();
            args.putString(EXTRA_UUID, uuid);
            args.putString(EXTRA_LANGUAGE, language);
            args.putBoolean(EXTRA_USE_ALL_LANGUAGES, useAllLanguagesIfNotFound);
            args.putString(EXTRA_MTGOBJECT_TYPE, mtgObjectType);
            ret.setArguments(args);
            return ret;
        }

        @Override protected void onAddCanister(Bundle savedInstanceState)
        {
            super.onAddCanister(savedInstanceState);

            Bundle args = getArguments();
            String uuid = args.getString(EXTRA_UUID);
            String language = args.getString(EXTRA_LANGUAGE);
            boolean useAllLanguagesIfNotFound = args.getBoolean(EXTRA_USE_ALL_LANGUAGES);
            String mtgObjectType = args.getString(EXTRA_MTGOBJECT_TYPE);

            // Canister and pump use the same tag pair the outer fragment relies on to find and
            // listen to this canister.
            Canister collector = new Canister(CANISTER_TAG, CANISTER_FRAGMENT_TAG, null);
            SimpleMtgObjectTankerPump pump = new SimpleMtgObjectTankerPump(CANISTER_TAG, CANISTER_FRAGMENT_TAG, null);
            pump.setUuid(uuid);
            // With the wide scope the pump receives the ordered fallback list from getLanguages;
            // otherwise it gets only the requested language, which may be null.
            if (useAllLanguagesIfNotFound)
            {
                pump.setLanguages(getLanguages(language));
            }
            else
            {
                pump.setLanguages(new String[]{language});
            }

            // The type is set only when given, so a null argument leaves the pump's type
            // untouched.
            if (mtgObjectType != null)
            {
                pump.setType(mtgObjectType);
            }

            // The pump is applied before the canister is added and requested, so the first request
            // already carries the uuid, languages and type.
            collector.applyPump(pump);
            addCanister(collector);
            collector.request(null);
        }

        /**
         * Builds the request language order: the requested language first, then the remaining
         * app-preferred languages, then "any". Example: preferences ["en","de"] and requested "de"
         * give ["de","en","any"]. An empty or null request gives ["en","de","any"].
         */
        private String[] getLanguages(String language)
        {
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getActivity());

            List<String> listPreferredLanguages = new LinkedList(Arrays.asList(preferencesHelper.getLanguages()));
            if (!TextUtils.isEmpty(language))
            {
                // Removing an existing copy before inserting at the front keeps the language from
                // appearing twice.
                if (listPreferredLanguages.contains(language))
                {
                    listPreferredLanguages.remove(language);
                }
                listPreferredLanguages.add(0, language);
            }
            listPreferredLanguages.add("any");

            String[] arrayPreferredLanguages = new String[listPreferredLanguages.size()];
            listPreferredLanguages.toArray(arrayPreferredLanguages);

            return arrayPreferredLanguages;
        }
    }
}
