/*
 * Holds a set of search filters keyed by name (type, tour categories, cost, languages, region,
 * minimum rating, free-walking flag), each stored as a small IFilter value object in one map.
 * Typed setters replace or drop an entry, and getters read it back, falling back to an empty list,
 * null or false when the entry is missing or of another class. The same state can be packed into a
 * long bitmask and rebuilt from one, compared with equals, and sent through a Parcel. In the
 * Parcel each entry travels as its key plus a Bundle, and the key picks the class to rebuild.
 */
package org.tellevik.framework.filter;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import travel.opas.client.util.Log;

public class Filter implements Parcelable {
    private static final String LOG_TAG = Filter.class.getSimpleName();

    /**
     * Entries by filter key; a missing key means that filter is not applied. The key also decides
     * which IFilter class an entry gets when it is read back from a Parcel.
     */
    private final Map<String, IFilter> mFiltersMap;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the entry count first, then one key and Bundle per entry; the private Parcel
        // constructor reads them in the same order. HashMap iteration order doesn't matter because
        // each key travels with its own Bundle.
        dest.writeInt(mFiltersMap.size());
        for (String key : mFiltersMap.keySet()) {
            dest.writeString(key);
            dest.writeBundle(mFiltersMap.get(key).toBundle());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this to rebuild a Filter from a Parcel; it hands the Parcel to the private
     * constructor.
     */
    public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
        @Override
        public Filter createFromParcel(final Parcel source) {
            return new Filter(source);
        }

        @Override
        public Filter[] newArray(final int size) {
            return new Filter[size];
        }
    };

    /**
     * Copies through the public setters, so list values land in new lists. Only type, cost,
     * languages, region and minimum rating are taken; in the copy, tour categories read as an
     * empty list and the free-walking flag as false.
     */
    public Filter(Filter source) {
        mFiltersMap = new HashMap<String, IFilter>(4);

        setTypeFilter(source.getTypeFilterValue());
        setCostFilter(source.getCostFilterValue());
        setLanguageFilter(source.getLanguageFilterValue());
        setRegionFilter(source.getRegionFilterValue());
        setMinRatedFilterValue(source.getMinRatedFilterValue());
    }

    public Filter() {
        mFiltersMap = new HashMap<String, IFilter>(4);
    }

    private Filter(final Parcel source) {
        // The count written by writeToParcel sizes the map.
        int count = source.readInt();
        mFiltersMap = new HashMap<String, IFilter>(count);

        for (int i = 0; i < count; ++i) {
            String key = source.readString();
            Bundle bundle = source.readBundle();
            IFilter f = null;
            // The Bundle carries no class marker, so the key chooses the IFilter class: the four
            // list keys become StringListFilter, region becomes StringPairFilter, rating_min
            // becomes StringFilter and fwm becomes BooleanFilter.
            if (key.equals("cost") || key.equals("languages") || key.equals("type") || key.equals("tours_categories")) {
                f = new StringListFilter(bundle);
            } else if (key.equals("region")) {
                f = new StringPairFilter(bundle);
            } else if (key.equals("rating_min")) {
                f = new StringFilter(bundle);
            } else if (key.equals("fwm")) {
                f = new BooleanFilter(bundle);
            }
            mFiltersMap.put(key, f);
        }
    }

    /**
     * Resets type, tour categories, cost and minimum rating to the full default selection;
     * languages, region and the free-walking flag keep their current values. Afterwards
     * getValueAsBitmask yields 130677, the value isDefault checks for, as long as the free-walking
     * flag is false.
     */
    public void setDefault() {
        mFiltersMap.remove("type");
        mFiltersMap.remove("cost");
        mFiltersMap.remove("rating_min");

        mFiltersMap.remove("rating_min");

        List<String> typeFilter = new ArrayList<String>(2);
        Collections.addAll(typeFilter, "tour", "museum", "quest");
        setTypeFilter(typeFilter);

        List<String> categories = new ArrayList<String>(2);
        Collections.addAll(categories, "boat", "bike", "bus", "car", "horseriding", "train", "walk", "running");
        setToursCategoriesFilter(categories);

        List<String> costFilters = new ArrayList<String>(2);
        Collections.addAll(costFilters, "free", "paid");
        setCostFilter(costFilters);

        // Rating "0" sets no bit in getValueAsBitmask; only "8" does.
        setMinRatedFilterValue("0");
    }

