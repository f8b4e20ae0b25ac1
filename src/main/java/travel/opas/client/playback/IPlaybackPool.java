package travel.opas.client.playback;

/**
 * Iterates over the pooled playbacks. Lookups go by PlaybackDescriptor, whose equality compares
 * uuid and language case-insensitively, plus mode.
 */
public interface IPlaybackPool extends Iterable<APlayback>
{
    /**
     * Finds playback by specified descriptor
     *
     * @param descriptor playback's descriptor
     * @return playback
     */
    APlayback find(PlaybackDescriptor descriptor);

    /**
     * Puts playback into the pool.
     *
     * @param playback         playback to put
     * @param bringObjectToTop whether the playback's object is brought to the top
     */
    boolean put(APlayback playback, boolean bringObjectToTop);

    /**
     * Requires playback by specified descriptor
     *
     * @param descriptor playback's descriptor
     */
    boolean require(PlaybackDescriptor descriptor);

    /**
     * Destroys playback pool resources
     */
    void destroy();

    /**
     * Gets the top playback
     */
    APlayback getTop();
}
