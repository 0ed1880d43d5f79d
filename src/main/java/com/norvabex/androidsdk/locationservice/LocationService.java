/*
 * Gets a location for callers that poll. registerForLocationUpdate picks the best enabled provider
 * for the requested accuracy and listens until the first fix or an out-of-service status, then
 * unregisters. getLocation returns true once a fix is stored or locationNotAvailable is set,
 * copying any fix into the caller's object. getLastKnownLocation returns a cached coarse fix and
 * starts that registration when none is cached.
 */
package com.norvabex.androidsdk.locationservice;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.norvabex.androidsdk.Utilities.Utils;

public class LocationService {
    private LocationManager locationManager;
    private SurveyswipeLocationListner locationListner;
    private Location location = null;
    private Context context;
    /**
     * Once true, getLocation reports completion for good, since no method here resets it.
     */
    boolean locationNotAvailable = false;

    public LocationService(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastKnownLocation() {
        Location loc = null;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String provider = this.locationManager.getBestProvider(criteria, true);
        if (!Utils.stringIsNullOrEmpty(provider)) {
            loc = this.locationManager.getLastKnownLocation(provider);
            // With no cached fix, fine-accuracy updates start so a later getLocation can pick one
            // up; null is returned meanwhile.
            if (loc == null) {
                registerForLocationUpdate();
            }
        }
        return loc;
    }

    public void registerForLocationUpdate() {
        registerForLocationUpdate(Criteria.ACCURACY_FINE);

    }

    public void registerForLocationUpdate(int accuracyCriteria) {
        // Clears any earlier fix so getLocation waits for a fresh one, and removes any earlier
        // listener, whose reference is replaced below.
        this.location = null;
        unregisterLocationUpdate();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracyCriteria);
        String provider = this.locationManager.getBestProvider(criteria, true);
        this.locationListner = new SurveyswipeLocationListner();
        if (!Utils.stringIsNullOrEmpty(provider)) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)
                    && !Utils.isNetworkAvailable()) {
                // No location can be determined with NETWORK_PROVIDER
                // when network is not available
                this.locationNotAvailable = true;
                return;
            }
            // Zero time and distance accept every update the provider sends, but the listener
            // unregisters at the first one, so this acts as a single request.
            this.locationManager.requestLocationUpdates(provider, 0, 0.0f,
                    this.locationListner);
        } else {
            this.locationNotAvailable = true;
        }
    }

    public void unregisterLocationUpdate() {
        if (this.locationListner != null) {
            this.locationManager.removeUpdates(locationListner);
            this.locationListner = null;
        }
    }

    private class SurveyswipeLocationListner implements LocationListener {
        public void onLocationChanged(Location loc) {
            LocationService.this.location = loc;
            // Stops after the first fix, which getLocation then returns.
            unregisterLocationUpdate();
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only OUT_OF_SERVICE ends the wait; TEMPORARILY_UNAVAILABLE keeps listening.
            if (status == LocationProvider.OUT_OF_SERVICE){
                LocationService.this.locationNotAvailable = true;
                unregisterLocationUpdate();
            }
        }
    }

    public boolean getLocation(Location loc) {
        // True means finished: with a fix, loc is overwritten through Location.set; without one,
        // e.g. after an out-of-service status, loc is left unchanged. False means keep polling.
        if (this.location != null || locationNotAvailable) {
            if (this.location != null) {
                loc.set(this.location);
            }
            return true;
        }
        return false;
    }
}
