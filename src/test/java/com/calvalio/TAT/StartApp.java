package com.calvalio.TAT;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.calvalio.TAT.ui.TransitBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowGeocoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import transitbgtfs.ChatServer;

/**
 * Starts the app the way Android does, under Robolectric: the manifest's launcher activity, or the
 * activity whose intent filter takes {@code -Dstart.uri}, with the device at {@code -Dstart.location}
 * ("lat,lng"). It runs the main looper, prints what the screen shows and writes target/start.png.
 * Not a test: Surefire runs it only when asked, with {@code -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        startChatServer();
        Application app = RuntimeEnvironment.getApplication();
        String[] at = System.getProperty("start.location", "45.501,-73.569").split(",");
        String uri = System.getProperty("start.uri", "");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowGeocoder.setIsPresent(false); // no geocoder on this host
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(Double.parseDouble(at[0].trim()));
        here.setLongitude(Double.parseDouble(at[1].trim()));
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

        Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent.setPackage(app.getPackageName()), 0);
        if (found.isEmpty())
            throw new IllegalArgumentException("no activity takes " + intent);
        intent.setClassName(app, found.get(0).activityInfo.name);
        Activity activity = null;
        // an activity that hands on to another (the launchers start TransitActivity) is followed
        while (intent != null) {
            System.out.println("Starting " + intent.getComponent().getClassName() + (uri.isEmpty() ? "" : " for " + uri));
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                Thread.sleep(50); // the core and the loaders answer on their own threads
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View window = activity.getWindow().getDecorView();
        print(window);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** The line chat's server stand-in (stubs/chat), unless -Dtransit.chat names one; it stops with the run. */
    private static void startChatServer() throws IOException {
        if (System.getProperty("transit.chat") == null)
            System.setProperty("transit.chat", new ChatServer(0).url);
        System.out.println("transit.chat=" + System.getProperty("transit.chat"));
    }

    /** Prints the toolbar, the shown banners and the rows of the shown lists, one line each. */
    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof Toolbar) {
            System.out.println("Toolbar: " + texts(view));
        } else if (view instanceof TransitBanner) {
            System.out.println("Banner: " + texts(view));
        } else if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getChildCount(); i++)
                System.out.println("Row " + (list.getFirstVisiblePosition() + i) + ": " + texts(list.getChildAt(i)));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0)
                texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
