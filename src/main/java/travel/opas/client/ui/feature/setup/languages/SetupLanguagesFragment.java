/*
 * Lets the user choose and order preferred languages. It builds a name-sorted catalogue from two
 * parallel resource arrays and keeps the selected subset, in user order, in a drag-sortable list.
 * A footer row opens a chooser for unselected languages. Each add, removal or drag calls save(),
 * which either sets the activity result or writes the codes to a preference canister and the push
 * installation. LanguageData objects are shared between the catalogue and the adapter, so their
 * selected flag and adapter position together decide what save() writes.
 */
package travel.opas.client.ui.feature.setup.languages;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.ui.CanisterListFragment;

import travel.opas.client.R;
import travel.opas.client.data.preference.LanguagesPreferenceCanister;
import travel.opas.client.push.PushInstallation;
import travel.opas.client.ui.AddLanguageActivity;
import travel.opas.client.ui.LanguagesActivity;
import travel.opas.client.util.Log;

public class SetupLanguagesFragment extends CanisterListFragment {

    // ~ Static fields.
    private static final String TAG = SetupLanguagesFragment.class.getSimpleName();

    // ~ Instance fields.
    private LayoutTransition mLayoutTransition;
    /**
     * Every language from resources. The same LanguageData instances also sit in the adapter, so a
     * flag changed here is what save() and showChooser() see.
     */
    private List<LanguageData> mAllLanguages;
    private LanguagesListener mLanguagesListener;
    private LanguagesPreferenceCanister mLanguagesCanister;
    /**
     * Holds only the selected languages, in user order. Position 0 is shown as the default. It is
     * null until setUpLanguageAdapter runs.
     */
    private LanguageAdapter mLanguageAdapter;
    /**
     * Present only while at least one catalogue language is still unselected.
     */
    private View mFooterView;
    private DragSortListView mListView;
    /**
     * Records whether mLayoutTransition is attached, so enableListTransition only calls
     * setLayoutTransition on a real change.
     */
    private boolean mListTransitionEnabled;
    private boolean mFragmentSaveActivityResult;
    /**
     * Kept in the instance state so that onCreate can set the result again after recreation.
     */
    private boolean mActivityResultSet;
    /**
     * True while a row is fading out. It blocks further remove clicks until onAnimationEnd.
     */
    private boolean mIsLanguageRemoving;

    /**
     * The mode flag is read in onAttach and the preselected codes in onCreate.
     */
    public static SetupLanguagesFragment getInstance(boolean saveAsActivityResult, String[] selectedLanguages) {
        SetupLanguagesFragment fragment = new SetupLanguagesFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("travel.opas.client.ui.fragment.EXTRA_SAVE_AS_ACTIVITY_RESULT", saveAsActivityResult);
        arguments.putStringArray("travel.opas.client.ui.fragment.EXTRA_SELECTED_LANGUAGES", selectedLanguages);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        Log.d(TAG, "onAttach() called");
        super.onAttach(activity);
        // This mode decides whether onAddCanister creates a preference canister and where save()
        // sends the codes.
        mFragmentSaveActivityResult = getArguments().getBoolean("travel.opas.client.ui.fragment.EXTRA_SAVE_AS_ACTIVITY_RESULT");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "savedInstanceState() called");
        super.onCreate(savedInstanceState);

        String[] defaultLanguageNames, defaultLanguageCodes, selectedCodes;
        defaultLanguageNames = getResources().getStringArray(R.array.language_names);
        defaultLanguageCodes = getResources().getStringArray(R.array.language_codes);
        // Saved state takes precedence over the arguments, so the order shown before recreation is
        // kept.
        selectedCodes = savedInstanceState != null ? savedInstanceState.getStringArray("travel.opas.client.ui.fragment.EXTRA_CODES") : getArguments().getStringArray("travel.opas.client.ui.fragment.EXTRA_SELECTED_LANGUAGES");

