/*
 * Process-wide single listener that requests location updates from the best enabled provider and
 * forwards them to one participant. startService creates the instance under a lock, registers it
 * for updates and shows a getting-location progress. That progress goes through the hosting
 * SwipeSdkBaseActivity or, for other contexts, through an own dialog. The first fix hides the
 * progress and is passed on flagged as first, while an own dialog stopped before any fix reports
 * onFirstFixCancelled instead. stopService unregisters and discards the instance so a later start
 * builds a new one.
 */
package com.norvabex.androidsdk.locationservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import com.norvabex.androidsdk.R;
import com.norvabex.androidsdk.SwipeSdkBaseActivity;
import com.norvabex.androidsdk.Utilities.ResourceFinder;
import com.norvabex.androidsdk.interfaces.ILocationParticipant;

public final class LocationReceiver implements LocationListener {
    private static LocationReceiver _self = null;
    private static Object lock = new Object();
    private ILocationParticipant participantList = null;
    private boolean firstFix = true;
    private ProgressDialog progressDialog;
    private boolean isShowingProgress;
    private Context context;

    private LocationReceiver(ILocationParticipant part) {
        this.participantList = part;
    }

    public static void startService(Context ctx, ILocationParticipant part) {
        startService(ctx, part, true);
    }
    
    public static void startService(Context ctx, ILocationParticipant part, boolean showProgress) {
        synchronized (lock) {
            // When already running, the new context and participant are ignored. If setup below
            // throws, nothing stays registered, so a later call starts afresh.
            if (_self == null) {
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                Criteria crit = new Criteria();
                // No accuracy requirement and no paid provider; getBestProvider(crit, true) only
                // considers enabled providers, and GPS stays the choice when it returns nothing.
                crit.setAccuracy(Criteria.NO_REQUIREMENT);
                crit.setCostAllowed(false);           
                _self = new LocationReceiver(part);
                _self.context = ctx;
                try {
                    String provider = LocationManager.GPS_PROVIDER;
                    String bestProvider = lm.getBestProvider(crit, true);
                    if (bestProvider != null && !"".equals(bestProvider))
                        provider = bestProvider;                    
                    // Updates come at least 5000 ms and 1 metre apart.
                    lm.requestLocationUpdates(provider, 5000, 1, _self);
                    if (showProgress)
                        _self.showProgressDialog(true);
                }
                catch(Exception ex) {
                    lm.removeUpdates(_self);
                    _self = null;
                    // The participant learns at once that no fix will come.
                    part.onFirstFixCancelled();
                    ex.printStackTrace();
                }                 
            }
        }
    }

    public static void stopService() {
        synchronized (lock) {
            if (_self != null) {
                // Uses the context saved at start, since stopService takes none.
                LocationManager lm = (LocationManager) _self.context.getSystemService(Context.LOCATION_SERVICE);
                lm.removeUpdates(_self);
                // A progress still showing is hidden, without reporting a cancelled first fix.
                _self.showProgressDialog(false);
                // Dropping the participant makes any update still delivered to this listener a
                // no-op.
                _self.participantList = null;
                _self = null;
            }
        }
    }
    
    private class ProgressDialogEx extends ProgressDialog {
        public ProgressDialogEx(Context ctx) {
            super(ctx);
        }
        
        @Override
        protected void onStop(){
            // Reached when the own dialog stops before any fix, e.g. the user backs out of it; a
            // deliberate hide clears firstFix first, so no cancellation is reported then.
            if (firstFix)
                participantList.onFirstFixCancelled();
            super.onStop();
        }        
    }
    
    public ProgressDialogEx createProgressDialog(int progressTitleId, int progressTextId){
        // Built on the context stored by startService.
        ProgressDialogEx dialog = new ProgressDialogEx(context);
        dialog.setMessage(context.getString(progressTextId));
        dialog.setTitle(context.getString(progressTitleId));
        dialog.setIcon(R.drawable.progress_title);
        return dialog;
    }
    
    private void showProgressDialog(boolean show){
        // A repeated show request is ignored; hide requests always go through.
        if(isShowingProgress && show){
            return;
        }
        try {
            // The cast fails for any other context type, sending control to the catch.
            SwipeSdkBaseActivity curActivity = (SwipeSdkBaseActivity) context;
            isShowingProgress = show;
            String msg = context.getString(R.string.gettitng_location);
            curActivity.showTaskRunningProgress(show, msg);
        } catch (Exception ex) {
            // context is not a SwipeSdkBaseActivity: fall back to an own dialog
            if (show) {
                if (progressDialog == null) {
                    progressDialog = createProgressDialog(ResourceFinder.getResourceId(context, R.string.class, "progress_title"),
                            R.string.gettitng_location);
                    progressDialog.show();
                    isShowingProgress = true;
                }
            } else {
                isShowingProgress = false;
                if (progressDialog != null) {
                    // Cleared before dismissing so ProgressDialogEx.onStop does not report a
                    // cancelled first fix for this deliberate hide.
                    firstFix = false;
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (participantList != null) {
            // The dialog is hidden before the participant is notified, and hiding it clears
            // firstFix, so its value is kept first.
            boolean first = firstFix;
            showProgressDialog(false);
            participantList.onLocationUpdate(location, first);
            firstFix = false;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Progress is hidden; with an own dialog that hide clears firstFix, so no cancellation
        // reaches the participant.
        Toast.makeText(context, R.string.notification_on_disable, Toast.LENGTH_SHORT).show();
        showProgressDialog(false);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than AVAILABLE shows the same toast as disabling, but progress stays up
        // and updates stay requested.
        if (status != LocationProvider.AVAILABLE) {
            Toast.makeText(context, R.string.notification_on_disable, Toast.LENGTH_SHORT).show();
        }
    }
}
