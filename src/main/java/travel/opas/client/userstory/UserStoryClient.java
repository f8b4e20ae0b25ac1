/*
 * Client-side facade over the bound UserStoryService: the caller connects, issues user story and
 * media commands, and receives task state changes through typed listener sets. connect starts and
 * binds the service. Once onServiceConnected receives the in-process binder, the client registers
 * itself and a single sync relay on it, then replays every command queued while no binder was
 * held. Each command method calls the binder directly when one is present; otherwise it queues a
 * Runnable that re-invokes the same method, so commands keep their call order across the
 * connection gap. Service callbacks arrive through IUserStoryServiceListener and go to the
 * matching listener set, chosen by task tag or request class.
 */
package travel.opas.client.userstory;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import org.tellevik.framework.model.userstory.IUserImage;

import travel.opas.client.userstory.media.AudioTaskRequest;
import travel.opas.client.userstory.media.IMediaTaskRequest;
import travel.opas.client.userstory.media.ImageTaskRequest;
import travel.opas.client.userstory.service.IUserStorySyncBinder.IUserStorySyncStatusListener;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.userstory.service.UserStoryService.IUserStoryServiceListener;
import travel.opas.client.userstory.service.UserStoryService.UserStoryServiceBinder;
import travel.opas.client.userstory.service.UserStoryService.UserStoryServiceTaskState;
import travel.opas.client.userstory.service.UserStoryService.UserStoryTaskTag;

public class UserStoryClient implements IUserStoryClient, IUserStoryServiceListener {

    /**
     * Receives import and removal task state for image requests, fed by
     * onMediaImportTaskStateChanged and onMediaRemoveTaskStateChanged when the request is an
     * ImageTaskRequest.
     */
    public interface IUserStoryClientImageListener {


        void onImageImportTaskStateChanged(UserStoryServiceTaskState pState, ImageTaskRequest pRequest);

        void onImageRemoveTaskStateChanged(UserStoryServiceTaskState pState, ImageTaskRequest pRequest);
    }

    /**
     * Audio counterpart of the image listener, called only for AudioTaskRequest instances.
     */
    public interface IUserStoryClientAudioListener {


        void onAudioImportTaskStateChanged(UserStoryServiceTaskState pState, AudioTaskRequest pRequest);

        void onAudioRemoveTaskStateChanged(UserStoryServiceTaskState pState, AudioTaskRequest pRequest);
    }

    /**
     * Receives state changes of user story entity tasks, one method per task tag routed in
     * onUserStoryTaskStateChanged, each with the affected user story id.
     */
    public interface IUserStoryClientEntityListener {


        void onUserStoryCreateTaskStateChanged(UserStoryServiceTaskState pState, String pUserStoryId);

        void onUserStoryUpdateTaskStateChanged(UserStoryServiceTaskState pState, String pUserStoryId);

        void onUserStoryDeleteTaskStateChanged(UserStoryServiceTaskState pState, String pUserStoryId);

        void onUserStoryUpdateImageOrderTaskStateChanged(UserStoryServiceTaskState pState, String pUserStoryId);


    }


    private final Context mContext;
    /**
     * Non-null exactly while connected; isConnectedToUserStoryService and every command method
     * test this field to choose between calling the service and queueing.
     */
    private UserStoryServiceBinder mServiceBinder;
    /**
     * True from connect until onServiceConnected arrives. disconnect clears it, so a connection
     * that completes after the caller gave up is unbound at once instead of being adopted. It
     * stays true if bindService returns false.
     */
    private boolean mWaitingConnection;

    // Очередь запросов, которые следует выполнить после установки соединения к сервису
    private Queue<Runnable> mConnectionRunnableQueue = new LinkedBlockingQueue<>();

