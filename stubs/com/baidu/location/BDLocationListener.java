// Stand-in for the location service's SDK (com.baidu.location), written from this app's callers.
package com.baidu.location;

/** Receives the fixes and the nearby places that a LocationClient gives. */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
