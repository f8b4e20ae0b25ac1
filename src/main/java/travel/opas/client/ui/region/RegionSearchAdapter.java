/*
 * Renders region search results in two sections, server objects and geocoded addresses, with
 * section headers hidden and an extra row type for failed loads. getItemViewType gives data
 * positions holding an AsyncResult.Error a third view type, so error rows and data rows are kept
 * apart when recycled. getSectionItemView builds either an error layout with buttons or a titled
 * data row. The error buttons call the notify methods, which forward to a
 * RegionSearchAdapterListener; onDestroy detaches the last such buttons and the listener.
 */
package travel.opas.client.ui.region;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.adapter.ASectionsAdapter;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.data.region.search.RegionSearchCanister;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.task.AsyncResult;

import travel.opas.client.R;
import travel.opas.client.util.AddressUtils;
import travel.opas.client.util.IMTGObjectUtils;

/**
 * Adapter of the region server response
 */
@SuppressLint("InflateParams")
public class RegionSearchAdapter extends ASectionsAdapter<RegionSearchCanister> {

    /**
     * Host callbacks for the buttons of error rows; each receives this adapter.
     */
    public interface RegionSearchAdapterListener {
        void onRegionSearchAdapterRefresh(RegionSearchAdapter adapter);

        void onRegionSearchAdapterOpenWirelessSettings(RegionSearchAdapter adapter);

        void onRegionSearchAdapterSendFeedback(RegionSearchAdapter adapter);
    }

    /**
     * Section ids of the search results
     */
    private final static int[] sSections = new int[]{
            R.integer.region_search_section_server,
            R.integer.region_search_section_geocoding
    };

    /**
     * Buttons of the most recently built error row, kept so onDestroy can detach their click
     * listeners.
     */
    private TextView mRefreshButton;
    private TextView mOpenWirelessSettingsButton;
    private TextView mSendFeedbackButton;
    private RegionSearchAdapterListener mListener;

    public RegionSearchAdapter(Context context) {
        super(context);
        // Both sections show their items with no header rows.
        showSectionHeaders(false);
    }

    /**
     * One more view type than the base, so error rows can use type 2.
     */
    @Override
    public int getViewTypeCount() {
        // Inherit data + add view type for errors
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only positions of type 1 from the base adapter are checked; an AsyncResult.Error there
        // becomes type 2, the slot the extra count above makes room for.
        int viewType = super.getItemViewType(position);
        // Data items holding an error get their own view type
        if (viewType == 1) {
            if (getSectionObject(position).second instanceof AsyncResult.Error) {
                viewType = 2;
            }
        }
        return viewType;
    }

    @Override
    protected int[] getSectionsIds() {
        return sSections;
    }

