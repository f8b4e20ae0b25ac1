/*
 * Read-only full bookmark record: its own UUID, the bookmarked object's identity and version,
 * display and placement data, and a string timestamp.
 */
package org.tellevik.framework.model.izi_private;

public interface IRemoteBookmark {

    String getUUID();

    String getMTGObjectUUID();

    String getLanguage();

    String getTitle();

    int getVersion();

    IGeoPoint getLocation();

    String getContentProviderUUID();

    String getImageUUID();

    String getBookmarkedAt();

    String getType();

    String getParentUUID();

}
