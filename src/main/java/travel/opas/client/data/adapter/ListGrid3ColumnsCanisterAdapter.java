/*
 * Builds the three-column grid list adapter by handing the base ListGridCanisterAdapter the list
 * view, the item adapter, the item layout and the three row ids from the three-column layout.
 */
package travel.opas.client.data.adapter;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.tellevik.framework.data.adapter.ListGridCanisterAdapter;

import travel.opas.client.R;

public class ListGrid3ColumnsCanisterAdapter extends ListGridCanisterAdapter {
    private static final int[] ROW_IDS = new int[]{R.id.list_grid_3_columns_row_1, R.id.list_grid_3_columns_row_2, R.id.list_grid_3_columns_row_3};

    public ListGrid3ColumnsCanisterAdapter(ListView listView, int itemLayoutId, ListAdapter canisterAdapter) {
        // The base constructor takes the item adapter before the item layout id.
        super(listView, canisterAdapter, itemLayoutId, ROW_IDS);
    }
}
