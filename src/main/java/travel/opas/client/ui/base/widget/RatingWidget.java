/*
 * Shows a rating as up to five star icons plus a ratings count, and can open the reviews screen
 * when tapped. Both setData variants store the values and then refresh the stars and the count
 * from those fields. The star and count views are found among the widget's children by id, so the
 * layout must already contain them. Only the five-argument variant registers the widget as its own
 * click listener, so only it makes a tap launch ReviewsActivity with the stored uri, hash and
 * title.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import travel.opas.client.R;
import travel.opas.client.ui.ReviewsActivity;

public class RatingWidget extends RelativeLayout implements View.OnClickListener {

    private float mRate;
    private String mRatingsCount;
    private String mUri;
    private String mObjectHash;
    private String mTitle;

    @SuppressWarnings("unused")
    public RatingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public void setData(float rate, String ratingsCount, String title) {
        mRate = rate;
        mRatingsCount = ratingsCount;
        mTitle = title;
        updateRate();
        updateRatingCount();
    }

    public void setData(String uri, String hash, float rate, String ratingsCount, String title) {
        mUri = uri;
        mObjectHash = hash;
        mRate = rate;
        mRatingsCount = ratingsCount;
        mTitle = title;
        // Registering here lets onClick build the launch intent from the fields stored just above.
        setOnClickListener(this);
        updateRate();
        updateRatingCount();
    }

    /**
     * Treats the rounded rate as a 0–10 scale where each star covers two points: star n is shown
     * when the rate exceeds 2n−2 and is full when it exceeds 2n−1, otherwise half. For example 6.6
     * rounds to 7, giving stars 1–3 full, star 4 half (7 > 6 but not > 7) and star 5 gone; a rate
     * of 0 hides every star.
     */
    private void updateRate() {
        int actualRate = Math.round(mRate);
        TextView starTextView = (TextView) findViewById(R.id.starText1);
        if (actualRate > 0) {
            starTextView.setVisibility(View.VISIBLE);
            starTextView.setText(actualRate > 1 ? R.string.icon_star : R.string.icon_half_star);
        }
        else {
            starTextView.setVisibility(View.GONE);
        }
        starTextView = (TextView) findViewById(R.id.starText2);
        if (actualRate > 2) {
            starTextView.setVisibility(View.VISIBLE);
            starTextView.setText(actualRate > 3 ? R.string.icon_star : R.string.icon_half_star);
        }
        else {
            starTextView.setVisibility(View.GONE);
        }
        starTextView = (TextView) findViewById(R.id.starText3);
        if (actualRate > 4) {
            starTextView.setVisibility(View.VISIBLE);
            starTextView.setText(actualRate > 5 ? R.string.icon_star : R.string.icon_half_star);
        }
        else {
            starTextView.setVisibility(View.GONE);
        }
        starTextView = (TextView) findViewById(R.id.starText4);
        if (actualRate > 6) {
            starTextView.setVisibility(View.VISIBLE);
            starTextView.setText(actualRate > 7 ? R.string.icon_star : R.string.icon_half_star);
        }
        else {
            starTextView.setVisibility(View.GONE);
        }
        starTextView = (TextView) findViewById(R.id.starText5);
        if (actualRate > 8) {
            starTextView.setVisibility(View.VISIBLE);
            starTextView.setText(actualRate > 9 ? R.string.icon_star : R.string.icon_half_star);
        }
        else {
            starTextView.setVisibility(View.GONE);
        }
    }

    private void updateRatingCount() {
        // A null count leaves the text from an earlier call in place rather than clearing it.
        if (mRatingsCount != null) {
            TextView ratingCountTextView = (TextView) findViewById(R.id.ratingCount);
            ratingCountTextView.setText(mRatingsCount);
        }
    }

    @Override
    public void onClick(View v) {
        getContext().startActivity(ReviewsActivity.getLaunchIntent(getContext(), mUri, mObjectHash, mTitle));
    }
}
