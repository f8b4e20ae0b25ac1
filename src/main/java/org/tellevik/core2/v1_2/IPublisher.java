/*
 * Identifies a publisher by uuid, name and logo string, plus the value from getCpUuid.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.IDataRoot;

public interface IPublisher extends IDataRoot {
	
	public String getCpUuid();

	public String getLogo();

	public String getName();

	public String getUuid();

}
