/*
 * Drives the three launcher activities with browsable VIEW intents and checks the TransitActivity
 * intent each one starts. Every launch first asks the package manager which activity the manifest
 * resolves the URI to, so a changed intent filter fails here too, and each launcher must finish
 * itself. A shadow geocoder replaces the platform's, so place names resolve to one fixed point.
 * setUp clears TransitLib's static instance and runs AsyncTasks inline, so each test starts fresh
 * and its geocoding is done before the checks.
 */
package com.calvalio.TAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;

import com.calvalio.TAT.data.TransitLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Deep links, geo: links and map URLs, resolved by the manifest, turned into TransitActivity launches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchersTest.PlaceGeocoder.class)
public class LaunchersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Finds "Cafe Royal" at 45.5,-73.57 for any text but "Nowhere...". */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the launchers take their geocoding path on this
            // host.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address place = new Address(Locale.CANADA);
            place.setAddressLine(0, "Cafe Royal");
            place.setLatitude(45.5);
            place.setLongitude(-73.57);
            // An empty list is how the tests reach the not-found case, where the text is kept as
            // it is.
            return name.startsWith("Nowhere") ? Collections.<Address>emptyList() : Collections.singletonList(place);
        }
    }

    @Before
    public void setUp() {
        // A TransitLib instance cached by an earlier test would carry its sharing-system state
        // into this one.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Intent launch(Class<? extends Activity> launcher, String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(launcher.getName(), app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher, view).setup().get();
        // Runs the work posted to the main thread, so the launcher starts TransitActivity and
        // finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransitActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void deepLinksOpenALineSearchOrDirections() {
        // Query values read text@lat,lng. Coordinates typed as text serve as their own label, and
        // a name gets the geocoded point. The encoded comma and space are decoded before
        // geocoding.
        assertEquals("45.5,-73.57@45.5,-73.57", launch(TransitLaunchActivity.class, "com.calvalio.tat://routes?q=45.5,-73.57").getStringExtra("query"));
        assertEquals("Cafe, Royal@45.5,-73.57", launch(TransitLaunchActivity.class, "com.calvalio.tat://routes?q=Cafe,%20Royal").getStringExtra("query"));
        // With myl=saddr and no from parameter, the start is the value myl, while the destination
        // coordinates become text@point.
        Intent directions = launch(TransitLaunchActivity.class, "com.calvalio.tat://directions?to=45.51,-73.56&myl=saddr");
        assertEquals("myl", directions.getStringExtra("from"));
        assertEquals("45.51,-73.56@45.51,-73.56", directions.getStringExtra("to"));
    }

    @Test
    public void deepLinksSendDebugInfoAndSwitchASharingSystemOff() {
        // The debug_info link starts TransitActivity with no extras and shows a toast.
        // disable_sharing_system without a name leaves the first system on, and with the name
        // harbour bikes it switches that system off.
        assertNull(launch(TransitLaunchActivity.class, "com.calvalio.tat://debug_info").getExtras());
        assertEquals("DebugInfo sent", ShadowToast.getTextOfLatestToast());
        launch(TransitLaunchActivity.class, "com.calvalio.tat://disable_sharing_system");
        assertTrue(TransitLib.getInstance(app).getSharingSystems()[0].isEnabled());
        launch(TransitLaunchActivity.class, "com.calvalio.tat://disable_sharing_system?name=harbour%20bikes");
        assertFalse(TransitLib.getInstance(app).getSharingSystems()[0].isEnabled());
    }

    @Test
    public void geoLinksOpenThePlaceOrDirectionsToWhatTheTextNames() {
        // A geo URI with real coordinates uses them as the query's point and the q text as its
        // label. At 0,0 the text is geocoded instead, and the launch becomes directions from myl,
        // flagged geoLaunch.
        assertEquals("Cafe@45.51,-73.56", launch(GeoLaunchActivity.class, "geo:45.51,-73.56?q=Cafe").getStringExtra("query"));
        Intent found = launch(GeoLaunchActivity.class, "geo:0,0?q=Cafe%20Royal");
        assertEquals("myl", found.getStringExtra("from"));
        assertEquals("Cafe Royal@45.5,-73.57", found.getStringExtra("to"));
        assertTrue(found.getBooleanExtra("geoLaunch", false));
    }

    @Test
    public void mapUrlsOpenDirections() {
        // saddr and daddr fill from and to, each resolved like a query. A lone q becomes the
        // destination, with myl as the start.
        Intent both = launch(MapsLaunchActivity.class, "https://maps.google.com/maps?saddr=45.51,-73.56&daddr=Cafe");
        assertEquals("45.51,-73.56@45.51,-73.56", both.getStringExtra("from"));
        assertEquals("Cafe@45.5,-73.57", both.getStringExtra("to"));
        Intent query = launch(MapsLaunchActivity.class, "http://maps.google.com/?q=45.51,-73.56");
        assertEquals("myl", query.getStringExtra("from"));
        assertEquals("45.51,-73.56@45.51,-73.56", query.getStringExtra("to"));
    }

    @Test
    public void aFailedGeocodeLeavesTheTextAndTheLaunchGoesOn() {
        // A name the geocoder cannot find is passed on as bare text with no @ part, while the
        // other end still resolves. The plus in Nowhere+Land decodes to a space.
        Intent directions = launch(TransitLaunchActivity.class, "com.calvalio.tat://directions?from=Nowhere&to=Cafe");
        assertEquals("Nowhere", directions.getStringExtra("from"));
        assertEquals("Cafe@45.5,-73.57", directions.getStringExtra("to"));
        assertEquals("Nowhere Land", launch(GeoLaunchActivity.class, "geo:0,0?q=Nowhere+Land").getStringExtra("to"));
        assertEquals("Nowhere", launch(MapsLaunchActivity.class, "https://maps.google.com/?saddr=Nowhere").getStringExtra("from"));
    }
}
