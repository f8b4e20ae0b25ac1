package travel.opas.client.ui.user.story;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.tellevik.framework.model.izi_private.json.JsonAppContentProvider;
import org.tellevik.framework.tanker.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.account.AWSAuthenticatorActivity;
import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.Authenticator;
import travel.opas.client.account.EmailSignInActivity;
import travel.opas.client.app.TestDevice;
import travel.opas.client.playback.service.PlaybackService;
import travel.opas.client.sync.ClientSyncService;
import travel.opas.client.userstory.UserStoryRequestHelper;
import travel.opas.client.userstory.service.UserStoryService;

/**
 * The host's part of the story tests, which Robolectric leaves out, and the steps the tests share. As on a device,
 * the system binds and starts the one UserStoryService, binds the PlaybackService the audio picker plays through, runs
 * the syncs the app requests through the app's sync adapter, and a gallery app answers the photo picker. The sign-in is the app's own, walked through from a screen of the app.
 */
public final class StoryTestSupport {
    public static final byte[] AUDIO = "ID3 a short story told at the harbour".getBytes(StandardCharsets.UTF_8);
    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServers servers = StubServers.start();
    private final UserStoryService mService;
    private final ClientSyncService.SyncAdapter mSyncAdapter;
    private int mSyncsRun;
    private Intent mLastStarted;

    public StoryTestSupport() throws Exception {
        servers.reset();
        TestDevice.prepare();
        // each test is a new device: the file provider's roots cached by an earlier test lead to that test's folders
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // the device's shared storage is mounted, so the app keeps the story's media in its external files dir
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mService = Robolectric.setupService(UserStoryService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UserStoryService.class),
                new ComponentName(app, UserStoryService.class), mService.onBind(new Intent(app, UserStoryService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlaybackService.class),
                new ComponentName(app, PlaybackService.class), Robolectric.setupService(PlaybackService.class).onBind(new Intent(app, PlaybackService.class)));
        mSyncAdapter = Robolectric.setupService(ClientSyncService.class).new SyncAdapter(app);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        gallery.activityInfo.name = "org.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
    }

    /** The story list, as the main screen's drawer opens it. */
    public UserStoryListActivity openList() {
        UserStoryListActivity list = Robolectric.buildActivity(UserStoryListActivity.class, new Intent(app, UserStoryListActivity.class)).setup().get();
        await(() -> fragment(list, UserStoryListPublishedFragment.class) != null);
        return list;
    }

    /**
     * The sign-in the signed-out published page offers: a new email, signed up and confirmed with the code the sign-in
     * stand-in sent. Answers the token the app then holds.
     */
    public String signIn(UserStoryListActivity list, String email) {
        String signIn = app.getString(R.string.pref_sign_in_title);
        await(() -> text(list, signIn) != null);
        text(list, signIn).performClick();
        AWSAuthenticatorActivity auth = startNext(list, AWSAuthenticatorActivity.class);
        ((EditText) auth.findViewById(R.id.aws_email)).setText(email);
        auth.findViewById(R.id.aws_email_continue).performClick();
        EmailSignInActivity emailSignIn = startNext(auth, EmailSignInActivity.class);
        Intent emailIntent = mLastStarted;
        await(() -> emailSignIn.findViewById(R.id.layout_sign_up_button) != null);
        ((EditText) emailSignIn.findViewById(R.id.edit_text_password)).setText("secret12");
        ((EditText) emailSignIn.findViewById(R.id.edit_text_name)).setText("Story Teller");
        emailSignIn.findViewById(R.id.layout_sign_up_button).performClick();
        await(() -> emailSignIn.findViewById(R.id.email_confirmation_verify) != null);
        ((EditText) emailSignIn.findViewById(R.id.email_confirmation_code)).setText(servers.cognito.sentCodes.get(email));
        emailSignIn.findViewById(R.id.email_confirmation_verify).performClick();
        await(emailSignIn::isFinishing);
        shadowOf(auth).receiveResult(emailIntent, Activity.RESULT_OK, null);
        await(() -> auth.isFinishing() && AuthTokenProvider.isUserAuthenticated(app));
        String token = android.accounts.AccountManager.get(app).peekAuthToken(Authenticator.getAccount(app), "auth_token_type_parse_user");
        assertNotNull(token);
        return token;
    }

    /**
     * A story written in a new editor: title, text, a photo picked in the gallery, an audio file picked in the file
     * picker, and a place. No map renders here, so the map screen's answer (the place under its pin) is given.
     */
    public UserStoryEditorActivity write(UserStoryListActivity list, String title) throws IOException {
        list.findViewById(R.id.button_add_story).performClick();
        UserStoryEditorActivity editor = startNext(list, UserStoryEditorActivity.class);
        await(() -> editor.getUserStory() != null && part(editor, UserStoryDescriptionFragment.FRAGMENT_TAG) != null);
        setText(editor, UserStoryTitleFragment.FRAGMENT_TAG, title);
        setText(editor, UserStoryDescriptionFragment.FRAGMENT_TAG, "The boats come in at dawn.");

        File photo = new File(app.getCacheDir(), "harbour.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        await(() -> editor.findViewById(R.id.button_add_image) != null);
        editor.findViewById(R.id.button_add_image).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(photo)));

