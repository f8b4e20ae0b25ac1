/*
 * Read-only view of a bookmark record: its URIs, title, type, time, location, added or removed
 * state, and the remote objects linked to it.
 */
package org.tellevik.framework.model.bookmark;

import java.util.List;

import org.tellevik.core2.v1_2.ILocation;

public interface IBookmark {
    interface IRemoteObject {
        String getRemoteID();
        int getVersion();
        String getUri();
    }

    String getUri();
    String getTitle();
    String getImageUri();
    String getParentUri();
    String getType();
    long getTime();

    ILocation getLocation();

    Boolean isAdded();

    Boolean isRemoved();

    List<IRemoteObject> getRemoteObjects();
}
