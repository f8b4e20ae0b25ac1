/*
 * Renders a weekly schedule as rows of day ranges and time intervals. Consecutive days with equal
 * intervals are merged into one "first - last" row. fillTimeTable walks the seven days from Monday
 * to Sunday, asks the schedule for each day's interval by a short lowercase key, and emits a row
 * whenever a run of equal days ends. The items container is looked up in onFinishInflate, so
 * fillTimeTable must only be called after inflation has finished.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.tellevik.core2.v1_2.ISchedule;

import travel.opas.client.R;

public class TimeTableWidget extends LinearLayout {

    private LinearLayout mItemsContainer;
    private LayoutInflater mLayoutInflater;

    @SuppressWarnings("unused")
    public TimeTableWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every row is added to and removed from this container, so the layout must provide a
        // LinearLayout with id items.
        mItemsContainer = (LinearLayout) findViewById(R.id.items);
    }

    public void fillTimeTable(ISchedule value) {
        // Clears earlier rows so repeated calls replace the table rather than append to it.
        mItemsContainer.removeAllViews();

        Calendar calendar = Calendar.getInstance();
        // Positions the calendar on a Sunday; because the loop adds a day before reading, the
        // seven days visited are Monday through the following Sunday.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // Formats the abbreviated day name in the default locale.
        DateFormat dateFormat = new SimpleDateFormat("E");

        String startDate = null;
        String endDate = null;
        Pair<String, String> interval = null;

        // Example: Mon–Fri share one interval, Sat has another and Sun has none. Mon starts a run
        // and Tue–Fri extend it, with endDate ending at Fri. Sat differs, so a "Mon - Fri" row is
        // flushed and Sat starts a run. Sun is null, so a "Sat" row is flushed.
        for (int i = 0; i < 7; i++) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            // A null interval from the schedule is treated as no hours for that day and ends any
            // open run.
            Pair<String, String> dayInterval = value.getInterval(sWeekTable.get(calendar.get(Calendar.DAY_OF_WEEK)));
            if (dayInterval != null) {
                if (interval == null) {
                    startDate = dateFormat.format(calendar.getTime());
                    interval = dayInterval;
                }
                else if (interval.equals(dayInterval)) {
                    endDate = dateFormat.format(calendar.getTime());
                    // Skips nothing further this iteration; the run stays open until it is broken
                    // or the loop ends.
                    continue;
                }
                else {
                    addTimeTableItem(startDate, endDate, interval);
                    startDate = dateFormat.format(calendar.getTime());
                    interval = dayInterval;
                    endDate = null;
                }
            }
            else {
                if (interval != null) {
                    addTimeTableItem(startDate, endDate, interval);
                    interval = null;
                }
                startDate = null;
                endDate = null;
            }
        }
        // Flushes the run still open after Sunday, which no later day could trigger.
        if (interval != null) {
            addTimeTableItem(startDate, endDate, interval);
        }
    }

    /**
     * Maps Calendar day constants to the keys passed to ISchedule.getInterval; the order of the
     * put calls does not matter.
     */
    private static HashMap<Integer, String> sWeekTable = new HashMap<>();
    static {
        sWeekTable.put(Calendar.SUNDAY, "sun");
        sWeekTable.put(Calendar.MONDAY, "mon");
        sWeekTable.put(Calendar.THURSDAY, "thu");
        sWeekTable.put(Calendar.WEDNESDAY, "wed");
        sWeekTable.put(Calendar.TUESDAY, "tue");
        sWeekTable.put(Calendar.FRIDAY, "fri");
        sWeekTable.put(Calendar.SATURDAY, "sat");
    }

    private void init() {
        mLayoutInflater = LayoutInflater.from(getContext());
    }


    /**
     * A null endDate means a single-day run, shown by its start day alone; a null startDate adds
     * no row.
     */
    private void addTimeTableItem(String startDate, String endDate, Pair<String, String> interval) {
        if (startDate != null && endDate != null) {
            String date = String.format("%s - %s", startDate, endDate);
            mItemsContainer.addView(getTimeTableViewItem(date, interval));
        }
        else if (startDate != null) {
            mItemsContainer.addView(getTimeTableViewItem(startDate, interval));
        }
    }

    private View getTimeTableViewItem(String date, Pair<String, String> interval) {
        // Inflated against the container for its layout params but not attached; the caller adds
        // it.
        View v = mLayoutInflater.inflate(R.layout.timetable_item, mItemsContainer, false);

        TextView tv = (TextView)v.findViewById(R.id.text_date);
        tv.setText(date);

        tv = (TextView)v.findViewById(R.id.text_time);
        tv.setText(String.format("%s - %s", interval.first, interval.second));

        return v;
    }
}