        List<String> selected = selectedCodes != null ? Arrays.asList(selectedCodes) : null;
        mAllLanguages = new LinkedList<>();
        // Names and codes are parallel arrays matched by index, so the names array must be at
        // least as long as the codes array.
        for (int i = 0; i < defaultLanguageCodes.length; i++) {
            LanguageData data = new LanguageData(defaultLanguageCodes[i], defaultLanguageNames[i]);
            mAllLanguages.add(data);
            if (selected != null && selected.contains(data.mCode)) {
                data.setSelected(true);
            }
        }
        // Use the saved or passed selected codes for the list
        if (selectedCodes != null) {
            setUpLanguageAdapter(selectedCodes);
        }

        // Sort languages by names
        Collections.sort(mAllLanguages, new Comparator<LanguageData>() {
            @Override
            public int compare(LanguageData lhs, LanguageData rhs) {
                return lhs.mName.compareTo(rhs.mName);
            }
        });

        // The result set by save() before recreation is set again here from the restored codes.
        mActivityResultSet = savedInstanceState != null && savedInstanceState.getBoolean("travel.opas.client.ui.fragment.EXTRA_HAS_RESULT", false);
        if (mActivityResultSet) {
            Intent intent = new Intent(getActivity().getIntent());
            intent.putExtra(LanguagesActivity.EXTRA_SELECTED_LANGUAGES, selectedCodes);

            getActivity().setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    protected void onAddCanister(Bundle savedInstanceState) {
        // Only preference mode uses a canister. In result mode, stored preferences are never
        // touched. The null check stops the canister from being added twice.
        if (!mFragmentSaveActivityResult) {
            if (mLanguagesCanister == null) {
                mLanguagesCanister = new LanguagesPreferenceCanister("CANISTER_TAG_LANGUAGES_PREFERENCE", TAG, null);
                mLanguagesListener = new LanguagesListener();
                if (savedInstanceState != null) {
                    mLanguagesListener.restoreFromBundle(savedInstanceState);
                }
                addCanister(mLanguagesCanister);
                addCanisterListener(mLanguagesCanister, mLanguagesListener);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() called");
        View view = inflater.inflate(R.layout.fragment_setup_languages, container, false);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Required for the home item to reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        actionBar.setTitle(R.string.setup_languages_title);
        view.findViewById(2131362826).setVisibility(View.GONE);
        view.findViewById(2131361972).setVisibility(View.GONE);
        actionBar.setDisplayHomeAsUpEnabled(true);
        mListView = (DragSortListView) view.findViewById(android.R.id.list);
        // The header is not selectable and shifts every list position by one, which
        // onListItemClick accounts for.
        mListView.addHeaderView(inflater.inflate(R.layout.list_item_languages_header, mListView, false), null, false);
        mListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Transitions are switched off so that the reorder is not animated. The from index
                // is bounds-checked before the item is removed and reinserted at to, and save()
                // then writes the new order.
                enableListTransition(false);
                if (from >= 0 && from < mLanguageAdapter.getCount()) {
                    LanguageData data = mLanguageAdapter.getItem(from);
                    mLanguageAdapter.remove(data);
                    mLanguageAdapter.insert(data, to);
                    save();
                }
            }
        });

        // Dragging starts only from the dragbox view, and swipe-to-remove is off. The same
        // controller serves as float view manager and touch listener.
        DragSortController controller = new DragSortController(mListView);
        controller.setDragHandleId(R.id.dragbox);
        controller.setRemoveEnabled(false);
        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);

        // In result mode the adapter already exists from onCreate. In preference mode the listener
        // sets the footer once data arrives.
        if (mLanguageAdapter != null) {
            setFooterView(mLanguageAdapter.getCount() < mAllLanguages.size());
        }
        // The transition is built here but attached only by enableListTransition(true) after an
        // add or a removal.
        setupListTransition();
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // For example, with 1 header and 3 languages, positions 1 to 3 are items; position 4 gives
        // 4 - 1 = 3 >= 3, so it is the footer.
        boolean isFooter = position - l.getHeaderViewsCount() >= mLanguageAdapter.getCount();
        if (isFooter) {
            showChooser();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mLanguageAdapter != null) {
            // Codes are stored in displayed order, and onCreate reads them back as the selected
            // codes.
            List<String> codes = new LinkedList<>();
            for (int i = 0; i < mLanguageAdapter.getCount(); i++) {
                LanguageData data = mLanguageAdapter.getItem(i);
                codes.add(data.mCode);
            }
            outState.putStringArray("travel.opas.client.ui.fragment.EXTRA_CODES", codes.toArray(new String[codes.size()]));
        }
        outState.putBoolean("travel.opas.client.ui.fragment.EXTRA_HAS_RESULT", mActivityResultSet);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing leaves any result already set by save() in place.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * APPEARING keeps its default animator, so only a newly added row animates in.
     */
    private void setupListTransition() {
        mLayoutTransition = new LayoutTransition();
        // Disable animation for removed items
        mLayoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
        // Disable animation for items moving on remove
        mLayoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
        // Disable animation for items moving on add
        mLayoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
    }

