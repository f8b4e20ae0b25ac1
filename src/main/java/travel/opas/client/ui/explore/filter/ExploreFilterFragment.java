/*
 * Drawer panel that lets the user edit the explore filter, held as one long bitmask, plus a list
 * of preferred languages. The mask and languages load from the saved state or from preferences in
 * onCreateView, change as switches and check boxes flip in onCheckedChanged, and are redrawn by
 * syncBitmask and syncLanguages. Language picking runs through LanguagesActivity, whose result the
 * host activity must forward here. Apply writes both values to preferences and to the push
 * installation, then tells the listener through onFilterClose(true).
 */
package travel.opas.client.ui.explore.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import org.tellevik.framework.utils.StringUtils;

import travel.opas.client.R;
import travel.opas.client.push.PushInstallation;
import travel.opas.client.ui.LanguagesActivity;
import travel.opas.client.ui.explore.ExplorePreferencesHelper;
import travel.opas.client.util.PreferencesHelper;

public class ExploreFilterFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Tag under which ExploreFilterContainer looks up and adds this fragment.
     */
    public static final String FRAGMENT_TAG = ExploreFilterFragment.class.getSimpleName();

    private static final String EXTRA_FILTER_BITMASK = "extra_filter_bitmask";
    private static final String EXTRA_SELECTED_LANGUAGES = "extra_selected_languages";

    /**
     * Request code matched in onActivityResult to recognise the language picker's result.
     */
    private static final int REQUEST_SELECT_LANGUAGES = 4829;

    /**
     * Bits of the filter mask; the popular switch, the three categories and the eight tour types
     * each own one bit.
     */
    private static final long BITMASK_MUSEUM = 1L;
    private static final long BITMASK_TOURS = 4L;
    private static final long BITMASK_QUEST = 0x40L;
    private static final long BITMASK_POPULAR_AND_RATED = 0x80L;
    private static final long BITMASK_WALKING_TOUR_TYPE = 0x200L;
    private static final long BITMASK_BICYCLING_TOUR_TYPE = 0x400L;
    private static final long BITMASK_CAR_TOUR_TYPE = 0x800L;
    private static final long BITMASK_BUS_TOUR_TYPE = 0x1000L;
    private static final long BITMASK_BOAT_TOUR_TYPE = 0x2000L;
    private static final long BITMASK_OTHER_TOUR_TYPE = 0x4000L;
    private static final long BITMASK_TRAIN_TOUR_TYPE = 0x8000L;
    private static final long BITMASK_HORSE_TOUR_TYPE = 0x10000L;
    /**
     * Union of the eight tour type bits, 0x200 through 0x10000.
     */
    private static final long BITMASK_ALL_TOUR_TYPES = 0x1fe00L;
    /**
     * Museum, tours and quest bits: 0x1 | 0x4 | 0x40.
     */
    private static final long BITMASK_ALL_POIS = 0x45L;
    /**
     * Every tour type plus every category, 0x1fe00 | 0x45; the popular bit 0x80 is not part of it.
     */
    private static final long BITMASK_ALL_FILTER = 0x1fe45L;

    private ExploreFilterContainer.IExploreFilterViewListener mListener;

    /**
     * Working copy of the filter; it is only written to preferences when Apply is clicked.
     */
    private long mFilterBitmask;
    private String[] mSelectedLanguages;

    private TextView mLanguagesView;

    private SwitchCompat mPopularAndRated;
    private CheckBox mMuseumsCategory;
    private CheckBox mToursCategory;
    private View mTourTypesLayout;
    private CheckBox mQuestsCategory;
    private CheckBox mWalkingTourType;
    private CheckBox mBicycleTourType;
    private CheckBox mCarTourType;
    private CheckBox mBusTourType;
    private CheckBox mBoatTourType;
    private CheckBox mOtherTourType;
    private CheckBox mTrainTourType;
    private CheckBox mHorseTourType;
    /**
     * Set in onDestroyView and cleared in onCreateView, so syncFilter leaves a destroyed view
     * alone.
     */
    private boolean mViewDestroyed;

    /**
     * Returns a fresh fragment with no arguments; all state comes from preferences or the saved
     * bundle.
     */
    public static ExploreFilterFragment getInstance() {
        return new ExploreFilterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewDestroyed = false;
        View layout = inflater.inflate(R.layout.fragment_explore_filter, container, false);

        // A saved bundle wins over preferences so that unapplied edits survive recreation;
        // onSaveInstanceState writes the same two keys.
        mFilterBitmask = (savedInstanceState != null) ? savedInstanceState.getLong(EXTRA_FILTER_BITMASK) : ExplorePreferencesHelper.readFilterBitmask(inflater.getContext());
        mSelectedLanguages = (savedInstanceState != null) ? savedInstanceState.getStringArray(EXTRA_SELECTED_LANGUAGES) : PreferencesHelper.getInstance(inflater.getContext()).getLanguages();

        mLanguagesView = (TextView) layout.findViewById(R.id.text_languages);

        mPopularAndRated = (SwitchCompat) layout.findViewById(R.id.switch_popular);
        mMuseumsCategory = (CheckBox) layout.findViewById(R.id.checkbox_museums_category);
        mToursCategory = (CheckBox) layout.findViewById(R.id.checkbox_tours_category);
        mQuestsCategory = (CheckBox) layout.findViewById(R.id.checkbox_quests_category);

        mWalkingTourType = (CheckBox) layout.findViewById(R.id.checkbox_walking_routes);
        mBicycleTourType = (CheckBox) layout.findViewById(R.id.checkbox_bicycling_routes);
        mCarTourType = (CheckBox) layout.findViewById(R.id.checkbox_car_routes);

        mBusTourType = (CheckBox) layout.findViewById(R.id.checkbox_bus_routes);
        mBoatTourType = (CheckBox) layout.findViewById(R.id.checkbox_boat_routes);
        mOtherTourType = (CheckBox) layout.findViewById(R.id.checkbox_others_routes);

        mTrainTourType = (CheckBox) layout.findViewById(R.id.checkbox_train_routes);
        mHorseTourType = (CheckBox) layout.findViewById(R.id.checkbox_horse_routes);

        mTourTypesLayout = layout.findViewById(R.id.layout_type_tours);

        //init settings and add listeners
        syncBitmask(mFilterBitmask);
        syncLanguages(mSelectedLanguages);

        layout.findViewById(R.id.button_apply).setOnClickListener((View.OnClickListener) this);
        layout.findViewById(R.id.button_select_languages).setOnClickListener(this);

        return layout;
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        final int compoundResourceId = compoundButton.getId();

        if (compoundResourceId == R.id.switch_popular) {
            mFilterBitmask ^= BITMASK_POPULAR_AND_RATED;


        } else if (compoundResourceId == R.id.checkbox_museums_category) {
            mFilterBitmask ^= BITMASK_MUSEUM;


        } else if (compoundResourceId == R.id.checkbox_tours_category) {
            if (mTourTypesLayout != null) {
                // While the tour type list is hidden, the first tap on the tours box only reveals
                // it; setChecked(true) fires this listener again if the tap had unchecked the box,
                // and with the list now visible that nested call selects every tour type.
                if (mTourTypesLayout.getVisibility() == View.GONE) {
                    mTourTypesLayout.setVisibility(View.VISIBLE);
                    mToursCategory.setChecked(true);
                } else {
                    // With the list showing, the tours box acts as select all or clear all for the
                    // eight tour types.
                    if (checked) {
                        selectAllTourTypes();
                    } else {
                        unSelectAllTourTypes();
                    }
                }
            } else {
                // Without a tour type list in the layout, the tours box still selects or clears
                // all types.
                if (checked) {
                    selectAllTourTypes();
                } else {
                    unSelectAllTourTypes();
                }
            }
        } else if (compoundResourceId == R.id.checkbox_quests_category) {
            mFilterBitmask ^= BITMASK_QUEST;


        } else if (compoundResourceId == R.id.checkbox_walking_routes) {

            mFilterBitmask ^= BITMASK_WALKING_TOUR_TYPE;

        } else if (compoundResourceId == R.id.checkbox_train_routes) {

            mFilterBitmask ^= BITMASK_TRAIN_TOUR_TYPE;

        } else if (compoundResourceId == R.id.checkbox_car_routes) {

            mFilterBitmask ^= BITMASK_CAR_TOUR_TYPE;

        } else if (compoundResourceId == R.id.checkbox_bicycling_routes) {

            mFilterBitmask ^= BITMASK_BICYCLING_TOUR_TYPE;

        } else if (compoundResourceId == R.id.checkbox_boat_routes) {

            mFilterBitmask ^= BITMASK_BOAT_TOUR_TYPE;

        } else if (compoundResourceId == R.id.checkbox_others_routes) {

            mFilterBitmask ^= BITMASK_OTHER_TOUR_TYPE;

        } else if (compoundResourceId == R.id.checkbox_horse_routes) {

            mFilterBitmask ^= BITMASK_HORSE_TOUR_TYPE;

        } else if (compoundResourceId == R.id.checkbox_bus_routes) {

            mFilterBitmask ^= BITMASK_BUS_TOUR_TYPE;
        }

        // The tours category is on while any tour type is selected
        if (isAtLeastOneTourSelected(mFilterBitmask)) {
            mFilterBitmask |= BITMASK_TOURS;
        } else {
            mFilterBitmask &= ~BITMASK_TOURS;
        }


        // Redraw with listeners detached. Example: with only walking on, the mask is 0x204;
        // unchecking walking gives 0x4, no tour bits remain, so the tours bit is cleared to 0 and
        // the redraw unchecks the tours box.
        syncBitmask(mFilterBitmask);
    }

    public void setListener(ExploreFilterContainer.IExploreFilterViewListener listener) {
        mListener = listener;
    }

    /**
     * Overwrites any unapplied edits with the stored values.
     */
    void syncFilter(Context context) {
        if (!mViewDestroyed) {
            mFilterBitmask = ExplorePreferencesHelper.readFilterBitmask(context);
            syncBitmask(mFilterBitmask);

            mSelectedLanguages = PreferencesHelper.getInstance(context).getLanguages();
            syncLanguages(mSelectedLanguages);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SELECT_LANGUAGES && resultCode == Activity.RESULT_OK) {
            String[] languages = data.getStringArrayExtra(LanguagesActivity.EXTRA_SELECTED_LANGUAGES);

            mSelectedLanguages = languages;
            syncLanguages(mSelectedLanguages);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_FILTER_BITMASK, mFilterBitmask);
        outState.putStringArray(EXTRA_SELECTED_LANGUAGES, mSelectedLanguages);
    }

    @Override
    public void onClick(View view) {
        final int resourceId = view.getId();

        if (resourceId == R.id.button_apply) {
            // Nothing is stored when no listener is set, so Apply has no effect after
            // onDestroyView cleared it.
            if (mListener != null) {
                // Nothing selected: fall back to the full filter
                if ((mFilterBitmask & BITMASK_ALL_POIS) == 0) {
                    // Example: popular only, 0x80, becomes 0x80 | 0x1fe45 = 0x1fec5, so the
                    // popular choice is kept and everything else is switched on.
                    mFilterBitmask |= BITMASK_ALL_FILTER;
                }

                // Languages are saved locally and sent to the push installation in the background
                // before the mask is stored and the listener asked to reload.
                PreferencesHelper.getInstance(getActivity()).setLanguages(mSelectedLanguages);
                PushInstallation.savePreferredLanguagesInBackground(getActivity(), mSelectedLanguages, true);
                ExplorePreferencesHelper.storeFilterBitmask(view.getContext(), mFilterBitmask);

                mListener.onFilterClose(true);
            }
        } else if (resourceId == R.id.button_select_languages) {
            Activity activity = getActivity();
            // getActivity is null when the fragment is detached, in which case the click is
            // dropped.
            if (activity != null) {
                // Show languages
                Intent intent = LanguagesActivity.getLaunchIntentToSelectLanguage(getContext(), mSelectedLanguages);
                activity.startActivityForResult(intent, REQUEST_SELECT_LANGUAGES);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewDestroyed = true;
        mListener = null;
        mPopularAndRated.setOnCheckedChangeListener(null);
        mMuseumsCategory.setOnCheckedChangeListener(null);
        mToursCategory.setOnCheckedChangeListener(null);
        mQuestsCategory.setOnCheckedChangeListener(null);
        mPopularAndRated = null;
        mMuseumsCategory = null;
        mToursCategory = null;
        mQuestsCategory = null;
    }

    /**
     * Sets every control from mask with its listener detached, then reattaches this fragment as
     * listener; the null checks let it run before the views exist or after they are released.
     */
    private void syncBitmask(long mask) {
        if (mPopularAndRated != null) {
            mPopularAndRated.setOnCheckedChangeListener(null);
            mPopularAndRated.setChecked((mask & BITMASK_POPULAR_AND_RATED) > 0);
            mPopularAndRated.setOnCheckedChangeListener(this);
        }

        if (mMuseumsCategory != null) {
            mMuseumsCategory.setOnCheckedChangeListener(null);
            mMuseumsCategory.setChecked((mask & BITMASK_MUSEUM) > 0);
            mMuseumsCategory.setOnCheckedChangeListener(this);
        }

        if (mToursCategory != null) {
            mToursCategory.setOnCheckedChangeListener(null);
            // The icon reads mFilterBitmask, not mask; every caller passes that field. The full
            // icon shows only when all eight tour types are on, otherwise the partial one.
            mToursCategory.setButtonDrawable(isAllToursSelected() ? R.drawable.btn_tour_check_box : R.drawable.btn_tour_check_box_few);
            mToursCategory.setChecked((mask & BITMASK_TOURS) > 0);
            mToursCategory.setOnCheckedChangeListener(this);
        }

        if (mQuestsCategory != null) {
            mQuestsCategory.setOnCheckedChangeListener(null);
            mQuestsCategory.setChecked((mask & BITMASK_QUEST) > 0);
            mQuestsCategory.setOnCheckedChangeListener(this);
        }

        if (mWalkingTourType != null) {
            mWalkingTourType.setOnCheckedChangeListener(null);
            mWalkingTourType.setChecked((mask & BITMASK_WALKING_TOUR_TYPE) > 0);
            mWalkingTourType.setOnCheckedChangeListener(this);
        }

        if (mBicycleTourType != null) {
            mBicycleTourType.setOnCheckedChangeListener(null);
            mBicycleTourType.setChecked((mask & BITMASK_BICYCLING_TOUR_TYPE) > 0);
            mBicycleTourType.setOnCheckedChangeListener(this);
        }

        if (mBoatTourType != null) {
            mBoatTourType.setOnCheckedChangeListener(null);
            mBoatTourType.setChecked((mask & BITMASK_BOAT_TOUR_TYPE) > 0);
            mBoatTourType.setOnCheckedChangeListener(this);
        }

        if (mBusTourType != null) {
            mBusTourType.setOnCheckedChangeListener(null);
            mBusTourType.setChecked((mask & BITMASK_BUS_TOUR_TYPE) > 0);
            mBusTourType.setOnCheckedChangeListener(this);
        }

        if (mCarTourType != null) {
            mCarTourType.setOnCheckedChangeListener(null);
            mCarTourType.setChecked((mask & BITMASK_CAR_TOUR_TYPE) > 0);
            mCarTourType.setOnCheckedChangeListener(this);
        }

        if (mOtherTourType != null) {
            mOtherTourType.setOnCheckedChangeListener(null);
            mOtherTourType.setChecked((mask & BITMASK_OTHER_TOUR_TYPE) > 0);
            mOtherTourType.setOnCheckedChangeListener(this);
        }

        if (mHorseTourType != null) {
            mHorseTourType.setOnCheckedChangeListener(null);
            mHorseTourType.setChecked((mask & BITMASK_HORSE_TOUR_TYPE) > 0);
            mHorseTourType.setOnCheckedChangeListener(this);
        }

        if (mTrainTourType != null) {
            mTrainTourType.setOnCheckedChangeListener(null);
            mTrainTourType.setChecked((mask & BITMASK_TRAIN_TOUR_TYPE) > 0);
            mTrainTourType.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Shows the languages as one string built by StringUtils; skipped before the view exists.
     */
    private void syncLanguages(String[] languages) {
        if (mLanguagesView != null) {
            String languageText = StringUtils.getLanguagesString(languages);
            mLanguagesView.setText(languageText);
        }
    }

    /**
     * True only when all eight tour type bits are set.
     */
    private boolean isAllToursSelected() {

        return (mFilterBitmask & BITMASK_ALL_TOUR_TYPES) == BITMASK_ALL_TOUR_TYPES;
    }


    /**
     * Sets all eight tour type bits; the tours bit is set afterwards by onCheckedChanged.
     */
    private void selectAllTourTypes() {
        mFilterBitmask |= BITMASK_ALL_TOUR_TYPES;
    }

    private void unSelectAllTourTypes() {
        mFilterBitmask &= ~BITMASK_ALL_TOUR_TYPES;
    }


    /**
     * Any one of the eight tour type bits is enough; this drives the tours bit in
     * onCheckedChanged.
     */
    private boolean isAtLeastOneTourSelected(long mask) {

        return (mask & BITMASK_ALL_TOUR_TYPES) != 0L;
    }

}
