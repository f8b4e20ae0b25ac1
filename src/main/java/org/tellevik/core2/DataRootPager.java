/*
 * Joins an optional header and a bounded run of page roots into one flat list, counting positions
 * through the header first and then through each page in order. Pages can be added at either end.
 * mListSize is a cached total that updateRuntimeData rebuilds after each change to the header or
 * pages, so getListSize never walks them. The pager is its own metadata: previous-page data comes
 * from the first page, next-page, offset, size, custom and total data come from the last page, and
 * content length sums over all pages.
 */
package org.tellevik.core2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DataRootPager implements IDataRoot, IDataRoot.IMetadata {
    /**
     * Index 0 is the first page in list order, and its previous-page URI decides whether the
     * header shows.
     */
    private ArrayList<IDataRoot> mPages = new ArrayList<IDataRoot>();
    private IDataRoot mHeader;
    private boolean mHeaderShowAlways;
    /**
     * Zero or less means there is no limit on the page count.
     */
    private final int mMaxPageCount;
    private final IModel mModel;
    private int mListSize;

    public DataRootPager(IModel model, int maxPageCount) {
        mModel = model;
        mMaxPageCount = maxPageCount;
    }

    @Override
    public IModel getModel() {
        return mModel;
    }

    /**
     * Recomputes the size at once, because showing the header shifts every flat position.
     */
    public void setHeader(IDataRoot data, boolean showAlways) {
        mHeader = data;
        mHeaderShowAlways = showAlways;
        updateRuntimeData();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getData(Class<T> type) throws IllegalArgumentException {
        // Only JSON output is supported. Page arrays are flattened into one array after the
        // header, a non-array page adds one element, and any other type throws
        // IllegalArgumentException.
        if (type == JsonElement.class || type == JsonArray.class) {
            final JsonArray result = new JsonArray();

            if (addHeader()) {
                final JsonElement header = mHeader.getData(JsonElement.class);
                result.add(header);
            }

            for (IDataRoot page : mPages) {
                final JsonElement data = page.getData(JsonElement.class);

                if (data.isJsonArray()) {
                    result.addAll(data.getAsJsonArray());
                } else {
                    result.add(data);
                }
            }

            return (T)result;
        }

        throw new IllegalArgumentException();
    }

    @Override
    public <T> Iterator<T> getIterator(Class<T> type) throws IllegalArgumentException {
        // Iterates a newly built list, so removing through the iterator leaves the pages
        // unchanged.
        return getDataAsList(type).iterator();
    }

    @Override
    public <T> List<T> getDataAsList(Class<T> type) throws IllegalArgumentException {
        final List<T> result = new LinkedList<T>();

        if (addHeader()) {
            // A list header contributes all of its elements, and any other header contributes
            // exactly one.
            if (mHeader.isList()) {
                result.addAll(mHeader.getDataAsList(type));
            } else {
                result.add(mHeader.getData(type));
            }
        }

        for (IDataRoot page : mPages) {
            result.addAll(page.getDataAsList(type));
        }

        return result;
    }

    @Override
    public <T> T getListElement(Class<T> type, int position) throws IllegalArgumentException {
        // offset counts the positions before the current part. Example: with a two-item list
        // header and pages of 3 and 4 items, position 6 skips the header (offset 2) and the first
        // page (offset 5), then reads element 1 of the second page.
        int offset = 0;
        T result  = null;

        if (addHeader()) {
            if (mHeader.isList()) {
                if (mHeader.getListSize() > position) {
                    return mHeader.getListElement(type, position);
                } else {
                    offset += mHeader.getListSize();
                }
            } else {
                if (position == 0) {
                    return mHeader.getData(type);
                } else {
                    offset += 1;
                }
            }
        }

        for (IDataRoot page : mPages) {
            if (page.getListSize() + offset > position) {
                result = page.getListElement(type, (position - offset));
                break;
            } else {
                offset += page.getListSize();
            }
        }

        // A position past the end and a null element both end up here.
        if (result == null) {
            throw new IndexOutOfBoundsException("position=" + position
                    + " addHeader=" + Boolean.toString(addHeader())
                    + " pages=" + Integer.toString(mPages.size())
                    + " listSize=" + Integer.toString(mListSize));
        }

        return result;
    }

    @Override
    public void removeListItem(int position) throws IllegalArgumentException {
        int offset = 0;

        if (addHeader()) {
            if (mHeader.isList()) {
                if (mHeader.getListSize() > position) {
                    mHeader.removeListItem(position);
                    updateRuntimeData();
                    return;
                } else {
                    offset += mHeader.getListSize();
                }
            } else {
                // A non-list header is removed by dropping it entirely, which also hides it until
                // setHeader is called again.
                if (position == 0) {
                    mHeader = null;
                    updateRuntimeData();
                    return;
                } else {
                    offset += 1;
                }
            }
        }

        // This is the same walk as in getListElement. The size is recomputed only when an item was
        // removed, and a position past the end does nothing.
        for (IDataRoot page : mPages) {
            if (page.getListSize() + offset > position) {
                page.removeListItem(position - offset);
                updateRuntimeData();
                return;
            } else {
                offset += page.getListSize();
            }
        }
    }

    @Override
    public int getListSize() {
        return mListSize;
    }

    @Override
    public IMetadata getMetadata() {
        return this;
    }

    @Override
    public boolean isList() {
        return true;
    }

    /**
     * Once the limit is passed, prepending evicts the last page and appending evicts the first, so
     * the end just added is kept. Example: with limit 3 and pages [A, B, C], appending D leaves
     * [B, C, D].
     */
    public void addPage(IDataRoot page, boolean append) {
        if (!append) {
            mPages.add(0, page);
            if (mMaxPageCount > 0 && mPages.size() > mMaxPageCount)
                mPages.remove(mPages.size() - 1);
        } else {
            mPages.add(page);
            if (mMaxPageCount > 0 && mPages.size() > mMaxPageCount)
                mPages.remove(0);
        }
        updateRuntimeData();
    }

    public void removeAllPages() {
        if (!mPages.isEmpty()) {
            mPages.clear();
            updateRuntimeData();
        }
    }

    /**
     * Reads the first page's offset, while getPagingOffset reads the last page's; both give -1
     * when there are no pages.
     */
    public int getFirstPageOffset() {
        if (!mPages.isEmpty()) {
            final IDataRoot root = mPages.get(0);
            return root.getMetadata().getPagingOffset();
        } else {
            return -1;
        }
    }

    private void updateRuntimeData() {
        mListSize = 0;

        if (addHeader()) {
            if (mHeader.isList()) {
                mListSize += mHeader.getListSize();
            } else {
                mListSize += 1;
            }
        }

        for (IDataRoot page : mPages) {
            mListSize += page.getListSize();
        }
    }

    @Override
    public int getPagingOffset() {
        if (!mPages.isEmpty()) {
            final IDataRoot root = mPages.get(mPages.size() - 1);
            return root.getMetadata().getPagingOffset();
        } else {
            return -1;
        }
    }

    @Override
    public String getPreviosPageUri() {
        if (!mPages.isEmpty()) {
            final IDataRoot root = mPages.get(0);
            return root.getMetadata().getPreviosPageUri();
        } else {
            return null;
        }
    }

    @Override
    public String getNextPageUri() {
        if (!mPages.isEmpty()) {
            final IDataRoot root = mPages.get(mPages.size() - 1);
            return root.getMetadata().getNextPageUri();
        } else {
            return null;
        }
    }

    @Override
    public int getLastPageSize() {
        if (!mPages.isEmpty()) {
            final IDataRoot root = mPages.get(mPages.size() - 1);
            return root.getMetadata().getLastPageSize();
        } else {
            return 0;
        }
    }

    @Override
    public long getContentLength() {
        // With no pages the result is -1. Otherwise it is the sum of the page lengths above zero,
        // so pages of unknown length add nothing.
        long result = mPages.isEmpty() ? -1 : 0;
        for (IDataRoot page : mPages) {
            final long pageContentLength = page.getMetadata().getContentLength();

            if (pageContentLength > 0) {
                if (result < 0) {
                    result = pageContentLength;
                } else {
                    result += pageContentLength;
                }
            }
        }
        return result;
    }

    @Override
    public String getCustomPropertyAsString(String field) {
        if (!mPages.isEmpty()) {
            final IDataRoot root = mPages.get(mPages.size() - 1);
            return root.getMetadata().getCustomPropertyAsString(field);
        } else {
            return null;
        }
    }

    /**
     * Expects at least one page, because the last element is read without a check.
     */
    @Override
    public int getTotalCount() {
        final IDataRoot root = mPages.get(mPages.size() - 1);
        return root.getMetadata().getTotalCount();
    }

    @Override
    public DataRootPager copy() throws UnsupportedOperationException {
        // Pages are copied and appended in order, so the same limit applies. The header is copied
        // afterwards and the size recomputed to include it.
        final DataRootPager result = new DataRootPager(mModel, mMaxPageCount);

        for (IDataRoot page : mPages) {
            result.addPage(page.copy(), true);
        }

        if (mHeader != null) {
            result.mHeader = mHeader.copy();
            result.mHeaderShowAlways = mHeaderShowAlways;
            result.updateRuntimeData();
        }

        return result;
    }

    /**
     * The header needs JSON data. It shows either always, or only while the first page has no
     * previous-page URI, which also holds when there are no pages.
     */
    private boolean addHeader() {
        return mHeader != null && mHeader.getData(JsonElement.class) != null
                && (mHeaderShowAlways || getPreviosPageUri() == null);
    }
}
