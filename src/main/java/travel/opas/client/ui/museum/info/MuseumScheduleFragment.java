/*
 * Shows the museum's opening times in a TimeTableWidget that is refreshed from museum canister
 * updates. onCreateView finds the widget inside the inflated layout. The listener fills the widget
 * and shows it when the museum has a schedule, and hides it when there is none. The base class
 * attaches and detaches the listener through addCanisterListeners and removeCanisterListeners.
 */
package travel.opas.client.ui.museum.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.ISchedule;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.TimeTableWidget;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumFragment;

public class MuseumScheduleFragment extends AMuseumFragment {

    private TimeTableWidget mExpandableTimetable;

    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {

        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Zeroed before the superclass attach runs, each time this listener is attached.
            mToken = 0L;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            // On an error the widget keeps whatever it showed before. The superclass update is not
            // called here.
            if (museumCanister.getError() == null) {
                final IMTGObject mtgObject = museumCanister.getMuseum();
                ISchedule schedule = mtgObject.getSchedule();
                if (schedule != null) {
                    mExpandableTimetable.fillTimeTable(schedule);
                    mExpandableTimetable.setVisibility(View.VISIBLE);
                } else {
                    mExpandableTimetable.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_museum_timetable, container, false);
        mExpandableTimetable = (TimeTableWidget) root.findViewById(R.id.timetable_widget);
        return root;
    }

    @Override
    protected void addCanisterListeners() {
        mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
    }
}
