// Stand-in for the location service's SDK (com.baidu.location), written from this app's callers.
package com.baidu.location;

/** Told when the device comes near a place; the app overrides onNotify. */
public abstract class BDNotifyListener {

	public abstract void onNotify(BDLocation location, float distance);
}
