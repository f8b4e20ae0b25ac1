/*
 * Stand-in for androidx.core.preference.PreferenceFragment, a backport that no registry serves (it is not part of
 * AndroidX): an AndroidX fragment that shows a screen of android.preference preferences in a list, as
 * SettingsFragment builds it (getPreferenceManager().createPreferenceScreen, setPreferenceScreen, findPreference).
 * Clicks go to the preferences through PreferenceScreen.bind.
 */
package androidx.core.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public abstract class PreferenceFragment extends Fragment {

    /** The first request code that the preferences may use for activity results. */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(requireActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(inflater.getContext());
        mList.setId(android.R.id.list);
        bindPreferences();
        return mList;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        mPreferenceScreen = screen;
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen != null ? mPreferenceScreen.findPreference(key) : null;
    }

    private void bindPreferences() {
        if (mList != null && mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
    }
}
