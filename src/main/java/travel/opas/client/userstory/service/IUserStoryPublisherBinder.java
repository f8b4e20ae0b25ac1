/*
 * Control surface for publishing one story, identified by getUUID: start, cancel and listener
 * registration.
 */
package travel.opas.client.userstory.service;

public interface IUserStoryPublisherBinder {

	public void registerUserStoryPublisherListener(
			IUserStoryPublisherListener listener);

	public void unregisterUserStoryPublisherListener(
			IUserStoryPublisherListener listener);

	public void publish();

	public void cancel();
	
	public String getUUID();

}
