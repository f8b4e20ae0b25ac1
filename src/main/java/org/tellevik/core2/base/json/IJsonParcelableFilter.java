package org.tellevik.core2.base.json;

/**
 * Filter for JSON data, which is marsalled into insent. The filter decides, which values
 * are necessary.
 */
public interface IJsonParcelableFilter {

    /**
     * Decides, if the field on the specified path should be included into the shared json.
     *
     * @param path json path
     * @return true if the field should NOT be included
     */
    public boolean shouldSkipPath(String path);

    /**
     * Tells, if the field with the name sent as a parameter is a reserver field. Such a
     * reserved field should always  be included into the shared json.
     *
     * @param fieldName name of the field
     * @return true, for a reserver field
     */
    public boolean reservedField(String fieldName);

}
