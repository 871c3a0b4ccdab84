/*
 * Single process-wide bridge between the app and a native library: Java calls into it through
 * native methods, and its static entry points post android.os.Message objects with integer codes
 * to a main-looper Handler. Each code is routed in handleMessage to at most one Handler.Callback
 * registered for it, under a lock shared with registerCallback. getInstance fixes the setup order:
 * the constructor loads the library, initialize passes device, locale, path and configuration data
 * to onLaunch, and only then is the instance registered with FinalizeNotifier. It also shows trip
 * notifications, downloads files on a worker thread, holds a few UI flags and parses the bundled
 * configuration lazily.
 */
package com.calvalio.TAT.data;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.layer.MapLayerRenderer;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.Joke;
import com.calvalio.TAT.model.cpp.LegalItem;
import com.calvalio.TAT.model.cpp.MapItinerary;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.Placemark.FavoriteType;
import com.calvalio.TAT.model.cpp.Placemark.LocationType;
import com.calvalio.TAT.model.cpp.RouteSchedule;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.model.cpp.SearchResults;
import com.calvalio.TAT.model.cpp.ServiceAlert;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.model.cpp.TransitGroup;
import com.calvalio.TAT.model.cpp.TransitMode;
import com.calvalio.TAT.model.cpp.VehicleLocation;
import com.calvalio.TAT.util.FinalizeNotifier;
import com.calvalio.TAT.util.FinalizeListener;
import com.calvalio.TAT.util.AssetTextReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONException;
import org.json.JSONObject;

public class TransitLib implements Handler.Callback, FinalizeListener {
   /**
    * Set once by getInstance; every static sender except onGlobalAlertsReceived does nothing while
    * it is null.
    */
   private static TransitLib libInstance = null;
   /**
    * Display-density bucket passed to onLaunch; stays at the static default 2.0 when density is
    * below 1.0.
    */
   private static float imageScale;
   private Context context;
   private ConnectivityManager connMgr;
   /**
    * Guards callbacks so that registration and dispatch never interleave.
    */
   private final Object lock = new Object();
   /**
    * One callback per message code (Message.what); registering the same code again replaces the
    * earlier callback.
    */
   private SparseArray<Handler.Callback> callbacks = new SparseArray<>();
   /**
    * Bound to the main looper, so every callback runs on the UI thread whichever thread posted the
    * message.
    */
   private Handler handler;
   private JSONObject config;
   /**
    * Raw text of configuration.json read in initialize; config holds its parsed form once
    * getConfig succeeds.
    */
   private String configStr;
   private boolean lobbyVisible;
   private boolean serviceAlertsEnabled;
   private boolean pushEnabled;
   private boolean locationEnabled;

   public Context getContext() {
      return this.context;
   }

   public void setLobbyVisible(boolean visible) {
      this.lobbyVisible = visible;
   }

   public boolean isLobbyVisible() {
      return this.lobbyVisible;
   }

   public void setServiceAlertsEnabled(boolean enabled) {
      this.serviceAlertsEnabled = enabled;
   }

   public boolean isServiceAlertsEnabled() {
      return this.serviceAlertsEnabled;
   }

   public void setPushEnabled(boolean enabled) {
      this.pushEnabled = enabled;
   }

   public boolean isPushEnabled() {
      return this.pushEnabled;
   }

   public void setLocationEnabled(boolean enabled) {
      this.locationEnabled = enabled;
   }

   public boolean isLocationEnabled() {
      return this.locationEnabled;
   }

   public static float getImageScale() {
      return imageScale;
   }

   /**
    * Only the first call's context is kept; later calls return the same instance and ignore their
    * argument.
    */
   public static synchronized TransitLib getInstance(Context context) {
      if (libInstance == null) {
         libInstance = new TransitLib(context);
         libInstance.initialize(context);
         FinalizeNotifier.setListener(libInstance);
      }

      return libInstance;
   }

   /**
    * Posts code 1 with the nearby service as obj.
    */
   public static void sendMessage(NearbyService nearbyService) {
      if (libInstance != null) {
         Message msg = libInstance.handler.obtainMessage(1);
         msg.obj = nearbyService;
         libInstance.handler.sendMessage(msg);
      }
   }

