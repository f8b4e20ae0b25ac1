/*
 * Describes a zone either as a circle (center latitude, longitude and radius) or as polygon
 * corners held in one string, with a circle flag.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.IDataRoot;

public interface ITriggerZone extends IDataRoot {

	public float getCircleLatitude();

	public float getCircleLongitude();
	
	public float getCircleRadius();
	
	public String getPolygonCorners();
	
	public boolean isCircle();
	
}
