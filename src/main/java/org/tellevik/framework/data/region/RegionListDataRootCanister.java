/*
 * Configures a search canister that lists only countries or only cities, with results sorted by
 * title in ascending order.
 */
package org.tellevik.framework.data.region;

import android.os.Bundle;

import java.util.ArrayList;

import org.tellevik.framework.sort.Sort;

import travel.opas.client.data.search.SearchCanister;

public class RegionListDataRootCanister extends SearchCanister {


	public RegionListDataRootCanister(String tag, String logTag, Bundle bundle, boolean isCountry, int maxPageCount) {
		super(tag, logTag, bundle, maxPageCount);

		// фильтровать по типу
		ArrayList<String> types = new ArrayList<String>(1);
		// The filter always holds one type: "country" when isCountry is true, otherwise "city".
		types.add(isCountry ? "country" : "city");
		getFilter().setTypeFilter(types);

		// сортировка по названию
		getSort().setProperty(Sort.Property.TITLE).setDirection(Sort.Direction.ASC);
	}
}