   /**
    * Posts code 3; obj is a three-element array in the order train, com, bus, and any element may
    * be whatever the caller passed, including null.
    */
   public static void sendMessage(VehicleLocation[] train, VehicleLocation[] com, VehicleLocation[] bus) {
      if (libInstance != null) {
         Message m = libInstance.handler.obtainMessage(3);
         m.obj = new VehicleLocation[][]{train, com, bus};
         libInstance.handler.sendMessage(m);
      }
   }

   public static void sendMessage(RouteSchedule[] schedules) {
      if (libInstance != null) {
         Message msg = libInstance.handler.obtainMessage(5);
         msg.obj = schedules;
         libInstance.handler.sendMessage(msg);
      }
   }

   /**
    * Posts code 19 with the schedules as obj, the index in arg1 and the alert flag as 1 or 0 in
    * arg2.
    */
   public static void sendMessage(RouteSchedule[] schedules, int lastScheduleIndex, boolean alert) {
      if (libInstance != null) {
         Message msg = libInstance.handler.obtainMessage(19);
         msg.obj = schedules;
         msg.arg1 = lastScheduleIndex;
         msg.arg2 = alert ? 1 : 0;
         libInstance.handler.sendMessage(msg);
      }

   }

   /**
    * Builds and shows a trip announcement notification directly instead of posting a handler
    * message, so it runs on the caller's thread.
    */
   public static void sendMessage(Stop closestStop, int action) {
      if (libInstance != null) {
         Context cx = libInstance.getContext();
         String title = cx.getString(R.string.heads_up);
         int msgId = 0;
         int msg_id;
         // Action 0 and 2 pick a text and the first sound; 1 picks a text and the second sound; 3
         // shows nothing; any other value shows a notification with a title but no text.
         switch(action) {
         case 0:
            msgId = R.string.next_stop_is;
            msg_id = 0;
            break;
         case 1:
            msgId = R.string.approaching;
            msg_id = 1;
            break;
         case 2:
            msgId = R.string.stop_is_two_stops_away;
            msg_id = 0;
            break;
         case 3:
            return;
         default:
            msg_id = 0;
         }

         NotificationCompat.Builder builder = new NotificationCompat.Builder(cx);
         builder.setSmallIcon(R.drawable.ic_stat_notify).setContentTitle(title).setColor(ContextCompat.getColor(cx, R.color.primary)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setShowWhen(true);
         // msgId stays 0 only in the default case, which leaves the content text unset.
         if (msgId != 0) {
            String text = cx.getString(msgId, closestStop.getName());
            builder.setContentText(text).setStyle((new NotificationCompat.BigTextStyle()).bigText(text));
         }

         // The sound is a resource URI built from the package name plus one of two raw resource
         // ids chosen by msg_id.
         String sound = "android.resource://" + cx.getPackageName() + "/";
         if (msg_id != 0) {
            sound = sound + 2131099652;
         } else {
            sound = sound + 2131099651;
         }

         builder.setSound(Uri.parse(sound));
         builder.setPriority(2);
         builder.setDefaults(2);
         Intent resultIntent = new Intent(cx, TransitActivity.class);
         resultIntent.putExtra("category", "trip-announcement");
         TaskStackBuilder stackBuilder = TaskStackBuilder.create(cx);
         stackBuilder.addParentStack(TransitActivity.class);
         stackBuilder.addNextIntent(resultIntent);
         PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(R.id.loader_itineraries, 134217728);
         builder.setContentIntent(resultPendingIntent);
         NotificationManager mNotificationManager = (NotificationManager)cx.getSystemService("notification");
         // A fixed tag and id mean each new announcement replaces the one still showing.
         mNotificationManager.notify("trip-announcement", 0, builder.build());
      }

   }

   /**
    * Sends code 11 and then code 17. When regionInFlagship, obj is {null} with arg1 1. With no
    * message, obj is {null} with arg1 0. Otherwise obj is {id, message, infoUrl, buttonText, title}
    * as strings, arg1 is dismissDelay and arg2 is timeout.
    */
   public static void locationChanged(int id, String message, String infoUrl, String buttonText, String title, int dismissDelay, int timeout, boolean regionInFlagship) {
      if (libInstance != null) {
         Message msg = libInstance.handler.obtainMessage(11);
         if (regionInFlagship) {
            msg.obj = new String[]{null};
            msg.arg1 = 1;
         } else if (message != null) {
            msg.obj = new String[]{id + "", message, infoUrl, buttonText, title};
            msg.arg1 = dismissDelay;
            msg.arg2 = timeout;
         } else {
            msg.obj = new String[]{null};
            msg.arg1 = 0;
         }

         libInstance.handler.sendMessage(msg);
         libInstance.handler.sendEmptyMessage(17);
      }

   }

   /**
    * Code 11 with a null obj and a string resource id in arg1, unlike locationChanged, which
    * always sends a String array.
    */
   public static void onSubscribeError() {
      if (libInstance != null) {
         Message msg = libInstance.handler.obtainMessage(11);
         msg.obj = null;
         msg.arg1 = R.string.push_notifications_error;
         libInstance.handler.sendMessage(msg);
      }

   }

   /**
    * Also code 11, here with a ServiceAlert as obj and the notification mode in arg1, so a code 11
    * callback sees three shapes of obj across these senders; it reads libInstance without a null
    * check.
    */
   public static void onGlobalAlertsReceived(ServiceAlert alert, int notificationMode) {
      Message message = libInstance.handler.obtainMessage(11);
      message.obj = alert;
      message.arg1 = notificationMode;
      libInstance.handler.sendMessage(message);
   }

   /**
    * Code 17 carries the layers here, while sendTileMessage and locationChanged send code 17 with
    * a null obj.
    */
   public static void sendMessage(MapLayer[] layers) {
      if (libInstance != null) {
         Message msg = libInstance.handler.obtainMessage(17);
         msg.obj = layers;
         libInstance.handler.sendMessage(msg);
      }

   }

   public static void sendTileMessage() {
      if (libInstance != null) {
         Message msg = libInstance.handler.obtainMessage(17);
         libInstance.handler.sendMessage(msg);
      }

   }

   /**
    * Reports the start at once with an unfinished code 7 message, then fetches the URL on a new
    * thread and writes it to internalPath, creating missing parent directories.
    */
   public static void downloadFile(final String downloadUrl, final String internalPath, final String mp3) {
      if (TransitActivity.debugBuild) {
         Log.d("Wayfarer", "Asking for: " + downloadUrl + " " + mp3);
      }

      sendDownloadMessage(mp3, false, false);
      (new Thread(new Runnable() {
         public void run() {
            boolean completed = false;

            try {
               try {
                  // Copies the stream in chunks of at most 1024 bytes until read returns 0 or -1.
                  byte[] data = new byte[1024];
                  File file = new File(internalPath);
                  File dir = new File(file.getParent());
                  dir.mkdirs();
                  FileOutputStream fos = new FileOutputStream(file);
                  URL url = new URL(downloadUrl);
                  HttpURLConnection con = (HttpURLConnection)url.openConnection();
                  con.setRequestMethod("GET");
                  con.connect();
                  InputStream in = con.getInputStream();

                  int count;
                  while((count = in.read(data)) > 0) {
                     fos.write(data, 0, count);
                  }

                  fos.close();
                  // Reached only when the whole body was written and the file closed.
                  completed = true;
               } catch (IOException e) {
                  // An IOException is logged only in debug builds and leaves completed false, so
                  // the final report below says failed.
                  if (TransitActivity.debugBuild) {
                     Log.e("Wayfarer", e.getMessage(), e);
                  }
               }
            } catch (Throwable e) {
               TransitLib.sendDownloadMessage(mp3, true, false);
               throw e;
            }

            // Runs after success or a caught IOException, reporting finished with the outcome.
            TransitLib.sendDownloadMessage(mp3, true, completed);
         }
      })).start();
   }

   /**
    * Posts code 13 with the prompt text id in arg1 and returns the current location-enabled flag.
    * That flag is false when no instance exists.
    */
   public static boolean showServiceAlertPrompt(boolean rationale) {
      boolean locationAllowed = false;
      if (libInstance != null) {
         Message msg = libInstance.handler.obtainMessage(13);
         if (rationale) {
            msg.arg1 = R.string.push_notifications_error;
         } else {
            msg.arg1 = R.string.service_alerts_transition_message;
         }

         // Goes through postMessage with no delay, which sends the same way as
         // handler.sendMessage.
         libInstance.postMessage(msg, 0L);
         locationAllowed = libInstance.locationEnabled;
      }

      return locationAllowed;
   }

   /**
    * Posts code 7 with arg1 1 when finished and the file name as obj; the success flag reaches
    * only the native downloadComplete, which is called on every finished report even when no
    * instance exists.
    */
   static void sendDownloadMessage(String file, boolean finished, boolean success) {
      TransitLib lib = libInstance;
      if (lib != null) {
         Message msg = lib.obtainMessage(7);
         msg.arg1 = finished ? 1 : 0;
         msg.obj = file;
         lib.postMessage(msg, 0L);
      }

      if (finished) {
         downloadComplete(file, success);
      }
   }

   /**
    * Assumes connected when no instance or no ConnectivityManager is available; otherwise it needs
    * an active network that reports connected.
    */
   public static boolean isConnected() {
      boolean connected = true;
      if (libInstance != null && libInstance.connMgr != null) {
         NetworkInfo activeNetworkInfo = libInstance.connMgr.getActiveNetworkInfo();
         if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            connected = false;
         }
      }

      return connected;
   }