    public boolean isDefault() {
        // 130677 is the mask setDefault produces: types 4+1+64=69, the eight categories
        // 8192+1024+4096+2048+65536+32768+512+16384=130560, cost 16+32=48, total 130677. Languages
        // and region carry no bits and don't affect this result. A set free-walking flag adds
        // 0x100 and makes it false.
        return getValueAsBitmask() == 130677L;
    }

    /**
     * ORs one bit per recognised value of type, tour category and cost, plus bits for rating "8"
     * and the free-walking flag. Unknown strings add nothing, and a repeated value sets its bit
     * only once. Languages and region are not encoded.
     */
    public long getValueAsBitmask() {
        long mask = 0;

        // Types with no case here, such as "exhibit" or "tourist_attraction" from
        // setValueAsBitmask, add no bit.
        for (String type : getTypeFilterValue()) {
            switch (type) {
                case "tour":
                    mask |= 4L;
                    break;
                case "museum":
                    mask |= 1L;
                    break;
                case "quest":
                    mask |= 64L;
                    break;
            }
        }

        for (String category : getToursCategoriesFilter()) {
            switch (category) {
                case "boat":
                    mask |= 8192L;
                    break;
                case "bike":
                    mask |= 1024L;
                    break;
                case "walk":
                    mask |= 512L;
                    break;
                case "bus":
                    mask |= 4096L;
                    break;
                case "car":
                    mask |= 2048L;
                    break;
                case "horseriding":
                    mask |= 65536L;
                    break;
                case "train":
                    mask |= 32768L;
                    break;
                case "running":
                    mask |= 16384L;
                    break;
            }
        }

        for (String costValue : getCostFilterValue()) {
            if (costValue.equals("free")) {
                mask |= 16L;
            } else if (costValue.equals("paid")) {
                mask |= 32L;
            }
        }

        // Only the exact string "8" sets 0x80; "0", null or any other rating leaves it clear.
        String minRatedValue = getMinRatedFilterValue();
        if ("8".equals(minRatedValue)) {
            mask |= 0x80L;
        }

        boolean fwmValue = getFreeWalkingFilterValue();
        if (fwmValue) {
            mask |= 0x100L;
        }
        return mask;
    }

    /**
     * Rebuilds type, tour categories, cost and minimum rating from the bits getValueAsBitmask
     * uses, plus bits 2 and 8 for two extra types. Each list setter drops its entry when none of
     * its bits are set. Languages, region and the free-walking entry are not touched, so bit 0x100
     * has no effect here. Example: 0x95 (128+16+4+1) gives types [museum, tour], cost [free], no
     * tour categories and rating "8".
     */
    public void setValueAsBitmask(long bitmask) {

        mFiltersMap.remove("type");
        mFiltersMap.remove("cost");
        mFiltersMap.remove("rating_min");

        List<String> selectedTypeValues = new ArrayList<>(4);
        List<String> categoriesMulti;

        if ((bitmask & 1L) != 0) {
            selectedTypeValues.add("museum");
        }

        if ((bitmask & 4L) != 0) {
            selectedTypeValues.add("tour");
        }

        if ((bitmask & 0x40L) != 0) {
            selectedTypeValues.add("quest");
        }

        // getValueAsBitmask has no case for "exhibit" or "tourist_attraction", so reading the mask
        // back leaves bits 2 and 8 clear.
        if ((bitmask & 2L) != 0) {
            selectedTypeValues.add("exhibit");
        }

        if ((bitmask & 8L) != 0) {
            selectedTypeValues.add("tourist_attraction");
        }
        // With no type bits the list is empty, and the type entry is removed rather than stored
        // empty.
        setTypeFilter(selectedTypeValues);

        categoriesMulti = new ArrayList<String>(8);

        if ((bitmask & 0x800L) != 0) {
            categoriesMulti.add("car");
        }

        if ((bitmask & 0x4000L) != 0) {
            categoriesMulti.add("running");
        }

        if ((bitmask & 0x200L) != 0) {
            categoriesMulti.add("walk");
        }

        if ((bitmask & 0x1000L) != 0) {
            categoriesMulti.add("bus");
        }

        if ((bitmask & 0x2000L) != 0) {
            categoriesMulti.add("boat");
        }

        if ((bitmask & 0x8000L) != 0) {
            categoriesMulti.add("train");
        }

        if ((bitmask & 0x10000L) != 0) {
            categoriesMulti.add("horseriding");
        }

        if ((bitmask & 0x400L) != 0) {
            categoriesMulti.add("bike");
        }
        setToursCategoriesFilter(categoriesMulti);

        List<String> statusValues = new ArrayList<String>(2);
        if ((bitmask & 0x10L) != 0) {
            statusValues.add("free");
        }

        if ((bitmask & 0x20L) != 0) {
            statusValues.add("paid");
        }
        setCostFilter(statusValues);

        // Rating is always set, never removed, so afterwards getMinRatedFilterValue returns "8" or
        // "0", not null.
        if ((bitmask & 0x80L) != 0) {
            setMinRatedFilterValue("8");
        } else {
            setMinRatedFilterValue("0");
        }
    }

