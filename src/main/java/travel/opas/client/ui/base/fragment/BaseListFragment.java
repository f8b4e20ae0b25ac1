/*
 * Applies shared styling to the ListView that ListFragment builds: vertical padding from a
 * dimension resource, scrollbars outside the padding, and no divider. Subclasses can override
 * createEmptyView to supply an empty-state view. On destroy, the fragment is passed to the
 * application's watchRef.
 */
package travel.opas.client.ui.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;

public class BaseListFragment extends ListFragment {
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View content = super.onCreateView(inflater, container, savedInstanceState);

		// determine common properties to all lists here
		ListView listView = (ListView) content.findViewById(android.R.id.list);

		int margin = getResources().getDimensionPixelSize(R.dimen.list_vertical_padding);
		listView.setPadding(0, margin, 0, margin);
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.setDivider(null);

		View emptyView = createEmptyView(inflater);
		if (emptyView != null) {
			// Inserting at index 0 of the list's parent draws the empty view beneath the list; a
			// null from createEmptyView skips this step.
			listView.setEmptyView(emptyView);
			((ViewGroup) listView.getParent()).addView(emptyView, 0);
		}

		return content;
	}

	protected View createEmptyView(final LayoutInflater inflater) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OpasApplication.watchRef(getActivity(), this);		
	}
}
