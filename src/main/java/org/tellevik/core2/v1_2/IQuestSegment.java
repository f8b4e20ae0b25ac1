/*
 * Describes one numbered quest segment: its item strings, a route, and conditions to open it and
 * to complete the quest; contains tests a uuid.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.IDataRoot;

public interface IQuestSegment extends IDataRoot {

	public boolean contains(String uuid);
	
	public String[] getItems();

	public int getNumber();
	
	public IQuestSegmentCondition getOpenCondition();

	public IQuestSegmentCondition getQuestCompleteCondition();

	public String getRoute();

}
