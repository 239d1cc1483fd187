/*
 * Runs location tracking for the whole application: on creation it builds a location client and
 * registers one listener whose callbacks turn each location fix and nearby-POI result into text.
 * Both callbacks append to the same StringBuffer and then pass the whole buffer to logMsg, which
 * shows it in smstextview if that view has been set. parseJson turns the POI JSON from a callback
 * into a list of names. NotifyLister vibrates the device when notified, so mVibrator01 has to be
 * assigned before any notification arrives.
 */
package com.zx.getLocation;

import android.app.Application;
import android.os.Vibrator;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.BDNotifyListener;
import com.baidu.location.LocationClient;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends Application {

	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	public NotifyLister mNotifyer = null;
	/**
	 * Shared by both listener callbacks and not cleared in this class, so each logMsg call shows
	 * every line appended so far.
	 */
	private StringBuffer sb = new StringBuffer(512);
	public Vibrator mVibrator01;
	public TextView smstextview;

	@Override
	public void onCreate() {
		// The client is bound to the application context, and the listener is registered here,
		// before any location request can deliver results.
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);
		super.onCreate();
	}

	public static String TAG = "LocTestDemo";

	/**
	 * Does nothing when no view is attached; an exception thrown by setText is printed and not
	 * rethrown.
	 */
	public void logMsg(String str) {
		try {
			if (smstextview != null) {
				smstextview.setText(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the "name" values of the POI entries in the "p" array,
	 * each followed by two spaces.
	 */
	public  String  parseJson( String jsonpoi) {
			String jsonDatas = null;
	       String str = "";
	try {
		    
			JSONObject jsonObj = new JSONObject(jsonpoi);
			JSONArray array = jsonObj.getJSONArray("p");
			// If "p" is missing or the input is not JSON, no names are found and "" is returned.
			jsonDatas = array.toString();
			System.out.println(jsonDatas);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return str;
		}

		// The "p" array is read a second time with a streaming reader so that each object's keys
		// can be walked in order.
		JsonReader reader = new JsonReader(new StringReader(jsonDatas));
		
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				while (reader.hasNext()) {
					String tagName = reader.nextName();
					
					 if (tagName.equals("name")) {
						 // For example, [{"name":"A","dis":"1"},{"name":"B"}] yields "A  B  ",
						 // with trailing spaces after the last name.
						 str += reader.nextString() + "  " ;
					 } else if (tagName.equals("dis")) {
						 // The values of "dis", "y", "x" and any other key are read and dropped so
						 // the reader moves past them.
						 reader.nextString();
					 } else if (tagName.equals("y")) {
						 reader.nextString();
					 } else if (tagName.equals("x")) {
						 reader.nextString();
					 } else {
						 reader.skipValue();
					 }  
					 
				}
				reader.endObject();
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
			// A read error returns null, not "", so onReceivePoi would append the text "null" to
			// the buffer.
			return null;
		}
		   return str;
	}

	public class NotifyLister extends BDNotifyListener {
		@Override
		public void onNotify(BDLocation mlocation, float distince) {
			// Vibrates for 1000 ms on each notification, whatever distance is reported.
			mVibrator01.vibrate(1000);

		}
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// A GPS fix adds address, speed and satellite count, and a network fix adds only the
			// address; other fix types go straight to the shared time, coordinate and radius
			// fields below.
			if (location.getLocType() == BDLocation.TypeGpsLocation) {
				sb.append("\u4f4d\u7f6e : ");
				sb.append(location.getAddrStr());
				sb.append("\t\u901f\u5ea6 : ");
				sb.append(location.getSpeed());
				sb.append("\tGPS\u536b\u661f\u6570\u91cf : ");
				sb.append(location.getSatelliteNumber());

			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				sb.append("\u4f4d\u7f6e : ");
				sb.append(location.getAddrStr());
			}
			sb.append("\t\u5b9a\u4f4d\u65f6\u95f4 : ");
			sb.append(location.getTime());
			sb.append("\n\u7eac\u5ea6 : ");
			sb.append(location.getLatitude());
			sb.append("\t\u7ecf\u5ea6 : ");
			sb.append(location.getLongitude());
			sb.append("\t\u8bef\u5dee\u534a\u5f84 : ");
			// The error radius is rounded to a whole number before the unit suffix is added.
			sb.append(Math.round(location.getRadius()) + "\u7c73");
			sb.append("\n\u4f4d\u7f6e\u662f\u5426\u6539\u53d8 : ");
			if ((location.isCellChangeFlag()))
				sb.append("\u6539\u53d8");
			else
				sb.append("\u672a\u53d8");

			logMsg(sb.toString());

		}

		@Override
		public void onReceivePoi(BDLocation poilocation) {
			if (poilocation == null) {
				return;
			} else {
				// POI names are added only when the fix carries POI data; otherwise a fixed
				// placeholder is appended.
				if (poilocation.hasPoi()) {
					sb.append("\n\u5468\u56f4\u6709\uff1a");
					sb.append(  parseJson(poilocation.getPoi()) );
				} else {
					sb.append("noPoi information");
				}
				logMsg(sb.toString());
			}

		}

	}

}
