/*
 * Declares an empty sub-interface of IDataRoot that adds no members of its own.
 */
package org.tellevik.framework.model.izi_private;

import org.tellevik.core2.IDataRoot;

public interface IStoryCreationError extends IDataRoot {
}
