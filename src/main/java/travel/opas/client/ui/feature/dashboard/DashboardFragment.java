/*
 * Shows the three-button start dashboard and turns a tap into a dashboard choice. The host
 * activity is captured on attach. On each click it is used to look up feature 10, the id
 * UIFeatureDashboard passes to its base constructor, and that feature is handed the choice and
 * completes. UIFeatureDashboard creates this fragment and registers it under FRAGMENT_TAG.
 */
package travel.opas.client.ui.feature.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.feature.activity.IUiFeatureActivity;

import travel.opas.client.R;

public class DashboardFragment extends Fragment
{
    public static final String FRAGMENT_TAG = DashboardFragment.class.getSimpleName();

    private IUiFeatureActivity mFeatureActivity;

    /**
     * One listener serves all three buttons. Any view id other than the three listed leaves the
     * choice at NONE, which still completes the feature but increments no counter.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            UIFeatureDashboard.DashboardChoice choice = UIFeatureDashboard.DashboardChoice.NONE;
            switch (v.getId())
            {
                case R.id.searchButton:
                    choice = UIFeatureDashboard.DashboardChoice.SEARCH;
                    break;
                case R.id.aroundMeButton:
                    choice = UIFeatureDashboard.DashboardChoice.AROUND_ME;
                    break;
                case R.id.feelingLuckyButton:
                    choice = UIFeatureDashboard.DashboardChoice.FEELING_LUCKY;
                    break;
            }
            // The cast assumes the feature registered under id 10 is a UIFeatureDashboard; a
            // feature of another type there would throw ClassCastException.
            UIFeatureDashboard dashboardFeature = (UIFeatureDashboard) mFeatureActivity.findFeature(10);
            dashboardFeature.setFeatureComplete(choice);
        }
    };

    @Override public void onAttach(final Context context)
    {
        super.onAttach(context);

        // The host must implement IUiFeatureActivity, because the click handler looks up the
        // feature through it; otherwise attach fails with a ClassCastException whose message names
        // the context.
        try
        {
            mFeatureActivity = (IUiFeatureActivity) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement IUiFeatureActivity and IMainActivity");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false, since the fragment framework adds the returned view to
        // the container itself.
        View containerView = inflater.inflate(R.layout.start_dashboard, container, false);
        containerView.findViewById(R.id.searchButton).setOnClickListener(mOnClick);
        containerView.findViewById(R.id.aroundMeButton).setOnClickListener(mOnClick);
        containerView.findViewById(R.id.feelingLuckyButton).setOnClickListener(mOnClick);
        return containerView;
    }

}
