/*
 * Turns coordinates or a place reference into an Android Address, finds a location's time zone,
 * and suggests city names as the user types. Reverse lookups use the platform Geocoder when it is
 * present and fall back to Google Maps web APIs. Lookups that go through an AsyncTask still call
 * get() on it, so the caller blocks until the result is ready. Most failures are printed or logged
 * instead of thrown, and the caller gets null, an empty list or the device's default zone.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.galvanor.muslimakundaligi.MyApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGeoCoder {
	private String TAG = "MyGeoCoder";
	/**
	 * Sent with the Places and Time Zone requests; the reverse-geocoding request in fetchFromApi
	 * does not include it.
	 */
	private static String MY_API_KEY = "YOUR_API_KEY";

	// Uses the platform geocoder and falls back to the web geocoding API
	// when it gives no result or no locality.
	public Address getLocationInfo(Context ctx, double latitude, double longitude, Locale locale) {
		Address address = null;
		Geocoder geocoder = new Geocoder(ctx, locale);
		if (Geocoder.isPresent()) {
			try {
				// Asks for at most one result, so any size other than one, including an empty
				// list, falls through to the web lookup.
				List<Address> addList = geocoder.getFromLocation(latitude, longitude, 1);
				if (addList.size() == 1) {
					address = addList.get(0);
					// The web result replaces the platform one even if the web result is null.
					if (address.getLocality() == null) {
						address = getLocationInfoFromWeb(latitude, longitude, locale);
					}
				} else {
					address = getLocationInfoFromWeb(latitude, longitude, locale);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Only an IOException with exactly this message triggers the web fallback; any
				// other I/O error returns null.
				if (e.getMessage().equals("Service not Available")) {
					address = getLocationInfoFromWeb(latitude, longitude, locale);
				}
			}
		} else if (UmumiyFunksiyalar.isNetworkAvailable(ctx)) {
			address = getLocationInfoFromWeb(latitude, longitude, locale);
		}
		return address;
	}

	private Address getLocationInfoFromWeb(double latitude, double longitude, Locale locale) {
		Address address = null;
		try {
			// get() waits for the background task to finish; an interruption or a failed task
			// leaves the result null.
			address = new GeoCoderTask().execute(latitude, longitude, locale).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return address;
	}

	public TimeZone getTimeZoneOfLocation(double latitude, double longtitude) {
		TimeZone res = null;
		try {
			// Only the coordinates are read later; the provider name has no effect.
			Location location = new Location("Curren location");
			location.setLatitude(latitude);
			location.setLongitude(longtitude);
			res = new TimeZoneTask().execute(location).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return res;
	}

	public List<CityRef> autoCompleteCitiesByName(String input) {
		List<CityRef> resultList = new ArrayList<CityRef>();

		try {
			// Encodes spaces and non-ASCII letters for the query string; if encoding fails, the
			// raw input is used.
			input = URLEncoder.encode(input, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?"
				+ "input=" + input + "&sensor=false&types=(cities)&" + "key="
				+ MY_API_KEY + "&language=" + MyApp.getLanguage();

		String jsonString = UmumiyFunksiyalar.getUrlContents(url);

		try {
			JSONObject response = new JSONObject(jsonString);
			String status = response.get("status").toString();
			// Any status other than OK, or JSON that fails to parse in the catch below, gives an
			// empty list.
			if (status.equals("OK")) {
				JSONArray predictions = response.getJSONArray("predictions");
				for (int i = 0; i < predictions.length(); i++) {
					JSONObject place = (JSONObject) predictions.get(i);
					CityRef cityRef = new CityRef();
					cityRef.name = place.getString("description");
					// The reference is what getLocationByCityRef takes later to fetch the place's
					// details.
					cityRef.ref = place.getString("reference");

					resultList.add(cityRef);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resultList;
	}

	/**
	 * Inner, non-static class, so each instance needs an enclosing MyGeoCoder; toString returns
	 * the description so views that render objects by toString show the city text.
	 */
	public class CityRef {
		public String name;
		public String ref;

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * The params must be latitude and longitude as boxed Doubles, then a Locale, in that order; a
	 * wrong type fails the cast, is logged, and gives null.
	 */
	private class GeoCoderTask extends AsyncTask<Object, Void, Address> {

		Address address;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Address doInBackground(Object... params) {
			address = null;
			try {
				Log.i(TAG, "Retrieving places at ");
				address = MyGeoCoder.fetchFromApi((Double) params[0], (Double) params[1], (Locale) params[2]);
			} catch (Exception ex) {
				Log.e(TAG, "Error retrieving venues", ex);
			}
			return address;
		}

		@Override
		protected void onPostExecute(Address result) {
		}
	}

	/**
	 * The params are the place reference and a language code, passed straight to fetchByCityRef.
	 */
	private class CityCoderTask extends AsyncTask<String, Void, Address> {

		Address address;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Address doInBackground(String... params) {
			address = null;
			try {
				Log.i(TAG, "Retrieving places at ");
				address = MyGeoCoder.this.fetchByCityRef(params[0], params[1]);
			} catch (Exception ex) {
				Log.e(TAG, "Error retrieving venues", ex);
			}
			return address;
		}

		@Override
		protected void onPostExecute(Address result) {
		}
	}

	/**
	 * Runs fetchTimeZoneOfLocation, which performs the network request, off the thread that starts
	 * the task.
	 */
	private class TimeZoneTask extends AsyncTask<Location, Void, TimeZone> {

		@Override
		protected TimeZone doInBackground(Location... params) {
			return fetchTimeZoneOfLocation(params[0]);
		}
	}

	/**
	 * Starts from the device's default zone and keeps it when the location is exactly 0,0, when
	 * the JSON fails to parse, or when the status is missing or not OK.
	 */
	public TimeZone fetchTimeZoneOfLocation(Location location) {
		TimeZone res = TimeZone.getDefault();
		if (!(location.getLatitude() == 0 && location.getLongitude() == 0)) {
			String urlformat = "https://maps.googleapis.com/maps/api/timezone/json?location=%1$s,%2$s&timestamp=%3$s&key=%4$s";
			String url = String.format(urlformat, location.getLatitude(),
					location.getLongitude(), (int) (System.currentTimeMillis() / 1000), MY_API_KEY);
			String jsonString = UmumiyFunksiyalar.getUrlContents(url);

			try {
				JSONObject response = new JSONObject(jsonString);
				if (response.has("status")
						&& response.getString("status").equalsIgnoreCase("OK")) {
					// The zone of that ID, with its own daylight saving rules
					res = TimeZone.getTimeZone(response.getString("timeZoneId"));
					// rawOffset comes in seconds, for example 18000 for UTC+5, and becomes
					// 18,000,000 milliseconds for TimeZone.
					res.setRawOffset(response.getInt("rawOffset") * 1000);
					res.setID(response.getString("timeZoneId"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return res;
	}

	public Address getLocationByCityRef(String ref, Locale locale) {
		Address address = null;
		try {
			// Only the language code of the locale, for example "en", goes into the request.
			address = new CityCoderTask().execute(ref, locale.getLanguage()).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Builds an Address from a Places details response. Each component's long name goes into the
	 * next address line, and country, locality, postal code and admin area come from components
	 * whose first type matches.
	 */
	private Address fetchByCityRef(String ref, String language) {
		Address address = null;
		String url = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/place/details/json?"
				+ "reference=" + ref + "&sensor=true&" + "key=" + MY_API_KEY + "&" + "language=" + language);

		String jsonString = UmumiyFunksiyalar.getUrlContents(url);

		try {
			JSONObject response = new JSONObject(jsonString);
			String status = response.get("status").toString();
			if (status.equals("OK")) {
				// The Address locale comes from the app language, not from the language parameter.
				address = new Address(new Locale(MyApp.getLanguage()));
				JSONObject jsonObj = response.getJSONObject("result");
				JSONArray adresComponents = jsonObj.getJSONArray("address_components");
				for (int i = 0; i < adresComponents.length(); i++) {
					JSONObject addr = (JSONObject) adresComponents.get(i);

					address.setAddressLine(i, addr.get("long_name").toString());
					JSONArray typesOfAddr = addr.getJSONArray("types");
					// Only the first entry of types is checked, so a component that lists
					// "locality" second does not set the locality.
					if (typesOfAddr.get(0).toString().equals("country")) {
						address.setCountryName(addr.get("long_name").toString());
						address.setCountryCode(addr.get("short_name").toString());
					}
					if (typesOfAddr.get(0).toString().equals("locality")) {
						address.setLocality(addr.get("long_name").toString());
					}
					if (typesOfAddr.get(0).toString().equals("postal_code")) {
						address.setPostalCode(addr.get("long_name").toString());
					}
					if (typesOfAddr.get(0).toString().equals(
							"administrative_area_level_1")) {
						address.setAdminArea(addr.get("long_name").toString());
					}
				}
				JSONObject geometry = jsonObj.getJSONObject("geometry");
				JSONObject location = geometry.getJSONObject("location");
				// The coordinates are read as strings and parsed, so a non-numeric value throws
				// and is caught below, which returns null.
				address.setLatitude(Double.valueOf(location.getString("lat")));
				address.setLongitude(Double.valueOf(location.getString("lng")));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return address;
	}

	/**
	 * Static, and called from GeoCoderTask's background thread. It uses only the first geocode
	 * result and, unlike fetchByCityRef, sets no admin area or coordinates.
	 */
	private static Address fetchFromApi(double latitude, double longitude, Locale locale) {
		Address address = null;
		String url = String.format(Locale.ENGLISH, "https://maps.googleapis.com/"
				+ "maps/api/geocode/json?" + "latlng="
				+ Double.toString(latitude) + "," + Double.toString(longitude)
				+ "&sensor=true&" + "language=" + locale.getLanguage());

		String jsonString = UmumiyFunksiyalar.getUrlContents(url);

		try {
			JSONObject response = new JSONObject(jsonString);
			String status = response.get("status").toString();
			if (status.equals("OK")) {
				JSONArray array = response.getJSONArray("results");
				// An OK response with an empty results array leaves the address null.
				if (array.length() > 0) {
					address = new Address(new Locale(MyApp.getLanguage()));
					JSONObject firstResult = (JSONObject) array.get(0);
					JSONArray adresComponents = firstResult.getJSONArray("address_components");
					for (int i = 0; i < adresComponents.length(); i++) {
						JSONObject addr = (JSONObject) adresComponents.get(i);
						address.setAddressLine(i, addr.get("long_name").toString());
						JSONArray typesOfAddr = addr.getJSONArray("types");
						if (typesOfAddr.get(0).toString().equals("country")) {
							address.setCountryName(addr.get("long_name").toString());
							address.setCountryCode(addr.get("short_name").toString());
						}
						if (typesOfAddr.get(0).toString().equals("locality")) {
							address.setLocality(addr.get("long_name").toString());
						}
						if (typesOfAddr.get(0).toString().equals("postal_code")) {
							address.setPostalCode(addr.get("long_name").toString());
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return address;
	}
}
