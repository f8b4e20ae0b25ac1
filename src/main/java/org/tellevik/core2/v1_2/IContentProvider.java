/*
 * Identifies a content provider by name and uuid, served as a data root.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.IDataRoot;

public interface IContentProvider extends IDataRoot {

	public String getName();

	public String getUuid();

}