    /**
     * Copy-on-write sets iterate over a snapshot, so a listener may add or remove listeners from
     * inside a callback without breaking the loop, and adding the same listener twice keeps one
     * entry.
     */
    private final CopyOnWriteArraySet<IUserStoryClientEntityListener> mClientEntityListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<IUserStoryClientImageListener> mClientImageListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<IUserStoryClientAudioListener> mClientAudioListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<IUserStorySyncStatusListener> mSyncStatusListeners = new CopyOnWriteArraySet<>();


    /**
     * Binding callbacks. Registration on the binder happens here rather than in connect because
     * the binder only exists once the system delivers it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName pComponentName, IBinder pIBinder) {
            if (mWaitingConnection) {
                // The direct cast works only when the service runs in this process and hands back
                // its own binder object; a remote proxy would fail with ClassCastException.
                mServiceBinder = (UserStoryServiceBinder) pIBinder;
                mServiceBinder.registerListener(UserStoryClient.this);
                mServiceBinder.registerUserStorySyncStatusListener(mSyncStatusListener);
                // The binder is assigned before the queue is drained, so each replayed Runnable
                // sees a connected client and calls the service instead of queueing itself again.
                onConnected();
            } else {
                // disconnect ran before the connection arrived, so the late binding is released
                // without registering anything.
                mContext.unbindService(this);
            }
            mWaitingConnection = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName pComponentName) {
            // Called when an established connection is lost, not after unbindService; clearing the
            // binder makes later commands queue again.
            if (mServiceBinder != null) {
                mServiceBinder.unregisterListener(UserStoryClient.this);
                mServiceBinder.unregisterUserStorySyncStatusListener(mSyncStatusListener);
            }
            mServiceBinder = null;
        }
    };

    /**
     * Single relay registered on the binder. Caller sync listeners live in mSyncStatusListeners,
     * so they can be added before connect and survive a reconnect without being registered on the
     * service again.
     */
    private IUserStorySyncStatusListener mSyncStatusListener = new IUserStorySyncStatusListener() {


        @Override
        public void onUserStorySyncStatusStarted() {
            for (IUserStorySyncStatusListener lListener: mSyncStatusListeners) {
                lListener.onUserStorySyncStatusStarted();
            }
        }

        @Override
        public void onUserStorySyncStatusCompleted(Bundle pResult) {
            for (IUserStorySyncStatusListener lListener: mSyncStatusListeners) {
                lListener.onUserStorySyncStatusCompleted(pResult);
            }
        }
    };

    public UserStoryClient(Context pContext) {
        mContext = pContext;
    }

