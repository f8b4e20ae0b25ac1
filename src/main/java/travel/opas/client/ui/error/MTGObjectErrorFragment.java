/*
 * Shows an error screen for an object load, picking one of four layouts by a mode number kept in
 * the fragment's arguments. mtgObjectErrorToUIMode turns an error into a mode, getInstance stores
 * it, onCreate reads it back and onCreateView inflates the matching layout. Each button is wired
 * only if its layout contains it: system settings, refresh through the parent fragment, return to
 * main, or feedback.
 */
package travel.opas.client.ui.error;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.tellevik.framework.data.adapter.AListDataRootFragmentPagerAdapter;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.uservoice.UserVoiceHelper;

public class MTGObjectErrorFragment extends Fragment implements AListDataRootFragmentPagerAdapter.INoDataFragment {

	/**
	 * A parent fragment implements this to receive refresh taps.
	 */
	public static interface IMTGObjectErrorFragmentListener {
		public void onRefresh();
	}

	private int mMode;

	/**
	 * The mode is kept in the arguments under "ui_mode_extra", which onCreate reads, so it
	 * survives fragment recreation.
	 */
	public static MTGObjectErrorFragment getInstance(int uiMode) {

		MTGObjectErrorFragment instance = new MTGObjectErrorFragment();

		Bundle args = new Bundle();
		args.putInt("ui_mode_extra", uiMode);
		instance.setArguments(args);

		return instance;
	}

	/**
	 * Only error source 7 is examined: codes 1 and 2 give mode 1, code 4 gives 3, and every other
	 * code or source gives 2. For example, source 7 with code 4 leads to the not_found layout.
	 */
	public static int mtgObjectErrorToUIMode(MTGObjectExError mtgObjectError) {

		// 1 - no connection, 2 - unexpected error, 3 - not found
		int mode = 2;

		int source = mtgObjectError.getErrorSource();
		switch (source) {

		// tanker error source
		case 7:

			switch (mtgObjectError.getTankerError().getErrorCode()) {

			case 1:
			case 2:
			 	mode = 1;
				break;

			case 4:
				mode = 3;
				break;

			default:
				mode = 2;
				break;

			}

			break;

		}
		return mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMode = getArguments().getInt("ui_mode_extra");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = null;

		switch(mMode) {
		case 2:
			view = inflater.inflate(R.layout.fragment_mtg_error_unexpected, container, false);
			break;

		case 1:
			view = inflater.inflate(R.layout.fragment_mtg_error_no_connection, container, false);
			break;

		case 3:
			view = inflater.inflate(R.layout.fragment_mtg_error_not_found, container, false);
			break;

		// Mode 4 is never produced by mtgObjectErrorToUIMode, so it only arrives through
		// getInstance.
		case 4:
			view = inflater.inflate(R.layout.fragment_mtg_error_page_not_available, container, false);
			break;

		}

		View settings = view.findViewById(R.id.action_settings);
		if (settings != null) {
			settings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			});
		}

		View refresh = view.findViewById(R.id.action_refresh);
		if (refresh != null) {
			refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Refresh is sent only to the parent fragment; if the parent is not a
					// listener, the tap does nothing.
					Fragment fragment = getParentFragment();
					if (fragment instanceof IMTGObjectErrorFragmentListener) {
						((IMTGObjectErrorFragmentListener) fragment).onRefresh();
					}
				}
			});
		}

		View main = view.findViewById(R.id.action_main);
		if (main != null) {
			main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), MainActivity.class);
					startActivity(intent);
					// Finishing the current activity after starting MainActivity keeps Back from
					// returning to this error screen.
					getActivity().finish();
				}
			});
		}

		View feedback = view.findViewById(R.id.action_feedback);
		if (feedback != null) {
			feedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FragmentActivity activity = getActivity();
					if (activity != null) {
						UserVoiceHelper.startUserVoice(activity, null);
					}
				}
			});
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OpasApplication.watchRef(getActivity(), this);
	}

}
