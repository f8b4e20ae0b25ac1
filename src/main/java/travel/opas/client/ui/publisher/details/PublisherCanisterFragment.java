/*
 * Loads one publisher object and its list of child objects through two canisters, each fed by its
 * own pump, and lets callers page through the child list. The publisher identifier and an optional
 * extra language arrive as fragment arguments. onAddCanister reads them and restores each canister
 * and pump from the saved bundle when one is present. It then merges the extra language into the
 * preferred languages, configures both pumps with the same uuid, publisher flag and languages,
 * registers both canisters and starts both requests. onSaveInstanceState writes the four bundles
 * back under the same keys that onAddCanister reads.
 */
package travel.opas.client.ui.publisher.details;

import android.os.Bundle;

import java.util.Arrays;

import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.data.mtg.object.MTGObjectChildrenExtendedPumpGroup;
import travel.opas.client.data.mtg.object.MTGObjectTankerPump;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Canister fragment holding a publisher and its children.
 */
public class PublisherCanisterFragment extends CanisterFragment implements IPager {
    public static final String LOG_TAG = PublisherCanisterFragment.class.getSimpleName();
	private static final String EXTRA_ARGS_UUID = PublisherCanisterFragment.class.getName()+".EXTRA_ARGS_UUID";
	private static final String EXTRA_ARGS_LANGUAGE = PublisherCanisterFragment.class.getName()+".EXTRA_ARGS_LANGUAGE";
	
	private static final String EXTRA_MTG_OBJECT_CANISTER = PublisherCanisterFragment.class.getName()+".EXTRA_MTG_OBJECT_CANISTER";
	private static final String EXTRA_MTG_OBJECT_PUMP = PublisherCanisterFragment.class.getName()+".EXTRA_MTG_OBJECT_PUMP";

	private static final String EXTRA_CHILDREN_CANISTER = PublisherCanisterFragment.class.getName()+".EXTRA_CHILDREN_CANISTER";
	private static final String EXTRA_CHILDREN_PUMP = PublisherCanisterFragment.class.getName()+".EXTRA_CHILDREN_PUMP";

	/**
	 * These four fields stay null until onAddCanister runs, which is why the saving code checks
	 * each one before using it.
	 */
	private DataRootCanister mCanister;
    private MTGObjectTankerPump mCanisterTankerPump;

