/*
 * Describes playback as an ordered array of strings and a list of quest segments, with free-walk
 * and quest flags.
 */
package org.tellevik.core2.v1_2;

import java.util.List;

import org.tellevik.core2.IDataRoot;

public interface IPlayback extends IDataRoot {
	
	public String[] getOrder();

	public List<IQuestSegment> getSegments();

	public boolean isFreeWalk();

	public boolean isQuest();

}
