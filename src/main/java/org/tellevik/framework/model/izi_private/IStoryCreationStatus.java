/*
 * Extends IDataRoot with a single accessor for the status string.
 */
package org.tellevik.framework.model.izi_private;

import org.tellevik.core2.IDataRoot;

public interface IStoryCreationStatus extends IDataRoot {
    String getStatus();
}
