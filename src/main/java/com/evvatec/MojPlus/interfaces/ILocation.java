/*
 * Callback for a new device location, or for a failure reported with an int type.
 */
package com.evvatec.MojPlus.interfaces;

import android.location.Location;

public interface ILocation {
	public void onLocationChanged(Location location);
	public void onLocationFailed(int type);
}
