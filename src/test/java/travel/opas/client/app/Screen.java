package travel.opas.client.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServers;
import travel.opas.client.R;

/**
 * Runs the app under Robolectric and reads what its windows show: the waits and the screen reading
 * shared by the tests and the start (StartApp).
 */
public final class Screen {

	private static Application sHost;
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	private static int sStartId;

	private Screen() {
	}

	/**
	 * The host's part that Robolectric leaves out: each service the app starts is created once and
	 * gets its start commands.
	 */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != sHost) {
			sHost = app;
			sServices.clear();
		}
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				continue;
			}
			ServiceController<? extends Service> service = sServices.get(component.getClassName());
			if (service == null) {
				try {
					service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				sServices.put(component.getClassName(), service);
			}
			service.withIntent(intent).startCommand(0, ++sStartId);
		}
	}

	/**
	 * Runs the main looper, its clock kept near the wall clock (the stand-in server and the
	 * background work run in real time), and the started services, until the condition holds; 30 s
	 * at most.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the shown text views under the view, in drawing order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	/** The texts shown by the activity's window and by the dialogs over it. */
	public static List<String> texts(Activity activity) {
		List<String> texts = texts(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				texts.addAll(texts(dialog.getWindow().getDecorView()));
			}
		}
		return texts;
	}

	public static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	/**
	 * Lets the launcher's setup features run until the first-run dashboard or the main tabs show,
	 * answering the notice that Google Play services are absent and the ads consent (ads that are
	 * not personalized) as a user does.
	 */
	public static void passSetup(Activity activity) {
		passSetup(activity, "the end of the setup", () -> shown(activity, R.id.aroundMeButton) || shown(activity, R.id.bottom_nav));
	}

	/** Lets the setup run, answering the Play services notice and the ads consent, until the condition holds. */
	public static void passSetup(Activity activity, String what, BooleanSupplier condition) {
		String notice = activity.getString(R.string.dialog_google_services_not_available_title);
		waitFor(what, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && notice.contentEquals(shadowOf(dialog).getTitle())) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			Dialog consent = consentDialog(activity);
			if (consent != null) {
				consent.findViewById(R.id.button_ads_non_personalized).performClick();
			}
			return condition.getAsBoolean();
		});
	}

	/**
	 * The ads-consent dialog (ui.feature.ad.UserConsentDialogFragment) once a first-run user answers it, or null: it
	 * shows and the setup has gone on to check the API version (its search by IP has reached the stand-in server).
	 */
	public static Dialog consentDialog(Activity activity) {
		Fragment consent = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("user_consent_dialog_fragment_tag");
		Dialog dialog = consent instanceof DialogFragment ? ((DialogFragment) consent).getDialog() : null;
		List<String> requests = StubServers.start().requests;
		synchronized (requests) {
			return dialog != null && dialog.isShowing() && requests.stream().anyMatch(r -> r.contains("/mtgobjects/ip?")) ? dialog : null;
		}
	}

	/**
	 * Draws a frame of the activity's window as a device does (its pre-draw listeners, then the views),
	 * with the dialogs shown over it.
	 */
	public static Bitmap draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// A device's window stamps each frame with its time; view animations are drawn at that time.
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		decor.getViewTreeObserver().dispatchOnPreDraw();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View window = dialog.getWindow().getDecorView();
				canvas.save();
				canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
		}
		return screen;
	}

	/** A finger's tap at the point of the activity's window where the screen draws what it taps: down, then up. */
	public static void tap(Activity activity, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger's tap at the centre of the view, where the screen draws it. */
	public static void tap(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/**
	 * The rows a RecyclerView knows of, as the adapter's notices from now on tell it: the rows it has, plus those
	 * it is told were inserted, less those removed, all of them again on a whole-set change. It stays -1 once the
	 * adapter tells of a changed row past the ones the list knows of.
	 */
	public static int[] rowsTold(RecyclerView.Adapter<?> adapter) {
		int[] rows = {adapter.getItemCount()};
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				rows[0] = rows[0] < 0 ? -1 : adapter.getItemCount();
			}

			@Override
			public void onItemRangeChanged(int start, int count) {
				rows[0] = start + count > rows[0] ? -1 : rows[0];
			}

			@Override
			public void onItemRangeInserted(int start, int count) {
				rows[0] = rows[0] < 0 ? -1 : rows[0] + count;
			}

			@Override
			public void onItemRangeRemoved(int start, int count) {
				rows[0] = rows[0] < 0 ? -1 : rows[0] - count;
			}
		});
		return rows;
	}

	/** Writes a drawn frame to target/<name>.png and returns its file. */
	public static File writePng(Bitmap screen, String name) throws IOException {
		File png = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
