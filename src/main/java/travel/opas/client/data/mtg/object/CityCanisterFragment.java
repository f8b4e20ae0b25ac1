/*
 * Hosts a CityCanister for a city given by uuid and languages in the fragment arguments, and
 * decides on creation whether to start loading it. The canister's state is saved together with
 * whether a request was running. After recreation, a canister that was invalidated while idle is
 * therefore not reloaded. request lets callers fetch again with their own extras.
 */
package travel.opas.client.data.mtg.object;

import android.os.Bundle;

import java.util.Arrays;

import org.tellevik.framework.data.IRequestable;
import org.tellevik.framework.data.Invalidatable;
import org.tellevik.framework.data.ui.CanisterFragment;

import travel.opas.client.util.Log;

public class CityCanisterFragment extends CanisterFragment implements IRequestable, Invalidatable {
    public static final String LOG_TAG = CityCanisterFragment.class.getSimpleName();

    private static final String EXTRA_ARGS_UUID = CityCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_UUID";
    private static final String EXTRA_ARGS_LANGUAGES = CityCanisterFragment.class.getSimpleName() + "#EXTRA_ARGS_LANGUAGES";

    private static final String EXTRA_CANISTER = CityCanisterFragment.class.getSimpleName() + ".EXTRA_CANISTER";
    private static final String EXTRA_REQUEST_IN_PROGRESS = CityCanisterFragment.class.getSimpleName() + ".EXTRA_REQUEST_IN_PROGRESS";

    private CityCanister mCanister;

    public static CityCanisterFragment getInstance(String uuid, String[] languages) {
        CityCanisterFragment cityUuidCanisterFragment = new CityCanisterFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_ARGS_UUID, uuid);
        args.putStringArray(EXTRA_ARGS_LANGUAGES, languages);

        cityUuidCanisterFragment.setArguments(args);

        return cityUuidCanisterFragment;
    }

    @Override
    protected void onAddCanister(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            // getInstance always sets arguments, so missing ones mean the fragment was created
            // some other way.
            throw new RuntimeException("Arguments not found");
        }
        String uuid = args.getString(EXTRA_ARGS_UUID);
        String[] languages = args.getStringArray(EXTRA_ARGS_LANGUAGES);
        Log.d(LOG_TAG, "Create city canister for uuid=%s languages=%s", uuid, Arrays.toString(languages));

        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_CANISTER) : null;
        addCanister(mCanister = new CityCanister("CANISTER_TAG_CITY",LOG_TAG,state));

        // For example, with uuid "a" and languages in the arguments a request is made. With no
        // uuid in the arguments, a request still happens if the restored canister already carries
        // a uuid from its pump state.
        boolean shouldRequest = (uuid != null && languages != null || mCanister.getUuid() != null);
        // A canister restored as invalidated stays idle if no request was running when it was
        // saved; if a request was running, it is started again.
        if(savedInstanceState != null && mCanister.isInvalidated() && !savedInstanceState.getBoolean(EXTRA_REQUEST_IN_PROGRESS)) {
            shouldRequest = false;
        }
        // Argument values replace those restored from saved state and are set before the request,
        // so the request uses them.
        if (uuid != null && languages != null) {
            mCanister.setUuid(uuid);
            mCanister.setLanguages(languages);
        }
        if (shouldRequest) {
            mCanister.request(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mCanister != null) {
            outState.putBundle(EXTRA_CANISTER, mCanister.toBundle());
            // This flag lets onAddCanister tell an interrupted request apart from an idle,
            // invalidated canister.
            outState.putBoolean(EXTRA_REQUEST_IN_PROGRESS, mCanister.isRequestInProgress());
        }
    }

    @Override
    public void request(Bundle extras) {
        mCanister.request(extras);
    }
}