    @Override
    public boolean connect() {
        // When already connected this returns true without rebinding; otherwise the result is what
        // bindService reports.
        boolean lResult = true;
        if (!isConnectedToUserStoryService()) {
            mWaitingConnection = true;
            // Starting the service as well as binding it lets it keep running after this client
            // unbinds, as Android keeps a started service alive until it is stopped.
            mContext.startService(new Intent(mContext, UserStoryService.class));
            lResult = mContext.bindService(new Intent(mContext, UserStoryService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        return lResult;
    }

    @Override
    public void disconnect() {
        if (isConnectedToUserStoryService()) {
            // unbindService does not trigger onServiceDisconnected, so the listeners are removed
            // here by hand before the binder is dropped. Queued commands are kept and run on the
            // next successful connect.
            mContext.unbindService(mConnection);
            mServiceBinder.unregisterListener(this);
            mServiceBinder.unregisterUserStorySyncStatusListener(mSyncStatusListener);
            mServiceBinder = null;
        } else {
            // Not yet connected: clearing the flag makes a pending onServiceConnected unbind
            // instead of connecting.
            mWaitingConnection = false;
        }
    }

    @Override
    public boolean isConnectedToUserStoryService() {
        return mServiceBinder != null;
    }

    @Override
    public void addEntityListener(IUserStoryClientEntityListener pListener) {
        mClientEntityListeners.add(pListener);
    }

    @Override
    public void removeEntityListener(IUserStoryClientEntityListener pListener) {
        mClientEntityListeners.remove(pListener);
    }

    @Override
    public void addImageListener(IUserStoryClientImageListener pListener) {
        mClientImageListeners.add(pListener);
    }

    @Override
    public void removeImageListener(IUserStoryClientImageListener pListener) {
        mClientImageListeners.remove(pListener);
    }

    @Override
    public void addAudioListener(IUserStoryClientAudioListener pListener) {
        mClientAudioListeners.add(pListener);
    }

    @Override
    public void removeAudioListener(IUserStoryClientAudioListener pListener) {
        mClientAudioListeners.remove(pListener);
    }

    @Override
    public void onUserStoryTaskStateChanged(UserStoryServiceTaskState pState, UserStoryTaskTag pTaskTag, String pUserStoryId) {
        for (IUserStoryClientEntityListener lListener : mClientEntityListeners) {
            // Each listener gets only the method matching the tag; a tag outside these four cases
            // is dropped.
            switch (pTaskTag) {
                case CREATE_USER_STORY:
                    lListener.onUserStoryCreateTaskStateChanged(pState, pUserStoryId);
                    break;
                case UPDATE_USER_STORY:
                    lListener.onUserStoryUpdateTaskStateChanged(pState, pUserStoryId);
                    break;
                case DELETE_USER_STORY:
                    lListener.onUserStoryDeleteTaskStateChanged(pState, pUserStoryId);
                    break;
                case UPDATE_IMAGE_ORDER:
                    lListener.onUserStoryUpdateImageOrderTaskStateChanged(pState, pUserStoryId);
                    break;
            }
        }
    }

    @Override
    public void onMediaImportTaskStateChanged(UserStoryServiceTaskState pState, IMediaTaskRequest pRequest) {
        // Routing is by the request's concrete class; a request that is neither an image nor an
        // audio request reaches no listener.
        if (pRequest instanceof ImageTaskRequest) {
            for (IUserStoryClientImageListener lListener : mClientImageListeners) {
                lListener.onImageImportTaskStateChanged(pState, (ImageTaskRequest) pRequest);
            }
        } else if (pRequest instanceof AudioTaskRequest) {
            for (IUserStoryClientAudioListener lListener : mClientAudioListeners) {
                lListener.onAudioImportTaskStateChanged(pState, (AudioTaskRequest) pRequest);
            }
        }
    }

    @Override
    public void onMediaRemoveTaskStateChanged(UserStoryServiceTaskState pState, IMediaTaskRequest pRequest) {
        // Same class-based routing as import, dispatching to the remove callbacks instead.
        if (pRequest instanceof ImageTaskRequest) {
            for (IUserStoryClientImageListener lListener : mClientImageListeners) {
                lListener.onImageRemoveTaskStateChanged(pState, (ImageTaskRequest) pRequest);
            }
        } else if (pRequest instanceof AudioTaskRequest) {
            for (IUserStoryClientAudioListener lListener : mClientAudioListeners) {
                lListener.onAudioRemoveTaskStateChanged(pState, (AudioTaskRequest) pRequest);
            }
        }
    }

    @Override
    public void createUserStory(final String pUserStoryId, final String pName, final String pLanguage) {
        if (mServiceBinder != null) {
            mServiceBinder.createUserStory(pUserStoryId, pName, pLanguage);
        } else {
            // The queued Runnable re-enters this method, so the binder check repeats when
            // onConnected drains the queue.
            mConnectionRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    createUserStory(pUserStoryId, pName, pLanguage);
                }
            });
        }
    }


