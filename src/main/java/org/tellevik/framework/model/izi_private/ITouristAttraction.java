/*
 * Marker over IDataRoot that declares no members of its own.
 */
package org.tellevik.framework.model.izi_private;

import org.tellevik.core2.IDataRoot;

public interface ITouristAttraction extends IDataRoot {
}
