/*
 * Lays out a wrapped ListAdapter as a grid inside a ListView. Each row inflates one layout whose
 * containers each hold one wrapped item, so N consecutive wrapped positions share a row, where N
 * is the number of supplied container ids found in that layout. getView hands each row's
 * ViewHolder the row's first wrapped position, and bind asks the wrapped adapter for each child
 * view. Containers take the clicks and report the wrapped position from their tag, so the ListView
 * and its rows are made non-clickable. A wrapped adapter implementing the extension interface can
 * switch the whole list to a single direct view instead.
 */
package org.tellevik.framework.data.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ListGridCanisterAdapter implements ListAdapter {

	private final ListAdapter mWrappedAdapter;
	private final int[] mContainerIds;
	private final int mItemLayoutId;
	private final IListGridCanisterWrappedAdapterExtension mWrappedAdapterExt;
	private OnListClickListener mClickListener;
	private OnListLongClickListener mLongClickListener;
	protected final LayoutInflater mLayoutInflater;
	
	/**
	 * The row layout is inflated once here only to drop container ids it lacks; if none remain,
	 * the constructor throws.
	 */
	public ListGridCanisterAdapter(ListView aOwner, ListAdapter aWrapped, int aItemLayoutId, int[] aContainersIds) {
		aOwner.setLongClickable(false);
		aOwner.setClickable(false);
		
		mWrappedAdapter = aWrapped;
		if(aWrapped instanceof IListGridCanisterWrappedAdapterExtension) {
			mWrappedAdapterExt = (IListGridCanisterWrappedAdapterExtension) aWrapped;
		} else {
			mWrappedAdapterExt = null;
		}
		
		mLayoutInflater = (LayoutInflater) aOwner.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItemLayoutId = aItemLayoutId;
		final View layout =  mLayoutInflater.inflate(aItemLayoutId, null);
		
		final List<Integer> containerIds = new ArrayList<Integer>(aContainersIds.length);
		
		for(int containerId : aContainersIds) {
			if(layout.findViewById(containerId) != null) {
				containerIds.add(Integer.valueOf(containerId));
			}
		}
		
		if(containerIds.isEmpty()) {
			throw new IllegalArgumentException("None of the containers ids found in the row layout");
		}
		
		final Integer[] boxedContainerIds = new Integer[containerIds.size()];
		containerIds.toArray(boxedContainerIds);
		
		mContainerIds = ArrayUtils.toPrimitive(boxedContainerIds);
	}
	
	public void setOnListClickListener(OnListClickListener aListener) {
		mClickListener = aListener;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver aObserver) {
		// Observers go straight to the wrapped adapter, so its change notifications reach the list
		// unchanged.
		mWrappedAdapter.registerDataSetObserver(aObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver aObserver) {
		mWrappedAdapter.unregisterDataSetObserver(aObserver);
	}

	@Override
	public int getCount() {
		if(mWrappedAdapterExt != null && mWrappedAdapterExt.displayViewDirectly()) {
			return 1;
		}
		
		// Rows are the wrapped count divided by N, rounded up: 7 items with 3 containers give 2
		// full rows plus one partial, so 3.
		final int count = mWrappedAdapter.getCount();
		if(count == 0) {
			return 0;
		} else if((count % mContainerIds.length) == 0) {
			return count / mContainerIds.length;
		}
		return (count / mContainerIds.length) + 1;
	}

	@Override
	public Object getItem(int aPosition) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getItemId(int aPosition) {
		return aPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		
		if(mWrappedAdapterExt != null && mWrappedAdapterExt.displayViewDirectly()) {
			// Direct mode bypasses the grid and returns one view from the extension, typed 1 so it
			// is not recycled as a grid row.
			return mWrappedAdapterExt.getDirectView(aParent, aConvertView);
		}
		
		View itemView;
		ViewHolder holder;
		if(aConvertView != null) {
			itemView = aConvertView;
			holder = (ViewHolder) itemView.getTag();
		} else {
			itemView = mLayoutInflater.inflate(mItemLayoutId, null);
			holder = new ViewHolder(itemView);
			itemView.setTag(holder);
		}
		
		// Row 2 with 3 containers binds wrapped positions 6, 7 and 8.
		holder.bind(aPosition * mContainerIds.length);
		
		return itemView;
	}

	@Override
	public int getItemViewType(int aPosition) {
		return (mWrappedAdapterExt == null || !mWrappedAdapterExt.displayViewDirectly()) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mWrappedAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int aPosition) {
		if(mWrappedAdapterExt != null && mWrappedAdapterExt.displayViewDirectly()) {
			return mWrappedAdapter.isEnabled(aPosition);
		}
		// Grid rows are never enabled as list items; their containers take the clicks instead.
		return false;
	}
	
	public static interface IListGridCanisterWrappedAdapterExtension {
		public boolean displayViewDirectly();
		public View getDirectView(ViewGroup aParent, View aCurrentView);
	}

	public static interface OnListClickListener {
		public void onListAdapterClick(View aView, int aPosition);
	}
	
	public static interface OnListLongClickListener {
		public boolean onListAdapterLongClick(View aView, int aPosition);
	}

	/**
	 * Holds the containers of one row layout in the same order as mContainerIds; slot i shows
	 * wrapped position start + i.
	 */
	private class ViewHolder {
		ViewGroup[] mContainers;
		
		public ViewHolder(View layout) {
			mContainers = new ViewGroup[mContainerIds.length];

			int i = 0;
			
			for(int id : mContainerIds) {
				final ViewGroup container = (ViewGroup) layout.findViewById(id);
				if(container != null) {
					// Containers start hidden and are shown by bind only when a wrapped item
					// exists for them.
					container.setVisibility(View.INVISIBLE);
					container.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(mClickListener != null) {
								// The tag is the wrapped position set by bind, and the listener
								// receives the container's single child, the wrapped item's view.
								final int position = (Integer) v.getTag();
								final View child = ((ViewGroup) v).getChildAt(0);
								mClickListener.onListAdapterClick(child, position);
							}
						}
					});
					container.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							if(mLongClickListener != null) {
								final int position = (Integer) v.getTag();
								final View child = ((ViewGroup) v).getChildAt(0);
								return mLongClickListener.onListAdapterLongClick(child, position);
							}
							return false;
						}
					});
					mContainers[i++] = container;
				}
			}
		}
		
		public void bind(int aAdapterStartPosition) {
			for(int i = 0; i < mContainers.length; i++) {
				final ViewGroup container = mContainers[i];
				if(container != null) {
					final int adapterPosition = aAdapterStartPosition + i;
					final View oldChild = container.getChildAt(0);
					
					// Removing the old child before passing it as the convert view lets the
					// wrapped adapter return it for reuse and have it re-added, which would fail
					// while it still had a parent.
					container.removeAllViews();
					container.setTag(Integer.valueOf(adapterPosition));
					
					// Positions past the wrapped count leave the slot empty and invisible, so the
					// last row can be partial: 5 items with 2 containers leave the second slot of
					// row 2 hidden.
					if(adapterPosition >= mWrappedAdapter.getCount()) {
						container.setVisibility(View.INVISIBLE);
					} else {
						final View newChild = mWrappedAdapter.getView(adapterPosition, oldChild, container);
						container.addView(newChild);
						container.setVisibility(View.VISIBLE);
						
						// The container's clickability follows the wrapped adapter's isEnabled for
						// that item.
						final boolean isEnabled = mWrappedAdapter.isEnabled(adapterPosition);
						container.setClickable(isEnabled);
						container.setLongClickable(isEnabled);
					}
				}
			}
		}
		
	}

}
