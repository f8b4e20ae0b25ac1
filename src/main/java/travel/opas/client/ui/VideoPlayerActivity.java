/*
 * Plays the first video of an object's content in one language, full screen, streaming it from a
 * server endpoint or reading a downloaded copy through a content provider. A client bound to a
 * single-playback service gates the view: the video starts when it is prepared while the service
 * reports playing, or when the service moves to playing from its initial state or after an
 * interruption. When the service stops, the view pauses; when the service is destroyed, the
 * activity finishes. The position is kept in mPosition across pause, stop and recreation. On
 * destroy, a play statistic is sent with a completion reason and the percentage watched.
 */
package travel.opas.client.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;

import java.util.HashMap;

import org.tellevik.core2.IServerAPI;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.base.server.AHttpServerTransport;

import travel.opas.client.R;
import travel.opas.client.download.cp.DownloadContentProvider;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.playback.single.SinglePlaybackClient;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.widget.OpasVideoView;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Activity to play one video.
 */
public class VideoPlayerActivity extends Activity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String LOG_TAG = VideoPlayerActivity.class.getSimpleName();

    /**
     * getLaunchIntent puts only the object, language and UI context extras, so the free-walking
     * flag is read with its default of false unless a caller adds it.
     */
    private static final String EXTRA_MTG_OBJECT = "travel.opas.client.extra.MTG_OBJECT";
    private static final String EXTRA_LANGUAGE = "travel.opas.client.extra.LANGUAGE";

    private static final String EXTRA_UI_CONTEXT = "extra_ui_context";
    private static final String EXTRA_FREE_WALKING_MODE = "extra_fwm";

    /**
     * Bundle key for the playback position in milliseconds.
     */
    private static final String EXTRA_POSITION = "current_position";

    private AudioManager mAudioManager;
    private OpasVideoView mVideoView;
    private ProgressBar mProgressBar;
    private MediaController mMediaController;
    private VideoPlayerActivityPlaybackClient mVideoPlayerActivityPlaybackClient;
    private IMTGObject mMtgObject;
    private IContent mContent;
    private IMedia mVideo;
    private String mLanguage;
    /**
     * Last known position in milliseconds. It is restored as -1 when the key is absent, it is
     * overwritten only by positive positions, and it is used both to seek on prepare and for the
     * watched percentage.
     */
    private int mPosition;
    /**
     * Set in onPrepared, so it stays 0 until the player is prepared, and the statistic then
     * reports 0 percent.
     */
    private int mDuration;
    /**
     * Stays null until back, error or completion. statisticOnPlaybackPlay sends nothing while it
     * is null.
     */
    private String mCompletionReason;
    private String mUiContext;
    private boolean mIsFreeWalkingMode;
    private boolean mIsRentalModeEnabled;

    /**
     * Fires when audio output becomes noisy, for example when headphones are unplugged. show(0)
     * keeps the controller visible with no timeout so the user can resume.
     */
    private BroadcastReceiver mAudioNoiseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(LOG_TAG, "audio became noisy");
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                mMediaController.show(0);
            }
        }
    };

    /**
     * Creates launch intent for this activity.
     *
     * @param context    Current context.
     * @param mtgObject  IMTGObject to play video of.
     * @param language   Language code.
     * @param uiContext  User Interface context name.
     * @return Intent.
     */
    public static Intent getLaunchIntent(Context context, IMTGObject mtgObject, String language, String uiContext) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_MTG_OBJECT, mtgObject);
        intent.putExtra(EXTRA_LANGUAGE, language);
        intent.putExtra(EXTRA_UI_CONTEXT, uiContext);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content view is set, so it precedes super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "onCreate() called");
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(EXTRA_POSITION, -1);
        }
        mMtgObject = intent.getParcelableExtra(EXTRA_MTG_OBJECT);
        mLanguage = intent.getStringExtra(EXTRA_LANGUAGE);
        mIsFreeWalkingMode = intent.getBooleanExtra(EXTRA_FREE_WALKING_MODE, false);
        mUiContext = intent.getStringExtra(EXTRA_UI_CONTEXT);
        // Assumes the launch intent carried the object. Only the first video of the language's
        // content is played.
        mContent = mMtgObject.getContent(mLanguage);
        mVideo = mContent.getFirstVideo();
        mIsRentalModeEnabled = PreferencesHelper.getInstance(this).isRentalModeEnabled();
        setContentView(R.layout.activity_video_player);
        mVideoView = (OpasVideoView) findViewById(R.id.video_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);
        // When the user presses play and the service has stopped, for example because another
        // playback took over, this restarts service playback for the same object. onPlaybackPlay
        // then starts the view because mInterrupted was set when the service stopped.
        mVideoView.setOnPlayPauseListener(new OpasVideoView.OnPlayPauseListener() {
            @Override
            public void onOpasVideoViewPlayPause(boolean playing) {
                if (playing
                        && mVideoPlayerActivityPlaybackClient != null
                        && mVideoPlayerActivityPlaybackClient.isBound()) {
                    ISinglePlaybackBinder binder =
                            mVideoPlayerActivityPlaybackClient.getPlaybackBinder();
                    if (binder.getState() == PlaybackState.STOPPED) {
                        mVideoPlayerActivityPlaybackClient.play(mMtgObject);
                    }
                }
            }
        });
        // The client is created and bound once per instance. Its onConnected callback requests
        // play, which drives the first start.
        if (mVideoPlayerActivityPlaybackClient == null) {
            mVideoPlayerActivityPlaybackClient = new VideoPlayerActivityPlaybackClient();
            mVideoPlayerActivityPlaybackClient.connect();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v(LOG_TAG, "onPrepared() called");
        // Does nothing unless the service is already playing; otherwise the start waits for
        // onPlaybackPlay. With a restored position the view seeks and stays paused with the
        // controller shown. For example, mPosition 42000 seeks to 42 s. A position of 0 or -1
        // starts from the beginning.
        if (mVideoPlayerActivityPlaybackClient != null
                && mVideoPlayerActivityPlaybackClient.isBound()) {
            ISinglePlaybackBinder binder =
                    mVideoPlayerActivityPlaybackClient.getPlaybackBinder();
            if (binder.getState() == PlaybackState.PLAYING) {
                mProgressBar.setVisibility(View.GONE);
                mVideoView.requestFocus();
                mDuration = mVideoView.getDuration();
                if (mPosition > 0) {
                    mVideoView.seekTo(mPosition);
                    mMediaController.show(0);
                } else {
                    mVideoView.start();
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(LOG_TAG, "onCompletion() called");
        // Keeps an earlier Interrupted or Error reason and fills in Finished only when none was
        // recorded.
        if (mCompletionReason == null) {
            mCompletionReason = "Finished";
        }
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v(LOG_TAG, "onError() called");
        // Returning false leaves the error unhandled by this listener. If onCompletion runs
        // afterwards, the reason stays Error because onCompletion only fills a null reason.
        mCompletionReason = "Error";
        return false;
    }

    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "onBackPressed() called");
        StatisticHelper.onNavigation(this, "Back");
        // Recorded before super.onBackPressed finishes the activity, so the statistic sent in
        // onDestroy reports an interrupted play.
        mCompletionReason = "Interrupted";
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        Log.v(LOG_TAG, "onStart() called");
        super.onStart();
        StatisticHelper.sendScreenView(this, R.string.ga_screen_video_player);
        // Focus is requested on every start and abandoned in onStop; onAudioFocusChange reacts to
        // losing it.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Content that is not available offline is streamed: a model URI is built from the content
        // provider's uuid and the video's uuid, then turned into a full endpoint URL with the
        // default HTTP scheme. Offline content is wrapped by the download content provider.
        if (!mVideo.isOfflineAvailable()) {
            Model1_2 model = Models.ensureModelDefault(Model1_2.class);
            RequestBuilderModel1_2 requestBuilder = new RequestBuilderModel1_2(this);
            String authority = requestBuilder.getCurrentAuthority();
            Uri videoUri = UrisModel1_2.getVideoUri(model.getScheme(), authority,
                    mMtgObject.getContentProvider().getUuid(), mVideo.getUuid());
            IServerAPI.IEndpoint endpoint = model.getApi().constructEndpointData(
                    AHttpServerTransport.getUrlDefaultScheme(), videoUri,
                    null, null, null, null);
            mVideoView.setVideoURI(Uri.parse(endpoint.getUrl()));
        } else {
            Uri downloadUri = DownloadContentProvider.getContentUri(
                    DownloadContentProvider.getAuthority(this), Uri.parse(mVideo.getUri()));
            mVideoView.setVideoURI(downloadUri);
        }
        // Stays visible until onPrepared or onPlaybackPlay hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        // Paired with unregisterReceiver in onStop; both run once per start/stop cycle.
        registerReceiver(mAudioNoiseBroadcastReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Listeners are reattached on each start because onStop clears them.
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume() called");
        super.onResume();
        if (mVideoPlayerActivityPlaybackClient != null
                && mVideoPlayerActivityPlaybackClient.isBound()) {
            ISinglePlaybackBinder binder =
                    mVideoPlayerActivityPlaybackClient.getPlaybackBinder();
            // Resumes the view only while the service still reports playing, so a stopped service
            // keeps the video paused.
            if (binder.getState() == PlaybackState.PLAYING) {
                mVideoView.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.v(LOG_TAG, "onPause() called");
        super.onPause();
        // A zero position, such as after stopPlayback, keeps the older value. The result is
        // clamped to the duration: a reading of 125000 with duration 120000 stores 120000.
        int position = mVideoView.getCurrentPosition();
        if (position > 0) {
            mPosition = position;
        }
        if (mDuration > 0 && mPosition > mDuration) {
            mPosition = mDuration;
        }
        mVideoView.pause();
    }

    @Override
    protected void onStop() {
        Log.v(LOG_TAG, "onStop() called");
        super.onStop();
        // stopPlayback releases the player, and the listeners are cleared so no late callbacks
        // reach this activity. The next onStart sets the URI again, and onPrepared seeks back to
        // mPosition.
        mVideoView.stopPlayback();
        mVideoView.setOnPreparedListener(null);
        mVideoView.setOnCompletionListener(null);
        mVideoView.setOnErrorListener(null);
        mAudioManager.abandonAudioFocus(this);
        unregisterReceiver(mAudioNoiseBroadcastReceiver);
        StatisticHelper.onActivityStop(this, isFinishing());
    }

    @Override
    public void onDestroy() {
        // Tears down the service playback only while bound, then always unbinds and drops the
        // client before the statistic is sent.
        if (mVideoPlayerActivityPlaybackClient != null) {
            if (mVideoPlayerActivityPlaybackClient.isBound()) {
                mVideoPlayerActivityPlaybackClient.destroy(null, null);
            }
            mVideoPlayerActivityPlaybackClient.disconnect();
            mVideoPlayerActivityPlaybackClient = null;
        }
        statisticOnPlaybackPlay();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "onSaveInstanceState() called");
        super.onSaveInstanceState(outState);
        // Same positive-only rule as onPause; the saved value is read back in onCreate on
        // recreation.
        int position = mVideoView.getCurrentPosition();
        if (position > 0) {
            mPosition = position;
        }
        outState.putInt(EXTRA_POSITION, mPosition);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent focus loss pauses the video; transient losses are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && mVideoView.isPlaying()) {
            mVideoView.pause();
            mMediaController.show(0);
        }
    }

    private void statisticOnPlaybackPlay() {
        Log.v(LOG_TAG, "statisticOnPlaybackPlay");
        // The watched percentage uses integer math: mPosition 30000 with mDuration 120000 gives
        // 25. A duration of 0 reports 0 instead of dividing. The boolean after it reports whether
        // the video has a URI.
        if (mCompletionReason != null) {
            StatisticHelper.onPlay(
                    this,
                    mMtgObject.getType(),
                    mContent.getTitle(),
                    mMtgObject.getUuid(),
                    mUiContext,
                    mVideo.getUuid(),
                    mLanguage,
                    "Video",
                    "Manual",
                    mCompletionReason,
                    mDuration != 0
                            ? mPosition * 100 / mDuration : 0,
                    mVideo.getUri() != null,
                    mIsRentalModeEnabled,
                    false,
                    false
            );
        }
    }

    /**
     * Binds to the single-playback service in video mode for this object and language and mirrors
     * the service's state changes onto the video view.
     */
    private class VideoPlayerActivityPlaybackClient extends SinglePlaybackClient {
        /**
         * Set when the service stops while the video is not paused, so that a later play from
         * STOPPED restarts the view.
         */
        private boolean mInterrupted;

        public VideoPlayerActivityPlaybackClient() {
            super(
                    VideoPlayerActivity.this,
                    VideoPlayerActivity.this.mMtgObject.getUuid(),
                    VideoPlayerActivity.this.mLanguage,
                    VideoPlayerActivity.this.mUiContext,
                    PlaybackDescriptor.PlaybackMode.VIDEO,
                    null,
                    VideoPlayerActivity.LOG_TAG,
                    VideoPlayerActivity.this.mIsFreeWalkingMode,
                    new HashMap()
            );
        }

        @Override
        protected void onConnected() {
            // Playback is requested as soon as the binding is up; the view itself waits for
            // onPlaybackPlay or onPrepared.
            play(VideoPlayerActivity.this.mMtgObject);
        }

        @Override
        protected void onPlaybackPlay(ISinglePlaybackBinder binder, PlaybackState oldState) {
            // Starts the view only on the first play or on a resume after an interruption. Other
            // transitions, such as resuming after a stop while the view was already paused, leave
            // the view alone.
            if (oldState == PlaybackState.INIT
                    || (oldState == PlaybackState.STOPPED && mInterrupted)) {
                mProgressBar.setVisibility(View.GONE);
                mVideoView.requestFocus();
                mMediaController.hide();
                mVideoView.start();
            }
            mInterrupted = false;
        }

        @Override
        protected void onPlaybackStopped(ISinglePlaybackBinder binder, PlaybackState oldState) {
            // A view the user already paused is left as is and not marked as interrupted.
            if (!mVideoView.isPaused()) {
                mInterrupted = true;
                mVideoView.pause();
                mMediaController.show(0);
            }
        }

        @Override
        protected void onPlaybackDestroyed(ISinglePlaybackBinder binder, PlaybackState oldState) {
            // Destroying the service playback ends this screen; the check avoids a second finish
            // when onDestroy itself triggered the destroy.
            if (!VideoPlayerActivity.this.isFinishing()) {
                VideoPlayerActivity.this.finish();
            }
        }
    }
}
