/*
 * Drives a ProgressFragment subclass through its display states inside an activity and checks
 * which container is visible in each. The subclass sets its content in onViewCreated after calling
 * super. The progress, empty and error views are then looked up in the inflated root, and the
 * content view is read from getContentView. A single test steps in order through loading, loaded
 * but empty, failed, and reloaded with items, and each call starts from the state the previous one
 * left.
 */
package travel.opas.client.ui.base.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import travel.opas.client.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressFragmentTest {

    /** A screen as the list screens build it: the content is set in onViewCreated. */
    public static class ListFragment extends ProgressFragment {
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The content is given only after super.onViewCreated has run, the same order the list
            // screens use.
            setContentView(new TextView(getContext()));
        }
    }

    @Test
    public void switchesBetweenProgressContentEmptyAndError() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ListFragment fragment = new ListFragment();
        // commitNow runs the transaction synchronously, so getView below is non-null and
        // onViewCreated has already run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        View progress = root.findViewById(R.id.progress_container);
        View empty = root.findViewById(android.R.id.empty);
        View error = root.findViewById(R.id.error_fragment_container);
        View content = fragment.getContentView();

        // loading: the progress alone
        assertEquals(View.VISIBLE, progress.getVisibility());
        // content_container is looked up only here; the later checks use the content view itself.
        assertEquals(View.GONE, root.findViewById(R.id.content_container).getVisibility());

        // loaded with no items: the empty view in place of the content
        fragment.setContentEmpty(true);
        // Without animation the switch happens at once, so the assertions that follow need no
        // looper idle.
        fragment.setContentShownNoAnimation(true);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, content.getVisibility());

        // failed: the error container, even though the list is also empty
        fragment.setContentEmpty(true, true);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(true, fragment.isContentError());

        // reloaded with items: the content
        fragment.setContentEmpty(false);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
    }
}