    private ListDataRootCanister mChildrenCanister;
    private MTGObjectChildrenExtendedPumpGroup mChildrenTankerPump;
    /**
     * Returns a new instance of this fragment
     *
     * @param publisherUuid The identifier of the publisher for which a fragment has to be created
     * @param additionalLanguage Language to request in addition to the preferred ones, may be null
     * @return A new instance of fragment PublisherCanisterFragment.
     */
    public static PublisherCanisterFragment getInstance(String publisherUuid, String additionalLanguage) {
        PublisherCanisterFragment fragment = new PublisherCanisterFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ARGS_UUID, publisherUuid);
        args.putString(EXTRA_ARGS_LANGUAGE, additionalLanguage);
        fragment.setArguments(args);
        return fragment;
    }

    // Paging methods related to Children canister
    @Override
    public int getFirstPageOffset() {
        return mChildrenCanister.getFirstPageOffset();
    }

    @Override
    public int getPageMode() {
        return mChildrenCanister.getPageMode();
    }

    @Override
    public void setPageMode(int mode) {
        mChildrenCanister.setPageMode(mode);
    }

    @Override
    public boolean hasNextPage() {
        return mChildrenCanister.hasNextPage();
    }

    @Override
    public boolean hasPreviousPage() {
        return mChildrenCanister.hasPreviousPage();
    }

    @Override
    public void requestNextPage() {
        mChildrenCanister.requestNextPage();
    }

    @Override
    public void requestPreviousPage() {
        mChildrenCanister.requestPreviousPage();
    }

    @Override
    public void resetPaging() {
        mChildrenCanister.resetPaging();
    }

    @Override
    protected void onAddCanister(Bundle savedInstance) {

        Bundle args = getArguments();
        if (args != null) {
			String uuid = args.getString(EXTRA_ARGS_UUID);
            String additionalLanguage = args.getString(EXTRA_ARGS_LANGUAGE);
            Log.d(LOG_TAG, "Create publisher canister for uuid=%s, additional language=%s", uuid, additionalLanguage);
            Bundle publisherCanisterBundle = null;
            Bundle publisherCanisterPumpBundle = null;

            Bundle publisherChildrenCanisterBundle = null;
            Bundle publisherChildrenCanisterPumpBundle = null;

			// Each of the four bundles is restored on its own; a key absent from the saved state
			// leaves that bundle null, and the matching canister or pump is then built without
			// restored state.
			if(savedInstance != null){
			    if(savedInstance.containsKey(EXTRA_MTG_OBJECT_CANISTER)) {
                    publisherCanisterBundle = savedInstance.getBundle(EXTRA_MTG_OBJECT_CANISTER);
                }
				if(savedInstance.containsKey(EXTRA_MTG_OBJECT_PUMP)) {
                    publisherCanisterPumpBundle = savedInstance.getBundle(EXTRA_MTG_OBJECT_PUMP);
                }

				if(savedInstance.containsKey(EXTRA_CHILDREN_CANISTER)) {
                    publisherChildrenCanisterBundle = savedInstance.getBundle(EXTRA_CHILDREN_CANISTER);
                }
                if(savedInstance.containsKey(EXTRA_CHILDREN_PUMP)) {
                    publisherChildrenCanisterPumpBundle = savedInstance.getBundle(EXTRA_CHILDREN_PUMP);
                }


			}
            // Apply custom language to tanker request
            String[] defaultLanguages = PreferencesHelper.getInstance(getActivity()).getLanguages();
            String[] requestLanguages;
            // The extra language is added only when it is not already among the preferred ones, so
            // no language appears twice. For example, preferred {"en","de"} with "fr" gives
            // {"en","de","fr"}, while with "de" the preferred array is used unchanged.
            if (additionalLanguage != null) {
                boolean arrayContains = false;
                for (String oneOfDefaultLanguages : defaultLanguages) {
                    if (additionalLanguage.equals(oneOfDefaultLanguages)) {
                        arrayContains = true;
                        break;
                    }

                }

                if (!arrayContains) {
                    // copyOf returns the preferred languages plus one trailing null slot, which
                    // the next line fills with the extra language.
                    requestLanguages = Arrays.copyOf(defaultLanguages, defaultLanguages.length + 1);
                    requestLanguages[defaultLanguages.length] = additionalLanguage;
                } else {
                    requestLanguages = defaultLanguages;
                }
            } else {
                requestLanguages = defaultLanguages;
            }

            // Create canisters
            mCanister = new DataRootCanister("CANISTER_TAG_MTG_OBJECT", LOG_TAG, publisherCanisterBundle);
            mCanisterTankerPump = new MTGObjectTankerPump("CANISTER_TAG_MTG_OBJECT", LOG_TAG, publisherCanisterPumpBundle);
            mCanisterTankerPump.setTankerDomainsMask(1);
            mCanisterTankerPump.setPublisher(true);
            mCanisterTankerPump.setUuid(uuid);
            mCanisterTankerPump.setLanguages(requestLanguages);
            // Every pump setting above is made before the pump is applied and before the request
            // further down is started.
            mCanister.applyPump(mCanisterTankerPump);

            addCanister(mCanister);

            // Canister for tanker children
            mChildrenCanister = new ListDataRootCanister("CANISTER_TAG_MTG_OBJECT_CHILDREN", LOG_TAG, publisherChildrenCanisterBundle, -1);
            mChildrenTankerPump = new MTGObjectChildrenExtendedPumpGroup(
                    "CANISTER_TAG_MTG_OBJECT_CHILDREN",
                    LOG_TAG,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    publisherChildrenCanisterPumpBundle
            );

            mChildrenTankerPump.setTankerDomainsMask(1);
            mChildrenTankerPump.setPublisher(true);
            mChildrenTankerPump.setType(0);
            mChildrenTankerPump.setUuid(uuid);
            mChildrenTankerPump.setLanguages(requestLanguages);
            mChildrenCanister.applyPump(mChildrenTankerPump);

            addCanister(mChildrenCanister);
            // Start requests
            mCanister.request(null);
            mChildrenCanister.request(null);
        } else {
            // Without arguments there is no uuid to load, so the fragment fails at once;
            // getInstance is the factory that supplies the required arguments.
            throw new RuntimeException("Arguments not found");
        }

    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "On save instance called");
		super.onSaveInstanceState(outState);
		// Save canister state
		if(mCanister != null) {
			outState.putBundle(EXTRA_MTG_OBJECT_CANISTER, mCanister.toBundle());
		}

        if (mCanisterTankerPump != null) {
            outState.putBundle(EXTRA_MTG_OBJECT_PUMP, mCanisterTankerPump.toBundle());
        }

        if (mChildrenCanister != null) {
            outState.putBundle(EXTRA_CHILDREN_CANISTER, mChildrenCanister.toBundle());
        }

        if (mChildrenTankerPump != null) {
            outState.putBundle(EXTRA_CHILDREN_PUMP, mChildrenTankerPump.toBundle());
        }
	}
}
