/*
 * Shows a personal rating as up to five star icons plus its date, and keeps the rating's uri,
 * hash, text, title and local time for callers to read back. setData stores the values and redraws
 * only once the view has been laid out. Data set before that is drawn by the first onLayout. The
 * star and date views are looked up again on each redraw.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import travel.opas.client.R;

public class MyRatingWidget extends RelativeLayout {
    private String mUri;
    private String mHash;

    /**
     * Set by the first onLayout; before that, setData only stores values, and later layouts do not
     * redraw.
     */
    private boolean mInitialized;

    private long mLocalTime;
    private int mRate;
    private String mText;
    private long mDate;
    private String mTitle;

    /**
     * Formats mDate, read as milliseconds since the epoch, as day.month.year in the device's
     * default locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public MyRatingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!mInitialized) {
            mInitialized = true;
            updateRate();
            updateDate();
        }
    }

    public void setData(String uri, String hash, int rate, long date, String text, long localTime, String title) {
        mUri = uri;
        mHash = hash;
        mLocalTime = localTime;
        mRate = rate;
        mDate = date;
        mText = text;
        mTitle = title;
        if (mInitialized) {
            updateRate();
            updateDate();
        }
    }

    public int getRate() {
        return mRate;
    }

    public String getText() {
        return mText;
    }

    public long getLocalTime() {
        return mLocalTime;
    }

    public String getUri() {
        return mUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHash() {
        return mHash;
    }

    private void updateRate() {
        // The rate is read on a ten-point scale, two points per star: star n shows when the rating
        // is above 2n-2, full above 2n-1 and half otherwise. For example, 7 gives three full
        // stars, a half fourth star and no fifth; 0 or less hides all five, and anything above 10
        // shows five full stars.
        int rating = Math.round(mRate);

        TextView star = findViewById(R.id.star1);
        if (rating > 0) {
            star.setVisibility(VISIBLE);
            if (rating > 1) {
                star.setText(R.string.icon_star);
            } else {
                star.setText(R.string.icon_half_star);
            }
        } else {
            star.setVisibility(GONE);
        }

        star = findViewById(R.id.star2);
        if (rating > 2) {
            star.setVisibility(VISIBLE);
            if (rating > 3) {
                star.setText(R.string.icon_star);
            } else {
                star.setText(R.string.icon_half_star);
            }
        } else {
            star.setVisibility(GONE);
        }

        star = findViewById(R.id.star3);
        if (rating > 4) {
            star.setVisibility(VISIBLE);
            if (rating > 5) {
                star.setText(R.string.icon_star);
            } else {
                star.setText(R.string.icon_half_star);
            }
        } else {
            star.setVisibility(GONE);
        }

        star = findViewById(R.id.star4);
        if (rating > 6) {
            star.setVisibility(VISIBLE);
            if (rating > 7) {
                star.setText(R.string.icon_star);
            } else {
                star.setText(R.string.icon_half_star);
            }
        } else {
            star.setVisibility(GONE);
        }

        star = findViewById(R.id.star5);
        if (rating > 8) {
            star.setVisibility(VISIBLE);
            if (rating > 9) {
                star.setText(R.string.icon_star);
            } else {
                star.setText(R.string.icon_half_star);
            }
        } else {
            star.setVisibility(GONE);
        }
    }

    private void updateDate() {
        TextView date = findViewById(R.id.current_date);
        date.setText(mDateFormat.format(new Date(mDate)));
    }
}
