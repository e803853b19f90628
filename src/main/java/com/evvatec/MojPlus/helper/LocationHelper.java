/*
 * Wraps the platform LocationManager and passes position fixes to an ILocation callback.
 * startUpdatingLocation picks GPS, else network, registers the shared listener and at once
 * forwards the last known fix. The listener then forwards the first fix, and after that only fixes
 * more than 50 metres from the last forwarded one. stopUpdatingLocation unregisters and clears the
 * stored fix, so a later start begins fresh.
 */
package com.evvatec.MojPlus.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.evvatec.MojPlus.interfaces.ILocation;

public class LocationHelper {
    /**
     * The only code this class passes to onLocationFailed.
     */
    public static final int LOCATION_NOT_FOUND = 1;//GPS lokacija ni najdena
    private Context context;
    /**
     * May be null; every send checks it, so the helper also runs without a listener.
     */
    private ILocation iLocation;
    private boolean isLocation;
    private boolean isUpdating;
    private LocationManager locationManager;
    private String provider;
    /**
     * The last forwarded fix and the baseline for the 50 metre filter. It is null before the first
     * fix and after stop.
     */
    private Location currentLocation;

    public LocationHelper(Context context, ILocation iLocation){
        this.context = context;
        this.iLocation = iLocation;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        isLocation = false;
        isUpdating = false;
        currentLocation = null;
    }

    /**
     * Prefers GPS over network and sets provider to null when neither is enabled. If the check
     * throws, the exception is logged and provider keeps its previous value.
     */
    private void setProvider(){
        try{
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                provider = LocationManager.GPS_PROVIDER;
            }else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else{
                Common.log("Provider not enabled");
                provider = null;
            }
            Common.log("provider:" + provider);
        }catch (Exception e){
            Common.exception(e);
        }
    }

    public void startUpdatingLocation(){
        try{
            setProvider();
            // There is no early return on null: requestLocationUpdates then throws
            // IllegalArgumentException, which reaches the branch that reports LOCATION_NOT_FOUND.
            if(provider == null)
                Common.log("alert:provider=null, lokacije ne delujejo");
            // Set before registering so that each catch can reset it when registration fails.
            isUpdating = true;
            // The platform sends updates at most every 2000 ms and 10 m; the listener then filters
            // further at 50 m.
            locationManager.requestLocationUpdates(provider, 2000, 10, locationListener);
            currentLocation = locationManager.getLastKnownLocation(provider);
            if(currentLocation != null){
                isLocation = true;
            }else{
                isLocation = false;
            }
            // The last known fix is forwarded even when it is null, so the app gets a callback
            // right away.
            sendLocationToApp(currentLocation);
        }catch (SecurityException e){
            isUpdating = false;
            Common.exception(e);
        }catch (IllegalArgumentException e){
            isUpdating = false;
            isLocation = false;
            Common.exception(e);
            if(iLocation != null)
                iLocation.onLocationFailed(LOCATION_NOT_FOUND);
        }catch (Exception e){
            isUpdating = false;
            Common.exception(e);
        }
    }

    public void stopUpdatingLocation(){
        try{
            isUpdating = false;
            // Clearing the baseline makes the first fix after a restart forward without the
            // distance check.
            currentLocation = null;
            locationManager.removeUpdates(locationListener);
        }catch (SecurityException e){
            Common.exception(e);
        }
    }

    public boolean isLocation() {
        return isLocation;
    }

    /**
     * Returns 0 when there is no fix. Since 0 is also a valid coordinate, callers need isLocation
     * to tell the two apart.
     */
    public double getLatitude(){
        if(currentLocation == null)
            return 0;
        return currentLocation.getLatitude();
    }

    public double getLongitude(){
        if(currentLocation == null)
            return 0;
        return currentLocation.getLongitude();
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    private void sendLocationToApp(Location location){
        if(iLocation != null)
            iLocation.onLocationChanged(location);
    }

    private void sendErrorToApp(){
        if(iLocation != null)
            iLocation.onLocationFailed(LOCATION_NOT_FOUND);
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // isLocation follows every callback, including fixes that are not forwarded.
            if(location != null){
                isLocation = true;
            }else {
               isLocation = false;
            }
            if(currentLocation == null){
                currentLocation = location;
                sendLocationToApp(location);
            }else{
                // distanceTo gives metres. A fix 30 m from the baseline is dropped and the
                // baseline stays, so small moves add up against the last forwarded point. A fix 60
                // m away is forwarded and becomes the new baseline.
                double dist = currentLocation.distanceTo(location);
                if(dist > 50){
                    currentLocation = location;
                    sendLocationToApp(location);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
           String label = null;
            // Turns the status into a name for the log only; no state changes here.
            switch(status){
                case LocationProvider.AVAILABLE:{
                    label = "AVAILABLE";
                    break;
                }
                case LocationProvider.OUT_OF_SERVICE:{
                    label = "OUT_OF_SERVICE";
                    break;
                }
                case LocationProvider.TEMPORARILY_UNAVAILABLE:{
                    label = "TEMPORARILY_UNAVAILABLE";
                    break;
                }
                default:{
                    label = "default";
                }
            }
            Common.log("onStatusChanged:" + label);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Common.log("onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Common.log("onProviderDisabled");
        }
    };

}
