/*
 * Shows one row per content item across all objects in the data root's list, so objects with 2 and
 * 3 contents give 5 rows. getItemCount sums the content arrays, and findContent maps a flat row
 * position back to its (object, content) pair, which onBindViewHolder, getUri and
 * setPositionSelected then use. Selected rows are also tracked by content URI in a list that
 * toBundle saves and the constructor restores. Clicking a row opens a quest, tour or museum screen
 * depending on the object's type.
 */
package travel.opas.client.ui.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.DataRootFilter;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonContent;
import org.tellevik.core2.v1_2.json.JsonMTGObject;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.util.Log;

public class DownloadListRecyclerAdapter extends AListDataRootCanisterRecyclerAdapter<ListDataRootCanister> {
	
	private static final String LOG_TAG = DownloadListRecyclerAdapter.class.getSimpleName();

	/**
	 * Key under which the selected URIs go into the Bundle; it is built from the base class's
	 * simple name, not this class's.
	 */
	private static final String EXTRA_URI_SELECTION = AListDataRootCanisterRecyclerAdapter.class.getSimpleName() + "#EXTRA_URI_SELECTION";	

	/**
	 * Content URIs of the selected rows, in the order they were selected; setPositionSelected and
	 * clearSelection keep it in step with the base class's position selection.
	 */
	private LinkedList<String> mSelectedUris = new LinkedList<>();
	