        File audio = new File(app.getCacheDir(), "harbour.mp3");
        Files.write(audio.toPath(), AUDIO);
        part(editor, UserStoryAudioPickerFragment.FRAGMENT_TAG).getView().findViewById(R.id.add_button).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(audio)));

        part(editor, UserStoryLocationPickerFragment.FRAGMENT_TAG).getView().findViewById(R.id.button_add_location).performClick();
        Intent map = shadowOf(editor).getNextStartedActivity();
        assertNotNull(map);
        shadowOf(editor).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("EXTRA_LATITUDE", 50.5)
                .putExtra("EXTRA_LONGITUDE", 8.9).putExtra("EXTRA_PLACE", "Harbour Gate, Westmarch"));
        await(() -> editor.getUserStory().getImages().size() == 1 && editor.getUserStory().getImages().get(0).getFileName() != null
                && editor.getUserStory().getAudio() != null && editor.getUserStory().getAudio().getFileName() != null
                && editor.getUserStory().getLatitude() == 50.5);
        return editor;
    }

    /**
     * A story this user published earlier, made through the app's own requests as its publisher makes them (the
     * user's content provider, the tourist attraction) and processed by the stand-in. Answers its uuid.
     */
    public String publishedEarlier(String token, String title) {
        String[] uuid = new String[1];
        Thread publish = new Thread(() -> {
            String provider = JsonAppContentProvider.createAppContentProvider("Story Teller", null, null).getData(JsonElement.class).toString();
            Response cp = UserStoryRequestHelper.createAppContentProvider(app, provider, token);
            String cpUuid = new JsonAppContentProvider(cp.getFirst().getValue().getData(JsonElement.class)).getUUID();
            JsonObject story = new JsonObject();
            story.addProperty("status", "published");
            story.addProperty("title", title);
            story.addProperty("desc", "Told long ago.");
            story.addProperty("language", "en");
            JsonObject location = new JsonObject();
            location.addProperty("latitude", 50.5);
            location.addProperty("longitude", 8.9);
            story.add("location", location);
            story.add("images", new com.google.gson.JsonArray());
            Response created = UserStoryRequestHelper.createTouristAttraction(app, cpUuid, story.toString(), token);
            uuid[0] = created.getFirst().getValue().getData(JsonElement.class).getAsJsonObject().get("uuid").getAsString();
            UserStoryRequestHelper.checkTouristAttractionStatus(app, uuid[0], token);
        });
        publish.start();
        await(() -> !publish.isAlive());
        assertNotNull(uuid[0]);
        return uuid[0];
    }

    /** The state shown under a draft's title in the drafts list, null while no such draft is listed. */
    public String draftStatus(UserStoryListActivity list, String title) {
        UserStoryListDraftsFragment drafts = fragment(list, UserStoryListDraftsFragment.class);
        TextView row = drafts == null ? null : find(drafts.getView(), title);
        return row == null ? null : ((TextView) ((View) row.getParent()).findViewById(R.id.content_view)).getText().toString();
    }

    /** The bytes the URL leads to. */
    public static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Clicks the item of the shown popup menu that has this title. */
    public void clickPopupItem(Activity activity, String title) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            ListView items = findList(root);
            for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                    items.performItemClick(null, i, items.getAdapter().getItemId(i));
                    await(() -> true);
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** The activity the given one started last of this class, created and shown. */
    public <T extends Activity> T startNext(Activity from, Class<T> cls) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                mLastStarted = intent;
                T activity = Robolectric.buildActivity(cls, intent).setup().get();
                await(() -> true);
                return activity;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + cls.getSimpleName() + " started");
            await(() -> true);
        }
    }

    /**
     * Runs the main looper (its clock too), the service commands the app starts and the syncs it requests, until the
     * condition holds; the requests run on background threads meanwhile.
     */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null && UserStoryService.class.getName().equals(started.getComponent().getClassName())) {
                    mService.onStartCommand(started, 0, 1);
                }
            }
            runRequestedSync();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep();
        }
    }

    public static Fragment part(UserStoryEditorActivity editor, String tag) {
        Fragment create = editor.getSupportFragmentManager().findFragmentByTag("user_story_create_fragment_tag");
        return create == null ? null : create.getChildFragmentManager().findFragmentByTag(tag);
    }

    public static void setText(UserStoryEditorActivity editor, String partTag, String text) {
        ((EditText) part(editor, partTag).getView().findViewById(R.id.text)).setText(text);
    }

    /** A shown text view of the activity with this text. */
    public static TextView text(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        return fragment(activity.getSupportFragmentManager().getFragments(), cls);
    }

    private static <T extends Fragment> T fragment(java.util.List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f)) return cls.cast(f);
            T child = f.isAdded() ? fragment(f.getChildFragmentManager().getFragments(), cls) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static TextView find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The sync the app requested last, once, through the app's sync adapter (as the system's sync manager runs it). */
    private void runRequestedSync() {
        android.accounts.Account account = Authenticator.getAccount(app);
        String authority = app.getString(R.string.sync_authority);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        if (status == null || status.syncRequests == mSyncsRun) return;
        mSyncsRun = status.syncRequests;
        Bundle extras = status.syncExtras;
        Thread sync = new Thread(() -> mSyncAdapter.onPerformSync(account, extras, authority, null, new SyncResult()));
        sync.start();
        while (sync.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
