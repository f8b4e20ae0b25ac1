/*
 * Holds the three region search results and exposes them by section id for a sectioned list,
 * turning server data into a list of MTG objects on demand. Only the server section carries an
 * error, and any unknown section id throws IllegalArgumentException.
 */
package travel.opas.client.data.region.search;

import android.location.Address;

import com.google.gson.JsonElement;

import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ISections;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.region.search.RegionSearchData;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;

/**
 * Data structure for region search via query string. Contains list of <tt>RegionData</tt> items
 * from recent canister, data root with list of <tt>MTGObject</tt> from server search
 * and list of geocoding addresses.
 */
public class RegionSearchSectionData extends RegionSearchData implements ISections {

    /**
     * Any of the lists, the server root or the error may be null; they are passed to the base
     * class as given.
     */
    public RegionSearchSectionData(List<RegionData> recentData, IDataRoot serverData, List<Address> geocodingData, MTGObjectExError serverError) {
        super(recentData, serverData, geocodingData, serverError);
    }

    @Override
    public List<?> getSectionData(int sectionId) {
        List<?> res;
        switch(sectionId){
            case R.integer.region_search_section_recent:
                res = getRecentData();
                break;
            case R.integer.region_search_section_server:
                IDataRoot serverData = getServerData();
                // The JSON is converted through the Model1_2 model on every call with no caching;
                // a null server root gives a null list.
                res = serverData != null ? Models.ensureModel(serverData.getModel(), Model1_2.class).getMTGObjectList(serverData.getData(JsonElement.class)) : null;
                break;
            case R.integer.region_search_section_geocoding:
                res = getGeocodingData();
                break;
            default:
                // The switch covers only the three region sections, so a caller with any other id
                // fails at once.
                throw new IllegalArgumentException("Unknown section id " + sectionId);
        }
        return res;
    }

    @Override
    public Object getSectionError(int sectionId) {
        Object res = null;
        switch(sectionId){
            // Geocoding and recent sections never report an error, so they return null, as they
            // would with no error.
            case R.integer.region_search_section_geocoding:
                break;
            case R.integer.region_search_section_recent:
                break;
            case R.integer.region_search_section_server:
                res = getServerError();
                break;
            default:
                throw new IllegalArgumentException("Unknown section id " + sectionId);
        }
        return res;
    }

    @Override
    public List<?> getNoSectionData() {
        // Every item belongs to a section, so there is no unsectioned list and null is returned.
        return null;
    }
}
