/*
 * Keeps location updates running in a started service while trip stop announcements are active,
 * passing each fix to TransitLib and stopping itself once none remain. onStartCommand creates the
 * Handler and LocationHelper on first use, arms a 60-second watchdog (the service itself, as the
 * Runnable) and starts location updates. Each fix re-arms the watchdog; if it fires first while
 * announcements are still active, the user is warned about losing GPS and the watchdog is
 * re-armed.
 */
package com.calvalio.TAT.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.calvalio.TAT.R;
import com.calvalio.TAT.data.StopAnnouncement;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.util.LocationHelper;

public class BackgroundLocationService extends Service implements LocationListener, Runnable {
    private LocationHelper locationHelper;
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the same Handler and helper, so only the first call
        // creates them.
        if (this.handler == null) {
            this.handler = new Handler();
        }
        if (this.locationHelper == null) {
            this.locationHelper = new LocationHelper(super.getApplicationContext(), this);
        }
        this.handler.postDelayed(this, 60000);
        this.locationHelper.start();
        // Asks the system to recreate the service after it is killed, without promising that
        // onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        if (this.locationHelper != null) {
            this.locationHelper.stop();
        }
        // Cancels the pending watchdog so run() cannot fire after the service is gone.
        this.handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Only a fix within 100 metres cancels the pending watchdog; a new 60-second post
            // follows in either case.
            if (location.getAccuracy() <= 100.0f) {
                this.handler.removeCallbacks(this);
            }
            this.handler.postDelayed(this, 60000);
            TransitLib.getInstance(super.getApplicationContext()).userDidChangeLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getSpeed(), location.getTime());
            // Checked after each fix, so the service ends as soon as the last active trip
            // announcement is gone.
            if (StopAnnouncement.getNumberOfActiveTripAnnouncements() == 0) {
                stopSelf();
            }
        }
    }

    @Override
    public void run() {
        // Removes any other queued copies first, so the else branch leaves exactly one watchdog
        // pending.
        this.handler.removeCallbacks(this);
        if (StopAnnouncement.getNumberOfActiveTripAnnouncements() == 0) {
            stopSelf();
        } else {
            Toast.makeText(super.getApplicationContext(), R.string.stop_announcement_gps_loss, Toast.LENGTH_LONG).show();
            this.handler.postDelayed(this, 60000);
        }
    }
}
