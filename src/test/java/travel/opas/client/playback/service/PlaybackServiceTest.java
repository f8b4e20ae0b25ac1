/*
 * Exercises PlaybackService through the clients and screens that use it. The service is created
 * and bound by hand in bindPlaybackService() and announces each new playback to a listener.
 * record() keeps every playback, together with the children that group playbacks create, by object
 * uuid in mPlaybacks. For single playbacks it also registers an audio listener that saves the
 * player speed in mSpeedAtStart. The tests move the device with moveTo() and poll with waitFor(),
 * which runs the main looper while the request and loading work runs on other threads. Reflection
 * through field() reads the service's player pool and a playback's ExoPlayer.
 */
package travel.opas.client.playback.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.app.TestDevice;
import travel.opas.client.model.quizresults.download.ModelQuizResultsDownloadProvider;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.APlayback;
import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackClient;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackGroupListenerAdapter;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;
import travel.opas.client.playback.media.ExoMediaPlayer;
import travel.opas.client.playback.media.MediaPlayerManager;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.playback.quest.outdoor.OutdoorQuestPlaybackClient;
import travel.opas.client.playback.single.AudioState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.audio.OpasAudioActivity;
import travel.opas.client.ui.audio.OpasAudioActivityKt;
import travel.opas.client.ui.audio.PlaybackSpeedSettingsActivity;