	public DownloadListRecyclerAdapter(Context context, IPager pager, IErrorStrategy errorStrategy,	ItemClickListener clickListener,
			Bundle bundle) {
		super(context, pager, 0, errorStrategy, clickListener, bundle);
		
		// A non-null bundle is expected to come from toBundle, so it carries the URI list under
		// EXTRA_URI_SELECTION.
		if(bundle != null) {
			// restore selections
			mSelectedUris.addAll(bundle.getStringArrayList(EXTRA_URI_SELECTION));
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);

		// The pair from findContent is wrapped in model-backed JsonMTGObject and JsonContent views
		// before being handed to the holder.
		if (holder instanceof DownloadItemViewHolder) {
			Model1_2 model = Models.ensureModel(getDataModel(), Model1_2.class);
			Pair<JsonObject, JsonObject> content = findContent(position);
			((DownloadItemViewHolder) holder).setData(new JsonMTGObject(content.first, model), new JsonContent(content.second, model));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new DownloadItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_download, parent, false));
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only one view type exists, matching onCreateViewHolder, which always inflates
		// list_item_download.
		return 0;
	}

	@Override
	public void setPositionSelected(int position, boolean selected) {
		// store/remove uri in our selections
		String uri = getUri(position);
		if(uri != null) {
			if(selected) {
				mSelectedUris.add(uri);
			} else {
				mSelectedUris.remove(uri);
			}
		}
		
		super.setPositionSelected(position, selected);
	}
	
	@Override
	public Bundle toBundle() {
		Bundle bundle = super.toBundle();
		// The list is copied into an ArrayList because putStringArrayList takes that type.
		bundle.putStringArrayList(EXTRA_URI_SELECTION, new ArrayList<>(mSelectedUris));
		return bundle; 
	}
	
	@Override
	public void clearSelection() {
		// clear selections
		mSelectedUris.clear();

		super.clearSelection();
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it alter the adapter's selection.
	 */
	public List<String> getSelectedUris() {
		return mSelectedUris;
	}
	
	public String[] getSelectedUrisAsStrings() {
		return mSelectedUris.toArray(new String[mSelectedUris.size()]);
	}
	
	/**
	 * The URI combines the model's scheme, the current authority, the object's UUID and the
	 * content's language, and it is the same string stored in mSelectedUris.
	 */
	public String getUri(int position) {
		Model1_2 model = Models.ensureModel(getDataModel(), Model1_2.class);
		Pair<JsonObject, JsonObject> content = findContent(position);
		String authority = new RequestBuilderModel1_2(mContext).getCurrentAuthority();
		
		return UrisModel1_2.getContentUri(model.getScheme(), authority, model.getMTGObjectUuid(content.first), model.getContentLanguage(content.second)).toString();
	}
	
	/**
	 * Walks the objects in list order, summing content counts until the running total passes
	 * position. Example with content sizes 2 and 3 and position 3: the first object fails 0+2>3,
	 * so total becomes 2 and contentIndex 1; the second passes 2+3>3, giving its content at index
	 * 1. Returns null and logs when there is no adapter data or root, or when position is at or
	 * past the total count.
	 */
	public Pair<JsonObject, JsonObject> findContent(int position) {
		Pair<JsonObject, JsonObject> result = null;

		DataRootCanister dataRootCanister = getAdapterData();
		
		if(dataRootCanister != null) {	
			IDataRoot root = getDataRoot();
			if(root != null) { 
				// Data root located
				Model1_2 model = Models.ensureModel(getDataModel(), Model1_2.class);
				
				// find the object whose contents cover the position
				int total = 0;
				// Holds position minus the contents of all objects skipped so far, which is the
				// index inside the current object's array.
				int contentIndex = position;
				int mtgObjectIndex = 0;
				while(result == null && mtgObjectIndex < root.getListSize()) {
					JsonObject mtgObject = root.getListElement(JsonElement.class, mtgObjectIndex++).getAsJsonObject();
					JsonArray contentArray = model.getMTGObjectContentArray(mtgObject);
					// An object with no content array is skipped without changing total, just as
					// getItemCount counts it as zero.
					if(contentArray != null) {
						if(total + contentArray.size() > position) {
							JsonObject content = contentArray.get(contentIndex).getAsJsonObject();
							result = new Pair<>(mtgObject, content);
						}
						else {
							total += contentArray.size();
							// correct stored item index
							contentIndex = position - total;
						}
					}
				}
				
				if(result == null) {
					Log.e(LOG_TAG, "Object and content not found, position=%s", Integer.toString(position));
				}
				
			} else {
				Log.e(LOG_TAG, "Data root is null");
			}
		} else {
			Log.e(LOG_TAG, "Adapter data not found");
		}
		
		return result;
	}
	
	@Override
	public int getItemCount() {
		// num of contents of all mtgobject in root list
		int totalCount = 0; 
		
		DataRootCanister dataRootCanister = getAdapterData();
		if(dataRootCanister != null) {	
			IDataRoot root = getDataRoot();
			if(root != null) { 
				final int size = root.getListSize();
				
				if(size > 0) {
					// Data root located & list found
					Model1_2 model = Models.ensureModel(getDataModel(), Model1_2.class);
					
					for(int mtgObjectIndex = 0; mtgObjectIndex < size; mtgObjectIndex++ ) {
						JsonArray contentArray = model.getMTGObjectContentArray(root.getListElement(JsonElement.class, mtgObjectIndex));
						totalCount += contentArray != null ? contentArray.size() : 0;
					}
				}
			}
		}
		
		return totalCount;
	}
	
	@Override
	protected DataRootFilter createFilter(IDataRoot root) {
		return new ListFilter(root);
	}

	/**
	 * Keeps the object and content from the last setData so that onItemClick knows what to open.
	 */
	public class DownloadItemViewHolder extends ListItemViewHolder {
		private TextView mTitle;
		private NetworkImageView mIcon;
		private IMTGObject mMtgObject;
		private IContent mContent;

		public DownloadItemViewHolder(View itemView) {
			super(itemView);
			
			mIcon = (NetworkImageView) itemView.findViewById(android.R.id.icon);
			mTitle = (TextView) itemView.findViewById(android.R.id.title);
			mIcon.setErrorStrategy(mErrorStrategy);
		}

		public void setData(IMTGObject MTGObject, IContent content) {
			mMtgObject = MTGObject;
			mContent = content;
			
			IMedia media = content.getFirstImage();
			String uuid = media != null ? media.getUuid() : null;
			// An icon path needs both the first image's UUID and the object's content provider
			// UUID; if either is missing, a null path is passed.
			String providerUuid = media != null ? mMtgObject.getContentProvider().getUuid() : null;
			NetworkImagePath path = uuid != null && providerUuid != null ? new NetworkImagePath(uuid, providerUuid) : null;
			
			mIcon.setImagePath(path, 0);
			mTitle.setText(content.getTitle());
		}

		@Override
		protected void onItemClick(int position) {
			// A click before setData does nothing. Quests and tours open by content URI, while any
			// other object opens MuseumActivity with its UUID and the content's language.
			if(mMtgObject != null && mContent != null) {
				if(mMtgObject.isQuest()) {
					Intent intent = OutdoorQuestActivity.getLaunchIntent(mContext, mContent.getUri());
					mTitle.getContext().startActivity(intent);
				} else if(mMtgObject.isTour()) {
					Intent intent = OutdoorTourActivity.getLaunchIntent(mContext, mContent.getUri());
					mTitle.getContext().startActivity(intent);
				} else {
					Intent intent = MuseumActivity.getLaunchIntent(mTitle.getContext(), mMtgObject.getUuid(), mContent.getLanguage(), true);
					mTitle.getContext().startActivity(intent);
				}
			}
		}
	}
}
