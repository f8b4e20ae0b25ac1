package org.tellevik.framework.model.userstory;

/**
 * A media file of a user story: the file on the device and, once uploaded, its URL.
 */
public interface IUserMedia {

    public String getUUID();

    public String getFileName();

    public String getUrl();
}
