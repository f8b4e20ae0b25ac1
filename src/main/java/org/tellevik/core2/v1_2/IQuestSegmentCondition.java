/*
 * Groups alternative conditions read through getOrConditions; each has an int type, and the quiz
 * and zone variants add a uuid.
 */
package org.tellevik.core2.v1_2;

import java.util.List;

public interface IQuestSegmentCondition {

	public interface ICondition {
		public int getType();
	}

	public interface IQuizCondition extends ICondition {
		public String getUuid();

		public boolean isCorrect();
	}

	public interface IZoneCondition extends ICondition {
		public String getUuid();
	}

	public List<ICondition> getOrConditions();

}
