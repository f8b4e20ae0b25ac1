/*
 * One image of a user story, with its place among the story's images.
 */
package org.tellevik.framework.model.userstory;

public interface IUserImage extends IUserMedia {

    public int getOrder();
}
