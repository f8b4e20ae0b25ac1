/*
 * Placeholder page that the pager adapter shows while an exhibit page is still loading; it only
 * inflates a loading layout. When destroyed, it passes itself and its activity to
 * OpasApplication.watchRef after the base teardown.
 */
package travel.opas.client.ui.museum.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.tellevik.framework.data.adapter.AListDataRootFragmentPagerAdapter;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;

public class ExhibitLoadingFragment extends Fragment implements AListDataRootFragmentPagerAdapter.ILoadingFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_museum_exhibit_loading, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OpasApplication.watchRef(getActivity(), this);
	}
}