   /**
    * Called once, from initialize, right after the library is loaded in the constructor.
    */
   public native void onLaunch(String docsPath, String cachePath, float scale, String osVersion, String appBuild, String deviceModel, String installId, String appName, String language, String configuration, String timeZone, String timeZoneAbbreviation, boolean use24HourFormat);

   public native boolean isValid();

   public native boolean isInSupportedRegion();

   public native boolean isFlagship();

   public native void onResume();

   public native boolean sendDebugInfo();

   public native MapLayerRenderer renderTile(int x, int y, float zoom);

   public native TransitMode[] getTransitModes();

   public native void toggleTransitMode(int modeId, boolean enabled, int position);

   public native LegalItem[] getLegalInfos();

   public native boolean hasServiceAlerts();

   public native TransitGroup[] getAllRoutes(boolean refresh);

   public native Placemark[] getSearchHistory();

   private native void accessingLobby(long routeRef);

   private native void setAllRouteFavorite(long routeRef, boolean favorite);

   public native boolean chatSupported();

   public native void appDidChangeLocation(double latitude, double longitude, double accuracy, boolean moving);

   public native void userDidChangeLocation(double latitude, double longitude, double accuracy, double speed, long timestamp);

   public native void updateSharingSystems(boolean force);

   public native SharingSystem[] getSharingSystems();

