/*
 * Read-only view of an app content provider: its UUID and its publisher's UUID.
 */
package org.tellevik.framework.model.izi_private;

public interface IAppContentProvider {

    String getUUID();

    String getPublisherUUID();

}
