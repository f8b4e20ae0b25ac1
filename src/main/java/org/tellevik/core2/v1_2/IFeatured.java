/*
 * Describes a featured entry by category, type, titles and uuid, with its images given as an
 * ArrayList of IFeaturedImage.
 */
package org.tellevik.core2.v1_2;

import java.util.ArrayList;

public interface IFeatured {

	public String getCategory();

	public ArrayList<IFeaturedImage> getImages();

	public String getSubTitle();

	public String getTitle();

	public String getType();

	public String getUuid();

}
