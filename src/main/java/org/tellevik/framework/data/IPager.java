/*
 * Paging controls: a page mode, a first-page offset, stepping to the previous or next page, and a
 * reset.
 */
package org.tellevik.framework.data;

public interface IPager {
    public void setPageMode(int pageMode);
    public int getPageMode();
    public int getFirstPageOffset();
    public boolean hasPreviousPage();
    public boolean hasNextPage();
    public void requestPreviousPage();
    public void requestNextPage();
    public void resetPaging();
}
