/*
 * Slim bookmark record: the remote ID plus the object UUID, language and version.
 */
package org.tellevik.framework.model.izi_private;

public interface IRemoteCompactBookmark {

    String getRemoteID();

    String getMTGObjectUUID();

    String getLanguage();

    int getVersion();

}
