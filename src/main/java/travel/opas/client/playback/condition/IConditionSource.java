package travel.opas.client.playback.condition;

/**
 * This is interface for extra conditions sources.
 * Each new source must implement this interface.
 */
public interface IConditionSource {

    /**
     * Source must be enabled
     */
    void enable();

    /**
     * Source must be disable
     */
    void disable();
}
