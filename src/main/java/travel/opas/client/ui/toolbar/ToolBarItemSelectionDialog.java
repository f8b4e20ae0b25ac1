/*
 * Shows the hidden toolbar items in a list dialog and reports the tapped item to the parent
 * fragment. getInstance stores the items as a parcelable array in the arguments, and
 * onCreateDialog reads them back into ToolBarItemsListAdapter. A row click dismisses the dialog
 * and calls OnItemSelectListener on the parent, which is ToolBarFragment when the dialog is shown
 * through its child fragment manager.
 */
package travel.opas.client.ui.toolbar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import travel.opas.client.R;
import travel.opas.client.ui.toolbar.ToolBarFragment.ToolBarItem;

public class ToolBarItemSelectionDialog extends DialogFragment {
	public static interface OnItemSelectListener {
		public void onToolBarItemSelected(ToolBarItem item);
	}

	/**
	 * Keeping the items in the arguments lets the dialog rebuild its list after the fragment is
	 * recreated.
	 */
	public static ToolBarItemSelectionDialog getInstance(ToolBarItem[] itemArray) {
		ToolBarItemSelectionDialog res = new ToolBarItemSelectionDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("tool_bar_items", itemArray);
		res.setArguments(bundle);
		return res;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ToolBarItem[] toolBarItems = (ToolBarItem[]) getArguments().getParcelableArray("tool_bar_items");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ListView listView = (ListView) inflater.inflate(R.layout.tool_bar_list_view, null, false);
		builder.setView(listView);
		listView.setAdapter(new ToolBarItemsListAdapter(getActivity(), toolBarItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// If the parent fragment is missing or is not a listener, the click only dismisses
				// the dialog.
				OnItemSelectListener subscriber = null;
				Fragment fragment = getParentFragment();
				ToolBarItemSelectionDialog.this.dismiss();
				if (fragment != null && fragment instanceof OnItemSelectListener) {
					subscriber = (OnItemSelectListener) fragment;
				}
				if (subscriber != null) {
					subscriber.onToolBarItemSelected((ToolBarItem) parent.getAdapter().getItem(position));
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	private final static class ToolBarItemsListAdapter extends ArrayAdapter<ToolBarItem> {
		private LayoutInflater mInflater;
		private Resources mResources;

		public ToolBarItemsListAdapter(Context context, ToolBarItem[] objects) {
			super(context, R.layout.list_item_tool_bar_item, objects);
			mInflater = LayoutInflater.from(context);
			mResources = context.getResources();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row is reused only if it was built from the default list layout and the
			// new item has no custom layout; otherwise a fresh row is inflated.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			ToolBarItem item = getItem(position);
			if (holder != null) {
				if (holder.isCustom || item.getCustomLayout() != -1) {
					holder = null;
				}
			}
			if (holder == null) {
				holder = new ViewHolder();
				int layout;
				// A row layout from getCustomLayoutList takes priority over the default list item
				// layout.
				if (item.getCustomLayoutList() != -1) {
					layout = item.getCustomLayoutList();
				} else {
					layout = R.layout.list_item_tool_bar_item;
				}
				convertView = mInflater.inflate(layout, parent, false);
				holder.icon = (TextView) convertView.findViewById(R.id.item_icon);
				holder.title = (TextView) convertView.findViewById(R.id.item_title);
				holder.isCustom = item.getCustomLayoutList() != -1;
				convertView.setTag(holder);
			}
			// Every field is set on each call because a recycled row still shows the previous
			// item's text and color.
			holder.icon.setText(item.getIcon());
			// Both -1 and 0 mean no title, and the text is cleared rather than left over from a
			// reused row.
			if (item.getTitle() != -1 && item.getTitle() != 0) {
				holder.title.setText(item.getTitle());
			} else {
				holder.title.setText("");
			}
			if (item.getIconColor() != -1) {
				holder.icon.setTextColor(mResources.getColor(item.getIconColor()));
			} else {
				holder.icon.setTextColor(mResources.getColor(R.color.toolbar_icon_color));
			}

			return convertView;
		}

		private static final class ViewHolder {
			TextView icon;
			boolean isCustom;
			TextView title;
		}
	}
}
