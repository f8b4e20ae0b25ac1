package org.tellevik.framework.model.userstory;

/**
 * The publisher the user's stories are published under; its content is the publisher object as
 * JSON text.
 */
public interface IUserPublisher {

    public String getUUID();

    public String getContent();
}
