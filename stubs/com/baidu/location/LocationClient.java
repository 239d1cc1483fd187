// Stand-in for the location service's SDK (com.baidu.location), written from this app's callers:
// fixes come from Android's LocationManager and addresses and nearby places from Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Starts and stops location updates and hands each fix to the registered listeners. */
public class LocationClient {
	private final LocationManager locationManager;
	private final Geocoder geocoder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;
	private Location lastFix = null;

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			BDLocation location = toBDLocation(fix);
			location.cellChangeFlag = lastFix == null
					|| lastFix.getLatitude() != fix.getLatitude()
					|| lastFix.getLongitude() != fix.getLongitude();
			lastFix = fix;
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** Takes effect at once when the client is already started. */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
		if (started) {
			stop();
			start();
		}
	}

	public void start() {
		started = true;
		if (option.openGps) {
			// Only openGps and scanSpan steer the updates here, and the span goes straight in as
			// the minimum interval, so a span below 1000 ms still gives repeated fixes, while the
			// SDK makes a single fix for such a span. The priority option is not read either,
			// while the SDK uses it to choose GPS-first or network-first positioning.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0,
					fixListener, Looper.getMainLooper());
		}
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.scanSpan, 0,
				fixListener, Looper.getMainLooper());
	}

	public void stop() {
		started = false;
		locationManager.removeUpdates(fixListener);
	}

	/** Looks up the places near the last fix on the main thread and gives them to onReceivePoi. */
	public void requestPoi() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = new BDLocation();
				if (lastFix != null) {
					location.poi = poiJson(lastFix, places(lastFix, option.poiNumber));
				}
				for (BDLocationListener listener : listeners) {
					listener.onReceivePoi(location);
				}
			}
		});
	}

	private BDLocation toBDLocation(Location fix) {
		BDLocation location = new BDLocation();
		location.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		location.latitude = fix.getLatitude();
		location.longitude = fix.getLongitude();
		location.radius = fix.getAccuracy();
		location.speed = fix.getSpeed();
		location.satelliteNumber = fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites", 0);
		location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
		if ("all".equals(option.addrType)) {
			List<Address> addresses = places(fix, 1);
			location.addrStr = addresses.isEmpty() ? null : addresses.get(0).getAddressLine(0);
		}
		return location;
	}

	private List<Address> places(Location fix, int max) {
		try {
			List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), max);
			return addresses == null ? Collections.<Address>emptyList() : addresses;
		} catch (IOException e) {
			return Collections.<Address>emptyList();
		}
	}

	/** {"p":[{"name":…,"dis":…,"x":…,"y":…},…]}, or null when there is no place. */
	private static String poiJson(Location fix, List<Address> places) {
		if (places.isEmpty()) {
			return null;
		}
		try {
			JSONArray array = new JSONArray();
			for (Address place : places) {
				float[] distance = new float[1];
				Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
						place.getLatitude(), place.getLongitude(), distance);
				array.put(new JSONObject().put("name", place.getFeatureName())
						.put("dis", Math.round(distance[0]))
						.put("x", place.getLongitude()).put("y", place.getLatitude()));
			}
			return new JSONObject().put("p", array).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
