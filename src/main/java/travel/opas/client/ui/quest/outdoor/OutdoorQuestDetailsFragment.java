/*
 * Shell fragment for the quest preview screen. It inflates a layout with a filler container and
 * places an OutdoorQuestPreviewDetailsFragment in it as a child. It reports a screen view each
 * time it starts and hands itself to OpasApplication.watchRef when destroyed.
 */
package travel.opas.client.ui.quest.outdoor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import travel.opas.client.R;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.statistic.StatisticHelper;

public class OutdoorQuestDetailsFragment extends Fragment {
    public static final String LOG_TAG = OutdoorQuestDetailsFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = OutdoorQuestDetailsFragment.class.getSimpleName();

    /**
     * The content URI goes into the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static OutdoorQuestDetailsFragment getInstance(final String contentUri) {
        final OutdoorQuestDetailsFragment fragment = new OutdoorQuestDetailsFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("travel.opas.client.extra.EXTRA_CONTENT_URI", contentUri);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_quest_preview);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_outdoor_quest_details, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation, the child fragment manager restores the previous child, so a child is
        // added only when the container is empty; this avoids stacking a second preview.
        if (null == getChildFragmentManager().findFragmentById(R.id.filler_container)) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.filler_container, OutdoorQuestPreviewDetailsFragment.getInstance())
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getActivity() can still return the host here, because the fragment detaches only after
        // onDestroy.
        OpasApplication.watchRef(getActivity(), this);
    }
}
