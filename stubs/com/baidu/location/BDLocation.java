// Stand-in for the location service's SDK (com.baidu.location), written from this app's callers.
package com.baidu.location;

/** One fix, or the nearby places around one, as a LocationClient hands it to its listeners. */
public class BDLocation {
	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;

	int locType;
	String addrStr;
	float speed;
	int satelliteNumber;
	String time;
	double latitude;
	double longitude;
	float radius;
	boolean cellChangeFlag;
	/** JSON {"p":[{"name","dis","x","y"},…]}, or null when there is no place. */
	String poi;

	public int getLocType() {
		return locType;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public float getSpeed() {
		return speed;
	}

	public int getSatelliteNumber() {
		return satelliteNumber;
	}

	public String getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public boolean isCellChangeFlag() {
		return cellChangeFlag;
	}

	public boolean hasPoi() {
		return poi != null;
	}

	public String getPoi() {
		return poi;
	}
}
