package travel.opas.client.userstory.service;

import android.os.Bundle;

/**
 * Control surface for the user stories' status sync: listeners hear when a visible sync starts and
 * when any sync completes.
 */
public interface IUserStorySyncBinder {

	public interface IUserStorySyncStatusListener {

		public void onUserStorySyncStatusStarted();

		public void onUserStorySyncStatusCompleted(Bundle result);
	}

	public void registerUserStorySyncStatusListener(
			IUserStorySyncStatusListener listener);

	public void unregisterUserStorySyncStatusListener(
			IUserStorySyncStatusListener listener);

	public void requestUserStoryStatusSync(boolean visible);

}