/**
 * The playing side of the guides, through PlaybackService as the screens start it: the clients bind
 * the service and create and play their playbacks, with the stand-in server's data set
 * (stubs/server/data/content.json) and the location fed to the platform LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

	/**
	 * Object uuids in the servers' data set, used to load objects, open playbacks and look up
	 * entries in mPlaybacks.
	 */
	private static final String HARBOUR_WALK = "60000000-0000-4000-8000-000000000001";
	private static final String HARBOUR_GATE = "61000000-0000-4000-8000-000000000001";
	private static final String FISH_MARKET = "61000000-0000-4000-8000-000000000002";
	private static final String LOST_BELL_QUEST = "70000000-0000-4000-8000-000000000001";
	private static final String BELL_FOUNDRY = "71000000-0000-4000-8000-000000000001";
	private static final String MARKET_FOUNTAIN = "80000000-0000-4000-8000-000000000001";
	private static final String TOWN_HALL_CLOCK = "80000000-0000-4000-8000-000000000003";

	private Application mApp;
	private PlaybackService mService;
	/** Every playback the service or a group announces, by object uuid. */
	private final Map<String, IPlaybackBinder> mPlaybacks = new HashMap<>();
	/** The player speed at the moment a single playback's audio started. */
	private final Map<String, Float> mSpeedAtStart = new HashMap<>();

	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	@Before
	public void bindPlaybackService() {
		TestDevice.prepare();
		mApp = RuntimeEnvironment.getApplication();
		// The one service instance for the test, so every client that binds gets its binder.
		mService = Robolectric.buildService(PlaybackService.class).create().get();
		Intent bind = new Intent(mApp, PlaybackService.class);
		PlaybackService.MTGPlaybackServiceBinder binder = (PlaybackService.MTGPlaybackServiceBinder) mService.onBind(bind);
		// Routes a bindService call for PlaybackService to this binder, which Robolectric would
		// not do by itself.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PlaybackService.class), binder);
		binder.registerListener(new PlaybackService.PlaybackServiceListener() {
			@Override
			public void onNewPlaybackCreated(PlaybackDescriptor descriptor, IPlaybackBinder playback) {
				record(descriptor, playback);
			}

			@Override
			public void onNewPlaybackError(PlaybackDescriptor descriptor, PlaybackError error) {
				// Any playback error from the service fails the test at once, and the message
				// names the descriptor and the error.
				fail("no playback for " + descriptor + ": " + error);
			}
		});
		// Grants location access and turns on GPS, so that simulateLocation in moveTo() reaches
		// the listeners of the service.
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * The service ends with the test, so no player of this test reports to the next one: Robolectric starts the app
	 * again in the same process for each test.
	 */
	@After
	public void destroyPlaybackService() {
		// Destroys the service and runs the looper, so its teardown finishes within this test.
		mService.onDestroy();
		idle();
	}

	@Test
	public void attractionAudioPlaysAndStopsFromTheNotification() {
		OpasAudioActivity player = openMiniPlayer(FISH_MARKET);
		assertEquals("Fish Market", ((TextView) player.findViewById(R.id.audio_player_title)).getText().toString());

		player.findViewById(R.id.play_button).performClick();
		waitFor(() -> mPlaybacks.containsKey(FISH_MARKET));
		IPlaybackBinder playback = mPlaybacks.get(FISH_MARKET);
		// The playback exists as soon as it is created, but the test has to wait for PLAYING, and
		// the foreground notification is checked only after that.
		waitFor(() -> playback.getState() == PlaybackState.PLAYING);
		assertNotNull(shadowOf(mService).getLastForegroundNotification());

		// what the notification's stop button sends
		mService.onStartCommand(PlaybackService.getStopPlaybackIntent(mApp, FISH_MARKET, "en"), 0, 1);
		idle();
		assertEquals(PlaybackState.STOPPED, playback.getState());
	}

	@Test
	public void tourPlaysTheAttractionWhoseTriggerZoneIsEntered() {
		PlaybackClient<ITourPlaybackBinder> client = connect(new PlaybackClient<ITourPlaybackBinder>(mApp, HARBOUR_WALK, "en", null,
				PlaybackDescriptor.PlaybackMode.TOUR, new Intent(), "PlaybackServiceTest", true) {
			@Override
			protected void onConnected() {
				// Creating the tour playback only after the client is connected needs the binder
				// that onConnected makes available.
				create(null, "tour-screen", false);
			}
		});
		ITourPlaybackBinder tour = client.getPlaybackBinder();
		listenToChildren(tour);
		Preparation preparation = new Preparation();
		// Loads the tour's children first, and the tour is prepared only once loading has
		// completed.
		tour.loadChildrenObject(preparation, true);
		waitFor(() -> preparation.mChildrenLoaded);
		tour.preparePlayback(preparation);
		waitFor(() -> preparation.mPrepared);
		client.play(null);
		waitFor(() -> tour.getState() == PlaybackState.PLAYING);
		// Before any location arrives, the tour has announced no child playback for Harbour Gate.
		assertFalse(mPlaybacks.containsKey(HARBOUR_GATE));

		// This test expects this point to start Harbour Gate and not Fish Market.
		moveTo(50.5, 8.9);
		waitFor(() -> isPlaying(HARBOUR_GATE));
		assertFalse(isPlaying(FISH_MARKET));
	}

	@Test
	public void questSegmentOpensOnlyWhenItsQuizIsAnsweredCorrectly() {
		OutdoorQuestPlaybackClient client = connect(new OutdoorQuestPlaybackClient(mApp, LOST_BELL_QUEST, "en", new Intent(),
				"PlaybackServiceTest", true, true, false) {
			@Override
			protected void onConnected() {
				create(null, "quest-screen", true);
			}
		});
		IOutdoorQuestBinder quest = client.getPlaybackBinder();
		Preparation preparation = new Preparation();
		// This test loads only the quest's children, with no preparePlayback call, before playing.
		quest.loadChildrenObject(preparation, false);
		waitFor(() -> preparation.mChildrenLoaded);
		client.play(null);
		waitFor(() -> quest.getState() == PlaybackState.PLAYING);
		// At the start segment 1 is active and segment 2 is not yet open.
		assertEquals(IOutdoorQuestBinder.SegmentState.ACTIVE, quest.getSegmentState(1));
		assertEquals(IOutdoorQuestBinder.SegmentState.INACTIVE, quest.getSegmentState(2));

		answerQuiz(quest, BELL_FOUNDRY, "Iron");
		// A wrong answer leaves segment 2 inactive, and answerQuiz has already run the looper, so
		// the broadcast has been handled.
		assertEquals(IOutdoorQuestBinder.SegmentState.INACTIVE, quest.getSegmentState(2));

		answerQuiz(quest, BELL_FOUNDRY, "Bronze");
		waitFor(() -> quest.getSegmentState(2) == IOutdoorQuestBinder.SegmentState.ACTIVE);
		// A correct answer completes segment 1 at the same time as it opens segment 2.
		assertEquals(IOutdoorQuestBinder.SegmentState.COMPLETE, quest.getSegmentState(1));
	}

	@Test
	public void freeWalkingPlaysTheNearestStory() {
		// inside the zones of both the Market Fountain (about 34 m) and the Town Hall Clock (about 38 m)
		moveTo(50.10059, 8.19982);
		// The free-walking mode is given the uuid ".FWM" and the language "any".
		PlaybackClient<IFreeWalkingPlaybackBinder> client = connect(new PlaybackClient<IFreeWalkingPlaybackBinder>(mApp, ".FWM", "any", null,
				PlaybackDescriptor.PlaybackMode.FREE_WALKING, new Intent(), "PlaybackServiceTest", true) {
			@Override
			protected void onConnected() {
				create(null, "fwm-screen", false);
			}
		});
		IFreeWalkingPlaybackBinder fwm = client.getPlaybackBinder();
		listenToChildren(fwm);
		Preparation preparation = new Preparation();
		fwm.preparePlayback(preparation);
		// The same point is fed again after preparation starts and again after play, so each stage
		// has a fresh location.
		moveTo(50.10059, 8.19982);
		waitFor(() -> preparation.mPrepared);
		client.play(null);
		moveTo(50.10059, 8.19982);

		waitFor(() -> isPlaying(MARKET_FOUNTAIN));
		// Of the two zones the test sits in, only the nearer story plays.
		assertFalse(isPlaying(TOWN_HALL_CLOCK));
	}

	@Test
	public void chosenPlaybackSpeedReachesThePlayer() {
		PlaybackSpeedSettingsActivity settings = Robolectric.buildActivity(PlaybackSpeedSettingsActivity.class).setup().get();
		// The button for the third speed is selected in the settings screen before the player is
		// opened.
		settings.findViewById(R.id.speed_x15_tv).performClick();
		assertTrue(settings.findViewById(R.id.speed_x15_tv).isSelected());

		OpasAudioActivity player = openMiniPlayer(HARBOUR_GATE);
		player.findViewById(R.id.play_button).performClick();
		// mSpeedAtStart is filled only when the audio reaches AUDIO_PLAYING, so this waits for
		// real playback.
		waitFor(() -> mSpeedAtStart.containsKey(HARBOUR_GATE));
		// the third speed is stored as step 2, which the player applies as 1 + 2 x 0.1
		assertEquals(1.2f, mSpeedAtStart.get(HARBOUR_GATE), 1e-6f);
	}

	/** With streaming turned off in the settings, the audio plays on one of the players the service built up front. */
	@Test
	public void withoutStreamingTheAudioPlaysOnAPooledPlayer() {
		// commit() writes the preference at once, so the service sees streaming turned off when
		// playback starts.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(mApp.getString(R.string.pref_audio_streaming_key), false).commit();
		// Copies the pool before anything plays, so the snapshot still holds the player even if
		// taking it changes the service's list.
		List<?> pool = new ArrayList<>((List<?>) field(field(mService, PlaybackService.class, "mMediaPlayerManager"), MediaPlayerManager.class,
				"mAvailableMediaPlayers"));

		OpasAudioActivity player = openMiniPlayer(FISH_MARKET);
		player.findViewById(R.id.play_button).performClick();
		waitFor(() -> isPlaying(FISH_MARKET));
		// The playback's media player must be one of the players that were in the pool before
		// play.
		assertTrue(pool.contains(field(mPlaybacks.get(FISH_MARKET), APlayback.class, "mMediaPlayer")));
	}

	/** The mini player, as the museum and attraction screens open it for an object from the server. */
	private OpasAudioActivity openMiniPlayer(String uuid) {
		Intent nowPlaying = new Intent(mApp, OpasAudioActivity.class);
		// The intent the screens build from a loaded object, with the now-playing intent passed
		// along.
		Intent intent = OpasAudioActivityKt.getAudioActivityIntent(mApp, load(uuid), "en", null, false, nowPlaying);
		OpasAudioActivity activity = Robolectric.buildActivity(OpasAudioActivity.class, intent).setup().get();
		idle(); // the service connection
		return activity;
	}

	private IMTGObject load(String uuid) {
		Response[] response = new Response[1];
		// A GET for the object in English. The flags are passed as they are, and the callback runs
		// later, so waitFor below polls for the result.
		Request request = new RequestBuilderModel1_2(mApp).appendGetMtgObject(Action.GET, uuid, new String[] {"en"}, false, false, true,
				true, true, false, null, null, false, null, null).build(mApp);
		Tankers.mInstance.initiateRequest(request, new RequestCallback() {
			@Override
			protected void onRequestComplete(Response r) {
				response[0] = r;
			}
		}, true, null);
		waitFor(() -> response[0] != null);
		assertTrue(response[0].isOk());
		IDataRoot root = response[0].getFirst().getValue();
		// Converts the root's JSON into an IMTGObject under the Model1_2 model.
		return Models.ensureModel(root.getModel(), Model1_2.class).getMTGObject(root.getData(JsonElement.class));
	}

	private <C extends PlaybackClient<?>> C connect(C client) {
		// connect() must accept the request, and the binding finishes only while the looper runs,
		// so the code waits for isBound.
		assertTrue(client.connect());
		waitFor(client::isBound);
		return client;
	}

	private void listenToChildren(IPlaybackGroupBinder group) {
		// Children of a group playback are announced to the group and not to the service, so they
		// are recorded here.
		group.registerGroupPlaybackListener(new PlaybackGroupListenerAdapter() {
			@Override
			public void onNewSinglePlayback(IPlaybackGroupBinder source, PlaybackDescriptor descriptor, ISinglePlaybackBinder single) {
				record(descriptor, single);
			}
		});
	}

	private void record(PlaybackDescriptor descriptor, IPlaybackBinder playback) {
		// A new playback for a uuid already recorded replaces the earlier one.
		mPlaybacks.put(descriptor.mUuid, playback);
		if (playback instanceof ISinglePlaybackBinder) {
			((ISinglePlaybackBinder) playback).registerOnAudioStateChangeListener(state -> {
				if (state == AudioState.AUDIO_PLAYING) {
					// Reads the ExoPlayer through two private fields, the playback's media player
					// and that player's wrapped player, and stores its speed when the audio
					// starts.
					Player exo = (Player) field(field(playback, APlayback.class, "mMediaPlayer"), ExoMediaPlayer.class, "mWrappedPlayer");
					mSpeedAtStart.put(descriptor.mUuid, exo.getPlaybackParameters().speed);
				}
			});
		}
	}

	private boolean isPlaying(String uuid) {
		// False for a uuid that has no playback yet, rather than failing on a missing entry.
		return mPlaybacks.containsKey(uuid) && mPlaybacks.get(uuid).getState() == PlaybackState.PLAYING;
	}

	/** What the quiz screen's stored answer broadcasts (ModelQuizResultsDownloadProvider). */
	private void answerQuiz(IOutdoorQuestBinder quest, String uuid, String answer) {
		// The quiz uri reuses the scheme and authority of the quest's own content uri, with the
		// quiz object's uuid and English.
		Uri questContent = Uri.parse(quest.getMtgObject().getFirstContent().getUri());
		Uri quiz = UrisModel1_2.getQuizUri(questContent.getScheme(), questContent.getAuthority(), uuid, "en");
		LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(ModelQuizResultsDownloadProvider.ACTION_QUIZ_INSERTED)
				.putExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_URI, quiz.toString())
				.putExtra(ModelQuizResultsDownloadProvider.EXTRA_QUIZ_ANSWER, answer));
		idle();
	}

	private void moveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Gives the fix 5 m accuracy and current wall-clock and elapsed times, so it reads as a
		// fresh GPS fix.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, in steps of 100 ms, while the tankers and tasks work on their threads. */
	private static void waitFor(BooleanSupplier condition) {
		// A 20 s deadline, checked before each step, that fails with "timed out".
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor moves the looper clock forward by 100 ms, so delayed posts also run, not
			// only those already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// The real sleep gives the background threads time to post their results.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Reads a private field of owner as declared by the given class. A missing field or refused
	 * access fails the test.
	 */
	private static Object field(Object owner, Class<?> declaring, String name) {
		try {
			Field field = declaring.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The children-load and prepare listeners that the tour, quest and free-walking screens implement. */
	private static class Preparation implements IPlaybackGroupBinder.IGroupPlaybackChildrenLoadListener,
			IPlaybackGroupBinder.IPlaybackPrepareListener {
		/**
		 * Set by the children-load callback. Errors and a cancel fail the test, so only a
		 * completed step sets a flag.
		 */
		boolean mChildrenLoaded;
		boolean mPrepared;

		@Override
		public void onPlaybackChildrenLoadingProgress(IPlaybackGroupBinder binder, int progress) {
		}

		@Override
		public void onPlaybackChildrenLoadingError(IPlaybackGroupBinder binder, PlaybackError error) {
			fail("children not loaded: " + error);
		}

		@Override
		public void onPlaybackChildrenLoadingComplete(IPlaybackGroupBinder binder) {
			mChildrenLoaded = true;
		}

		@Override
		public void onPlaybackPrepareStarted() {
		}

		@Override
		public void onPlaybackPrepareProgress(int progress) {
		}

		@Override
		public void onPlaybackPrepareError(PlaybackError error) {
			fail("not prepared: " + error);
		}

		@Override
		public void onPlaybackPrepareComplete() {
			mPrepared = true;
		}

		@Override
		public void onPlaybackPrepareCanceled() {
			fail("preparation canceled");
		}
	}
}
