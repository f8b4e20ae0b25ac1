/*
 * Wraps an integer playback error code and prints it as "[PlaybackError code=N]".
 */
package travel.opas.client.playback;

public class PlaybackError
{
    public final int mErrorCode;

    public PlaybackError(int errorCode)
    {
        mErrorCode = errorCode;
    }

    @Override
    public String toString()
    {
        return "[PlaybackError code=" + mErrorCode + "]";
    }
}
