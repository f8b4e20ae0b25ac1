/*
 * Base RecyclerView adapter that lays out an optional header, an optional second header, an
 * optional footer and a series of sections, each with its own header row. Sections are held in a
 * SparseArray keyed by the adapter position of their header row. They are also linked in append
 * order, and each stores its header position and first item position, computed when it is
 * appended. Position lookups compare against these stored values, so after any change to a
 * section's size onDataSetChanged must run to recompute them. Reverse mode mirrors the layout:
 * footer at 0, headers at the end, and each section's header after its items.
 */
package travel.opas.client.ui.base.adapter;

import android.util.SparseArray;

import androidx.recyclerview.widget.RecyclerView;

import travel.opas.client.util.Log;

/*
 * How to use:
 * If you want to use footers or headers, create and append them in the subclass constructor
 * Add sections in the subclass constructor using appendSection method
 * Create onCreateViewHolder and onBindViewHolder
 */
public abstract class BaseSectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH>
{

    private static final String LOG_TAG = BaseSectionedRecyclerViewAdapter.class.getSimpleName();

    private boolean mHasHeader = false;
    private boolean mHasSecondHeader = false;
    private boolean mHasFooter = false;
    /**
     * The key is the section header position. SparseArray keeps its keys sorted, so valueAt order
     * is position order, which is also append order because each new section is placed after the
     * existing ones.
     */
    private SparseArray<Section> mSections = new SparseArray<>();
    private boolean mIsReverse = false;

    public abstract static class Section
    {
        /**
         * Both values stay -1 until the section is appended.
         */
        int mSectionPosition = -1;
        int mFirstPosition = -1;
        Section mNextSection;
        Section mPreviousSection;

        public abstract int getId();

        public abstract int getSize();

        public abstract Object getItem(int position);

        public int getSectionPosition()
        {
            return mSectionPosition;
        }

        public int getFirstPosition()
        {
            return mFirstPosition;
        }

        public void setNextSection(Section section)
        {
            mNextSection = section;
        }

        public Section getNextSection()
        {
            return mNextSection;
        }

        public void setPreviousSection(Section section)
        {
            mPreviousSection = section;
        }

        public Section getPreviousSection()
        {
            return mPreviousSection;
        }
    }

    public BaseSectionedRecyclerViewAdapter(boolean isReverse)
    {
        mIsReverse = isReverse;
    }

    @Override
    public int getItemCount()
    {
        int size = 0;

        for (int i = 0; i < mSections.size(); i++)
        {
            size += mSections.valueAt(i).getSize();
        }
        // Each section adds one header row. For example, a header, a footer and sections of 3 and
        // 2 items give 5 + 2 + 1 + 1 = 9.
        size += mSections.size() + getHeadersCount() + getFootersCount();

        return size;
    }

    // View types: 0 - header, 1 - second header, 2 - section header, 3 - footer, 4 - item
    @Override
    public int getItemViewType(int position)
    {
        // Any position not matched below counts as an item, including positions out of range.
        int type = 4;

        if (isHeaderPosition(position))
        {
            type = 0;
        }
        else if (isSecondHeaderPosition(position))
        {
            type = 1;
        }
        else if (isFooterPosition(position))
        {
            type = 3;
        }
        else if (isSectionHeaderPosition(position))
        {
            type = 2;
        }

        return type;
    }

    public void appendSection(Section section)
    {
        // Forward mode places the new section header just before any footer; reverse mode places
        // the new section just before the headers. Example: forward with one header and no
        // sections gives position 1, so the section header is at 1 and the first item at 2.
        int position = (mIsReverse ? getItemCount() - getHeadersCount() : getItemCount() - getFootersCount());
        int firstPosition = position;

        // Reverse example: with only a footer, position is 1, so a 3-item section has its items at
        // 1 to 3 and its header at 4.
        position = (mIsReverse ? position + section.getSize() : position);
        section.mSectionPosition = position;
        if (!mIsReverse)
        {
            firstPosition++;
        }
        section.mFirstPosition = firstPosition;


        // The new section is linked after the section appended last.
        if (mSections.size() > 0)
        {
            Section prev = mSections.valueAt(mSections.size() - 1);
            prev.setNextSection(section);
            section.setPreviousSection(prev);
        }

        mSections.append(position, section);
    }

    protected Section getSection(int sectionId)
    {
        Section res = null;

        for (int i = 0; i < mSections.size(); i++)
        {
            Section section = mSections.valueAt(i);

            if (section.getId() == sectionId)
            {
                res = section;
                break;
            }
        }

        return res;
    }

