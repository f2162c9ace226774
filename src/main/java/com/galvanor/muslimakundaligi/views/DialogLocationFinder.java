/*
 * Builds and shows a dialog where the user picks a place and its time zone, then reports any
 * changes to a listener. The constructor fills a spinner adapter with one row per zone ID from
 * TimeZone.getAvailableIDs(), adds the caller's zone if it is missing, and sorts the rows by
 * whole-hour raw offset. show() inflates the layout and prefills it from the caller's values. It
 * then wires three ways to set a place: picking an autocomplete suggestion, pressing the locate
 * button, or typing coordinates. Each path writes mNewAddress and mNewTimeZone, and the positive
 * button checks them against what is shown before calling the listener.
 */
package com.galvanor.muslimakundaligi.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.controllers.LocationHelper;
import com.galvanor.muslimakundaligi.controllers.MyGeoCoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.galvanor.muslimakundaligi.MyApp.HOUR;
import static com.galvanor.muslimakundaligi.MyApp.getLanguage;
import static com.galvanor.muslimakundaligi.controllers.LocationHelper.getCityAndCountry;
import static com.galvanor.muslimakundaligi.controllers.LocationHelper.getReverseGeocodedAddress;
import static com.galvanor.muslimakundaligi.controllers.LocationHelper.getReverseGeocodedApproxArea;

public class DialogLocationFinder {

    ImageButton mAutoLocateButton;
    EditText mKenglik;
    EditText mUzunlik;
    AutoCompleteTextView mShaharView;
    Spinner mVaqtMintaqasiView;

    Context mContext;
    /**
     * mAddress and mTimeZone hold the caller's starting values and are only read after
     * construction; mNewAddress and mNewTimeZone stay null until this dialog derives a new place
     * or zone, and only non-null ones reach the listener.
     */
    Address mAddress, mNewAddress;
    TimeZone mTimeZone, mNewTimeZone;
    OnLocationAcceptListener mListener;

    /**
     * The adapter receives the rows of timeZoneList in the same sorted order, so an index found in
     * the list is also the spinner position passed to setSelection; the rows are shared objects,
     * so setOffset on a list row changes the text the spinner shows.
     */
    ArrayAdapter<TimeZoneRow> timeZoneAdapter;
    ArrayList<TimeZoneRow> timeZoneList;


