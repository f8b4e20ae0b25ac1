/*
 * Reads recently searched regions from the recent-search content provider for the query held in
 * the loader's input data, newest first, and turns each row into a RegionData. Column indexes are
 * looked up once before the row loop. The three bound columns are parsed into Location objects
 * through LocationUtils, and the loop stops once the input limit is reached. The list, empty when
 * the provider gives no cursor or no rows, is wrapped with the same input data in a
 * ListLoaderResult.
 */
package travel.opas.client.data.region.search.recent;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;

import org.tellevik.framework.data.AListLoader;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.region.search.recent.ARegionRecentSearchLoader;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.util.Log;

public class RegionRecentSearchLoader extends ARegionRecentSearchLoader {
    private final static String LOG_TAG = RegionRecentSearchLoader.class.getSimpleName();

    /**
     * The query and limit go to the superclass, and loadInBackground later reads a query and a
     * limit back through getInData().
     */
    public RegionRecentSearchLoader(final Context context, final String query, final int limit) {
        super(context, query, limit);
    }

    @Override
    public AListLoader.ListLoaderResult<RegionData, ARegionRecentSearchLoader.RegionRecentSearchLoaderInData> loadInBackground() {

        Log.d(LOG_TAG, "Starts in the background");
        final ContentResolver contentResolver = getContext().getContentResolver();
        // The sort order "date DESC" puts the most recent searches first, so a limit keeps the
        // newest entries. No projection or selection is passed, so any filtering by the query is
        // carried by the URI built from it.
        Cursor cursor = contentResolver.query(RegionRecentSearchProvider.getQueryUri(getContext(), getInData().getQuery()),
                null,
                null,
                null,
                "date DESC");

        ArrayList<RegionData> regions;
        if (cursor != null) {
            // The list is sized to the full row count so it does not grow while rows are added.
            // That count is only an upper bound, since the limit may stop the loop early.
            regions = new ArrayList<>(cursor.getCount());
            // For an empty cursor moveToFirst is false, so the list stays empty but the cursor is
            // still closed below.
            if (cursor.moveToFirst()) {
                // Indexes are resolved once by column name, so each pass through the loop only
                // does positional reads.
                int typePosition = cursor.getColumnIndex("type");
                int uuidPosition = cursor.getColumnIndex("uuid");
                int titlePosition = cursor.getColumnIndex("title");
                int codePosition = cursor.getColumnIndex("code");

                int boundCenterPosition = cursor.getColumnIndex("bound_center");
                int boundRadiusPosition = cursor.getColumnIndex("bound_radius");
                int boundSwPosition = cursor.getColumnIndex("bound_sw");
                int boundNePosition = cursor.getColumnIndex("bound_ne");

                int parent1TitlePosition = cursor.getColumnIndex("parent1_title");
                int parent1CodePosition = cursor.getColumnIndex("parent1_code");
                int parent1UuidPosition = cursor.getColumnIndex("parent1_uuid");

                int parent2TitlePosition = cursor.getColumnIndex("parent2_title");
                int parent2CodePosition = cursor.getColumnIndex("parent2_code");
                int parent2UuidPosition = cursor.getColumnIndex("parent2_uuid");

                // maximum number of rows to return, 0 or less means no limit
                int limit = getInData().getLimit();
                // Counts the rows already added before the current one.
                int count = 0;

                do {

                    final int type = cursor.getInt(typePosition);
                    final String title = cursor.getString(titlePosition);
                    final String code = cursor.getString(codePosition);
                    final String uuid = cursor.getString(uuidPosition);

                    final long boundRadius = cursor.getLong(boundRadiusPosition);
                    final String parent1Title = cursor.getString(parent1TitlePosition);
                    final String parent1Code = cursor.getString(parent1CodePosition);
                    final String parent1Uuid = cursor.getString(parent1UuidPosition);
                    final String parent2Title = cursor.getString(parent2TitlePosition);
                    final String parent2Code = cursor.getString(parent2CodePosition);
                    final String parent2Uuid = cursor.getString(parent2UuidPosition);

                    //Locations
                    final String boundSw = cursor.getString(boundSwPosition);
                    final String boundNe = cursor.getString(boundNePosition);
                    final String boundCenter = cursor.getString(boundCenterPosition);

                    // A null or empty string gives a null Location instead of being handed to the
                    // parser, so a row without bounds still yields a RegionData.
                    final Location centerLocation = boundCenter != null && !boundCenter.isEmpty()
                            ? LocationUtils.StringToLocation(boundCenter) : null;
                    final Location neLocation = boundNe != null && !boundNe.isEmpty()
                            ? LocationUtils.StringToLocation(boundNe) : null;
                    final Location swLocation = boundSw != null && !boundSw.isEmpty()
                            ? LocationUtils.StringToLocation(boundSw) : null;

                    regions.add(new RegionData(type, title, code, uuid, swLocation, neLocation, centerLocation,
                            boundRadius, parent1Title, parent1Code, parent1Uuid,
                            parent2Title, parent2Code, parent2Uuid));
                    // The check runs after the add, so the row that reaches the limit is kept.
                    // With limit 3, rows 1 and 2 leave count at 1 and 2, then row 3 makes count +
                    // 1 equal 3 and the loop breaks with three regions. With limit 0 the loop
                    // never breaks and every row is read.
                    if (limit > 0 && count + 1 >= limit) {
                        break;
                    }
                    count++;
                } while (cursor.moveToNext());
            }
        } else {
            // A null cursor is logged and treated as an empty result instead of failing the load.
            Log.w(LOG_TAG, "Content resolver returned cursor null");
            regions = new ArrayList<>(0);
        }
        // The cursor is closed once, after its rows have been copied into RegionData objects,
        // since nothing else holds it.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // The input data travels with the list, so the receiver can tell which query and limit
        // produced it.
        final AListLoader.ListLoaderResult<RegionData, ARegionRecentSearchLoader.RegionRecentSearchLoaderInData> result =
                new AListLoader.ListLoaderResult<>(regions, getInData());
        Log.d(LOG_TAG, "Complete in the background");
        return result;
    }
}
