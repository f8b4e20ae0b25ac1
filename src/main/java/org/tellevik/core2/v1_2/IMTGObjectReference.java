/*
 * Gives a lighter view of a related object: uuid, type, category, provider and kind flags, with
 * content looked up per language.
 */
package org.tellevik.core2.v1_2;

public interface IMTGObjectReference {
	
	public String getCategory();

	public IMTGObjectReferenceContent getContent(String language);

	public IContentProvider getContentProvider();
	
	public String getType();

	public String getUuid();

	public boolean isMuseum();

	public boolean isQuest();

	public boolean isTour();
	
}
