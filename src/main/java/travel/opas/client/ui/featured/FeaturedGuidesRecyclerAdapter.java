/*
 * Binds the featured list from the list canister to grid cards, plus one trailing explore footer
 * when requested. Each data row is wrapped as a JsonFeatured at bind time and handed to a card
 * holder. The holder loads the first image, picks a label and opens the details screen on click,
 * and recycling clears the card. The footer is one extra position added on top of the base item
 * count.
 */
package travel.opas.client.ui.featured;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import java.util.List;

import org.tellevik.core2.v1_2.IFeatured;
import org.tellevik.core2.v1_2.IFeaturedImage;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.json.JsonFeatured;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.base.widget.network_image.FeaturedImagePath;
import travel.opas.client.ui.base.widget.network_image.INetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageListener;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.util.IMTGObjectUtils;

public class FeaturedGuidesRecyclerAdapter extends AListDataRootCanisterRecyclerAdapter<ListDataRootCanister> {
	private final boolean mShowFooter;
	private final IMainActivity.IFeaturedContent mActivityInterface;

	FeaturedGuidesRecyclerAdapter(Context context, IMainActivity.IFeaturedContent activityInterface, IErrorStrategy imageLoadErrorStrategy, boolean showFooter) {
		super(context, null, 0, imageLoadErrorStrategy, null, null);
		mShowFooter = showFooter;
		mActivityInterface = activityInterface;
	}

	@Override
	protected int getCustomViewPosition() {
		// -1 matches no adapter position, so no custom view is placed among the cards.
		return -1;
	}

	@Override
	public int getItemViewType(int position) {
		final int customViewPosition = getCustomViewPosition();
		// A custom position past the end is clamped to the last item, and the footer check wins
		// over it. For example, with 3 guides and a footer the count is 4: position 3 returns 6
		// for the footer and positions 0 to 2 return 5 for cards.
		final int realCustomPosition = customViewPosition >= getItemCount() ? (getItemCount() - 1) : customViewPosition;
		return mShowFooter && position == getItemCount() - 1 ? 6 : position != realCustomPosition ? 5 : 7;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The base class gets the first chance to create a holder; types 5, 6 and 7 from
		// getItemViewType are handled here only when it returns null.
		RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
		if (viewHolder == null) {
			switch (viewType) {
				case 7: {
					viewHolder = onCreateCustomViewHolder(parent);
					break;
				}
				case 5: {
					viewHolder = new FeaturedGuideViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_featured_guides, parent, false));
					break;
				}
				case 6: {
					viewHolder = new ExploreMoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_featured_explore_more, parent, false), mActivityInterface);
					break;
				}
			}
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		if (holder instanceof FeaturedGuideViewHolder) {
			// The raw row is wrapped together with the data model ensured as Model1_2, which gives
			// the holder an IFeatured view of the JSON.
			JsonElement element = getItemAs(JsonElement.class, position);
			Model1_2 model = Models.ensureModel(getDataModel(), Model1_2.class);
			JsonFeatured featuredEntity = new JsonFeatured(element, model);
			((FeaturedGuideViewHolder) holder).setData(featuredEntity, mErrorStrategy);
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		// Clearing the data also resets the image path, so a recycled card keeps neither the old
		// guide for clicks nor its old picture.
		if (holder instanceof FeaturedGuideViewHolder) {
			((FeaturedGuideViewHolder) holder).setData(null, null);
		}
	}

	@Override
	public int getItemCount() {
		// The footer position comes after the data rows, so its index equals the base count.
		return mShowFooter ? super.getItemCount() + 1 : super.getItemCount();
	}

	public class FeaturedGuideViewHolder extends org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter<ListDataRootCanister>.ListItemViewHolder implements NetworkImageListener {
		private View featuredInfo;
		private NetworkImageView picture;
		private TextView label;
		private TextView title;
		/**
		 * The bound guide; it is null after recycling, which makes clicks do nothing.
		 */
		private IFeatured data;

		FeaturedGuideViewHolder(View itemView) {
			super(itemView);
			picture = (NetworkImageView) itemView.findViewById(R.id.featured_card_background);
			picture.setImageListener(this);
			label = (TextView) itemView.findViewById(R.id.featured_card_label);
			title = (TextView) itemView.findViewById(R.id.featured_card_title);
			featuredInfo = itemView.findViewById(R.id.featured_card_details);
			itemView.setOnClickListener(this);
		}

		public void setData(IFeatured d, IErrorStrategy errorStrategy) {
			data = d;
			if (d != null) {
				title.setText(d.getTitle());
				picture.getConfig().setRequestWithoutDimensions(true);
				picture.setErrorStrategy(errorStrategy);
				List<? extends IFeaturedImage> images = d.getImages();
				// Every card starts with the blank gradient and switches to the image gradient
				// only in onLoadingComplete, so a card whose picture never loads keeps the blank
				// one.
				featuredInfo.setBackgroundResource(R.drawable.featured_guides_card_gradient_blank);
				if (images != null && images.size() > 0) {
					// Only the first image is used; a null or empty list takes the no-image
					// branch.
					INetworkImagePath imagePath = new FeaturedImagePath(images.get(0).getUuid());
					picture.setImagePath(imagePath, 0);
				} else {
					// 2 marks the card as having no image
					picture.setImagePath(null, 2L);
				}

				final String subtitleText = d.getSubTitle();
				// The label is the subtitle if there is one, else the museum string for type
				// museum, else the tour category name for type tour, otherwise empty.
				if (!TextUtils.isEmpty(subtitleText)) {
					label.setText(subtitleText);
				} else if ("museum".equals(d.getType())) {
					label.setText(R.string.museum);
				} else if ("tour".equals(d.getType())) {
					label.setText(IMTGObjectUtils.getNameByTourCategory(d.getCategory()));
				} else {
					label.setText(null);
				}
			} else {
				picture.setImagePath(null, 0);
			}
		}

		@Override
		protected void onItemClick(int position) {
			// Ignored when no guide is bound; otherwise opens the details activity for the guide's
			// uuid, using the card's own context.
			if (data != null) {
				final Context context = featuredInfo.getContext();
				context.startActivity(MTGObjectDetailsActivity.getIntent(context, data.getUuid(), null));
			}
		}

		@Override
		public void onLoadingComplete(INetworkImagePath networkImagePath) {
			// Swaps in the image gradient once a picture has finished loading.
			if (networkImagePath != null) {
				featuredInfo.setBackgroundResource(R.drawable.featured_guides_card_gradient);
			}
		}

		@Override
		public void onLoadingCancel(INetworkImagePath networkImagePath) {

		}

		@Override
		public void onLoadingError(INetworkImagePath networkImagePath) {

		}

		@Override
		public void onLoadingStart(INetworkImagePath networkImagePath) {

		}
	}

	public class ExploreMoreViewHolder extends RecyclerView.ViewHolder {

		ExploreMoreViewHolder(View itemView, final IMainActivity.IFeaturedContent featuredInterface) {
			super(itemView);
			// The footer button goes to explore through the same host interface the fragment uses.
			itemView.findViewById(R.id.button_explore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					featuredInterface.switchToExplore();
				}
			});
		}
	}
}
