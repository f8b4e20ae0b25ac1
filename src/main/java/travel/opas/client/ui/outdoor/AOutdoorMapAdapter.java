/*
 * Map adapter base that keeps pins in step with playback. It registers with the group playback
 * binder on construction and turns each group event into a refresh of the pin with that UUID, or
 * of all pins on a reset. For every new single playback it adds a state listener that refreshes
 * the object's pin on each change and unregisters itself once the playback is destroyed. onDestroy
 * must be called to unregister from the group binder.
 */
package travel.opas.client.ui.outdoor;

import android.os.Bundle;

import org.tellevik.core2.IDataRoot;

import travel.opas.client.playback.IPlaybackBinder;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.PlaybackDescriptor;
import travel.opas.client.playback.PlaybackError;
import travel.opas.client.playback.PlaybackState;
import travel.opas.client.playback.single.ISinglePlaybackBinder;
import travel.opas.client.ui.base.adapter.BaseMapDataRootAdapter;

@SuppressWarnings("UnusedParameters")
public abstract class AOutdoorMapAdapter<T extends IPlaybackGroupBinder> extends BaseMapDataRootAdapter implements IPlaybackGroupBinder.IPlaybackGroupListener {

    protected final T mPlaybackBinder;

    public AOutdoorMapAdapter(T binder, IDataRoot dataRoot) {
        super(dataRoot);
        this.mPlaybackBinder = binder;
        this.mPlaybackBinder.registerGroupPlaybackListener(this);
    }

    @Override
    public void onNewSinglePlayback(IPlaybackGroupBinder groupBinder, PlaybackDescriptor currentDescriptor, ISinglePlaybackBinder binder) {

        binder.registerOnPlaybackChangeStateListener(new IPlaybackBinder.OnPlaybackStateChangeListener() {

            @Override
            public void onPlaybackStateChanged(PlaybackDescriptor descriptor, IPlaybackBinder binder, PlaybackState oldState, PlaybackState state, Bundle extras) {
                switch (state) {
                case DESTROYED:
                    // Unregister from the destroyed playback, but still refresh its pin one last
                    // time below.
                    binder.unregisterOnPlaybackChangeStateListener(this);
                    break;
                default:
                    break;
                }
                notifyItemChangedByUuid(descriptor.mUuid);
            }
        });
    }

    @Override
    public void onNewSinglePlaybackError(IPlaybackGroupBinder groupBinder, PlaybackDescriptor errorDescriptor, PlaybackError playbackError) {
        notifyItemChangedByUuid(errorDescriptor.mUuid);
    }

    @Override
    public void onPlaybackGroupReset(IPlaybackGroupBinder groupPlaybackBinder) {
        notifyDataSetChanged();
    }

    @Override
    public void onPlaybackGroupObjectChanged(IPlaybackGroupBinder groupBinder, String childUuid, IPlaybackGroupBinder.ChildObjectState state) {
        notifyItemChangedByUuid(childUuid);
    }

    public void onDestroy() {
        mPlaybackBinder.unregisterGroupPlaybackListener(this);
    }

    /**
     * A UUID not among the adapter's items gives a negative position and is ignored, so events for
     * other objects refresh nothing.
     */
    protected void notifyItemChangedByUuid(String uuid) {
        int pos = getItemPositionByUuid(uuid);
        if (pos >= 0) {
            notifyItemChanged(pos);
        }
    }
}
