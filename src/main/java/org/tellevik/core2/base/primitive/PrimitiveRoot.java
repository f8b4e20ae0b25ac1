/*
 * Wraps one boxed Integer or Long as a non-list data root bound to a model. The chosen constructor
 * sets one value field and leaves the other null. getData returns the value only when the
 * requested class matches the field that holds it. The list and iteration accessors return null
 * and getMetadata returns null, while copy, custom properties, removal and total count throw.
 */
package org.tellevik.core2.base.primitive;

import java.util.Iterator;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;

public class PrimitiveRoot
        implements
        IDataRoot,
        IDataRoot.IMetadata {

    private final IModel mModel;
    /**
     * At most one of these two fields is non-null; an int argument such as 5 picks the Integer
     * constructor through boxing, and 5L picks the Long one.
     */
    private final Integer mIntegerValue;
    private final Long mLongValue;

    public PrimitiveRoot(IModel model, Integer value) {
        mModel = model;
        mIntegerValue = value;
        mLongValue = null;
    }

    public PrimitiveRoot(IModel model, Long value) {
        mModel = model;
        mIntegerValue = null;
        mLongValue = value;
    }

    @Override
    public IModel getModel() {
        return mModel;
    }

    @Override
    public boolean isList() {
        return false;
    }

    @Override
    public int getListSize() {
        // Reports -1 rather than 0 as the list size.
        return -1;
    }

    @Override
    public int getPagingOffset() {
        return 0;
    }

    @Override
    public int getLastPageSize() {
        return 0;
    }

    @Override
    public String getNextPageUri() {
        return null;
    }

    @Override
    public String getPreviosPageUri() {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getData(Class<T> cls) throws IllegalArgumentException {
        // Example: built with Integer 7, getData(Integer.class) returns 7 and getData(Long.class)
        // throws, since no conversion between the two is tried; a null Integer or Long passed to
        // the constructor makes every call throw.
        if (cls == Integer.class && mIntegerValue != null) {
            return (T) mIntegerValue;
        }

        if (cls == Long.class && mLongValue != null) {
            return (T) mLongValue;
        }

        throw new IllegalArgumentException();
    }

    @Override
    public <T> List<T> getDataAsList(Class<T> cls) throws IllegalArgumentException {
        // These list accessors return null instead of throwing, so callers must check the result.
        return null;
    }

    @Override
    public <T> T getListElement(Class<T> cls, int position) throws IllegalArgumentException {
        return null;
    }

    @Override
    public <T> Iterator<T> getIterator(Class<T> cls) throws IllegalArgumentException {
        return null;
    }

    @Override
    public IDataRoot copy() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCustomPropertyAsString(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeListItem(int position) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IMetadata getMetadata() {
        // Returns null, so callers cannot reach content length through metadata here;
        // getContentLength on this object gives 0.
        return null;
    }

    @Override
    public int getTotalCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getContentLength() {
        return 0;
    }

}