    private void enableListTransition(boolean enable) {
        // Does nothing until setupListTransition has run in onCreateView.
        if (mLayoutTransition == null) {
            return;
        }
        if (enable && !mListTransitionEnabled) {
            mListView.setLayoutTransition(mLayoutTransition);
            mListTransitionEnabled = true;
        } else if (!enable && mListTransitionEnabled) {
            mListView.setLayoutTransition(null);
            mListTransitionEnabled = false;
        }
    }

    private void setFooterView(boolean showAddItem) {
        // Inflates at most one footer and forgets it on removal. The footer is added as selectable
        // so its click reaches onListItemClick.
        if (showAddItem && mFooterView == null) {
            mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_add_language, mListView, false);
            mListView.addFooterView(mFooterView, null, true);
        } else if (!showAddItem && mFooterView != null) {
            mListView.removeFooterView(mFooterView);
            mFooterView = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Collects the flagged catalogue entries and orders them by adapter position. For example,
     * adapter [German, English] with catalogue order English, German sorts to German(0),
     * English(1), giving {"de","en"}. A row being removed is already unflagged, so it is excluded
     * although it stays in the adapter until its fade ends.
     */
    private void save() {
        Log.d(TAG, "Save languages");
        List<LanguageData> selected = new LinkedList<>();
        for (LanguageData data : mAllLanguages) {
            if (data.mSelected) {
                selected.add(data);
            }
        }

        // Sort by position in the list
        Collections.sort(selected, new Comparator<LanguageData>() {
            @Override
            public int compare(LanguageData lhs, LanguageData rhs) {
                return Integer.valueOf(mLanguageAdapter.getPosition(lhs)).compareTo(mLanguageAdapter.getPosition(rhs));
            }
        });

        // Pick codes
        int size = selected.size();
        String[] codes = new String[size];
        for (int i = 0; i < size; i++) {
            codes[i] = selected.get(i).mCode;
        }

        // Result mode returns a copy of the launching intent with the codes and marks the result
        // as set. Otherwise the codes are stored and sent to the push installation in the
        // background.
        if (mFragmentSaveActivityResult) {
            Intent intent = new Intent(getActivity().getIntent());
            intent.putExtra(LanguagesActivity.EXTRA_SELECTED_LANGUAGES, codes);
            getActivity().setResult(Activity.RESULT_OK, intent);
            mActivityResultSet = true;

        } else {
            mLanguagesCanister.storeValues(codes);
            PushInstallation.savePreferredLanguagesInBackground(getActivity(), codes, true);
        }
    }

    /**
     * Offers only unselected languages. The two arrays share indexes: the catalogue name, and the
     * display name of a Locale built from the code in the default locale.
     */
    private void showChooser() {
        List<String> names = new LinkedList<>();
        List<String> displayedNames = new LinkedList<>();
        for (LanguageData data : mAllLanguages) {
            if (!data.mSelected) {
                names.add(data.mName);
                displayedNames.add(new Locale(data.mCode).getDisplayLanguage());
            }
        }
        Activity activity = getActivity();
        if (activity != null) {
            // Request code 0 is the one onActivityResult checks.
            activity.startActivityForResult(AddLanguageActivity.getLaunchIntent(activity, names.toArray(new String[names.size()]), displayedNames.toArray(new String[displayedNames.size()])), 0);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned name is matched case-insensitively, and only the first match is taken. If
        // no adapter exists yet, the flag is still set and saved but no row is added.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra("travel.opas.client.extra.EXTRA_RESULT_STRING");
            for (LanguageData d : mAllLanguages) {
                if (d.mName.equalsIgnoreCase(name)) {
                    d.setSelected(true);
                    if (mLanguageAdapter != null) {
                        mLanguageAdapter.add(d);
                        // The footer disappears once every catalogue language is in the list.
                        setFooterView(mLanguageAdapter.getCount() < mAllLanguages.size());
                    }
                    save();
                    // The transition is attached only after the add.
                    enableListTransition(true);
                    break;
                }
            }
        }
    }

    /**
     * Marks and collects catalogue entries in the order of the given codes, then replaces any
     * previous adapter. It only sets flags, so callers that rebuild must clear them first.
     */
    private void setUpLanguageAdapter(String[] selectedCodes) {
        List<LanguageData> selectedList = new LinkedList<>();
        for (int i = 0; i < selectedCodes.length; i++) {
            for (LanguageData data : mAllLanguages) {
                if (selectedCodes[i].equals(data.mCode)) {
                    data.setSelected(true);
                    selectedList.add(data);
                    break;
                }
            }
        }
        mLanguageAdapter = new LanguageAdapter(getActivity(), selectedList);
        setListAdapter(mLanguageAdapter);
    }

    /**
     * Fades the row out, then removes the item and shows the footer, since a language is free
     * again. Without an activity, the item is removed at once and the footer is left unchanged.
     */
    private void removeItem(final LanguageData item, final View view) {

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mLanguageAdapter.remove(item);
                    mLanguageAdapter.notifyDataSetChanged();
                    setFooterView(true);
                    mIsLanguageRemoving = false;
                }
            });
            mIsLanguageRemoving = true;
            view.startAnimation(animation);
        } else {
            mLanguageAdapter.remove(item);
        }

    }

    /**
     * Equality is by identity, so adapter getPosition and remove find the exact shared instance.
     */
    private static class LanguageData {
        final String mCode;
        final String mName;
        private boolean mSelected;

        public LanguageData(String code, String name) {
            mCode = code;
            mName = name;
        }

        public void setSelected(boolean isSelected) {
            mSelected = isSelected;
        }
    }


    private class LanguageAdapter extends ArrayAdapter<LanguageData> {
        private final LayoutInflater mLayoutInflater;

        public LanguageAdapter(Context context, List<LanguageData> languagesList) {
            super(context, R.layout.list_item_language, R.id.list_language_item_text, languagesList);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows cache their child views in a ViewHolder tag, and recycled rows reuse it.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_language, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.list_language_item_text);
                holder.index = (TextView) convertView.findViewById(R.id.list_languages_item_index);
                holder.tagDefault = (TextView) convertView.findViewById(R.id.list_item_languages_default);
                holder.remove = (ImageButton)convertView.findViewById(R.id.list_item_remove_button);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LanguageData data = getItem(position);
            holder.text.setText(data.mName);
            // The index is 1-based, and only the first row shows the default tag.
            holder.index.setText(String.valueOf(position + 1));
            holder.tagDefault.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // The position is stored on the button because the click listener is recreated on
            // every bind. The check against getCount() guards against a stale tag.
            holder.remove.setTag(position);
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsLanguageRemoving) {
                        return;
                    }
                    // The last remaining language cannot be removed; a toast is shown instead.
                    if (getCount() > 1) {
                        int position = (int) v.getTag();
                        if (position < getCount()) {
                            LanguageData item = getItem(position);
                            // The flag is cleared and save() runs before the animation, so the
                            // saved codes already leave this language out.
                            item.setSelected(false);
                            save();
                            enableListTransition(true);
                            // The button's parent is taken as the row view to fade.
                            removeItem(item, (View) v.getParent());
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.nothing_is_selected, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            TextView text;
            TextView index;
            TextView tagDefault;
            ImageButton remove;
        }
    }

    /**
     * Listener for changes.
     *
     */
    private class LanguagesListener extends SimpleCanisterListener {
        public LanguagesListener() {
            super(true);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            for (LanguageData data : mAllLanguages) {
                data.setSelected(false); // Reset Select
            }
            String[] data = ((LanguagesPreferenceCanister) canister).getData();
            setUpLanguageAdapter(data);
            setFooterView(data.length < mAllLanguages.size());
        }

    }
}