    protected Section getSectionForItemPosition(int position)
    {
        Section res = null;

        for (int i = 0; i < mSections.size(); i++)
        {
            Section section = mSections.valueAt(i);

            // The range covers only item rows; a section's header row matches no section here.
            if (position >= section.mFirstPosition && position < section.mFirstPosition + section.getSize())
            {
                res = section;
                break;
            }
        }

        return res;
    }

    protected Section getFirstSection()
    {
        return mSections.size() > 0 ? mSections.valueAt(0) : null;
    }

    public void clearSections()
    {
        // Observers are not notified here.
        mSections.clear();
    }

    public Object getItemAtPosition(int position)
    {
        Object resultItem = null;

        if (!isHeaderPosition(position) && !isFooterPosition(position))
        {
            if (isSectionHeaderPosition(position))
            {
                // A section header row yields the Section object itself.
                resultItem = mSections.get(position);
            }
            else
            {
                resultItem = getSectionItem(position);
            }
        }

        return resultItem;
    }

    protected void setHasHeader(boolean hasHeader)
    {
        // Section positions are fixed when a section is appended, so adding or removing a header
        // would leave them pointing at the wrong rows.
        if (mSections.size() != 0)
        {
            throw new IllegalStateException("Cannot change headers after sections added");
        }
        if (!hasHeader && mHasSecondHeader)
        {
            throw new IllegalStateException("Cannot remove header, second header is set");
        }
        mHasHeader = hasHeader;
    }

    protected void setHasSecondHeader(boolean hasHeader)
    {
        if (mSections.size() != 0)
        {
            throw new IllegalStateException("Cannot change headers after sections added");
        }
        if (hasHeader && !mHasHeader)
        {
            throw new IllegalStateException("Cannot set second header, first header is not set");
        }
        mHasSecondHeader = hasHeader;
    }

    protected void setHasFooter(boolean hasFooter)
    {
        if (mSections.size() != 0)
        {
            throw new IllegalStateException("Cannot change footer after sections added");
        }
        mHasFooter = hasFooter;
    }

    public final void onDataSetChanged()
    {
        if (mSections.size() > 0)
        {
            // The sections are cloned and the map cleared, so that appendSection recomputes every
            // position from scratch against the current sizes. The same Section objects are reused
            // and relinked.
            SparseArray<Section> sections = mSections.clone();
            mSections.clear();

            for (int i = 0; i < sections.size(); i++)
            {
                appendSection(sections.valueAt(i));
            }
        }

        notifyDataSetChanged();
    }

    // Internal methods

    private boolean isSectionHeaderPosition(int position)
    {
        // A plain key lookup, which works only because the keys are section header positions.
        return mSections.get(position) != null;
    }

    private boolean isHeaderPosition(int position)
    {
        // In reverse mode the header is the last row and the second header is the row just before
        // it.
        return mHasHeader && (mIsReverse ? position == getItemCount() - 1 : position == 0);
    }

    private boolean isSecondHeaderPosition(int position)
    {
        return mHasSecondHeader && (mIsReverse ? position == getItemCount() - 2 : position == 1);
    }

    private boolean isFooterPosition(int position)
    {
        return mHasFooter && (mIsReverse ? position == 0 : position == getItemCount() - 1);
    }

    protected int getHeadersCount()
    {
        return (mHasHeader ? 1 : 0) + (mHasSecondHeader ? 1 : 0);
    }

    protected int getFootersCount()
    {
        return mHasFooter ? 1 : 0;
    }

    protected int getHeaderPosition()
    {
        // Returns -1 when there is no header.
        return mHasHeader ? (mIsReverse ? getItemCount() - 1 : 0) : -1;
    }

    protected int getSecondHeaderPosition()
    {
        return mHasSecondHeader ? (mIsReverse ? getItemCount() - 2 : 1) : -1;
    }

    private Object getSectionItem(int position)
    {
        for (int i = 0; i < mSections.size(); i++)
        {
            Section section = mSections.valueAt(i);
            if (position >= section.mFirstPosition && position < section.mFirstPosition + section.getSize())
            {
                // Converts the adapter position to an index inside the section; for a first
                // position of 5, position 7 gives item 2.
                return section.getItem(position - section.mFirstPosition);
            }
        }

        Log.e(LOG_TAG, "Requested position is not within any section, position = %d", position);

        return null;
    }

}
