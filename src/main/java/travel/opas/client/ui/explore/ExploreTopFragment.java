/*
 * Shows one of three header controls on the explore screen, chosen by an integer mode: an
 * around-me button (mode 5), a region button (mode 1) or a region search field (mode 3). The mode
 * follows the current region read from ExplorePreferencesHelper, whose change listener is
 * registered in onActivityCreated and removed in onDestroyView. Tapping either button clears the
 * search field and switches to mode 3; while in mode 3 and resumed, typed text is forwarded to the
 * listener. The mode survives recreation through the saved bundle, or through a private copy of it
 * when the framework restores the view with a null bundle.
 */
package travel.opas.client.ui.explore;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.tellevik.framework.data.region.search.RegionData;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.ui.base.widget.KeyboardHelper;
import travel.opas.client.util.Log;

public class ExploreTopFragment extends Fragment {
    private static final String LOG_TAG = ExploreTopFragment.class.getSimpleName();
    /**
     * Copy of the last bundle written by onSaveInstanceState, used by onViewStateRestored when it
     * receives null; it is cleared after each restore so it is applied at most once.
     */
    private Bundle mInternalSavedInstanceData;

    /** Current UI mode */
    private int mMode = 5;

    // ----- UI references
    /** Button for Region selection - normal text button */
    private TextView mRegionButton;

    /** Button/pressable layout/text for Around Me */
    private TextView mAroundMeButton;

    /** EditText for Region search. */
    private EditText mLocationEdit;

    /** Text of the region button, kept for restoring the view. */
    private String mRegionButtonText;

    /**
     * Text resource of the region button. Used only if {@link #mRegionButtonText} is not set.
     */
    private int mRegionButtonTextId;

    /** Listener */
    private ExploreTopFragmentListener mListener;

    /**
     * Set in onActivityCreated and set back to null in onDestroyView, so it is only usable while
     * the view exists.
     */
    private ExplorePreferencesHelper mExplorePreferencesHelper;

