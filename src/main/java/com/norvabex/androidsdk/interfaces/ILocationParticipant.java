/*
 * Callbacks LocationReceiver uses to deliver fixes or report an abandoned first fix.
 */
package com.norvabex.androidsdk.interfaces;

import android.location.Location;

public interface ILocationParticipant {
    public void onLocationUpdate(Location location, boolean firstFix);
    public void onFirstFixCancelled();
}
