package org.tellevik.core2.v1_2;

import android.util.Pair;

import org.tellevik.core2.IDataRoot;

public interface ISchedule extends IDataRoot {

	/**
	 * Returns an Android Pair of two Strings for the given day.
	 */
	public Pair<String, String> getInterval(String day);

}