    /** Creates a new instance of this fragment. */
    public static ExploreTopFragment getInstance() {
        return new ExploreTopFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mExplorePreferencesHelper = ExplorePreferencesHelper.getInstance(getActivity());
        // Registers first, then calls the listener with the stored region so the header matches it
        // immediately. This runs after onCreateView, so showLocationButton finds mAroundMeButton
        // already set.
        mExplorePreferencesHelper.registerCurrentRegionChangedListener(mCurrentRegionChangeListener);
        mCurrentRegionChangeListener.onCurrentRegionChange(ExplorePreferencesHelper.readCurrentRegion(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateView called");
        View v = inflater.inflate(R.layout.fragment_explore_top, container, false);
        // The around-me button shares the region button's click listener, so tapping either one
        // opens the search field.
        mAroundMeButton = v.findViewById(R.id.region_search_button);
        mAroundMeButton.setOnClickListener(mRegionButtonClickListener);

        mLocationEdit = v.findViewById(R.id.region_search_text);
        mLocationEdit.setOnFocusChangeListener(mRegionOnFocusChangeListener);
        mLocationEdit.setOnEditorActionListener(mRegionSearchOnEditorActionListener);
        mLocationEdit.addTextChangedListener(mRegionSearchTextWatcher);

        mRegionButton = v.findViewById(R.id.region_button);
        mRegionButton.setOnClickListener(mRegionButtonClickListener);
        return v;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Falls back to the internally kept copy when the framework passes no state.
        if (savedInstanceState == null) {
            savedInstanceState = mInternalSavedInstanceData;
        }
        // An explicit text wins over the resource id; an id of 0 means no text was set.
        if (mRegionButtonText != null) {
            mRegionButton.setText(mRegionButtonText);
        } else if (mRegionButtonTextId > 0) {
            mRegionButton.setText(mRegionButtonTextId);
        }
        // Restores the mode without notifying, so re-applying the state reports no mode change to
        // the listener.
        if (savedInstanceState != null) {
            setMode(savedInstanceState.getInt("travel.opas.client.ui.explore.ExploreFragment.BUNDLE_FIELD_MODE"), false);
        } else {
            setMode(mMode, false);
        }
        mInternalSavedInstanceData = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Modes 2, 0 and 4 are stored as 3, 1 and 5, because setMode throws for 0, 2 and 4; for
        // example, mMode 2 is saved as 3 and restored as the search field.
        if (mMode == 2) {
            outState.putInt("travel.opas.client.ui.explore.ExploreFragment.BUNDLE_FIELD_MODE", 3);
        }
        else if (mMode == 0) {
            outState.putInt("travel.opas.client.ui.explore.ExploreFragment.BUNDLE_FIELD_MODE", 1);
        }
        else if (mMode == 4) {
            outState.putInt("travel.opas.client.ui.explore.ExploreFragment.BUNDLE_FIELD_MODE", 5);
        } else {
            outState.putInt("travel.opas.client.ui.explore.ExploreFragment.BUNDLE_FIELD_MODE", mMode);
        }

        // Copied so onViewStateRestored can use this state if a later restore gets a null bundle.
        mInternalSavedInstanceData = new Bundle(outState);
    }

    @Override
    public void onDestroyView() {
        Log.v(LOG_TAG, "onDestroyView() called");
        super.onDestroyView();
        // Listeners are detached and references nulled so that setMode's null checks skip these
        // views once they are gone.
        mAroundMeButton.setOnClickListener(null);
        mAroundMeButton = null;

        mLocationEdit.setOnEditorActionListener(null);
        mLocationEdit.removeTextChangedListener(mRegionSearchTextWatcher);
        mLocationEdit.setOnFocusChangeListener(null);
        mLocationEdit = null;

        // Unregistered so region changes no longer reach showLocationButton, which uses
        // mAroundMeButton without a null check.
        mExplorePreferencesHelper.unregisterCurrentRegionChangedListener(mCurrentRegionChangeListener);
        mExplorePreferencesHelper = null;
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy called");
        mListener = null;
        super.onDestroy();
        OpasApplication.watchRef(getActivity(), this);
    }

    /** Set the current mode. */
    public void setMode(int mode, boolean notifyListener) {
        Log.d(LOG_TAG, "Set new mode " + mode);
        // Each working case sets all three controls, skipping any that are null; modes 0, 2 and 4
        // throw UnsupportedOperationException, and any other unknown value throws
        // RuntimeException. In every throwing case mMode is left unchanged and no listener is
        // called.
        switch (mode) {
            case 0:
                if (mLocationEdit != null) {
                    mLocationEdit.setVisibility(View.INVISIBLE);
                    KeyboardHelper.hideKeyboard(mLocationEdit);
                }
                if (mAroundMeButton != null) {
                    mAroundMeButton.setVisibility(View.INVISIBLE);
                }
                if (mRegionButton != null) {
                    mRegionButton.setVisibility(View.VISIBLE);
                }
                throw new UnsupportedOperationException();

            case 1:
                // Region button shown
                if (mLocationEdit != null) {
                    mLocationEdit.setVisibility(View.INVISIBLE);
                    KeyboardHelper.hideKeyboard(mLocationEdit);
                }
                if (mAroundMeButton != null) {
                    mAroundMeButton.setVisibility(View.INVISIBLE);
                }
                if (mRegionButton != null) {
                    mRegionButton.setVisibility(View.VISIBLE);
                }
                break;

            case 2:
                throw new UnsupportedOperationException();

            case 3:
                // Region search field shown
                if (mRegionButton != null) {
                    mRegionButton.setVisibility(View.INVISIBLE);
                }
                if (mAroundMeButton != null) {
                    mAroundMeButton.setVisibility(View.INVISIBLE);

                }
                if (mLocationEdit != null) {
                    mLocationEdit.setVisibility(View.VISIBLE);
                }

                break;

            case 4:
                throw new UnsupportedOperationException();

            case 5:
                // Around me button shown
                if (mRegionButton != null) {
                    mRegionButton.setVisibility(View.INVISIBLE);
                }
                if (mLocationEdit != null) {
                    mLocationEdit.setVisibility(View.INVISIBLE);
                    KeyboardHelper.hideKeyboard(mLocationEdit);
                }
                if (mAroundMeButton != null) {
                    mAroundMeButton.setVisibility(View.VISIBLE);
                }
                break;

            default:
                throw new RuntimeException("Unknown mode " + mode);
        }
        // The previous mode is captured before the overwrite so the listener receives both the new
        // and the old value.
        int oldMode = mMode;
        mMode = mode;
        if (notifyListener) {
            notifyOnNewMode(mode, oldMode);
        }
    }

    public void setListener(ExploreTopFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Set text to the explicit region button.
     */
    public void setRegionButtonText(String name) {
        if (mRegionButton != null) {
            mRegionButton.setText(name);
        }
        mRegionButtonText = name;
    }

    /** Show Around Me button and hide all other buttons */
    public void showAroundMeButton() {
        // The check avoids a repeated listener notification when the mode is already 5.
        if (mMode != 5) {
            setMode(5, true);
        }
    }

    /** Show Region button and hide all other buttons */
    public void showRegionButton() {
        // The search text is cleared only when the mode actually changes.
        if (mMode != 1) {
            setMode(1, true);
            if (mLocationEdit != null) {
                mLocationEdit.setText("");
            }
        }
    }

    /** Show region or around me button accurate, depending on the region type. */
    public void showLocationButton() {
        RegionData region = ExplorePreferencesHelper.readCurrentRegion(getActivity());
        showLocationButton(region);
    }

    /** Show region or around me button accurate, depending on the region type. */
    private void showLocationButton(RegionData region) {
        // Needs the view: mAroundMeButton is used without a null check.
        if (region == null) {
            // If no region is set, show around me button
            mAroundMeButton.setText(R.string.region_search_around_me);
            showAroundMeButton();
            return;
        }

        // if current region is Map View, show around me button and change title to "Current Map
        // View"
        if (region.getType() == 4) {
            mAroundMeButton.setText(R.string.explore_current_map_view);
            showAroundMeButton();
            return;
        }

        // Default: Show region button
        setRegionButtonText(region);
        showRegionButton();
    }

    private final ExplorePreferencesHelper.OnCurrentRegionChangeListener mCurrentRegionChangeListener = new ExplorePreferencesHelper.OnCurrentRegionChangeListener() {
        @Override
        public void onCurrentRegionChange(RegionData newRegion) {

            showLocationButton(newRegion);

        };
    };

    /**
     * Send information to the listener that the user is writing a string in the search field.
     */
    private void notifyOnQueryChanged(String queryText) {
        // The text is sent only in search mode (3) and only when a listener is attached.
        if (mMode == 3 && mListener != null) {
            mListener.onExploreTopFragmentRegionSearchTextChanged(queryText);
        }
    }

    private void notifyOnNewMode(int newMode, int oldMode) {
        if (mListener != null) {
            mListener.onExploreTopFragmentNewMode(newMode, oldMode);
        }
    }

    private class RegionSearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text changes made while the fragment isn't resumed, such as text restored with the
            // view state, are not forwarded.
            if (!isResumed()) {
                return;
            }
            if (mMode == 3) {
                String filter = s.toString();
                notifyOnQueryChanged(filter);
            }
        }

    };

    private TextWatcher mRegionSearchTextWatcher = new RegionSearchTextWatcher();

    private View.OnClickListener mRegionButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The text is cleared before switching to mode 3, so the watcher ignores this empty
            // text, and only the mode change is reported.
            mLocationEdit.setText("");
            setMode(3, true);
        }
    };

    private TextView.OnEditorActionListener mRegionSearchOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes the action; it only hides the keyboard and sends nothing to
            // the listener.
            KeyboardHelper.hideKeyboard(v);
            return true;
        }
    };

    private View.OnFocusChangeListener mRegionOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // When the field gains focus while empty, the listener receives null rather than an
            // empty string.
            if (hasFocus) {
                String text = ((EditText) v).getText().toString();
                if (text == null || text.isEmpty()) {
                    notifyOnQueryChanged(null);
                }
            }
        }
    };

    /**
     * Fragment listener interface.
     */
    public interface ExploreTopFragmentListener {
        /**
         * Sets a new text for filtering the regions. Called while the region search field is
         * shown and its text changes.
         */
        void onExploreTopFragmentRegionSearchTextChanged(String text);

        /**
         * New mode was set and the {@link ExploreFragment} should do actions with this new mode.
         */
        void onExploreTopFragmentNewMode(int newMode, int oldMode);
    }

    /**
     * Sets the region button text formatted as "title, parent title".
     */
    private void setRegionButtonText(RegionData data) {
        // Null data leaves the current text unchanged. For example, title "A" with parent "B"
        // gives "A, B", and title "A" with a null parent gives "A".
        if (data != null) {
            String title = data.getTitle();
            String parent = data.getParent1Title();
            if (parent != null) {
                title = title + ", " + parent;
            }
            setRegionButtonText(title);
        }
    }
}
