/*
 * Declares what a host activity offers review screens: listeners on the my-review and
 * server-review data, a refresh of the server list, and its pager.
 */
package travel.opas.client.ui.review;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;

public interface IReviewsActivity {
	void addMyReviewCanisterListener(ICanisterListener listener);

	void removeMyReviewCanisterListener(ICanisterListener listener);

	void addServerReviewsCanisterListener(ICanisterListener listener);

	void removeServerReviewsCanisterListener(ICanisterListener listener);

	void refreshServerReviews();

	IPager getServerReviewsPager();
}
