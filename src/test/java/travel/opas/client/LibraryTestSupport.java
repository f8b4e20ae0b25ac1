package travel.opas.client;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.download.service.DownloadService;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.service.PlaybackService;

/**
 * Helpers of the bookmarks, history and purchases tests: waiting for the app's background work,
 * the content URI the app opens a guide with, and finding what a user sees and taps.
 */
public final class LibraryTestSupport {
    public static final String FREE_TOUR = "60000000-0000-4000-8000-000000000001";
    public static final String PAID_TOUR = "60000000-0000-4000-8000-000000000002";
    public static final String PAID_MUSEUM = "50000000-0000-4000-8000-000000000002";

    private LibraryTestSupport() {
    }

    /** Binds the screens' clients to the app's own PlaybackService and DownloadService (Robolectric binds none by itself). */
    public static void bindServices(Application app) {
        bind(app, PlaybackService.class, Robolectric.setupService(PlaybackService.class).onBind(new Intent(app, PlaybackService.class)));
        bind(app, DownloadService.class, Robolectric.setupService(DownloadService.class).onBind(new Intent(app, DownloadService.class)));
    }

    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Runs the main looper until the condition holds (at most 20 s of background work). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The content URI of a guide, as bookmarks, history and purchases store it. */
    public static String contentUri(String uuid, String language) {
        return UrisModel1_2.getContentUri(Models.ensureModelDefault(Model1_2.class).getScheme(),
                new RequestBuilderModel1_2(RuntimeEnvironment.getApplication()).getCurrentAuthority(), uuid, language).toString();
    }

    /** Whether a toolbar of the screen shows the menu item (the detail screens build it once loaded). */
    public static boolean hasToolbarItem(Activity activity, int itemId) {
        return toolbarWith(activity.getWindow().getDecorView(), itemId) != null;
    }

    /** Taps the toolbar menu item with the given id, once a toolbar of the screen shows it. */
    public static void clickToolbarItem(Activity activity, int itemId) {
        waitUntil("menu item " + itemId, () -> hasToolbarItem(activity, itemId));
        toolbarWith(activity.getWindow().getDecorView(), itemId).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Toolbar toolbarWith(View view, int itemId) {
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(itemId) != null) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar t = toolbarWith(((ViewGroup) view).getChildAt(i), itemId);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The row of the list android.R.id.list that shows the title, or null. */
    public static View rowWithTitle(Activity activity, String title) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        if (list == null) {
            return null;
        }
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(android.R.id.title);
            if (t != null && title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Measures and lays out a list on a phone-sized screen, so that it binds its rows. */
    public static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** The next service the app started with the given action (others, such as the downloads' init, are passed over), or null. */
    public static Intent nextStartedService(Application app, String action) {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** Presses a button of the dialog (platform or AppCompat alert dialog). */
    public static void clickDialogButton(Dialog dialog, int which) {
        assertNotNull(dialog);
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
}
