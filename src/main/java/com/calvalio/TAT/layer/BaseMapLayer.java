/*
 * Holds what every layer handler shares: the context, the layer id, a listener list, and the app's
 * default preferences. Layers keep their settings in those preferences under keys built from the
 * layer id. Subclasses decide when a placemark gets a menu and what the menu shows, and
 * refreshLayer does nothing unless overridden.
 */
package com.calvalio.TAT.layer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;

import java.util.ArrayList;
import java.util.List;

/**
 * The handler of one sharing service's map layer, kept by MapLayerController under the service
 * id: whether a placemark's info window opens a menu, the menu, and the periodic refresh that
 * MapLayerController calls refreshLayer. Listeners hear the service's layer events.
 */
public abstract class BaseMapLayer {
    private final Context context;
    private final String layerId;
    private final List<MapLayerListener> listeners = new ArrayList<>();

    public BaseMapLayer(Context context, String layerId) {
        this.context = context;
        this.layerId = layerId;
    }

    public Context getContext() {
        return context;
    }

    public String getLayerId() {
        return layerId;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A menu item id of its own for a sheet entry that has no id in the resources.
     */
    public int generateId() {
        // Each call gives a new value, so sheet entries made in different calls don't share ids.
        return View.generateViewId();
    }

    /**
     * A listener added twice is kept once.
     */
    public void addListener(MapLayerListener listener) {
        // contains compares with equals, so a listener equal to one already present is skipped
        // too.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MapLayerListener listener) {
        listeners.remove(listener);
    }

    public List<MapLayerListener> getListeners() {
        // Returns the list itself, so callers iterate over and change the live list.
        return listeners;
    }

    public void refreshLayer(MapLayer layer) {
    }

    public abstract boolean shouldShow(MapLayer layer, MapLayerPlacemark placemark);

    public abstract void showMenu(Activity activity, MapLayer layer, MapLayerPlacemark placemark);
}