   public native void toggleSharingSystem(int systemId, boolean enabled);

   public native void removePlacemark(int placemarkId);

   public native void placemarkSelected(int placemarkId, int favoriteType);

   public native void newPlacemarkSelected(String name, double latitude, double longitude, String address, String locality, String subLocality, String country, String countryCode, int feedId, int routeId, int favoriteType, boolean realLocation, boolean matchStopCode, String stopCode, String image);

   public native void initMapOverlays();

   public native String getDisabledTransitMode(double latitude, double longitude);

   public native String getTimeZone(double latitude, double longitude);

   public native String getClosestStop(int feedId, double latitude, double longitude, int routeId);

   public native Joke getOneJoke();

   public native SearchResults searchStop(String query);

   public native NearbyRoute[] getRoutes(int[] routeIds, double latitude, double longitude);

   public native String getDebugInfo();

   /**
    * Called with true from finalize.
    */
   public native void onClose(boolean finalizing);

   /**
    * Results come back through the given callback rather than as a return value.
    */
   public native void getImage(String imageName, int size, boolean tinted, ImageCallback callback);

   public native boolean hasSeenLobby();

   /**
    * Invoked through FinalizeNotifier, with which getInstance registers this instance.
    */
   @Override
   public native void onFinalize(long ref);

   public static native void downloadComplete(String file, boolean success);

