/*
 * Lists the RegionData items of a region search canister in a single recent section, drawing one
 * header row and one titled row per item. Section errors are turned off, so only header and data
 * rows are produced.
 */
package travel.opas.client.ui.region;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.tellevik.framework.data.adapter.ASectionsAdapter;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.region.search.RegionSearchCanister;

import travel.opas.client.R;

/**
 * Adapter of the region data
 */
public class RegionRecentAdapter extends ASectionsAdapter<RegionSearchCanister> {

    /**
     * Section ids
     */
    private final static int[] sSections = new int[]{
            R.integer.region_search_section_recent
    };

    /**
     * Errors in the section are not drawn as rows; only its header and items appear.
     */
    public RegionRecentAdapter(Context context) {
        super(context);
        showSectionErrors(false);
    }

    @Override
    protected int[] getSectionsIds() {
        // This single id is the only one the two switches below accept.
        return sSections;
    }

    @Override
    protected View getSectionHeaderView(LayoutInflater layoutInflater, int sectionId, View convertView) {
        // Inflate the view

        View view;
        // A recycled header view is reused as is, since only its title text changes.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.list_item_region_search_section_header, null);
        } else {
            view = convertView;
        }

        // Map the section to the label

        int labelResId;
        switch (sectionId) {
            case R.integer.region_search_section_recent:
                labelResId = R.string.region_search_section_recent;
                break;
            default:
                throw new IllegalArgumentException("Unknown section id " + sectionId);
        }

        // Initialize view

        TextView textView = (TextView) view.findViewById(android.R.id.title);
        textView.setText(labelResId);

        return view;
    }

    @Override
    protected View getSectionItemView(LayoutInflater layoutInflater, int sectionId, Object object, View convertView) {
        // Inflate the view

        View view;
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.list_item_region, null);
        } else {
            view = convertView;
        }

        // Map the section to the title text

        String title;
        switch (sectionId) {
            case R.integer.region_search_section_recent:
                RegionData data = (RegionData) object;

                String parent1Title = data.getParent1Title();
                // Without a first parent the bare title is shown; otherwise title Oslo with parent
                // Norway gives "Oslo, Norway".
                if (parent1Title == null) {
                    title = data.getTitle();
                } else {
                    StringBuilder sb;
                    sb = new StringBuilder(data.getTitle());
                    sb.append(", ");
                    sb.append(parent1Title);
                    title = sb.toString();
                }
                break;
            default:
                // Any section id outside sSections ends here.
                throw new IllegalArgumentException("Unknown section id " + sectionId);
        }

        // Initialize view

        TextView textView = (TextView) view.findViewById(android.R.id.title);
        textView.setText(title);

        return view;
    }

    @Override
    protected View getNoSectionItemView(LayoutInflater layoutInflater, Object object, View convertView) {
        // Items outside a section get no view from this adapter.
        return null;
    }

}
