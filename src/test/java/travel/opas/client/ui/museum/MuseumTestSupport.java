/*
 * Helpers for Robolectric screen tests. They bind the app's playback and download services so the
 * app's bindService calls reach real service instances, and they record which objects become the
 * current playback. They also pump the main looper until a condition holds, and read or click text
 * views in an activity's window. waitFor lays the window out at a fixed 1080x1920 pixels each
 * round. texts, shows and clickText walk only shown views, depth first, so the first match in tree
 * order wins.
 */
package travel.opas.client.ui.museum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import travel.opas.client.download.service.DownloadService;
import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackManager;
import travel.opas.client.playback.service.PlaybackService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for the stand-in server's answers to reach the screen, and reads the texts on it. */
public final class MuseumTestSupport {
    public static final String FREE_MUSEUM = "50000000-0000-4000-8000-000000000001";
    public static final String PAID_MUSEUM = "50000000-0000-4000-8000-000000000002";

    private MuseumTestSupport() {
    }

    /** Binds the app's clients to its own PlaybackService and DownloadService, as the platform does; returns the first. */
    public static PlaybackService bindServices(Application app) {
        // setupService creates the service and runs its onCreate, so onBind below is called on a
        // fully created instance.
        PlaybackService playback = Robolectric.setupService(PlaybackService.class);
        DownloadService download = Robolectric.setupService(DownloadService.class);
        // The shadow hands this binder to any later bindService call whose intent matches this
        // one, so the app talks to this same instance.
        bind(app, PlaybackService.class, playback.onBind(new Intent(app, PlaybackService.class)));
        bind(app, DownloadService.class, download.onBind(new Intent(app, DownloadService.class)));
        return playback;
    }

    /**
     * The objects whose playback the service's manager makes current from now on. The stand-in's audio is a
     * half-second tone that may end between two looks, so a test reads what started here.
     */
    public static List<String> startedPlaybacks(PlaybackService service) {
        List<String> started = new ArrayList<>();
        // Read by reflection under this exact field name, so renaming the field breaks this
        // helper.
        PlaybackManager manager = ReflectionHelpers.getField(service, "mPlaybackManager");
        // Only playbacks made current after this registration are recorded; earlier ones never
        // reach the list.
        manager.registerListener(new PlaybackManager.IPlaybackManagerListener() {
            @Override
            public void onNewPlaybackCreated(PlaybackManager sender, APlayback playback) {
            }

            @Override
            public void onNewPlaybackError(PlaybackManager sender, PlaybackDescriptor descriptor, PlaybackError error) {
            }

            @Override
            public void onNewCurrentPlayback(PlaybackManager sender, APlayback oldPlayback, APlayback newPlayback) {
                // A null new playback is skipped, so the list holds only object uuids.
                if (newPlayback != null) {
                    started.add(newPlayback.getObjectUuid());
                }
            }
        });
        return started;
    }

    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Runs the main looper (and lays the screen out) until the condition holds, for at most 20 s. */
    public static void waitFor(Activity activity, BooleanSupplier condition) {
        // The deadline is wall-clock time, 20 000 ms from now, independent of the looper's
        // simulated clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the looper's clock by 50 ms and runs what falls due, so delayed posts fire
            // as well as immediate ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (activity != null) {
                View decor = activity.getWindow().getDecorView();
                // An exact 1080x1920 px measure and layout each round gives views that add
                // children only during layout, such as adapter-backed lists, their rows before the
                // condition is checked.
                decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, 1080, 1920);
            }
            // Checked after the pump, so even a condition that already holds costs one 50 ms
            // round.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The message lists the shown texts, to tell why the condition never held.
                throw new AssertionError("timed out; on the screen: " + (activity != null ? texts(activity) : "-"));
            }
            try {
                // A real pause lets background threads, such as network replies, make progress
                // between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown text views of the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    public static boolean shows(Activity activity, String text) {
        for (String t : texts(activity)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks what the user taps to reach the shown text: the nearest clickable view holding it. */
    public static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs parents until one has a click listener; reaching the non-View root ends the climb
        // with null.
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            // Reached when no shown view holds the text, or when none of its ancestors is
            // clickable.
            throw new AssertionError("nothing to click for " + text + "; on the screen: " + texts(activity));
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // isShown also requires every ancestor to be visible, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return null;
        }
        // A substring match, so "Harbour" also finds "Old Harbour Walk".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