   /**
    * The library must be loaded here, before initialize calls any native method.
    */
   private TransitLib(Context context) {
      context.getSharedPreferences("Transit", 0);
      connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      handler = new Handler(Looper.getMainLooper(), this);
      this.context = context;
      if (context instanceof TransitActivity) {
         // When the context is the activity, it receives code 13, the service alert prompt, from
         // the start.
         registerCallback(13, (TransitActivity)context);
      }

      System.loadLibrary("transitBgtfs");
   }

   /**
    * Drops messages of this code still queued, so messages posted before the switch never reach
    * the new callback.
    */
   public void registerCallback(int id, Handler.Callback cb) {
      synchronized(this.lock) {
         this.handler.removeMessages(id);
         this.callbacks.put(id, cb);
      }
   }

   public Message obtainMessage(int id) {
      return this.handler.obtainMessage(id);
   }

   public void postMessage(Message message, long delay) {
      this.handler.sendMessageDelayed(message, delay);
   }

   public void cancelMessages(int id) {
      this.handler.removeMessages(id);
   }

   /**
    * Runs on the main thread; codes with no callback are consumed silently.
    */
   @Override
   public boolean handleMessage(Message message) {
      synchronized(this.lock) {
         Handler.Callback cb = this.callbacks.get(message.what);
         if (cb != null) {
            cb.handleMessage(message);
         }

         // Always true, so the Handler never handles the message a second time itself.
         return true;
      }
   }

   /**
    * Passes the route's native reference with its current favorite flag.
    */
   public void updateRouteFavorite(NearbyRoute route) {
      this.setAllRouteFavorite(route.get_ref(), route.isFavorite());
   }

   public void openLobby(NearbyRoute route) {
      this.accessingLobby(route.get_ref());
   }

   /**
    * Ignores null and placemarks that are both real locations and normal favorites; all other
    * placemarks are sent to the native side.
    */
   public void selectPlacemark(Placemark placemark) {
      if (placemark != null && (placemark.getLocationType() != LocationType.REAL || placemark.getFavoriteType() != FavoriteType.NORMAL)) {
         // An id of -1 means the placemark has no id yet, so every field is sent for the native
         // side to create it.
         if (placemark.getId() != -1) {
            this.placemarkSelected(placemark.getId(), placemark.getFavoriteType().ordinal());
         } else {
            this.newPlacemarkSelected(placemark.getName(), placemark.getLatitude(), placemark.getLongitude(), placemark.getAddress(), placemark.getLocality(), placemark.getSubLocality(), placemark.getCountry(), placemark.getCountryCode(), placemark.getFeedId(), placemark.getRouteId(), placemark.getFavoriteType().ordinal(), placemark.getLocationType() == LocationType.REAL, placemark.isMatchStopCode(), placemark.getStopCode(), placemark.getImage());
         }
      }

   }

   /**
    * Only placemarks that are not real locations and already have an id are removed.
    */
   public void discardPlacemark(Placemark placemark) {
      if (placemark.getLocationType() != LocationType.REAL && placemark.getId() != -1) {
         this.removePlacemark(placemark.getId());
      }

   }

   /**
    * Parses configStr on first use and caches the result; if parsing fails config stays null, so
    * each later call tries again and returns null.
    */
   public JSONObject getConfig() {
      if (this.configStr != null && this.config == null) {
         try {
            this.config = new JSONObject(this.configStr);
         } catch (JSONException e) {
            this.config = null;
         }
      }

      return this.config;
   }

   public String getTutorialTitle() {
      JSONObject cfg = this.getConfig();
      // Falls back to a fixed default when the configuration or its tutorial_title key is missing.
      return cfg != null ? cfg.optString("tutorial_title", "Wayfarer") : "Wayfarer";
   }

