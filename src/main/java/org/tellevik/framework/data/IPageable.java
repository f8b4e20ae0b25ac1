package org.tellevik.framework.data;

/**
 * OFFSET - offset of current page
 * LIMIT - items on page
 *
 */
public interface IPageable {
    /**
     * The offset counts positions, not pages, and getLimit gives the items per page.
     */
    public void setOffset(int offset);
    public int getFirstPageOffset();
    public int getLimit();
}
