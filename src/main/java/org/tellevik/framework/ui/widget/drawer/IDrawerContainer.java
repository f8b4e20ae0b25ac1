/*
 * Calls a driver makes on a container: take control, pass drag offsets in pixels, and release with
 * a final show or hide choice.
 */
package org.tellevik.framework.ui.widget.drawer;

public interface IDrawerContainer {

    void acquiredByDriver(IDrawerContainerDriver driver);

    boolean isAquiredByDriver(IDrawerContainerDriver driver);

    void onDriverOffset(IDrawerContainerDriver driver, float offset);

    void releasedByDriver(IDrawerContainerDriver driver, boolean useSliding, boolean forceShow, boolean forceHide);
}
