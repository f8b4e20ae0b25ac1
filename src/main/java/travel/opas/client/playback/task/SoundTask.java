/*
 * Builds a short 1000 Hz sine beep as 16-bit mono PCM at 8000 samples per second when the task is
 * constructed. It then plays the beep on the music stream from the background thread, using a
 * static-mode AudioTrack. generateSound stores the sample count and byte buffer that
 * doInBackground later uses to size the track and to tell when playback has finished. The listener
 * is told whether the task was cancelled.
 */
package travel.opas.client.playback.task;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

public class SoundTask extends AsyncTask<Void, Void, Void> {
    private final Context mContext;
    private final Type mType;
    private final OnSoundTaskCompleteListener mListener;

    /**
     * Number of extra plays after the first: doInBackground runs mLoop + 1 times, so 0 means one
     * play.
     */
    private final int mLoop;
    /**
     * Pause in milliseconds after every play, including the last, so the listener is called about
     * this long after the sound ends.
     */
    private final long mLoopDelay;

    private byte mGeneratedSnd[];
    private int mNumSamples;

    public SoundTask(Context context, Type type, OnSoundTaskCompleteListener listener) {
        super();

        mContext = context;
        mType = type;
        mListener = listener;

        // The type sets the length. SOUND_OK lasts 0.1 s, which is 800 samples or 1600 bytes.
        // SOUND_ERROR lasts 0.5 s, which is 4000 samples. Any other value throws before a buffer
        // exists.
        switch (type) {
            case SOUND_OK:
                generateSound(0.1f, 1000.0);
                mLoop = 0;
                mLoopDelay = 500;
                break;
            case SOUND_ERROR:
                generateSound(0.5, 1000.0);
                mLoop = 0;
                mLoopDelay = 500;
                break;
            default:
                throw new IllegalArgumentException("Unknown sound type=" + type);
        }
    }

    private void generateSound(double duration, double freqOfTone) {
        // Rounded up so a fractional count still gets its last sample. 8000 is the same sample
        // rate the track is created with.
        mNumSamples = (int) Math.ceil(duration * 8000.0);
        double sample[] = new double[mNumSamples];
        mGeneratedSnd = new byte[2 * mNumSamples];

        for (int i = 0; i < mNumSamples; ++i) {
            sample[i] = Math.sin(2 * freqOfTone * Math.PI * i / (8000));
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;
        int i;
        // Five percent of the samples fade in and five percent fade out, so 800 samples give a
        // ramp of 40.
        int ramp = mNumSamples / 20; // Amplitude ramp as a percent of sample count

        for (i = 0; i < ramp; ++i) { // Ramp amplitude up (to avoid clicks)
            double dVal = sample[i];
            // Ramp up to maximum
            final short val = (short) ((dVal * 32767 * i / ramp));
            // in 16 bit wav PCM, first byte is the low order byte
            mGeneratedSnd[idx++] = (byte) (val & 0x00ff);
            // The two stores write one sample low byte first, two bytes per sample, which is why
            // the buffer holds 2 * mNumSamples bytes.
            mGeneratedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }


        // i carries over from the ramp-up loop, so this loop covers indices ramp to mNumSamples -
        // ramp - 1, for example 40 to 759.
        for (i = i; i < mNumSamples - ramp; ++i) { // Max amplitude for most of the samples
            double dVal = sample[i];
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            mGeneratedSnd[idx++] = (byte) (val & 0x00ff);
            mGeneratedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // Gain falls from 1 at i = mNumSamples - ramp to 1/ramp at the last sample, for example
        // from 40/40 down to 1/40.
        for (i = i; i < mNumSamples; ++i) { // Ramp amplitude down
            double dVal = sample[i];
            // Ramp down to zero
            final short val = (short) ((dVal * 32767 * (mNumSamples - i) / ramp));
            // in 16 bit wav PCM, first byte is the low order byte
            mGeneratedSnd[idx++] = (byte) (val & 0x00ff);
            mGeneratedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Scales the beep by the music stream's current level over its maximum, so level 7 of 15
        // gives about 0.47.
        final float volume = 1.0f * am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        for (int i = 0; i <= mLoop; i++) {
            AudioTrack track = null;
            try {
                track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * mNumSamples, AudioTrack.MODE_STATIC);
                track.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                track.setStereoVolume(volume, volume);
                track.play();
            } catch (IllegalArgumentException ex) {
                // If creating, filling or starting the track fails, the task ends early, and
                // onPostExecute still reports it as not cancelled.
                if (track != null) {
                    track.release();
                }
                return null;
            } catch (IllegalStateException ex) {
                if (track != null) {
                    track.release();
                }
                return null;
            }

            // This makes sure the track plays all the way through
            while (track.getPlaybackHeadPosition() < mNumSamples) ;

            // The empty loop above spins until the playback head passes the last sample; releasing
            // sooner would cut the sound short.
            track.release();

            if (mLoopDelay > 0) {
                try {
                    Thread.sleep(mLoopDelay);
                } catch (InterruptedException ex) {
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mListener != null) {
            mListener.onSoundTaskComplete(this, false);
        }
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.onSoundTaskComplete(this, true);
        }
    }

    public Type getType() {
        return mType;
    }

    public enum Type {
        SOUND_OK, SOUND_ERROR
    }

    public interface OnSoundTaskCompleteListener {
        void onSoundTaskComplete(SoundTask task, boolean cancelled);
    }
}
