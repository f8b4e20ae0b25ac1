/*
 * Shows the error view for the published list and maps provider and library errors to UI modes.
 * Mode 1 and mode 5 get their own layouts; any other mode uses the base view.
 */
package travel.opas.client.ui.user.story;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.tellevik.framework.data.appcontentprovider.AppUserContentProviderError;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.tanker.TankerError;

import travel.opas.client.R;

public class UserStoryListPublishedErrorFragment extends AUserStoryListErrorFragment {
    public static final String FRAGMENT_TAG = UserStoryListPublishedErrorFragment.class.getName() + ".FRAGMENT_TAG";

    /**
     * The mode goes into the arguments bundle under ui_mode_extra, the same key the drafts error
     * fragment uses.
     */
    public static UserStoryListPublishedErrorFragment getInstance(int uiMode) {
        UserStoryListPublishedErrorFragment f = new UserStoryListPublishedErrorFragment();

        Bundle args = new Bundle();
        args.putInt("ui_mode_extra", uiMode);
        f.setArguments(args);

        return f;
    }

    /**
     * Defaults to mode 3. A not-logged-in error gives 5, and a library error is mapped through its
     * getMtgObjectError result.
     */
    public static int getUiModeFromAppUserContentProviderError(AppUserContentProviderError error) {
        int uiMode = 3;

        switch (error.getCode()) {
            case AppUserContentProviderError.ERROR_USER_NOT_LOGGED_IN:
                uiMode = 5;
                break;
            case AppUserContentProviderError.ERROR_FROM_LIBRARY:
                uiMode = getUiModeFromMTGObjectExError(error.getMtgObjectError());
                break;
        }

        return uiMode;
    }

    public static int getUiModeFromMTGObjectExError(MTGObjectExError error) {
        int uiMode = 3;

        // Only error source 7 is inspected further. Its tanker error code 9 gives mode 5, and
        // codes 1 and 2 give mode 2. Anything else, including other sources, stays at 3; for
        // example, source 7 with code 2 returns 2.
        switch (error.getErrorSource()) {
            case 7:
                TankerError e = error.getTankerError();
                switch (e.getErrorCode()) {
                    case 9:
                        uiMode = 5;
                        break;
                    case 1:
                    case 2:
                        uiMode = 2;
                        break;
                }
                break;
        }

        return uiMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        switch (getUiMode()) {
            case 1:
                v = inflater.inflate(R.layout.user_story_list_published_empty_no_data_view, container, false);
                break;
            case 5:
                v = inflater.inflate(R.layout.user_story_list_published_empty_signed_out_view, container, false);
                break;
            default:
                v = super.onCreateView(inflater, container, savedInstanceState);
        }
        return v;
    }
}
