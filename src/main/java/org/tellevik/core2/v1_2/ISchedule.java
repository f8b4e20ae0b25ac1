package org.tellevik.core2.v1_2;

import android.util.Pair;

import org.tellevik.core2.IDataRoot;

public interface ISchedule extends IDataRoot {

	/**
	 * Returns an Android Pair of two Strings for the given type.
	 */
	public Pair<String, String> getInterval(String type);

}
