/*
 * Flattens sectioned canister data into one list. Items outside any section come first, then each
 * id from getSectionsIds() in order: a header row (when headers are shown) followed by the
 * section's items, or, for an empty section that has an error while errors are shown, a header and
 * a single error row. updateData caches the row count, while the position lookups re-walk the same
 * layout on every call, so both must skip and count rows in the same way. Headers get view type 0
 * and are disabled; every other row gets type 1 and is built by the subclass's view factories.
 */
package org.tellevik.framework.data.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ISections;

public abstract class ASectionsAdapter<C extends Canister<?, ?>> extends ACanisterAdapter<C> {

	protected final LayoutInflater mLayoutInflater;

	/**
	 * Both flags are read by updateData and again by every lookup; after changing one, updateData
	 * must run again or getCount disagrees with the positions the lookups produce.
	 */
	private boolean mShowSectionHeaders = true;
	private boolean mShowSectionsErrors = true;
	/**
	 * Cached row total, rebuilt only by updateData and zeroed on invalidation or clear.
	 */
	private int mCount;
	
	public ASectionsAdapter(Context aContext) {
		mLayoutInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void onAttachedToCanister(ICanister aCanister) {
		// The count is recomputed before delegating, so getCount already reflects the new data
		// when the superclass handling runs.
		updateData(aCanister);
		super.onAttachedToCanister(aCanister);
	}
	
	@Override
	public void onCanisterUpdated(ICanister aCanister, long aToken, Bundle aFetchExtras) {
		updateData(aCanister);
		super.onCanisterUpdated(aCanister, aToken, aFetchExtras);
	}
	
	@Override
	public void onCanisterInvalidated(ICanister aCanister, Bundle aFetchExtras) {
		mCount = 0;
		super.onCanisterInvalidated(aCanister, aFetchExtras);
	}
	
	protected void showSectionHeaders(boolean aShow) {
		mShowSectionHeaders = aShow;
	}
	
	protected void showSectionErrors(boolean aShow) {
		mShowSectionsErrors = aShow;
	}
	
	/**
	 * Example with headers shown: two unsectioned items, section 5 with three items, and section 7
	 * empty but carrying an error give 2 + (1 + 3) + (1 + 1) = 8 rows. A section with neither
	 * items nor a shown error adds nothing.
	 */
	protected void updateData(ICanister aCanister) {
		mCount = 0;

		final int[] sectionIds = getSectionsIds();
		// Assumes the canister's data implements ISections; a null result leaves the count at
		// zero.
		final ISections data = (ISections) ((Canister<?, ?>) aCanister).getData();
		
		if(data != null) {
			
			final List<?> noSectionData = data.getNoSectionData();
			
			if(noSectionData != null && !noSectionData.isEmpty()) {
				mCount += noSectionData.size();
			}
			
			if(sectionIds != null) {
				for(int sectionId : sectionIds) {
					final List<?> sectionData = data.getSectionData(sectionId);
					if(sectionData != null && !sectionData.isEmpty()) {
						mCount += sectionData.size() + (mShowSectionHeaders ? 1 : 0);
					} else if(mShowSectionsErrors && data.getSectionError(sectionId) != null) {
						mCount += 1 + (mShowSectionHeaders ? 1 : 0);
					}
				}
			}
		}
	}
	
	/**
	 * The order of the returned ids is the order in which sections appear; null means only
	 * unsectioned items are shown.
	 */
	protected abstract int[] getSectionsIds();
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getCount() {
		return mCount;
	}
	
	@Override
	public int getItemViewType(int aPosition) {
		final int sectionId = getSectionHeaderId(aPosition);
		// Non-negative ids mark headers, so section ids must not be negative.
		return sectionId >= 0 ? 0 : 1;
	}
	
	/**
	 * Returns the section id when the position is a header row, else -1, including whenever
	 * headers are hidden. In the updateData example, position 6: size starts at 2, section 5 does
	 * not match 2 and 6 is not below 3 + 3, so size becomes 6, and section 7 then matches and is
	 * returned.
	 */
	protected int getSectionHeaderId(int aPosition) {
		if(mShowSectionHeaders) {
			@SuppressWarnings("unchecked")
			final C canisterData = getAdapterData();
			if(canisterData != null) {
				final ISections data = (ISections) canisterData.getData();
				if(data != null) {
					final List<?> noSectionData = data.getNoSectionData();
					if(noSectionData == null || !(aPosition < noSectionData.size())) {
						final int[] sectionIds = getSectionsIds();
						if(sectionIds != null) {
							int size = (noSectionData != null) ? noSectionData.size() : 0;
							for(int sectionId : sectionIds) {
								final List<?> sectionData = data.getSectionData(sectionId);
								if(sectionData != null && !sectionData.isEmpty()) {
									if(aPosition == size) {
										return sectionId;
									} else if(aPosition < ++size + sectionData.size()) {
										return -1;
									}
									size += sectionData.size();
								} else if(mShowSectionsErrors && data.getSectionError(sectionId) != null) {
									if(aPosition == size) {
										return sectionId;
									} else if(aPosition < ++size + 1) {
										return -1;
									}
									size += 1;
								}
							}
						}
					} else {
						return -1;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Maps a position past the unsectioned items to (section id, item) or, for an error row,
	 * (section id, error); headers and unsectioned positions give null. In the same example,
	 * position 4 skips the header at 2, so size is 3 and item 4 - 3 = 1 of section 5 is returned.
	 */
	protected Pair<Integer, Object> getSectionObject(int aPosition) {
		@SuppressWarnings("unchecked")
		final C canisterData = getAdapterData();
		if(canisterData != null) {
			final ISections data = (ISections) canisterData.getData();
			if(data != null) {
				final List<?> noSectionData = data.getNoSectionData();
				if(noSectionData == null || !(aPosition < noSectionData.size())) {
					final int[] sectionIds = getSectionsIds();
					if(sectionIds != null) {
						int size = (noSectionData != null) ? noSectionData.size() : 0;
						for(int sectionId : sectionIds) {
							final List<?> sectionData = data.getSectionData(sectionId);
							if(sectionData != null && !sectionData.isEmpty()) {
								if(mShowSectionHeaders) {
									if(aPosition == size) {
										return null;
									}
									++size;
								}
								if(aPosition < size + sectionData.size()) {
									return new Pair<Integer, Object>(sectionId, sectionData.get(aPosition - size));
								}
								
								size += sectionData.size();
								// A section that has data never shows its error row, matching
								// updateData.
								continue;
							}
							final Object sectionError = data.getSectionError(sectionId);
							if(mShowSectionsErrors && sectionError != null) {
								if(mShowSectionHeaders) {
									if(aPosition == size) {
										return null;
									}
									++size;
								}
								if(aPosition == size) {
									return new Pair<Integer, Object>(sectionId, sectionError);
								}
								++size;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	protected Object getNoSectionObject(int aPosition) {
		@SuppressWarnings("unchecked")
		final C canisterData = getAdapterData();
		if(canisterData != null) {
			final ISections data = (ISections) canisterData.getData();
			if(data != null) {
				final List<?> noSectionData = data.getNoSectionData();
				if(noSectionData != null && aPosition < noSectionData.size()) {
					return noSectionData.get(aPosition);
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int aPosition) {
		// Header rows cannot be clicked or selected; areAllItemsEnabled returns false so the list
		// asks row by row.
		return getItemViewType(aPosition) != 0;
	}
	
	@Override
	public Object getItem(int aPosition) {
		
		final Object noSectionItem = getNoSectionObject(aPosition);
		if(noSectionItem != null) {
			return noSectionItem;
		}
		
		if(getSectionHeaderId(aPosition) >= 0) {
			return null;
		}
		
		// Section rows yield a Pair of section id and item or error, not the bare item.
		return getSectionObject(aPosition);
	}

	@Override
	public long getItemId(int aPosition) {
		// Ids are just positions, so they change whenever rows shift.
		return aPosition;
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		final int viewType = getItemViewType(aPosition);
		View view = null;
		
		// The view type is stored as the tag below; a recycled view of the other type is discarded
		// so the subclass gets null instead of an unsuitable view.
		if(aConvertView != null && ((Integer) aConvertView.getTag()).intValue() != viewType) {
			aConvertView = null;
		}
		
		final Object noSectionItem = getNoSectionObject(aPosition);
		if(noSectionItem != null) {
			view = getNoSectionItemView(mLayoutInflater, noSectionItem, aConvertView);
		} else {
			
			final int sectionId = getSectionHeaderId(aPosition);
			if(sectionId >= 0) {
				view = getSectionHeaderView(mLayoutInflater, sectionId, aConvertView);
			} else {
				final Pair<Integer, Object> sectionObject = getSectionObject(aPosition);
				if(sectionObject != null) {
					view = getSectionItemView(mLayoutInflater, sectionObject.first, sectionObject.second, aConvertView);
				}
			}
		}
		
		if(view == null) {
			throw new RuntimeException("View cannot be created for the position=" + aPosition);
		}
		
		view.setTag(Integer.valueOf(viewType));
		return view;
	}
	
	
	protected abstract View getSectionHeaderView(LayoutInflater aInflater, int aSectionId, View aConvertView);
	protected abstract View getNoSectionItemView(LayoutInflater aInflater, Object aData, View aConvertView);
	protected abstract View getSectionItemView(LayoutInflater aInflater, int aSectionId, Object aData, View aConvertView);
	
	public void clear() {
		// Zeroing the count empties the list without touching the canister data until the next
		// updateData.
		mCount = 0;
		notifyDataSetChanged();
	}
}