    @Override
    protected View getSectionHeaderView(LayoutInflater inflater, int sectionId, View convertView) {
        // Inflate the view

        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_region_search_section_header, null);
        } else {
            view = convertView;
        }

        // Map the section to the label

        int labelResId;
        // Recent is mapped too, though it is not in sSections here.
        switch (sectionId) {

            case R.integer.region_search_section_server:
                labelResId = R.string.region_search_section_server;
                break;
            case R.integer.region_search_section_geocoding:
                labelResId = R.string.region_search_section_geocoding;
                break;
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

    @SuppressLint("InflateParams")
    @Override
    protected View getSectionItemView(LayoutInflater inflater, int sectionId, Object object, View convertView) {
        // Inflate the view

        View view;
        // Error rows always get a freshly inflated layout; convertView is never returned for them.
        if (object instanceof MTGObjectExError) {
            TankerError tankerError = ((MTGObjectExError) object).getTankerError();
            // Without a TankerError the code defaults to 7, which lands in the fallback layout.
            int errCode = 7;
            if (tankerError != null) {
                errCode = tankerError.getErrorCode();
            }

            // Inflate the layout

            switch (errCode) {

                case 1: // No connection error
                    // Code 1 offers wireless settings and refresh buttons; each click goes through
                    // a notify method to the listener.
                    view = mLayoutInflater.inflate(R.layout.fragment_explore_error_no_connection, null);
                    mOpenWirelessSettingsButton = (TextView) view.findViewById(R.id.open_wireless_settings_button);
                    mOpenWirelessSettingsButton.setOnClickListener(new OpenWirelessSettingsListener());
                    mRefreshButton = (TextView) view.findViewById(R.id.refresh_button);
                    mRefreshButton.setOnClickListener(new RefreshClickListener());
                    break;

                default: // Fallback , all other errors
                    // Any other code, including the default 7, shows refresh and send-feedback
                    // buttons.
                    view = mLayoutInflater.inflate(R.layout.fragment_explore_error_unexpected, null);

                    mRefreshButton = (TextView) view.findViewById(R.id.refresh_button);
                    mRefreshButton.setOnClickListener(new RefreshClickListener());

                    mSendFeedbackButton = (TextView) view.findViewById(R.id.send_feedback_button);
                    mSendFeedbackButton.setOnClickListener(new SendFeedbackClickListener());

                    break;
            }

            // Disable the old button listeners if available

            if (convertView != null) {
                // The discarded convertView's buttons are cleared so a row that is no longer shown
                // cannot still call the listener.
                View btn;

                btn = convertView.findViewById(R.id.refresh_button);
                if (btn != null) btn.setOnClickListener(null);

                btn = convertView.findViewById(R.id.send_feedback_button);
                if (btn != null) btn.setOnClickListener(null);

                btn = convertView.findViewById(R.id.open_wireless_settings_button);
                if (btn != null) btn.setOnClickListener(null);
            }

        } else {

            // Use the convert view if possible and create new one overwise

            if (convertView != null && "data_view_tag".equals(convertView.getTag())) {
                // Only views tagged as data rows are reused, so an error layout passed in as
                // convertView is replaced by a new list_item_region.
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.list_item_region, null);

                // Mark the view to check reusability

                view.setTag("data_view_tag");
            }

            // Map the section to the title text

            String title;
            switch (sectionId) {

                case R.integer.region_search_section_server:
                    IMTGObject mtgObject = (IMTGObject) object;
                    // The row needs a content to take its title from; an object without one cannot
                    // be labelled.
                    IContent content = IMTGObjectUtils.findBestContent(mtgObject, view.getContext(),true);
                    if (content == null) {
                        throw new RuntimeException("onListItemClick failed since an object doesn't contain the ");
                    }

                    ILocation location = mtgObject.getLocation();
                    // Without a location or country code the row shows the bare content title.
                    String countryCode = location != null ? location.getCountryCode() : null;
                    if (countryCode == null) {
                        title = content.getTitle();
                        break;
                    }
                    // getDisplayCountry() names the country in the default display locale; for
                    // example code FR under an English default gives "Paris, France". A null
                    // content language becomes an empty one here.
                    String country = new Locale(content.getLanguage() == null ? "" : content.getLanguage(), countryCode).getDisplayCountry();

                    // Fall back to the country name without the content language

                    if (country == null || country.isEmpty()) {
                        country = new Locale("", countryCode).getDisplayCountry();
                    }

                    // Try to check the content

                    if (country == null || country.isEmpty()) {
                        // When no country name is found even then, only the content title is
                        // shown.
                        title = content.getTitle();
                    } else {
                        StringBuilder sb = new StringBuilder(content.getTitle());
                        sb.append(", ");
                        sb.append(country);
                        title = sb.toString();
                    }
                    break;
                case R.integer.region_search_section_geocoding:
                    Address address = (Address) object;
                    // Geocoded rows take their whole text from AddressUtils.
                    title = AddressUtils.toString(address);
                    break;
                case R.integer.region_search_section_recent:
                    // Recent rows use the same "title, parent" rule as RegionRecentAdapter.
                    final RegionData regionDataRecent = (RegionData) object;

                    String parent1Title = regionDataRecent.getParent1Title();
                    if (parent1Title == null) {
                        title = regionDataRecent.getTitle();
                    } else {
                        StringBuilder sb;
                        sb = new StringBuilder(regionDataRecent.getTitle());
                        sb.append(", ");
                        sb.append(parent1Title);
                        title = sb.toString();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown section id " + sectionId);
            }

            // Initialize view

            TextView textView = (TextView) view.findViewById(android.R.id.title);
            textView.setText(title);

        }

        return view;
    }

    /**
     * Detaches the click listeners of the last error row and drops the host listener, so later
     * clicks reach nothing; meant for when the list is torn down.
     */
    public void onDestroy() {
        if (mRefreshButton != null) {
            mRefreshButton.setOnClickListener(null);
            mRefreshButton = null;
        }
        if (mOpenWirelessSettingsButton != null) {
            mOpenWirelessSettingsButton.setOnClickListener(null);
            mOpenWirelessSettingsButton = null;
        }
        if (mSendFeedbackButton != null) {
            mSendFeedbackButton.setOnClickListener(null);
            mSendFeedbackButton = null;
        }

        mListener = null;
    }

    public void setListener(RegionSearchAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Each notify method does nothing when no listener is set, for example after onDestroy.
     */
    public void notifyOnRefresh() {
        if (mListener != null) {
            mListener.onRegionSearchAdapterRefresh(this);
        }
    }

    public void notifyOnWirelessSettings() {
        if (mListener != null) {
            mListener.onRegionSearchAdapterOpenWirelessSettings(this);
        }
    }

    public void notifyOnSendFeedback() {
        if (mListener != null) {
            mListener.onRegionSearchAdapterSendFeedback(this);
        }
    }


    @Override
    protected View getNoSectionItemView(LayoutInflater layoutInflater, Object object, View convertView) {
        // Items outside a section get no view from this adapter.
        return null;
    }

    /**
     * The three click listeners are inner classes, so at click time they reach whatever mListener
     * the adapter holds then.
     */
    private class OpenWirelessSettingsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            notifyOnWirelessSettings();
        }
    }

    private class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            notifyOnRefresh();
        }
    }

    private class SendFeedbackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            notifyOnSendFeedback();
        }
    }
}
