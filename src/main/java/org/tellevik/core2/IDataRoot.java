/*
 * Common contract for data that is either one value or a list, read as a requested Class type,
 * with list removal, copying and paging metadata. DataRootFilter and DataRootPager implement it,
 * and the pager builds its metadata from its pages' IMetadata.
 */
package org.tellevik.core2;

import java.util.Iterator;
import java.util.List;

public interface IDataRoot {
    public interface IMetadata {
        public int getPagingOffset();
        public String getPreviosPageUri();
        public String getNextPageUri();
        public int getLastPageSize();
        public long getContentLength();
        public String getCustomPropertyAsString(String field);
        public int getTotalCount();
    }

    public IModel getModel();
    public <T> T getData(Class<T> type) throws IllegalArgumentException;
    public boolean isList();
    public <T> Iterator<T> getIterator(Class<T> type) throws IllegalArgumentException;
    public <T> List<T> getDataAsList(Class<T> type) throws IllegalArgumentException;
    public <T> T getListElement(Class<T> type, int position) throws IllegalArgumentException;
    public void removeListItem(int position) throws IllegalArgumentException;
    public int getListSize();
    public IMetadata getMetadata();
    public IDataRoot copy() throws UnsupportedOperationException;
}