    /**
     * Установка значения фильтра по типу
     *
     * @param typeValue Список типов; null или пустой список снимает фильтр
     */
    public Filter setTypeFilter(List<String> typeValue) {
        mFiltersMap.remove("type");
        if (typeValue != null && !typeValue.isEmpty()) {
            // The StringListFilter copies the list, so later changes to the caller's list don't
            // reach this filter.
            mFiltersMap.put("type", new StringListFilter("type", typeValue));
        }
        return this;
    }

    /**
     * Returns the stored list itself, so changing it changes the filter; with no entry a fresh
     * empty list comes back on each call.
     */
    public List<String> getTypeFilterValue() {
        return getStringListFilterValue("type");
    }

    public Filter setToursCategoriesFilter(List<String> categoriesValue) {
        mFiltersMap.remove("tours_categories");
        if (categoriesValue != null && !categoriesValue.isEmpty()) {
            mFiltersMap.put("tours_categories", new StringListFilter("tours_categories", categoriesValue));
        }
        return this;
    }

    public List<String> getToursCategoriesFilter() {
        return getStringListFilterValue("tours_categories");
    }

    public Filter setLanguageFilter(List<String> languageIds) {
        mFiltersMap.remove("languages");
        if (languageIds != null && !languageIds.isEmpty()) {
            mFiltersMap.put("languages", new StringListFilter("languages", languageIds));
        }
        return this;
    }

    /**
     * Получение списка выбранных значений для языков.
     *
     * @return Список выбранных языков; пустой список, если фильтр не используется
     */
    public List<String> getLanguageFilterValue() {
        return getStringListFilterValue("languages");
    }

    /**
     * Установка значения фильтра стоимости. Можно указать одно из обоих значений или ни одного.
     *
     * @param statusValue Список значений фильтра.
     */
    public Filter setCostFilter(List<String> statusValue) {
        mFiltersMap.remove("cost");
        if (statusValue != null && !statusValue.isEmpty()) {
            mFiltersMap.put("cost", new StringListFilter("cost", statusValue));
        }
        return this;
    }

    /**
     * Получить текущее значение фильтра по стоимости.
     *
     * @return Текущее значение фильтра для cost.<br/> Пустой список - если фильтр не используется
     */
    public List<String> getCostFilterValue() {
        return getStringListFilterValue("cost");
    }

    public Filter setRegionFilter(Pair<String, String> value) {
        mFiltersMap.remove("region");
        // A null pair clears the region; otherwise both parts are stored as a two-item list inside
        // StringPairFilter.
        if (value != null) {
            mFiltersMap.put("region", new StringPairFilter("region", value));
        }
        return this;
    }

    /**
     * Null when no region is set, or when the stored list doesn't hold exactly two items.
     */
    public Pair<String, String> getRegionFilterValue() {
        return getStringPairFilterValue("region");
    }

    public Filter setMinRatedFilterValue(String value) {
        // Unlike the list setters this always stores an entry, even for a null value, so the key
        // stays present.
        mFiltersMap.put("rating_min", new StringFilter("rating_min", value));
        return this;
    }

    public String getMinRatedFilterValue() {
        return getStringFilterValue("rating_min");
    }

    public Filter setFreeWalkingFilter(boolean value) {
        // Always stores an entry, so false is kept as an explicit entry; a missing entry also
        // reads as false.
        mFiltersMap.put("fwm", new BooleanFilter("fwm", value));
        return this;
    }

