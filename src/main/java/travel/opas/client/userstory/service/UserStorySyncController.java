/*
 * Requests a manual, expedited sync of user stories on the account's sync authority, tagged
 * TAG_USER_STORY, and relays start and finish events to registered status listeners. The start
 * event fires only for visible requests and comes before the sync is queued. onFinishStatusSync,
 * called from outside, always notifies completion.
 */
package travel.opas.client.userstory.service;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArraySet;

import travel.opas.client.R;
import travel.opas.client.account.Authenticator;
import travel.opas.client.sync.ClientSyncService;
import travel.opas.client.sync.userstory.UserStorySyncTask;

class UserStorySyncController {

	/**
	 * Copy-on-write, so listeners may unregister during a notification loop.
	 */
	private CopyOnWriteArraySet<IUserStorySyncBinder.IUserStorySyncStatusListener> mListeners = new CopyOnWriteArraySet<IUserStorySyncBinder.IUserStorySyncStatusListener>();

	public void registerUserStorySyncStatusListener(
			IUserStorySyncBinder.IUserStorySyncStatusListener listener) {
		mListeners.add(listener);
	}

	public void unregisterUserStorySyncStatusListener(
			IUserStorySyncBinder.IUserStorySyncStatusListener listener) {
		mListeners.remove(listener);
	}

	void onFinishStatusSync(Bundle result) {
		notifySyncCompleted(result);
	}

	private void notifySyncStarted() {
		for (IUserStorySyncBinder.IUserStorySyncStatusListener listener : mListeners) {
			listener.onUserStorySyncStatusStarted();
		}
	}

	private void notifySyncCompleted(Bundle result) {
		for (IUserStorySyncBinder.IUserStorySyncStatusListener listener : mListeners) {
			listener.onUserStorySyncStatusCompleted(result);
		}
	}

	public void requestSync(Context context, boolean visible) {
		Account account = Authenticator.getAccount(context);
		String authority = context.getString(R.string.sync_authority);
		Bundle b = new Bundle();
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		// A background request sends listeners no start event, so they can get a completion
		// without a matching start.
		if (visible) {
			notifySyncStarted();
			// add progress notification
			UserStorySyncTask.addNotificationFlag(b);
		}
		ClientSyncService.addTaskTag(b, "TAG_USER_STORY");
		ContentResolver.requestSync(account, authority, b);
	}

}
