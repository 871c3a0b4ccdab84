/*
 * Boots the app under Robolectric the way a device would and reports what the screens show,
 * steered by system properties rather than assertions. start sets the region's time zone, the
 * servers and a location, then resolves the intent to the first matching activity the manifest
 * declares. follow builds each of the app's activities in turn until one starts nothing more of
 * the app's. Each start.steps entry becomes a tap, typing, menu pick, picker change, map tap or
 * result. The windows, info window and toast are printed after each step, and the first screen
 * reached is drawn to a PNG.
 */
package com.calvalio.TAT;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvalio.TAT.ui.MinorErrorLayout;
import com.calvalio.TAT.ui.TransitBanner;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import transitbgtfs.ChatServer;

/**
 * Starts the app the way Android does, under Robolectric: the manifest's launcher activity, or the
 * activity whose intent filter takes {@code -Dstart.uri} (or the launcher {@code -Dstart.activity} names,
 * such as the watch's NearbyActivity), with the device at {@code -Dstart.location}
 * ("lat,lng"). It runs the main looper, prints what the screen shows and writes target/start.png.
 * Not a test: Surefire runs it only when asked, with {@code -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The chat server comes first, so transit.chat is set before any activity is built.
        startChatServer();
        // a device in Harbour City keeps the region's zone, the data set's, not this machine's
        try (InputStream data = StartApp.class.getResourceAsStream("/transitBgtfs.json")) {
            // The data set's region.timeZone becomes the JVM default, so Calendar and default
            // formatters work in that zone.
            TimeZone.setDefault(TimeZone.getTimeZone(new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("region").getString("timeZone")));
        }
        if (System.getProperty("transit.server") == null) // the online servers' stand-in, in this JVM
            System.setProperty("transit.server", "http://127.0.0.1:" + transitbgtfs.OnlineServer.start(0).getAddress().getPort());
        // PNG coding first set up on a loader thread (the trip bars' line images) can abort Robolectric's runtime: set it up here
        File warm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "warm.png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(warm));
        android.graphics.BitmapFactory.decodeFile(warm.getPath());
        Application app = RuntimeEnvironment.getApplication();
        // start.location defaults to 45.501,-73.569. Both parts are trimmed, so a space after the
        // comma is accepted.
        String[] at = System.getProperty("start.location", "45.501,-73.569").split(",");
        String uri = System.getProperty("start.uri", "");
        // Permissions are granted up front, so no permission prompt holds back the first screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        ShadowGeocoder.setIsPresent(false); // no geocoder on this host
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(Double.parseDouble(at[0].trim()));
        here.setLongitude(Double.parseDouble(at[1].trim()));
        here.setTime(System.currentTimeMillis());
        // The fix is handed to the LocationManager shadow as the latest GPS location.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // the phone's last fix, as the phone app keeps it: the phone's side answers the watch from it
        app.getSharedPreferences("Transit", 0).edit().putString("lastKnownLocation", at[0].trim() + "," + at[1].trim()).commit();

        // With no start.uri the launcher category is asked for; with one, a VIEW intent that only
        // activities with a matching filter take.
        Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Limiting the query to the app's package leaves other handlers out. The result is copied
        // because removeIf and sort change the list.
        List<ResolveInfo> found = new ArrayList<>(app.getPackageManager().queryIntentActivities(intent.setPackage(app.getPackageName()), 0));
        String named = System.getProperty("start.activity", ""); // a launcher by name: the watch's, NearbyActivity
        // With start.activity set, only names ending in a dot plus that name stay. NearbyActivity
        // keeps a.b.NearbyActivity but drops a.b.WearNearbyActivity, because of the dot.
        found.removeIf(info -> !named.isEmpty() && !info.activityInfo.name.endsWith("." + named));
        // else the first the manifest declares (the phone's TransitActivity), an order the package manager's answer does not keep
        List<String> declared = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            declared.add(info.name);
        // Sorting by position in the manifest's activity list makes the first declared match win.
        // A name missing from that list gets index -1 and sorts first.
        found.sort(Comparator.comparingInt(info -> declared.indexOf(info.activityInfo.name)));
        if (found.isEmpty())
            throw new IllegalArgumentException("no activity takes " + intent);
        intent.setClassName(app, found.get(0).activityInfo.name);
        // follow starts the activity and any of the app's activities it hands on to, and returns
        // the last one.
        Activity activity = follow(null, intent);
        View window = activity.getWindow().getDecorView();
        print(window);
        // -Dstart.steps="About;Share the app": taps, "id=text" typing, "marker:Title" and "Back", each as a user would
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (step.trim().isEmpty())
                continue;
            System.out.println("Step: " + step.trim());
            activity = follow(activity, step(activity, step.trim()));
            // mViews is WindowManagerGlobal's list of every added window root. Reading it by
            // reflection covers dialogs and popups as well as the activity.
            List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
            for (View root : roots) {
                // The current activity's window is printed in full, and each other shown window
                // with text gets one line.
                if (root == activity.getWindow().getDecorView())
                    print(root);
                else if (root.isShown() && !texts(root).isEmpty())
                    System.out.println("Window: " + texts(root));
            }
            GoogleMap map = activity instanceof TransitActivity ? ((TransitActivity) activity).getMap() : null;
            if (map != null && map.getInfoWindowMarker() != null)
                System.out.println("Info window: " + texts(ReflectionHelpers.getField(map, "infoWindow")));
            if (ShadowToast.getLatestToast() != null)
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting means the next step prints only a toast that step raised.
            ShadowToast.reset();
        }
        // window still refers to the decor view of the activity reached before any step, drawn at
        // its laid-out size.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory the run starts in.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Starts the intent's activity when it is one of the app's, and follows an activity that hands
     * on to another (the launchers start TransitActivity); prints any other intent started.
     */
    private static Activity follow(Activity activity, Intent intent) throws Exception {
        while (intent != null) {
            // An intent with no component, or another package's component, is not started: it is
            // printed and ends the chain. A chooser's wrapped EXTRA_INTENT is printed instead of
            // the chooser itself.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                Intent shown = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
                Bundle extras = shown.getExtras();
                System.out.println("Started: " + intent.getAction() + " " + shown.getAction() + " " + shown.getData() + " " + (extras == null ? "" : extras.size() + " extras " + extras));
                intent = null;
                continue;
            }
            System.out.println("Starting " + intent.getComponent().getClassName() + (intent.getData() == null ? "" : " for " + intent.getData()));
            // setup takes the activity through its start-up lifecycle. Whatever it starts next is
            // followed on the next turn, and a null ends the loop with this activity.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            idle(activity);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void idle(Activity activity) throws InterruptedException {
        // At most 100 rounds of 50 ms sleep plus 100 ms of looper time, so about 5 seconds of real
        // waiting. The loop stops early once the activity finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50); // the core, the loaders and the servers answer on their own threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Takes one step on the shown windows, newest first, and returns the intent it started. */
    private static Intent step(Activity activity, String step) throws Exception {
        // The roots are copied and reversed so the newest window, such as an open dialog, is
        // searched first.
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        Collections.reverse(roots);
        if (step.equals("Back")) {
            activity.onBackPressed();
        } else if (step.contains("=")) {
            // id=text types into the view with that id. An empty id, as in =text, types into the
            // first shown empty EditText instead.
            String[] field = step.split("=", 2);
            int id = activity.getResources().getIdentifier(field[0], "id", activity.getPackageName());
            View view = null;
            for (int i = 0; i < roots.size() && view == null; i++)
                view = field[0].isEmpty() ? emptyField(roots.get(i)) : roots.get(i).findViewById(id);
            if (!(view instanceof TextView))
                throw new IllegalArgumentException("no field " + field[0]);
            ((TextView) view).setText(field[1]);
        } else if (step.startsWith("result:")) {
            // the screen outside the app that was started for a result answers: "ok" hands back what it offered
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(asked, step.equals("result:ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, step.equals("result:ok") ? asked : null);
        } else if (step.startsWith("#")) {
            // #name clicks the first shown view whose id has that resource name, searching the
            // windows newest first.
            int id = activity.getResources().getIdentifier(step.substring(1), "id", activity.getPackageName());
            View view = null;
            for (int i = 0; i < roots.size() && view == null; i++)
                view = shown(roots.get(i), id);
            if (view == null)
                throw new IllegalArgumentException("no shown " + step);
            view.performClick();
        } else if (step.startsWith("time:+") || step.startsWith("date:+")) {
            // the open time (date) picker turned to +minutes (+days) from now
            Calendar at = Calendar.getInstance();
            // substring(6) drops the six-char prefix time:+ or date:+, so time:+30 sets the picker
            // 30 minutes from now. A time picker takes only hour and minute, so crossing midnight
            // does not change its date.
            at.add(step.startsWith("time:") ? Calendar.MINUTE : Calendar.DAY_OF_MONTH, Integer.parseInt(step.substring(6)));
            Dialog picker = ShadowDialog.getLatestDialog();
            if (picker instanceof TimePickerDialog)
                ((TimePickerDialog) picker).updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            else if (picker instanceof DatePickerDialog)
                ((DatePickerDialog) picker).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
            else
                throw new IllegalArgumentException("no time or date picker open");
        } else if (step.startsWith("marker:")) {
            GoogleMap map = ((TransitActivity) activity).getMap();
            List<String> titles = new ArrayList<>();
            // titles collects every marker title seen so the error can list them; it is set to
            // null to mark that a match was found.
            for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map, "markers")) {
                if (step.substring(7).equals(marker.getTitle())) {
                    // a marker whose info window is open: a tap on the window
                    Point at = map.getProjection().toScreenLocation(marker.getPosition());
                    if (marker == map.getInfoWindowMarker())
                        ReflectionHelpers.<GoogleMap.OnInfoWindowClickListener>getField(map, "infoWindowClickListener").onInfoWindowClick(marker);
                    else
                        ReflectionHelpers.callInstanceMethod(map, "tap", ClassParameter.from(float.class, (float) at.x), ClassParameter.from(float.class, (float) at.y));
                    titles = null;
                    break;
                }
                titles.add(marker.getTitle());
            }
            if (titles != null)
                throw new IllegalArgumentException("no marker " + step.substring(7) + " among " + titles);
        } else if (!tap(roots, step) && !menu(roots, step) && !scrollTo(roots, step)) {
            throw new IllegalArgumentException("nothing shown says " + step);
        }
        // After every step the looper runs until the activity finishes or the wait runs out. Any
        // activity the step started is returned for follow.
        idle(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean menu(List<View> roots, String title) {
        for (View root : roots)
            for (Toolbar toolbar : all(root, Toolbar.class, new ArrayList<>()))
                for (int i = 0; i < toolbar.getMenu().size(); i++)
                    if (title.equals(String.valueOf(toolbar.getMenu().getItem(i).getTitle())))
                        return ((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(i), 0) || true;
        return false;
    }

    /** As a user scrolls a shown list to the row that holds the text, then taps it. */
    private static boolean scrollTo(List<View> roots, String text) {
        for (View root : roots)
            for (AbsListView list : all(root, AbsListView.class, new ArrayList<>()))
                for (int i = 0; list.isShown() && i < list.getCount(); i++) {
                    // setSelection brings row i on screen, and the looper runs so the list lays
                    // that row out before tap searches every window for the text.
                    list.setSelection(i);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    if (tap(roots, text))
                        return true;
                }
        return false;
    }

    private static boolean tap(List<View> roots, String text) {
        for (View root : roots) {
            View found = find(root, text);
            if (found == null)
                continue;
            // Walks up from the view holding the text. The first ancestor sitting directly in an
            // AdapterView is clicked as that list's item; failing that, the first clickable one,
            // the view itself included. If none qualifies, the next window is tried.
            for (View view = found; view.getParent() instanceof View; view = (View) view.getParent()) {
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    return list.performItemClick(view, position, list.getItemIdAtPosition(position)) || true;
                }
                if (view.isClickable())
                    return view.performClick() || true;
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        if (!view.isShown())
            return null;
        // A TextView matches on exact text, and any view matches when its content description
        // starts with the text, so Stop matches a description Stop 12. Hidden views are skipped
        // along with their children.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())) || String.valueOf(view.getContentDescription()).startsWith(text))
            return view;
        // the child drawn on top first, but a list's rows in their order
        for (int n = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0, i = 0; i < n; i++) {
            View found = find(((ViewGroup) view).getChildAt(view instanceof AdapterView ? i : n - 1 - i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The first shown view with the id. */
    private static View shown(View view, int id) {
        if (!view.isShown())
            return null;
        if (view.getId() == id)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The first shown empty text field. */
    private static EditText emptyField(View view) {
        // isShown is checked only on the EditText itself; it already fails when any ancestor is
        // hidden.
        if (view instanceof EditText && view.isShown() && ((EditText) view).length() == 0)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = emptyField(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Collects views of the type depth-first in child order, hidden ones included.
     */
    private static <T> List<T> all(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view))
            into.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all(((ViewGroup) view).getChildAt(i), type, into);
        return into;
    }

    /** The line chat's server stand-in (stubs/chat), unless -Dtransit.chat names one; it stops with the run. */
    private static void startChatServer() throws IOException {
        // A transit.chat value already set is kept, so a run can point at another server;
        // otherwise a new server on a free port is used.
        if (System.getProperty("transit.chat") == null)
            System.setProperty("transit.chat", new ChatServer(0).url);
        System.out.println("transit.chat=" + System.getProperty("transit.chat"));
    }

    /** Prints the toolbar, the shown banners and the rows of the shown lists, one line each. */
    private static void print(View view) {
        if (!view.isShown())
            return;
        // The branches are checked in order, so a toolbar or banner prints as one line of its
        // texts and is not descended into. A clickable, described leaf prints its description. A
        // list prints only the rows now laid out, numbered by adapter position: with first visible
        // position 5, child 0 prints as Row 5.
        if (view instanceof Toolbar) {
            System.out.println("Toolbar: " + texts(view));
        } else if (view instanceof TransitBanner || view instanceof MinorErrorLayout) {
            System.out.println("Banner: " + texts(view));
        } else if (!(view instanceof ViewGroup) && view.isClickable() && view.getContentDescription() != null) {
            System.out.println("Item: " + view.getContentDescription());
        } else if (view instanceof WebView) {
            System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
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
            // An empty TextView contributes its hint instead, so blank fields show what they ask
            // for. Newlines become spaces to keep one line per entry.
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0)
                texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
