package com.galvanor.muslimakundaligi.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the device's location: a recent last known fix if there is one, else one fresh update.
 * The listener is called once, on the main thread.
 */
public class LocationHelper {
	// A last known fix younger than this is used as it is
	private static final long RECENT_FIX_AGE = 60 * 60 * 1000;
	// How long to wait for a fresh fix
	private static final long FIX_TIMEOUT = 60 * 1000;

	private Context mContext;
	private LocationListener mListener;
	private LocationManager mLocationManager;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mFinished;

	public interface LocationListener {
		void onFoundLocation(Location location);

		void onUnableToFindLocation(Exception exception);
	}

	public LocationHelper(Context context, LocationListener listener) {
		mContext = context;
		mListener = listener;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private android.location.LocationListener mUpdateListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			finish(location, null);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			finish(null, new Exception("No location fix"));
		}
	};

	public void startRetrievingLocation() {
		try {
			if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				throw new SecurityException("No location permission");
			List<String> providers = new ArrayList<>(mLocationManager.getProviders(true));
			providers.remove(LocationManager.PASSIVE_PROVIDER);
			if (providers.isEmpty()) {
				finish(null, new Exception("No location provider"));
				return;
			}
			Location best = null;
			for (String provider : providers) {
				Location location = mLocationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			}
			if (best != null && System.currentTimeMillis() - best.getTime() < RECENT_FIX_AGE) {
				finish(best, null);
				return;
			}
			// Shahar aniqligi yetarli, shuning uchun tezroq javob beradigan tarmoq afzal
			String provider = providers.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : providers.get(0);
			mLocationManager.requestLocationUpdates(provider, 0, 0, mUpdateListener, Looper.getMainLooper());
			mHandler.postDelayed(mTimeout, FIX_TIMEOUT);
		} catch (SecurityException e) {
			finish(null, e);
		}
	}

	private void finish(Location location, Exception exception) {
		if (mFinished)
			return;
		mFinished = true;
		mHandler.removeCallbacks(mTimeout);
		try {
			mLocationManager.removeUpdates(mUpdateListener);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (location != null)
			mListener.onFoundLocation(location);
		else
			mListener.onUnableToFindLocation(exception);
	}

	/**
	 * The address at the location in the given language, or null when nothing is found.
	 */
	public static Address getReverseGeocodedAddress(Context context, Location location, Locale locale) {
		return new MyGeoCoder().getLocationInfo(context, location.getLatitude(), location.getLongitude(), locale);
	}

	/**
	 * The locality, else the nearest larger area that is named, else null.
	 */
	public static String getReverseGeocodedApproxArea(Address address) {
		if (!TextUtils.isEmpty(address.getLocality()))
			return address.getLocality();
		if (!TextUtils.isEmpty(address.getSubAdminArea()))
			return address.getSubAdminArea();
		if (!TextUtils.isEmpty(address.getAdminArea()))
			return address.getAdminArea();
		return null;
	}

	/**
	 * "city, country", leaving out what is missing.
	 */
	public static String getCityAndCountry(String city, String country) {
		if (TextUtils.isEmpty(city))
			return TextUtils.isEmpty(country) ? "" : country;
		return TextUtils.isEmpty(country) ? city : city + ", " + country;
	}
}
