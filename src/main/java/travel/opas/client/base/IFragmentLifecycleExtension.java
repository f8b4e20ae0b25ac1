package travel.opas.client.base;

/**
 * Implemented by fragments that need a callback after their host activity's onPostResume.
 */
public interface IFragmentLifecycleExtension {
    /**
     * Called after the Activity has resumed.
     */
    void onActivityPostResume();
}