    public DialogLocationFinder(Context context,
                                Address currAddress,
                                TimeZone curTimeZone,
                                OnLocationAcceptListener listener) {
        mContext = context;
        mAddress = currAddress;
        mTimeZone = curTimeZone;
        mListener = listener;

        //Initialize timeZoneAdapter
        timeZoneAdapter = new ArrayAdapter<TimeZoneRow>(mContext, android.R.layout.simple_spinner_item);
        timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] TZ = TimeZone.getAvailableIDs();
        timeZoneList = new ArrayList<>();
        List<String> addedList = new ArrayList<>();
        // Offsets are the raw offset divided by HOUR with integer division, so any remainder below
        // HOUR is dropped from the shown number.
        for (int i = 0; i < TZ.length; i++) {
            TimeZone tz = TimeZone.getTimeZone(TZ[i]);
            TimeZoneRow row = new TimeZoneRow(tz.getID());
            row.setDisplayName(tz.getDisplayName());
            row.setOffset(tz.getRawOffset() / HOUR);
            timeZoneList.add(row);
            addedList.add(tz.getDisplayName());
        }
        // The lookup works by ID alone because TimeZoneRow.equals compares only id; mTimeZone is
        // dereferenced here, so the constructor needs a non-null zone.
        if (timeZoneList.indexOf(new TimeZoneRow(mTimeZone.getID())) == -1) {
            TimeZoneRow row = new TimeZoneRow(mTimeZone.getID());
            row.setDisplayName(mTimeZone.getDisplayName());
            row.setOffset(mTimeZone.getRawOffset() / HOUR);
            timeZoneList.add(row);
        }
        // Collections.sort is stable, so rows with equal offsets keep the order of
        // getAvailableIDs, and an added caller zone lands last in its offset group.
        Collections.sort(timeZoneList, new TimeZoneComparator());
        for (int i = 0; i < timeZoneList.size(); i++) {
            timeZoneAdapter.add(timeZoneList.get(i));
        }
    }

    /**
     * Each call inflates a fresh layout and rebinds the view fields, so the listeners below act on
     * the views of the latest dialog.
     */
    public void show() {

        View view = LayoutInflater
                .from(mContext)
                .inflate(R.layout.dialog_location_finder, null);


        mShaharView = (AutoCompleteTextView) view.findViewById(R.id.shahar);

        mVaqtMintaqasiView = (Spinner) view.findViewById(R.id.vaqt_mintaqasi);
        mVaqtMintaqasiView.setAdapter(timeZoneAdapter);

        mAutoLocateButton = (ImageButton) view.findViewById(R.id.find_location);
        mKenglik = (EditText) view.findViewById(R.id.kenglik);
        mUzunlik = (EditText) view.findViewById(R.id.uzunlik);

        // Coordinates are written with String.valueOf, and Double.valueOf parses that text back to
        // the same double, so an untouched field is seen as unchanged by the positive button.
        if (mAddress != null) {
            mShaharView.setText(getCityAndCountry(getReverseGeocodedApproxArea(mAddress), mAddress.getCountryName()));
            mKenglik.setText(String.valueOf(mAddress.getLatitude()));
            mUzunlik.setText(String.valueOf(mAddress.getLongitude()));
        }
        if (mTimeZone != null) {
            // The caller's zone row is found by ID, its offset refreshed from mTimeZone, and its
            // index selected in the spinner.
            TimeZoneRow timeZoneRow = timeZoneList.get(timeZoneList.indexOf(new TimeZoneRow(mTimeZone.getID())));
            timeZoneRow.setOffset(mTimeZone.getRawOffset() / HOUR);

            mVaqtMintaqasiView.setSelection(timeZoneList.indexOf(new TimeZoneRow(mTimeZone.getID())));
        }
        // The adapter fetches its suggestions through its Filter as text is typed.
        final CityAutoCompleteAdapter cityAdapter = new CityAutoCompleteAdapter(mContext, android.R.layout.simple_dropdown_item_1line);
        mShaharView.setAdapter(cityAdapter);
        mShaharView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen suggestion's reference is resolved to an address in the app language,
                // and the coordinate fields and city text are filled from it.
                MyGeoCoder.CityRef cityRef = cityAdapter.getItem(position);
                MyGeoCoder geoCoder = new MyGeoCoder();
                mNewAddress = geoCoder.getLocationByCityRef(cityRef.ref, new Locale(getLanguage()));
                if (mNewAddress != null) {
                    mKenglik.setText(String.valueOf(mNewAddress.getLatitude()));
                    mUzunlik.setText(String.valueOf(mNewAddress.getLongitude()));
                    mShaharView.setText(String.valueOf(getCityAndCountry(getReverseGeocodedApproxArea(mNewAddress), mNewAddress.getCountryName())));
                } else {

                    // When the city lookup returns nothing, an address is built from the typed
                    // text and whatever coordinates are already in the fields. If the fields do
                    // not parse, no new place is taken.
                    mNewAddress = new Address(new Locale(getLanguage()));
                    mNewAddress.setLocality(mShaharView.getText().toString());
                    try {
                        mNewAddress.setLatitude(Double.valueOf((mKenglik.getText().toString())));
                        mNewAddress.setLongitude(Double.valueOf((mUzunlik.getText().toString())));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mNewAddress = null;
                        return;
                    }
                }
                // The zone for the new coordinates comes from MyGeoCoder; its row is found by ID,
                // its offset refreshed, and the spinner moved to it, which is the selection the
                // positive button later compares.
                mNewTimeZone = geoCoder.getTimeZoneOfLocation(mNewAddress.getLatitude(), mNewAddress.getLongitude());
                TimeZoneRow timeZoneRow = timeZoneList.get(timeZoneList.indexOf(new TimeZoneRow(mNewTimeZone.getID())));
                timeZoneRow.setOffset(mNewTimeZone.getRawOffset() / HOUR);
                mVaqtMintaqasiView.setSelection(timeZoneList.indexOf(new TimeZoneRow(mNewTimeZone.getID())));

            }
        });
        // LocationHelper reports a fix through onFoundLocation, which fills the fields, names the
        // place by reverse geocoding, and selects the zone for the fix.
        mAutoLocateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationHelper locationHelper = new LocationHelper(mContext, new LocationHelper.LocationListener() {
                    @Override
                    public void onFoundLocation(Location location) {
                        mKenglik.setText(String.valueOf((location.getLatitude())));
                        mUzunlik.setText(String.valueOf((location.getLongitude())));

                        mNewAddress = getReverseGeocodedAddress(mContext, location,new Locale(getLanguage()));
                        if (mNewAddress == null) {
                            mNewAddress = new Address(new Locale(getLanguage()));
                            mNewAddress.setLatitude(location.getLatitude());
                            mNewAddress.setLongitude(location.getLongitude());
                        }
                        else {
                            mNewAddress.setLatitude(location.getLatitude());
                            mNewAddress.setLongitude(location.getLongitude());
                        }

                        mShaharView.setText(String.valueOf(getCityAndCountry(getReverseGeocodedApproxArea(mNewAddress), mNewAddress.getCountryName())));
                        MyGeoCoder geoCoder = new MyGeoCoder();
                        // These zone steps repeat the ones used after a suggestion is picked.
                        mNewTimeZone = geoCoder.getTimeZoneOfLocation(mNewAddress.getLatitude(), mNewAddress.getLongitude());
                        TimeZoneRow timeZoneRow = timeZoneList.get(timeZoneList.indexOf(new TimeZoneRow(mNewTimeZone.getID())));
                        timeZoneRow.setOffset(mNewTimeZone.getRawOffset() / HOUR);
                        mVaqtMintaqasiView.setSelection(timeZoneList.indexOf(new TimeZoneRow(mNewTimeZone.getID())));
                    }

                    @Override
                    public void onUnableToFindLocation(Exception exception) {

                    }

                });
                locationHelper.startRetrievingLocation();
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.joyniAniqlash))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Coordinates typed by hand make a place of the typed text, as a city that
                        // isn't found does, and a zone picked in the list replaces the zone shown.
                        Address shown = mNewAddress != null ? mNewAddress : mAddress;
                        // Example: shown place at 41.3, 69.2 and the latitude field edited to
                        // 41.31 makes lat differ, so a new address with the typed city text and
                        // 41.31, 69.2 replaces mNewAddress; a field that does not parse leaves
                        // mNewAddress as it was.
                        try {
                            double lat = Double.valueOf(mKenglik.getText().toString());
                            double lng = Double.valueOf(mUzunlik.getText().toString());
                            if (shown == null || lat != shown.getLatitude() || lng != shown.getLongitude()) {
                                mNewAddress = new Address(new Locale(getLanguage()));
                                mNewAddress.setLocality(mShaharView.getText().toString());
                                mNewAddress.setLatitude(lat);
                                mNewAddress.setLongitude(lng);
                            }
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        // Example: a city pick set the zone and the spinner still shows that row,
                        // so the IDs match and nothing changes; choosing another row makes
                        // mNewTimeZone the zone of that row's ID.
                        TimeZone shownZone = mNewTimeZone != null ? mNewTimeZone : mTimeZone;
                        TimeZoneRow zoneRow = (TimeZoneRow) mVaqtMintaqasiView.getSelectedItem();
                        if (zoneRow != null && (shownZone == null || !zoneRow.getId().equals(shownZone.getID())))
                            mNewTimeZone = TimeZone.getTimeZone(zoneRow.getId());
                        // Values are null unless a city was picked, a location was found, or a
                        // field was changed in this dialog. In that case the listener is not called
                        // and the caller keeps its old values.
                        if (mNewAddress != null) {
                            // A place with no area name, such as one built from a bare fix, takes
                            // the city field text as its locality before it is reported.
                            if (getReverseGeocodedApproxArea(mNewAddress) == null) // if address retrieved from gps record is with no name
                                mNewAddress.setLocality(mShaharView.getText().toString());
                            // Address and zone are reported on their own, address first, so either
                            // may arrive without the other.
                            mListener.OnAcceptAdress(mNewAddress);
                        }
                        if (mNewTimeZone != null) {
                            mListener.OnAcceptTimeZone(mNewTimeZone);
                        }
                    }
                })
                .setNegativeButton(R.string.bekorQil, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        // The inflated layout is set with zero spacing after create() and before show().
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();

    }


    /**
     * Orders rows by offset ascending, returning 0 for equal offsets; for example offsets -5, 0
     * and 3 sort in that order.
     */
    private class TimeZoneComparator implements java.util.Comparator<TimeZoneRow> {

        @Override
        public int compare(TimeZoneRow lhs, TimeZoneRow rhs) {
            return (lhs.offset > (rhs.offset)) ? 1 : (lhs.offset == (rhs.offset)) ? 0 : -1;
        }
    }


    /**
     * One spinner entry; its identity is id alone, so new TimeZoneRow(id) serves as a search key
     * for indexOf.
     */
    private class TimeZoneRow {
        private String id;
        private String displayName;
        private int offset;

        public TimeZoneRow(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getOffset() {
            return offset;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        @Override
        public String toString() {
            // For display name Central European Time and offset 1 the spinner shows "Central
            // European Time (GMT 1)"; a negative offset keeps its sign, as in "(GMT -5)".
            return String.valueOf(displayName)
                    .concat(" (GMT " + offset + ")");
        }

        @Override
        public boolean equals(Object that) {
            // True for the same object or another TimeZoneRow with an equal id; display name and
            // offset are ignored.
            return this == that ? true : (that instanceof TimeZoneRow) ? this.id.equals(((TimeZoneRow) that).id) : false;
        }
    }

    /**
     * Keeps suggestions in mData rather than in ArrayAdapter's own storage, so getCount and
     * getItem read mData, which only publishResults replaces.
     */
    public class CityAutoCompleteAdapter extends ArrayAdapter<MyGeoCoder.CityRef> implements Filterable {
        private List<MyGeoCoder.CityRef> mData = new ArrayList<>();

        public CityAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public MyGeoCoder.CityRef getItem(int index) {
            return mData.get(index);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint returns results with no values and a count of 0, so no
                    // lookup is made.
                    if (constraint != null) {
                        MyGeoCoder geoCoder = new MyGeoCoder();
                        // Filled here, on the filter's thread; the list shown changes only in
                        // publishResults, on the main thread.
                        List<MyGeoCoder.CityRef> found = new ArrayList<>();
                        try {
                            found = geoCoder.autoCompleteCitiesByName(constraint.toString());
                        } catch (Exception e) {
                            Log.e("myException", String.valueOf(e));
                        }
                        // Now assign the values and count to the FilterResults object
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // A result without values keeps the previous mData; a count of 0 invalidates
                    // the data set, and any larger count refreshes the dropdown.
                    if (results != null && results.values != null)
                        mData = (List<MyGeoCoder.CityRef>) results.values;
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }

    /**
     * Called from the positive button only, with each method called at most once per press.
     */
    public interface OnLocationAcceptListener {
        void OnAcceptAdress(Address address);

        void OnAcceptTimeZone(TimeZone timeZone);
    }

}
