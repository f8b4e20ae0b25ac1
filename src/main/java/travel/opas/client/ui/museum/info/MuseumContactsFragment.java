/*
 * Shows a museum's address line, website and phone number, plus a static map, and fills them in
 * when the museum canister owned by MuseumActivity reports an update. The canister listener is
 * registered and removed through the base class hooks. On an update without error, it stores the
 * museum and its language, fills the contact rows, and wires up the map and directions. The map
 * itself is built by the subclass through onCreateMapView, and only while setFragmentVisible(true)
 * is in effect; this happens either during an update or on a later visibility call once a museum
 * is known. One click listener serves every row, picks an action by view id, and logs instead of
 * crashing when no app handles the resulting intent.
 */
package travel.opas.client.ui.museum.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.tellevik.core2.v1_2.IContacts;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;

import travel.opas.client.R;
import travel.opas.client.ui.MuseumLocationMapActivity;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumFragment;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.Log;

public abstract class MuseumContactsFragment extends AMuseumFragment
{

    private static final String LOG_TAG = MuseumContactsFragment.class.getSimpleName();

    /**
     * mLanguage and mMtgObject come from the latest update without error and stay null until one
     * arrives; both are read by the click handler.
     */
    private String mLanguage;
    private IMTGObject mMtgObject;
    /**
     * This flag gates building the map; it is set only through setFragmentVisible.
     */
    private boolean mIsFragmentVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_museum_info_contacts, container, false);
    }

    @Override
    protected void addCanisterListeners()
    {
        mMuseumActivity.addMuseumCanisterListener(mMuseumCanisterListener);
    }

    @Override
    protected void removeCanisterListeners()
    {
        mMuseumActivity.removeMuseumCanisterListener(mMuseumCanisterListener);
    }

    /**
     * Each row is shown only when its value is non-empty. The directions button follows the
     * address line here, but its click listener is set by the canister update, and only when the
     * museum has a location.
     */
    private void fillContactsInfo(View v, IContacts contacts)
    {
        String website = contacts.getWebSite();
        String phoneNumber = contacts.getPhoneNumber();
        String addressFromFields = getAddressLine(contacts);

        TextView tvAddress = (TextView) v.findViewById(R.id.contacts_address);
        if (!TextUtils.isEmpty(addressFromFields))
        {
            v.findViewById(R.id.get_direction).setVisibility(View.VISIBLE);
            tvAddress.setText(addressFromFields);
        }
        else
        {
            v.findViewById(R.id.get_direction).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(website))
        {
            View websiteContainer = v.findViewById(R.id.website_service);
            TextView tvWebsite = (TextView) v.findViewById(R.id.website);
            tvWebsite.setText(website);
            // The tag holds the raw text, and the click handler turns it into a URL.
            websiteContainer.setTag(website);
            websiteContainer.setOnClickListener(mOnClickListener);
            v.findViewById(R.id.website_service).setVisibility(View.VISIBLE);
        }
        else
        {
            v.findViewById(R.id.website_service).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(phoneNumber))
        {
            View phoneContainer = v.findViewById(R.id.phone_service);
            TextView tvPhone = (TextView) v.findViewById(R.id.phone);
            tvPhone.setText(phoneNumber);
            phoneContainer.setTag(phoneNumber);

            // This dial intent is built only to check whether some app can handle it; the click
            // handler builds its own from the tag.
            Intent intentDial = new Intent(Intent.ACTION_DIAL);
            intentDial.setData(Uri.parse(String.format("tel:%s", phoneNumber)));

            // Phone row is clickable only if some app can handle the dial intent
            if (intentDial.resolveActivity(getActivity().getPackageManager()) != null)
            {
                phoneContainer.setOnClickListener(mOnClickListener);
                phoneContainer.setClickable(true);
            }
            else
            {
                phoneContainer.setOnClickListener(null);
                phoneContainer.setClickable(false);
            }

            v.findViewById(R.id.phone_service).setVisibility(View.VISIBLE);
        }
        else
        {
            v.findViewById(R.id.phone_service).setVisibility(View.GONE);
        }
    }

    /**
     * Non-empty parts are joined with ", " in the order address, city, state, country, post code.
     * For example, "1 Main St", "Oslo", country "NO" and "0150" give "1 Main St, Oslo, Norway"
     * followed by ", 0150" when the default locale is English.
     */
    private String getAddressLine(IContacts contacts)
    {
        StringBuilder sb = new StringBuilder();
        String addressFromContact = contacts.getAddress();
        String city = contacts.getCity();
        String state = contacts.getState();
        String country = contacts.getCountry();
        String postCode = contacts.getPostCode();
        String countryFull;

        if (!TextUtils.isEmpty(addressFromContact))
        {
            sb.append(addressFromContact);
        }
        if (!TextUtils.isEmpty(city))
        {
            sb.append(", ").append(city);
        }
        if (!TextUtils.isEmpty(state))
        {
            sb.append(", ").append(state);
        }
        if (!TextUtils.isEmpty(country))
        {
            // The country field is taken as a region code and named in the device's default
            // locale, not in the museum language.
            Locale locale = new Locale("", country);
            countryFull = locale.getDisplayCountry();
            if (!TextUtils.isEmpty(countryFull))
            {
                sb.append(", ").append(countryFull);
            }
        }
        if (!TextUtils.isEmpty(postCode))
        {
            sb.append(", ").append(postCode);
        }

        return sb.toString();
    }

    /**
     * The host calls this to report visibility. On true, the map is built only if a museum with a
     * location has already arrived and the view exists; false only clears the flag and leaves any
     * existing map in place.
     */
    public void setFragmentVisible(boolean isFragmentVisible)
    {
        mIsFragmentVisible = isFragmentVisible;
        if(mIsFragmentVisible)
        {
            if ((mMtgObject != null) &&
                    (mMtgObject.getLocation() != null))
            {
                final View v = getView();
                if (v!= null)
                {
                    onCreateMapView(getLayoutInflater(null), v, null, mMtgObject.getLocation());
                    // bringToFront moves the static map above its sibling views so it receives the
                    // click.
                    v.findViewById(R.id.static_map).bringToFront();
                    v.findViewById(R.id.static_map).setOnClickListener(mOnClickListener);
                }
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // For directions the intent stays null, because DirectionsUtils starts its own screen.
            Intent intent = null;
            switch (v.getId())
            {
                case R.id.get_direction:
                    Log.v(LOG_TAG, "onGetDirectionClick()");
                    DirectionsUtils.showDirections(getActivity(),mMtgObject.getLocation());
                    break;
                case R.id.website_service:
                    Log.v(LOG_TAG, "onWebSiteClick()");
                    String url = (String) v.getTag();
                    if ((url.startsWith("http://") == false) && (url.startsWith("https://") == false))
                    {
                        url = String.format("http://%s", url);
                    }

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    break;
                case R.id.phone_service:
                    Log.v(LOG_TAG, "onPhoneClick()");
                    String phoneNumber = (String) v.getTag();
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(String.format("tel:%s", phoneNumber)));
                    break;
                case R.id.static_map:
                    Log.v(LOG_TAG, "onMapClick()");
                    // MuseumLocationMapActivity receives the whole museum object and its language,
                    // not just the location.
                    intent = MuseumLocationMapActivity.getLaunchIntent(getActivity(), mMtgObject, mLanguage);
            }

            if (intent != null)
            {
                // A missing handler, such as having no browser or dialer, is only logged.
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    Log.w(LOG_TAG, "unable to start activity intent = %s", intent.toString());
                }
            }
        }
    };

    /**
     * The subclass builds the map inside the fragment's root view v for the given location; both
     * call sites here pass a null savedInstanceState.
     */
    protected abstract void onCreateMapView(LayoutInflater layoutInflater, View v, Bundle savedInstanceState, ILocation location);

    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false)
    {
        @Override
        public void onAttachedToCanister(ICanister canister)
        {
            mToken = 0L;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras)
        {
            super.onCanisterUpdated(canister, token, fetchExtras);
            // An update can arrive while the fragment is detached from MuseumActivity, and then
            // the view is left unchanged.
            if (mMuseumActivity == null)
            {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }
            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;
            // On error nothing is updated, so the previous museum and its views stay as they were.
            if (museumCanister.getError() == null)
            {
                mMtgObject = museumCanister.getMuseum();
                mLanguage = museumCanister.getMuseumLanguage();

                if (mMtgObject != null)
                {
                    View v = getView();
                    IContacts contacts = mMtgObject.getContacts();
                    if (contacts != null)
                    {
                        fillContactsInfo(v, contacts);
                    }
                    else
                    {
                        Log.w(LOG_TAG, "unable to fill view, contacts is null");
                    }
                    // With a location, the directions click is always wired, but the map is built
                    // only while visible. Without a location, the map container and the directions
                    // button are hidden, which overrides the visibility that fillContactsInfo set
                    // from the address.
                    if (mMtgObject.getLocation() != null)
                    {
                        if(mIsFragmentVisible)
                        {
                            onCreateMapView(getLayoutInflater(null), v, null, mMtgObject.getLocation());
                            v.findViewById(R.id.static_map).bringToFront();
                            v.findViewById(R.id.static_map).setOnClickListener(mOnClickListener);
                        }
                        v.findViewById(R.id.get_direction).setOnClickListener(mOnClickListener);
                    }
                    else
                    {
                        v.findViewById(R.id.static_map_container).setVisibility(View.GONE);
                        v.findViewById(R.id.get_direction).setVisibility(View.GONE);
                    }
                }
            }
        }
    };
}