   /**
    * Looks up share_string in the configuration under a two-character language key, then under
    * "en", then falls back to the built-in default text.
    */
   public String getShareString() {
      // Uses the first two characters of the language's display name, so a display name of
      // "English" gives the key "En"; a name shorter than two characters would throw.
      String lang = Locale.getDefault().getDisplayLanguage().substring(0, 2);
      JSONObject cfg = this.getConfig();
      String str = "Wayfarer is the simple and beautiful way to get around. Get it for free for iPhone and Android: http://wayfarer.example/download";
      if (cfg != null) {
         JSONObject shareStrings = cfg.optJSONObject("share_string");
         if (shareStrings != null) {
            if (shareStrings.has(lang)) {
               str = shareStrings.optString(lang, "Wayfarer is the simple and beautiful way to get around. Get it for free for iPhone and Android: http://wayfarer.example/download");
            } else {
               str = shareStrings.optString("en", "Wayfarer is the simple and beautiful way to get around. Get it for free for iPhone and Android: http://wayfarer.example/download");
            }
         }
      }

      return str;
   }

   /**
    * Collects storage paths, density bucket, OS and device data, install id, language,
    * configuration and time zone, and hands them to onLaunch in one call.
    */
   private void initialize(Context cx) {
      File files = cx.getDir("docs", 0);
      String docs = files.getAbsolutePath();
      File cache = cx.getCacheDir();
      String caches = cache.getAbsolutePath();
      DisplayMetrics metrics = cx.getResources().getDisplayMetrics();
      float scale = metrics.density;
      // Rounds density down to a bucket: for example, 2.625 gives 2.0 and 1.75 gives 1.5.
      if (scale >= 3.0F) {
         imageScale = 3.0F;
      } else if (scale >= 2.0F) {
         imageScale = 2.0F;
      } else if (scale >= 1.5F) {
         imageScale = 1.5F;
      } else if (scale >= 1.0F) {
         imageScale = 1.0F;
      }

      String versionName = Build.VERSION.RELEASE;
      String deviceName = Build.MODEL;

      // Syncs the install id manager once if needed, before the id is read.
      if (!OpenUDID_manager.isInitialized()) {
         OpenUDID_manager.sync(cx);
      }

      String installID = OpenUDID_manager.getOpenUDID();
      String lang = Locale.getDefault().getLanguage();
      // Keeps at most two characters of the language code.
      if (lang.length() > 2) {
         lang = lang.substring(0, 2);
      }

      this.configStr = AssetTextReader.readAssetFile("configuration.json", cx);
      String timeZone = TimeZone.getDefault().getID();
      // The "z" pattern gives the default time zone's short name for the current date.
      String timeZone_abbrev = DateFormat.format("z", new Date()).toString();
      this.onLaunch(docs, caches, imageScale, versionName, "3475", deviceName, installID, cx.getString(R.string.app_name), lang, this.configStr, timeZone, timeZone_abbrev, DateFormat.is24HourFormat(cx));
   }

   @Override
   protected void finalize() throws Throwable {
      // Lets the native side close before the object is released, marking the call as coming from
      // finalization.
      this.onClose(true);
      super.finalize();
   }

   static {
      // Touches each model class so it is loaded together with this class.
      MapItinerary.class.getSimpleName();
      NearbyRoute.class.getSimpleName();
      NearbyUber.class.getSimpleName();
      RouteSchedule.class.getSimpleName();
      ScheduleItem.class.getSimpleName();
      Stop.class.getSimpleName();
      VehicleLocation.class.getSimpleName();
      MapLayerRenderer.class.getSimpleName();
      RoutingRequest.class.getSimpleName();
      RoutingItinerary.class.getSimpleName();
      RoutingLeg.class.getSimpleName();
      // Default density bucket, kept when initialize sees a density below 1.0.
      imageScale = 2.0F;
      MapItinerary.class.getSimpleName();
      NearbyRoute.class.getSimpleName();
      RouteSchedule.class.getSimpleName();
      ScheduleItem.class.getSimpleName();
      Stop.class.getSimpleName();
      VehicleLocation.class.getSimpleName();
      MapLayerRenderer.class.getSimpleName();
   }
}
