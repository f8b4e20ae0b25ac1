/*
 * Lists a museum's collections from paged list data and appends one extra row that opens all
 * museum items and shows the museum's child count. getView first lets the superclass produce rows
 * it handles itself and builds a view only when the superclass returns null. Recycled rows are
 * reused through a tagged ViewHolder. getCount adds the extra row only while hasBottom() is false.
 */
package travel.opas.client.ui.museum.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IRating;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.AListDataRootCanisterAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.review.ModelReview;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.RatingWidget;
import travel.opas.client.ui.base.widget.network_image.NetworkImageConfiguration;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;

public class MuseumCollectionListAdapter extends AListDataRootCanisterAdapter<ListDataRootCanister> {

	/**
	 * This caches the row's child views so that a recycled row skips the findViewById lookups.
	 */
	private static final class ViewHolder {

		TextView			exhibitsCount;
		NetworkImageView	icon;
		RatingWidget rating;
		TextView			title;

	}

	private String mLanguage;
	
	private final IMTGObject mMuseum;

	public MuseumCollectionListAdapter(Context context, IPager pager, String language, IMTGObject museum,IErrorStrategy errorStrategy) {
		super(context, 1, pager, R.layout.list_item_loading, false, errorStrategy);
		this.mLanguage = language;
		mMuseum = museum;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The superclass returns a view for rows it renders itself; only null means this adapter
		// must build a data row.
		View view = super.getView(position, convertView, parent);

		if (view != null) {
			return view;
		}

		ViewHolder holder = null;

		// Only views that this adapter tagged are reused. Any other recycled view is replaced by a
		// fresh inflation.
		if ((convertView != null) && (convertView.getTag() instanceof ViewHolder)) {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}

		if (holder == null) {

			holder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.list_item_museum_collection, parent, false);

			holder.icon = (NetworkImageView) view.findViewById(android.R.id.icon);
			holder.icon.setErrorStrategy(getImageErrorStrategy());
			holder.title = (TextView) view.findViewById(android.R.id.title);
			holder.exhibitsCount = (TextView) view.findViewById(R.id.exhibits_count);
			holder.rating = (RatingWidget) view.findViewById(R.id.chronology_item_rating);			
			view.setTag(holder);
		}

		// The last row is the "all museum items" entry
		if (getCount() == position + 1) {
			// When hasBottom() is false, getCount is one more than the data rows. For example,
			// with 10 data rows the count is 11 and position 10 becomes this row. It shows a
			// default drawable with a null image path and hides the rating. The count text is set
			// only when the museum has content in the adapter's language.
			NetworkImageConfiguration conf = new NetworkImageConfiguration();
			conf.setDefaultColorResId(R.color.all_exhibits_background_color);
			conf.setDefaultResId(R.drawable.icon_view_all_items);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER);
			holder.icon.setConfig(conf);
			holder.icon.setImagePath(null, 0);
			holder.title.setText(R.string.all_museum_items);
			holder.rating.setVisibility(View.GONE);
			final IContent content = (mMuseum != null) ? mMuseum.getContent(mLanguage) : null;
			if (content != null) {
				holder.exhibitsCount.setText(mContext.getResources().getQuantityString(R.plurals.collection_exhibits, content.getChildrenCount(), content.getChildrenCount()));	
			}
		} else {

			@SuppressWarnings("unchecked")
			final Model1_2 model = Models.ensureModel(getAdapterData().getData().getModel(), Model1_2.class);
			// The row's JSON element is turned into a collection object through the list's model.
			final IMTGObject museumCollection = model.getMTGObject(getItemAs(JsonElement.class, position));
			final IContent content = museumCollection.getContent(mLanguage);
			String mediaUUID = null;
			if (content != null) {
				holder.title.setText(content.getTitle());
				final IMedia image = content.getFirstImage();
				mediaUUID = (image != null) ? image.getUuid() : null;
				holder.exhibitsCount.setText(mContext.getResources().getQuantityString(R.plurals.collection_exhibits, content.getChildrenCount(), content.getChildrenCount()));
			}		
			
			final IContentProvider contentProvider = museumCollection.getContentProvider();
			// The background, scale type and configuration are reset here because a recycled view
			// may come from the all-items row, with CENTER scaling and its default drawable.
			holder.icon.setBackgroundColor(mContext.getResources().getColor(R.color.empty_image_color));
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.icon.setConfig(new NetworkImageConfiguration());
			
			// An image is requested only when there is both a content provider and a first image.
			// Otherwise the icon gets a null path.
			if ((contentProvider != null) && (mediaUUID != null)) {
				final NetworkImagePath path = new NetworkImagePath(mediaUUID, contentProvider.getUuid());
				holder.icon.setImagePath(path, getImagePolicy(mediaUUID));
			} else {
				holder.icon.setImagePath(null, 0);
			}
			final IRating rating = museumCollection.getRating();
			float ratingAverage = (rating != null) ? rating.getRatingAverage() : 0f;
			// When the average rating is missing or not positive, the user's own review rating is
			// used instead. For example, an average of 0 with a personal rating of 4 shows 4, and
			// if both are 0 the rating widget is hidden.
			if (ratingAverage <= 0) {
				final JsonObject myReview = museumCollection.getMyReview();
				if (myReview != null) {
					ratingAverage = Models.mInstance.getModel(ModelReview.class).getRating(myReview);
				}
			}
			if (ratingAverage > 0) {
				holder.rating.setVisibility(View.VISIBLE);
				holder.rating.setData(ratingAverage, null, null);
			} else {
				holder.rating.setVisibility(View.GONE);
			}
		}

		return view;
	}

	@Override
	public int getCount() {
		// The extra all-items row is counted only when hasBottom() is false.
		return hasBottom() ? super.getCount() : super.getCount() + 1;
	}

}
