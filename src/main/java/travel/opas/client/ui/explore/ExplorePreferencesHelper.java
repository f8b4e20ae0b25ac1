/*
 * Stores the explore screen's current region and filter bitmask in a package-specific private
 * SharedPreferences file, with key names taken from string resources. Static methods read, write
 * and clear these values. readCurrentRegion rebuilds a RegionData from the flat fields and wipes
 * them if rebuilding throws. Instances add change notification: registering the first listener
 * hooks a preference listener. When the stored-time key changes, that listener re-reads the region
 * and passes it to each registered listener, and removing the last listener unhooks it.
 */
package travel.opas.client.ui.explore;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public class ExplorePreferencesHelper {

    public interface OnCurrentRegionChangeListener {
        void onCurrentRegionChange(RegionData region);
    }

    private List<OnCurrentRegionChangeListener> mRegionChangedListener = new LinkedList<>();
    /**
     * Fires for any key changed in this file, but only the stored-time key triggers a
     * notification. Code that stores a new region must therefore update that key for listeners to
     * hear of it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            if (mContext.getString(R.string.explore_current_region_stored_time).equals(key)) {
                notifyCurrentRegionChange();
            }
        }
    };
    private SharedPreferences mSharedPreferences;
    private Context mContext;

    private ExplorePreferencesHelper(Context context) {
        mSharedPreferences = getSharedPreferences(context);
        mContext = context;
    }

    /**
     * Returns a new helper on each call, so listeners registered on one instance are not notified
     * through another.
     */
    public static ExplorePreferencesHelper getInstance(Context context) {
        return new ExplorePreferencesHelper(context);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // The package name is joined directly to the suffix, with no separator.
        String sharedPreferencesTag = context.getPackageName() + "explore_current_region_prefs";
        return context.getSharedPreferences(sharedPreferencesTag, Context.MODE_PRIVATE);
    }

    public static void clearCurrentRegion(Context context) {
        // The flag is set to false rather than removed, every region field is removed, and the
        // filter key is left alone. Removing the stored-time key counts as a change, so registered
        // helpers are notified and read a null region.
        getSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.explore_current_region_stored), false)
                .remove(context.getString(R.string.explore_current_region_stored_time))
                .remove(context.getString(R.string.explore_current_region_title))
                .remove(context.getString(R.string.explore_current_region_type))
                .remove(context.getString(R.string.explore_current_region_code))
                .remove(context.getString(R.string.explore_current_region_uuid))
                .remove(context.getString(R.string.explore_current_region_bound_sw))
                .remove(context.getString(R.string.explore_current_region_bound_ne))
                .remove(context.getString(R.string.explore_current_region_center))
                .remove(context.getString(R.string.explore_current_region_radius))

                .remove(context.getString(R.string.explore_current_region_parent1_title))
                .remove(context.getString(R.string.explore_current_region_parent1_code))
                .remove(context.getString(R.string.explore_current_region_parent1_uuid))

                .remove(context.getString(R.string.explore_current_region_parent2_title))
                .remove(context.getString(R.string.explore_current_region_parent2_code))
                .remove(context.getString(R.string.explore_current_region_parent2_uuid))

                .remove(context.getString(R.string.explore_current_region_children_count))
                .apply();
    }

    /**
     * True when no region is flagged as stored, which includes the state after clearCurrentRegion.
     */
    public static boolean isDefaultCurrentRegion(Context context) {
        return !getSharedPreferences(context).getBoolean(context.getString(R.string.explore_current_region_stored), false);
    }

    public static RegionData readCurrentRegion(Context context) {
        RegionData region = null;

        SharedPreferences preferences = getSharedPreferences(context);
        boolean stored = preferences.getBoolean(context.getString(R.string.explore_current_region_stored), false);
        // Without the flag, no fields are read and null is returned.
        if (stored) {
            try {
                String title = preferences.getString(context.getString(R.string.explore_current_region_title), null);
                // Missing values fall back to 0 for type, radius and children count, and to null
                // for strings. A missing bound or center gives a null Location.
                int type = preferences.getInt(context.getString(R.string.explore_current_region_type), 0);
                String code = preferences.getString(context.getString(R.string.explore_current_region_code), null);
                String uuid = preferences.getString(context.getString(R.string.explore_current_region_uuid), null);
                String swString = preferences.getString(context.getString(R.string.explore_current_region_bound_sw), null);
                Location swBound = swString != null ? LocationUtils.StringToLocation(swString) : null;
                String neString = preferences.getString(context.getString(R.string.explore_current_region_bound_ne), null);
                Location neBound = neString != null ? LocationUtils.StringToLocation(neString) : null;
                String centerString = preferences.getString(context.getString(R.string.explore_current_region_center), null);
                Location center = centerString != null ? LocationUtils.StringToLocation(centerString) : null;
                long radius = preferences.getLong(context.getString(R.string.explore_current_region_radius), 0);

                String title1 = preferences.getString(context.getString(R.string.explore_current_region_parent1_title), null);
                String code1 = preferences.getString(context.getString(R.string.explore_current_region_parent1_code), null);
                String uuid1 = preferences.getString(context.getString(R.string.explore_current_region_parent1_uuid), null);

                String title2 = preferences.getString(context.getString(R.string.explore_current_region_parent2_title), null);
                String code2 = preferences.getString(context.getString(R.string.explore_current_region_parent2_code), null);
                String uuid2 = preferences.getString(context.getString(R.string.explore_current_region_parent2_uuid), null);

                int childrenCount = preferences.getInt(context.getString(R.string.explore_current_region_children_count), 0);

                region = new RegionData(type, title, code, uuid, swBound, neBound, center, radius,
                        title1, code1, uuid1, title2, code2, uuid2);
                region.setChildrenCount(childrenCount);
            } catch (Exception e) {
                Log.e(ExplorePreferencesHelper.class.getSimpleName(), e);
                clearCurrentRegion(context);
            }
        }

        return region;
    }

    public static void storeFilterBitmask(Context context, long filterBitmask) {
        getSharedPreferences(context).edit().putLong(context.getString(R.string.explore_filter), filterBitmask).apply();
    }

    public static long readFilterBitmask(Context context) {
        // Default used when no bitmask has been stored.
        return getSharedPreferences(context).getLong(context.getString(R.string.explore_filter), 130677L);
    }

    public void registerCurrentRegionChangedListener(OnCurrentRegionChangeListener listener) {
        // Duplicates are allowed: a listener added twice is called twice, and each unregister
        // removes one copy. The preference hook is attached only when the list grows from empty to
        // one.
        mRegionChangedListener.add(listener);
        if (mRegionChangedListener.size() == 1) {
            // Android keeps preference listeners by weak reference, so holding this one in a field
            // keeps it alive while it is registered.
            mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }
    }

    public void unregisterCurrentRegionChangedListener(OnCurrentRegionChangeListener listener) {
        mRegionChangedListener.remove(listener);
        if (mRegionChangedListener.size() == 0) {
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }
    }

    private void notifyCurrentRegionChange() {
        // The region is read once and the same object goes to each listener; it is null after the
        // region has been cleared.
        RegionData region = readCurrentRegion(mContext);
        for (OnCurrentRegionChangeListener listener : mRegionChangedListener) {
            listener.onCurrentRegionChange(region);
        }
    }
}
