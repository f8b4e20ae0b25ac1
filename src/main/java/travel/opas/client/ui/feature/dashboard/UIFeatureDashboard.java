/*
 * Runs the start dashboard as a one-fragment UI feature with id 10 and keeps a count of how often
 * each option was chosen in persistent preferences. On start it either skips itself by completing
 * with NONE, once the stored counts show enough use, or sends a screen-view statistic and lets
 * DashboardFragment show the buttons. The fragment reports a tap through setFeatureComplete, which
 * stores the choice, increments the matching counter and signals success. getDashboardChoice
 * exposes that outcome.
 */
package travel.opas.client.ui.feature.dashboard;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.util.PreferencesHelper;

public class UIFeatureDashboard extends AUiFeatureOneFragment
{

    /**
     * Stays NONE until setFeatureComplete runs, and also when the start check skips the dashboard.
     */
    private DashboardChoice mDashboardChoice = DashboardChoice.NONE;

    private final PreferencesHelper mPreferencesHelper;

    private final Context mContext;

    public UIFeatureDashboard(Context context)
    {
        super(10);
        mContext = context;
        mPreferencesHelper = PreferencesHelper.getInstance(context);
    }

    @Override public void onUiFeatureStart()
    {
        super.onUiFeatureStart();

        // Skip rule: a total of at least 10 picks, or at least 2 of each option. Example: counts
        // 4, 4, 1 sum to 9 and one is below 2, so the dashboard shows. Counts 2, 2, 2 sum only to
        // 6, but each is at least 2, so it is skipped.
        int aroundMeCount = mPreferencesHelper.getDashboardAroundMeCount();
        int searchCount = mPreferencesHelper.getDashboardSearchCount();
        int feelingLuckyCount = mPreferencesHelper.getDashboardFeelingLuckyCount();

        if ((aroundMeCount + searchCount + feelingLuckyCount >= 10) ||
            ((aroundMeCount >= 2) && (searchCount >= 2) && (feelingLuckyCount >= 2)))
        {
            setFeatureComplete(DashboardChoice.NONE);
        }
        else
        {
            StatisticHelper.sendScreenView(mContext, R.string.ga_screen_starting_guide);
        }
    }

    public DashboardChoice getDashboardChoice()
    {
        return mDashboardChoice;
    }

    @Override public boolean isActionBarDisplayed()
    {
        return false;
    }

    @Override
    protected String getFragmentTag()
    {
        return DashboardFragment.FRAGMENT_TAG;
    }

    @Override
    protected Fragment createFragment()
    {
        return new DashboardFragment();
    }

    /**
     * Package-private so DashboardFragment in the same package can call it. The choice is stored
     * before success is signalled, so getDashboardChoice already holds it. NONE falls to default
     * and changes no counter; every other choice reads its counter and writes it back plus one.
     */
    void setFeatureComplete(DashboardChoice dashboardChoice)
    {
        mDashboardChoice = dashboardChoice;
        switch (mDashboardChoice)
        {
            case SEARCH:
                mPreferencesHelper.setDashboardSearchCount(mPreferencesHelper.getDashboardSearchCount() + 1);
                break;
            case AROUND_ME:
                mPreferencesHelper.setDashboardAroundMeCount(mPreferencesHelper.getDashboardAroundMeCount() + 1);
                break;
            case FEELING_LUCKY:
                mPreferencesHelper.setDashboardFeelingLuckyCount(mPreferencesHelper.getDashboardFeelingLuckyCount() + 1);
                break;
            default:
                break;
        }
        notifyOnSuccessComplete();
    }


    public enum DashboardChoice
    {
        NONE, SEARCH, AROUND_ME, FEELING_LUCKY
    }
}
