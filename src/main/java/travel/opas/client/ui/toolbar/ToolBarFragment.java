/*
 * Builds a toolbar from the items a subclass returns in onCreateToolBarItems, and sends every
 * selection to the id-based onToolBarItemSelected hook. recreate fills the container inflated in
 * onCreateView and shows up to the per-line count of items. When more items remain, the last slot
 * becomes a "more" button and the rest go to mHiddenItems. Tapping "more" opens
 * ToolBarItemSelectionDialog in the child fragment manager, and the dialog's choice comes back
 * through onToolBarItemSelected(ToolBarItem).
 */
package travel.opas.client.ui.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;

public class ToolBarFragment extends Fragment implements ToolBarItemSelectionDialog.OnItemSelectListener {
	private LinearLayout mToolBarContainer;
	/**
	 * Number of slots in one row, read from a resource in onCreateView; recreate depends on it
	 * being set first.
	 */
	private int mNumberInLine;
	/**
	 * Items not shown directly; refilled by each recreate and copied into the dialog when "more"
	 * is tapped.
	 */
	private List<ToolBarItem> mHiddenItems = new LinkedList<ToolBarFragment.ToolBarItem>();

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Activity activity = getActivity();
			if (activity == null)
				return;
			int id = v.getId();
			if (id == R.id.item_more) {
				// The dialog gets an array copy of the list, so later changes to mHiddenItems do
				// not reach a dialog that is already open.
				ToolBarItem[] hiddenItemsArray = mHiddenItems.toArray(new ToolBarItem[mHiddenItems.size()]);
				ToolBarItemSelectionDialog dialog = ToolBarItemSelectionDialog.getInstance(hiddenItemsArray);
				dialog.show(getChildFragmentManager(), "tool_bar_item_selection_dialog");
			} else {
				// Visible item views carry their ToolBarItem id, set in recreate, so the view id
				// is the item id.
				onToolBarItemSelected(v.getId());
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_toolbar, container, false);
		mToolBarContainer = (LinearLayout) res.findViewById(R.id.item_container);
		mNumberInLine = res.getContext().getResources().getInteger(R.integer.toolbar_items_in_line);
		return res;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		onToolBarItemSelected(id);
		return true;
	}

	/**
	 * Subclasses supply the items here; the default null leaves the toolbar empty, though
	 * onToolBarItemsCreated is still called.
	 */
	protected List<ToolBarItem> onCreateToolBarItems() {
		return null;
	};

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// On exit, keep the toolbar fully opaque for 200 ms
		if (!enter) {
			AlphaAnimation anim = new AlphaAnimation(1.0f, 1.0f);
			anim.setDuration(200);
			return anim;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	/**
	 * Must run after onCreateView, because it uses mToolBarContainer. Views and the hidden list
	 * are cleared first so repeated calls do not pile up items.
	 */
	protected void recreate() {
		mToolBarContainer.removeAllViews();
		mHiddenItems.clear();

		List<ToolBarItem> items = onCreateToolBarItems();
		if (items != null) {
			// count is the 1-based slot of the current item. With mNumberInLine 4 and six items,
			// items 1 to 3 are shown, item 4 becomes the "more" button and is hidden, and items 5
			// and 6 go straight to mHiddenItems. With exactly four items the fourth is shown
			// normally, since nothing follows it.
			int count = 1;
			LayoutInflater layoutInflater = getLayoutInflater(null);
			for (Iterator<ToolBarItem> iterator = items.iterator(); iterator.hasNext();) {
				if (count <= mNumberInLine) {
					ToolBarItem item = iterator.next();
					int layoutId = item.getCustomLayout();
					// The "more" slot always uses the default layout, whatever custom layout its
					// item has.
					if (layoutId == -1 || (count == mNumberInLine && iterator.hasNext())) {
						layoutId = R.layout.tool_bar_item;
					}
					View itemView = layoutInflater.inflate(layoutId, mToolBarContainer, false);
					TextView titleView = (TextView) itemView.findViewById(R.id.item_title);
					TextView iconView = (TextView) itemView.findViewById(R.id.item_icon);
					if (count == mNumberInLine && iterator.hasNext()) {
						titleView.setText(R.string.toolbar_more);
						iconView.setText(R.string.icon_more);
						itemView.setId(R.id.item_more);
						mHiddenItems.add(item);
					} else {
						// -1 keeps the layout's own icon color; any other value is used as a color
						// resource id.
						if (item.getIconColor() != -1) {
							iconView.setTextColor(getActivity().getResources().getColor(item.getIconColor()));
						}
						// Only positive values are used as string resource ids, so the -1 default
						// leaves the layout's title as it is.
						if (item.getTitle() > 0) {
							titleView.setText(item.getTitle());
						}
						if (item.getIcon() != null) {
							iconView.setText(item.getIcon());
						}
						itemView.setId(item.getId());
					}
					itemView.setOnClickListener(mOnClickListener);
					mToolBarContainer.addView(itemView);
				} else {
					mHiddenItems.add(iterator.next());
				}
				count++;
			}
			// An open selection dialog holds the old hidden set in its arguments, so it is
			// removed, and executePendingTransactions applies the removal before
			// onToolBarItemsCreated runs.
			ToolBarItemSelectionDialog dialog = (ToolBarItemSelectionDialog) getChildFragmentManager().findFragmentByTag(
			        "tool_bar_item_selection_dialog");
			if (dialog != null) {
				getChildFragmentManager().beginTransaction().remove(dialog).commit();
				getChildFragmentManager().executePendingTransactions();
			}
		}

		onToolBarItemsCreated();
	}

	protected View findItemView(int id) {
		return mToolBarContainer != null ? mToolBarContainer.findViewById(id) : null;
	}

	protected void onToolBarItemsCreated() {
	}

	protected void onToolBarItemSelected(int id) {
	};

	/**
	 * Called by the dialog for a hidden item; forwards its id so hidden and visible items reach
	 * the same hook.
	 */
	public void onToolBarItemSelected(ToolBarItem item) {
		onToolBarItemSelected(item.getId());
	}

	/**
	 * Description of one toolbar entry. A -1 in the color, title or layout fields means not set,
	 * and title and color hold resource ids.
	 */
	public static class ToolBarItem implements Parcelable {
		private final int mID;
		private final String mIcon;
		private final int mIconColor;
		private int mTitle = -1;
		private final int mCustomLayoutId;
		private final int mCustomLayoutListId;

		public ToolBarItem(int id, String icon, int textId) {
			mID = id;
			mIcon = icon;
			mTitle = textId;
			mIconColor = -1;
			mCustomLayoutId = -1;
			mCustomLayoutListId = -1;
		}

		public ToolBarItem(int id, String icon, int iconColor, int textId) {
			mID = id;
			mIcon = icon;
			mTitle = textId;
			mIconColor = iconColor;
			mCustomLayoutId = -1;
			mCustomLayoutListId = -1;
		}

		public ToolBarItem(int id, String icon, int textId, int customLayoutId, int customLayoutListId) {
			mID = id;
			mIcon = icon;
			mTitle = textId;
			mIconColor = -1;
			mCustomLayoutId = customLayoutId;
			mCustomLayoutListId = customLayoutListId;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one order without
		 * the other corrupts every unparceled item.
		 */
		protected ToolBarItem(Parcel in) {
			mID = in.readInt();
			mTitle = in.readInt();
			mIcon = in.readString();
			mIconColor = in.readInt();
			mCustomLayoutId = in.readInt();
			mCustomLayoutListId = in.readInt();
		}

		public int getId() {
			return mID;
		}

		public String getIcon() {
			return mIcon;
		}

		public int getIconColor() {
			return mIconColor;
		}

		public int getTitle() {
			return mTitle;
		}

		public int getCustomLayout() {
			return mCustomLayoutId;
		}

		public int getCustomLayoutList() {
			return mCustomLayoutListId;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(mID);
			out.writeInt(mTitle);
			out.writeString(mIcon);
			out.writeInt(mIconColor);
			out.writeInt(mCustomLayoutId);
			out.writeInt(mCustomLayoutListId);
		}

		public static final Parcelable.Creator<ToolBarItem> CREATOR = new Parcelable.Creator<ToolBarItem>() {
			@Override
			public ToolBarItem createFromParcel(Parcel in) {
				return new ToolBarItem(in);
			}

			@Override
			public ToolBarItem[] newArray(int size) {
				return new ToolBarItem[size];
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// check if we are not leaking
		OpasApplication.watchRef(getActivity(), this);
	}
}
