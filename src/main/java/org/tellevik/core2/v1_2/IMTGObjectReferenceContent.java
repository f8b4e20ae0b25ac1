/*
 * Holds the per-language part of a reference: language, title and images, with getFirstImage as a
 * shortcut.
 */
package org.tellevik.core2.v1_2;

import java.util.List;

public interface IMTGObjectReferenceContent {

	public IMedia getFirstImage();

	public List<IMedia> getImages();

	public String getLanguage();

	public String getTitle();

}
