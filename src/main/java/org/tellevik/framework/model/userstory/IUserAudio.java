/*
 * The single audio of a user story, with a name for display.
 */
package org.tellevik.framework.model.userstory;

public interface IUserAudio extends IUserMedia {

    public String getDisplayName();
}