    public boolean getFreeWalkingFilterValue() {
        return getBooleanFilterValue("fwm");
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object == null) {
            result = false;
        } else if (object == this) {
            result = true;
        } else if (object.getClass() != getClass()) {
            result = false;
        } else {
            Filter rhs = (Filter) object;
            if (!rhs.getTypeFilterValue().equals(getTypeFilterValue())) {
                result = false;
            } else if (!rhs.getCostFilterValue().equals(getCostFilterValue())) {
                result = false;
            } else if (!rhs.getLanguageFilterValue().equals(getLanguageFilterValue())) {
                result = false;
            } else {
                Pair<String, String> thisRegion = getRegionFilterValue();
                Pair<String, String> rhsRegion = rhs.getRegionFilterValue();

                // XOR is true when exactly one side has a region, which makes the filters unequal;
                // when neither has one they match.
                if ((thisRegion == null) ^ (rhsRegion == null)) {
                    result = false;
                } else if (thisRegion == null) {
                    result = true;
                } else {
                    result = thisRegion.first.equalsIgnoreCase(rhsRegion.first) && thisRegion.second.equalsIgnoreCase(rhsRegion.second);
                }
            }
        }
        return result;
    }

    /**
     * Hashes only the three lists that equals compares exactly. Leaving the region out keeps
     * filters whose regions differ only in case, and so are equal, on the same hash.
     */
    @Override
    public int hashCode() {
        //@formatter:off
        return new HashCodeBuilder(17, 37)
                .append(getCostFilterValue())
                .append(getLanguageFilterValue())
                .append(getTypeFilterValue())
                .hashCode();
        //@formatter:on
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // Joins each entry's text in HashMap order. StringFilter and BooleanFilter don't override
        // toString, so they print in Object's default form.
        for (IFilter f : mFiltersMap.values()) {
            text.append(f.toString());
        }
        return text.toString();
    }

    /**
     * Falls back to an empty list when the key is missing or holds another IFilter class, so
     * callers can iterate without a null check.
     */
    private List<String> getStringListFilterValue(String key) {
        IFilter filter = mFiltersMap.get(key);
        if (filter != null && filter instanceof StringListFilter) {
            return ((StringListFilter) filter).getValue();
        }
        return new ArrayList<String>(0);
    }

    /**
     * Null when the entry is missing or holds another class.
     */
    private String getStringFilterValue(String key) {
        IFilter filter = mFiltersMap.get(key);
        if (filter != null && filter instanceof StringFilter) {
            return ((StringFilter) filter).getValue();
        }
        return null;
    }

    /**
     * A missing flag or an entry of another class reads as false.
     */
    private boolean getBooleanFilterValue(String key) {
        IFilter filter = mFiltersMap.get(key);
        if (filter != null && filter instanceof BooleanFilter) {
            return ((BooleanFilter) filter).getValue();
        }
        return false;
    }

    private Pair<String, String> getStringPairFilterValue(String key) {
        IFilter filter = mFiltersMap.get(key);
        if (filter != null && filter instanceof StringPairFilter) {
            return ((StringPairFilter) filter).getValue();
        }
        return null;
    }

    /**
     * Each entry turns itself into a Bundle for writeToParcel; the reverse goes through a Bundle
     * constructor chosen by key in the Parcel constructor.
     */
    public interface IFilter {
        Bundle toBundle();
    }

    private static class StringListFilter implements IFilter {
        /**
         * Bundle keys are prefixed with the class's simple name, so each IFilter class uses its
         * own field names.
         */
        private static final String BUNDLE_FIELD_KEY = StringListFilter.class.getSimpleName() + "BUNDLE_FIELD_KEY";
        private static final String BUNDLE_FIELD_LIST = StringListFilter.class.getSimpleName() + "BUNDLE_FIELD_LIST";

        private final String mKey;
        private final ArrayList<String> mListValue;

        /**
         * Copies the list, so the caller can change its own list afterwards without affecting this
         * filter.
         */
        public StringListFilter(String key, List<String> value) {
            super();
            mKey = key;
            mListValue = new ArrayList<>(value);
        }

        public StringListFilter(Bundle bundle) {
            mKey = bundle.getString(BUNDLE_FIELD_KEY);
            // Takes the list straight from the Bundle; Bundle returns null when that field is
            // absent.
            mListValue = bundle.getStringArrayList(BUNDLE_FIELD_LIST);
        }

        /**
         * Hands out the internal list, and Filter's getters pass it on unchanged.
         */
        public List<String> getValue() {
            return (List<String>) mListValue;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            // Example: a type filter [tour, museum] prints as "Filter for type with values: [ tour
            // museum ]. ".
            text.append("Filter for ").append(mKey);
            text.append(" with values: [");
            for (String value : mListValue) {
                text.append(" ").append(value);
            }
            text.append(" ]. ");
            return text.toString();
        }

        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_FIELD_KEY, mKey);
            // The list goes under the same keys the Bundle constructor reads back.
            bundle.putStringArrayList(BUNDLE_FIELD_LIST, mListValue);
            return bundle;
        }
    }

    private static class StringFilter implements IFilter {
        private static final String BUNDLE_FIELD_KEY = StringFilter.class.getSimpleName() + "BUNDLE_FIELD_KEY";
        private static final String BUNDLE_FIELD_VALUE = StringFilter.class.getSimpleName() + "BUNDLE_FIELD_VALUE";

        private final String mKey;
        private final String mStringValue;

        public StringFilter(String key, String value) {
            super();
            mKey = key;
            mStringValue = value;
        }

        public StringFilter(Bundle bundle) {
            mKey = bundle.getString(BUNDLE_FIELD_KEY);
            // A missing value field reads back as null.
            mStringValue = bundle.getString(BUNDLE_FIELD_VALUE);
        }

        public String getValue() {
            return mStringValue;
        }

        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_FIELD_KEY, mKey);
            bundle.putString(BUNDLE_FIELD_VALUE, mStringValue);
            return bundle;
        }
    }

    private static class BooleanFilter implements IFilter {
        private static final String BUNDLE_FIELD_KEY = BooleanFilter.class.getSimpleName() + "BUNDLE_FIELD_KEY";
        private static final String BUNDLE_FIELD_VALUE = BooleanFilter.class.getSimpleName() + "BUNDLE_FIELD_VALUE";

        private final String mKey;
        private final boolean mBooleanValue;

        public BooleanFilter(String key, boolean value) {
            super();
            mKey = key;
            mBooleanValue = value;
        }

        public BooleanFilter(Bundle bundle) {
            mKey = bundle.getString(BUNDLE_FIELD_KEY);
            // A missing value field reads back as false.
            mBooleanValue = bundle.getBoolean(BUNDLE_FIELD_VALUE);
        }

        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_FIELD_KEY, mKey);
            bundle.putBoolean(BUNDLE_FIELD_VALUE, mBooleanValue);
            return bundle;
        }

        public boolean getValue() {
            return mBooleanValue;
        }
    }

    private static class StringPairFilter implements IFilter {
        /**
         * The pair is kept as a two-item list [first, second], so its Bundle has the same layout
         * as a StringListFilter's and can be read back by the list's Bundle constructor.
         */
        private final StringListFilter mListFilter;

        public StringPairFilter(String key, Pair<String, String> value) {
            // first goes to index 0 and second to index 1, the order getValue reads back.
            mListFilter = new StringListFilter(key, Arrays.asList(value.first, value.second));
        }

        // Восстановление из Bundle, созданного toBundle()
        public StringPairFilter(Bundle bundle) {
            mListFilter = new StringListFilter(bundle);
        }

        public Pair<String, String> getValue() {
            List<String> valueList = mListFilter.getValue();
            Pair<String, String> result = null;
            // Only a list of exactly two items forms a Pair. Any other size is logged and gives
            // null, which Filter treats as no region.
            if (valueList.size() == 2) {
                result = new Pair<String, String>(valueList.get(0), valueList.get(1));
            } else {
                Log.w(LOG_TAG, "Wrong value in StringPairFilter, %s", mListFilter);
            }
            return result;
        }

        @Override
        public String toString() {
            return mListFilter.toString();
        }

        @Override
        public Bundle toBundle() {
            // Delegates, so the Bundle holds the list layout that the Bundle constructor passes on
            // to StringListFilter.
            return mListFilter.toBundle();
        }
    }
}