    @Override
    public void updateUserStory(final String pUserStoryId, final ContentValues pValues) {
        if (mServiceBinder != null) {
            mServiceBinder.updateUserStory(pUserStoryId, pValues);
        } else {
            mConnectionRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    updateUserStory(pUserStoryId, pValues);
                }
            });
        }
    }

    @Override
    public void updateUserStoryImageOrder(final String pUserStoryId, final List<IUserImage> images) {
        if (mServiceBinder != null) {
            mServiceBinder.updateUserStoryImageOrder(pUserStoryId, images);
        }
        else {
            // The Runnable keeps the caller's list reference, so changes the caller makes to that
            // list before the connection arrives are what gets sent.
            mConnectionRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    updateUserStoryImageOrder(pUserStoryId, images);
                }
            });
        }
    }

    @Override
    public void importImage(final String pUserStoryId, final Uri pSourcePath, final int pOrder, final boolean pIsCamera) {
        if (mServiceBinder != null) {
            // Each call gets a fresh random UUID as request id; a queued call draws its id only
            // when replayed, and the id is not returned to the caller here.
            mServiceBinder.importImage(new ImageTaskRequest(UUID.randomUUID().toString(), pUserStoryId, pSourcePath, pOrder, pIsCamera));
        } else {
            mConnectionRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    importImage(pUserStoryId, pSourcePath, pOrder, pIsCamera);
                }
            });
        }
    }

    @Override
    public void removeImage(final String pUserStoryId, final String pImageId, final String pSourcePath) {
        if (mServiceBinder != null) {
            // Removal reuses the existing image id as request id. A null or empty source path
            // becomes a null Uri, and order and camera flag are fixed at 0 and false.
            ImageTaskRequest lImageTaskRequest = new ImageTaskRequest(pImageId, pUserStoryId, TextUtils.isEmpty(pSourcePath) ? null : Uri.parse(pSourcePath), 0, false);
            mServiceBinder.removeImage(lImageTaskRequest);
        } else {
            mConnectionRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    removeImage(pUserStoryId, pImageId, pSourcePath);
                }
            });
        }
    }

    @Override
    public void importAudio(final String pUserStoryId, final Uri pSourcePath) {
        if (mServiceBinder != null) {
            // Import draws a new UUID, while removeAudio reuses the audio id given by the caller.
            mServiceBinder.importAudio(new AudioTaskRequest(UUID.randomUUID().toString(), pUserStoryId, pSourcePath));
        } else {
            mConnectionRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    importAudio(pUserStoryId, pSourcePath);
                }
            });
        }
    }

    @Override
    public void removeAudio(final String pUserStoryId, final String pAudioId, final String pSourcePath) {
        if (mServiceBinder != null) {
            // Same empty-path rule as removeImage: null or empty text yields a null Uri instead of
            // being parsed.
            mServiceBinder.removeAudio(new AudioTaskRequest(pAudioId, pUserStoryId, TextUtils.isEmpty(pSourcePath) ? null : Uri.parse(pSourcePath)));
        } else {
            mConnectionRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    removeAudio(pUserStoryId, pAudioId, pSourcePath);
                }
            });
        }
    }

    @Override
    public void registerUserStorySyncStateListener(IUserStorySyncStatusListener pListener) {
        mSyncStatusListeners.add(pListener);
    }

    @Override
    public void unregisterUserStorySyncStateListener(IUserStorySyncStatusListener pListener) {
        mSyncStatusListeners.remove(pListener);
    }

    @Override
    public void requestSyncUserStoryStatus(final boolean pVisible) {
        if (mServiceBinder != null) {
            mServiceBinder.requestUserStoryStatusSync(pVisible);
        } else {
            mConnectionRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    requestSyncUserStoryStatus(pVisible);
                }
            });
        }
    }

    @Override
    public void cancelImportTasks(final String pUserStoryId) {
        if (mServiceBinder != null) {
            mServiceBinder.cancelImportTasks(pUserStoryId);
        } else {
            mConnectionRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    cancelImportTasks(pUserStoryId);
                }
            });
        }
    }

    /**
     * Drains the queue in FIFO order. For example, createUserStory and then importImage issued
     * before connecting run in that same order here, on the thread that delivers
     * onServiceConnected, which is the main thread.
     */
    private void onConnected() {
        Runnable lRunnable = null;
        while ((lRunnable = mConnectionRunnableQueue.poll()) != null) {
            lRunnable.run();
        }
    }
}
