/*
 * Answers the writer's filter questions from a set of paths to keep and an optional list of
 * reserved field names. Both are held as passed in, not copied.
 */
package org.tellevik.core2.base.json;

import java.util.HashSet;

/**
 * Implementation of the IJsonParcelableFilter interface, which filters out fields
 * according to a HashSet.
 */
public class JsonParcelableHashSetFilter
    implements IJsonParcelableFilter {
    private final HashSet<String> mPaths;

    private final String[] mReservedFields;

    public JsonParcelableHashSetFilter(HashSet<String> paths, String[] reservedFields) {
        mPaths = paths;
        mReservedFields = reservedFields;
    }

    @Override
    public boolean shouldSkipPath(String path) {
        // Lookup is exact: any path absent from the set is skipped, so an empty set skips every
        // non-reserved field.
        return !mPaths.contains(path);
    }

    @Override
    public boolean reservedField(String fieldName) {
        // A null list means no field is reserved; matching is exact and case-sensitive.
        if (mReservedFields != null) {
            for (String reservedField : mReservedFields) {
                if (fieldName.equals(reservedField)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
}
