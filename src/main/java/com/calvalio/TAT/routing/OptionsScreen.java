/*
 * Settings screen that lists transit modes, map layers and two trip-planner options in an
 * expandable list. A loader supplies a two-row array of modes. Row 0 is sorted and grouped under
 * transit modes. In row 1, entries named "uber" join the transit modes and the rest go under map
 * layers. A click toggles either a mode through TransitLib or a boolean option kept in the
 * "Transit" shared preferences. Once a MapLayerController is set, each layer backed by a
 * LoginMapLayer gets a sign-in action whose click signs in, opens account options or signs out.
 */
package com.calvalio.TAT.routing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.calvalio.TAT.BaseScreenFragment;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.TransitModeAdapter;
import com.calvalio.TAT.adapter.TransitModeItem;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.data.automobile.AutomobileService;
import com.calvalio.TAT.data.car2go.Car2GoService;
import com.calvalio.TAT.data.reservautoalt.ReservautoAltService;
import com.calvalio.TAT.data.reservauto.ReservautoService;
import com.calvalio.TAT.data.e.enjoy.EnjoyDataSource;
import com.calvalio.TAT.data.e.twist.TwistDataSource;
import com.calvalio.TAT.data.evo.EvoPlacemarkService;
import com.calvalio.TAT.data.login.LoginDataSource;
import com.calvalio.TAT.data.pbsc.PbscAccount;
import com.calvalio.TAT.data.pogo.PogoPlacemarkService;
import com.calvalio.TAT.data.sync.DefaultSourceSingleton;
import com.calvalio.TAT.layer.BaseMapLayer;
import com.calvalio.TAT.layer.CarActionablePlacemarkService.CarActionStatus;
import com.calvalio.TAT.layer.LayerManagerListener;
import com.calvalio.TAT.layer.LayerUpdateListener;
import com.calvalio.TAT.layer.LoginMapLayer;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.layer.MapLayerListener;
import com.calvalio.TAT.loader.TransitModeLoader;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.cpp.TransitMode;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.AssetTextReader;
import com.calvalio.TAT.util.CharSequenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionsScreen extends BaseScreenFragment implements LoaderManager.LoaderCallbacks<TransitMode[][]>,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
        MapLayerListener, LayerManagerListener, LayerUpdateListener {
    /**
     * Created in onAttach, so it exists before the view and before any loader result.
     */
    TransitModeAdapter adapter;
    private SharedPreferences preferences;
    /**
     * Assigned only by setMapLayer with a non-null controller, and it may stay null, which is why
     * onResume and onPause check it.
     */
    private MapLayerController layerManager;

    public OptionsScreen() {
        super(TransitScreen.OPTION_SCREEN);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.adapter = new TransitModeAdapter(activity);
        // Passes back any controller this fragment already holds, now that the adapter exists.
        // With a null field, setMapLayer does nothing.
        this.setMapLayer(this.layerManager);
        // Mode 0 is Context.MODE_PRIVATE. The keys "mini_walk" and "useImperialSystem" are read in
        // onLoadFinished and written in onGroupClick.
        this.preferences = activity.getSharedPreferences("Transit", 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExpandableListView modeList = (ExpandableListView)view.findViewById(R.id.transit_mode);
        modeList.setAdapter(this.adapter);
        modeList.setOnGroupClickListener(this);
        modeList.setOnChildClickListener(this);
        String config = AssetTextReader.readAssetFile("configuration.json", this.getActivity());

        try {
            JSONObject aboutScreen = (new JSONObject(config)).getJSONObject("about_screen");
            // The footer-count check keeps this list to at most one powered-by footer. optBoolean
            // yields false when the key is absent, so then no footer is added.
            if (modeList.getFooterViewsCount() == 0 && aboutScreen.optBoolean("show_powered_by")) {
                View poweredByFooter = LayoutInflater.from(this.getActivity()).inflate(R.layout.powered_by, modeList, false);
                poweredByFooter.findViewById(R.id.power_by_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PoweredByScreen.show(true, OptionsScreen.this.getActivity());
                    }
                });
                modeList.addFooterView(poweredByFooter);
            }
        } catch (JSONException e) {
            if (TransitActivity.debugBuild) {
                Log.e("Transit", "Cannot read configuration", e);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Loader id 0; initLoader reuses an existing loader and its last result on later resumes.
        this.getLoaderManager().initLoader(0, null, this);
        if (this.layerManager != null) {
            this.layerManager.addUpdateListener(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.layerManager != null) {
            this.layerManager.removeUpdateListener(this);
        }

        // Unregisters this fragment from each data-source singleton so none of them calls back
        // into a paused screen.
        Car2GoService.getInstance(this.getActivity()).removeListener(this);
        AutomobileService.getInstance(this.getActivity()).removeListener(this);
        ReservautoService.getInstance(this.getActivity()).removeListener(this);
        DefaultSourceSingleton.getInstance(this.getActivity()).removeListener(this);
        LoginDataSource.getInstance(this.getActivity()).removeListener(this);
        ReservautoAltService.getInstance(this.getActivity()).removeListener(this);
        PogoPlacemarkService.getInstance(this.getActivity()).removeListener(this);
        EvoPlacemarkService.getInstance(this.getActivity()).removeListener(this);
        PbscAccount.getInstance(this.getActivity()).removeListener(this);
        TwistDataSource.getInstance(this.getActivity()).removeListener(this);
        EnjoyDataSource.getInstance(this.getActivity()).removeListener(this);
    }

    @Override
    public Loader<TransitMode[][]> onCreateLoader(int id, Bundle args) {
        return new TransitModeLoader(this.getActivity());
    }

    @Override
    public void onLoadFinished(Loader<TransitMode[][]> loader, TransitMode[][] data) {
        // Cleared first so each load replaces the items instead of adding to them. On null data
        // the list stays empty, without even the two options.
        this.adapter.clearItems();
        if (data != null) {
            if (data[0] != null && data[0].length > 0) {
                List sortedModes = new ArrayList(data.length);
                Collections.addAll(sortedModes, data[0]);
                // Sorted by TransitMode's natural ordering before the groups are added.
                Collections.sort(sortedModes);

                for (Object item : sortedModes) {
                    TransitMode mode = (TransitMode)item;
                    if (mode != null) {
                        this.adapter.addModeGroup(mode, R.string.transit_modes);
                    }
                }
            }

            // The length check keeps a one-row result from indexing past the end.
            if (data.length > 1 && data[1] != null && data[1].length > 0) {
                for (TransitMode mode : data[1]) {
                    // Two passes over row 1. First, modes named "uber" in any letter case are
                    // added under transit modes, then all others are added under map layers, so
                    // the uber groups always come before the layer groups.
                    if (mode != null && mode.getName().equalsIgnoreCase("uber")) {
                        this.adapter.addModeGroup(mode, R.string.transit_modes);
                    }
                }

                for (TransitMode mode : data[1]) {
                    if (mode != null && !mode.getName().equalsIgnoreCase("uber")) {
                        this.adapter.addModeGroup(mode, R.string.map_layers);
                    }
                }
            }

            // Minimize walking defaults to checked when the key has never been stored.
            this.adapter.addOption(R.string.minimize_walking, this.preferences.getBoolean("mini_walk", true), R.string.trip_planner);
            // The metric checkbox is the inverse of the stored "useImperialSystem" flag, which
            // defaults to false, so metric starts checked.
            this.adapter.addOption(R.string.use_metric_system, !this.preferences.getBoolean("useImperialSystem", false), R.string.trip_planner);
        }

    }

    @Override
    public void onLoaderReset(Loader<TransitMode[][]> loader) {
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // A mode group with no children is toggled itself, with no parent and position -1. A group
        // with exactly one child toggles that child with the group as parent. A group with more
        // children returns false so the list expands or collapses it. Returning true consumes the
        // click, so one-child groups never expand.
        TransitModeItem item = this.adapter.getItem(groupPosition);
        if (item.getValue() instanceof TransitMode) {
            if (item.getChildren().size() == 0) {
                this.toggleMode(null, item, -1);
            } else {
                if (item.getChildren().size() != 1) {
                    return false;
                }

                this.toggleMode(item, item.getChildren().get(0), 0);
            }
        } else {
            // Option rows hold their string resource id as an Integer value; any other value type
            // is left to the list's default handling.
            if (!(item.getValue() instanceof Integer)) {
                return false;
            }

            item.setChecked(!item.isChecked());
            // The value is turned back into an int through its string form so it can be compared
            // with the resource id.
            if (Integer.valueOf(item.getValue().toString()).intValue() == R.string.minimize_walking) {
                TransitLib.getInstance(this.getActivity()).setPushEnabled(true);
                this.preferences.edit().putBoolean("mini_walk", item.isChecked()).apply();
                int statId = item.isChecked()?R.string.stats_trip_planner_enable_minimize_walking:R.string.stats_trip_planner_disable_minimize_walking;
                AnalyticsTracker.getInstance(this.getActivity()).trackAction(R.string.stats_trip_planner, statId);
            } else {
                // Stored inverted: checking metric writes useImperialSystem = false.
                this.preferences.edit().putBoolean("useImperialSystem", !item.isChecked()).apply();
            }

            this.adapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean handled = false;
        TransitModeItem item = this.adapter.getItem(groupPosition);
        TransitMode tm = (TransitMode)item.getValue();
        TransitModeItem subItem = this.adapter.getChildItem(groupPosition, childPosition);
        if (subItem.getValue() instanceof TransitMode) {
            // The position passed on is the sub-mode's index in the parent's network list, not its
            // row in the view; List.indexOf gives -1 if it is not found.
            this.toggleMode(item, subItem, tm.getNetworks().indexOf(subItem.getValue()));
            handled = true;
        }

        // Children whose value is not a TransitMode return false, leaving the click to the list's
        // default handling.
        return handled;
    }

    private void toggleMode(TransitModeItem parent, TransitModeItem subItem, int childPosition) {
        // The checkbox is flipped first, and the mode's enabled flag is then set from it, so the
        // two stay equal.
        subItem.setChecked(!subItem.isChecked());
        TransitMode tm = (TransitMode)subItem.getValue();
        tm.setEnabled(subItem.isChecked());
        int id = tm.getId();
        // When there is a parent, its id is sent instead, so a sub-mode toggle acts on the parent
        // id plus childPosition.
        if (parent != null) {
            id = ((TransitMode)parent.getValue()).getId();
        }

        FragmentActivity context = this.getActivity();
        TransitLib mgr = TransitLib.getInstance(context);
        // A minor of -1 with no image marks a sharing system and is toggled via the sharing path.
        // All others are routed transit modes: they flag the listed lines and the routing options as
        // changed, as the mode's check icon does.
        if (tm.getMinor() == -1 && tm.getImage() == null) {
            mgr.toggleSharingSystem(id, tm.isEnabled());
            if (tm.getType() == TransitMode.Type.UNKNOWN || tm.getType() == TransitMode.Type.UBER) {
                // The tracked count is 1 when the layer was enabled and 0 when it was disabled,
                // labelled with the mode name.
                AnalyticsTracker.getInstance(context).trackActionWithCountAndLabel(R.string.stats_sharing, R.string.stats_sharing_disable_layer, tm.isEnabled()?1:0, tm.getName());
            }

            mgr.setServiceAlertsEnabled(true);
        } else {
            mgr.toggleTransitMode(id, tm.isEnabled(), childPosition);
            mgr.setLobbyVisible(true);
            mgr.setPushEnabled(true);
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Adds this fragment as a listener on every click. If not logged in, it starts sign-in through
     * onPlacemarkSelected at the activity's current location. If logged in with an account URL, it
     * shows the options sheet. If logged in without one, it signs out at once and refreshes the
     * list.
     */
    private View.OnClickListener createLayerClickListener(final MapLayer layer, final LoginMapLayer loginLayer) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                loginLayer.addListener(OptionsScreen.this);
                if (!loginLayer.isLoggedIn()) {
                    TransitActivity activity = (TransitActivity)OptionsScreen.this.getActivity();
                    loginLayer.onPlacemarkSelected(layer, activity.getCurrentLocation().getLatLng(), null);
                } else if (!CharSequenceUtils.isEmpty(layer.getAccountUrl())) {
                    OptionsScreen.this.showLayerOptions(layer, loginLayer);
                } else {
                    loginLayer.signOut(layer);
                    OptionsScreen.this.adapter.notifyDataSetChanged();
                }

            }
        };
    }

    @Override
    public void setMapLayer(MapLayerController controller) {
        // A null controller is ignored. Before onAttach the adapter is null, so the controller is
        // only stored; onAttach calls back here to register the listener and build the sign-in
        // actions.
        if (controller != null) {
            this.layerManager = controller;
            if (this.adapter != null) {
                this.layerManager.addUpdateListener(this);
                this.adapter.setLayerManager(controller);
                this.onUpdate();
            }
        }

    }

    @Override
    public void onLayerEvent(MapLayer layer, Object event) {
    }

    @Override
    public void onActionStatusChanged(MapLayer layer, MapLayerPlacemark placemark, CarActionStatus status) {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onUpdate() {
        // Needs layerManager to be set. This runs from setMapLayer after assignment and from the
        // controller's update events.
        for (MapLayer layer : this.layerManager.getLayers()) {
            // The handler is found by the layer's service id; only layers whose handler is a
            // LoginMapLayer get a sign-in action.
            BaseMapLayer baseLayer = this.layerManager.getServiceHandlers().get(layer.getServiceId());
            if (baseLayer instanceof LoginMapLayer) {
                LoginMapLayer loginLayer = (LoginMapLayer)baseLayer;
                View.OnClickListener listener = this.createLayerClickListener(layer, loginLayer);
                this.adapter.addSignInAction(Integer.valueOf(layer.getId()), loginLayer, listener);
            }
        }

        this.adapter.notifyDataSetChanged();
    }

    private void showLayerOptions(final MapLayer layer, final LoginMapLayer loginLayer) {
        (new com.cocosw.bottomsheet.BottomSheet.Builder(this.getActivity())).sheet(R.menu.map_layer_options).title(layer.getName()).listener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case R.id.map_layer_account:
                        OptionsScreen.this.openAccountUrl(layer);
                        break;
                    // The last case of the switch, so no break is needed.
                    case R.id.sign_out:
                        loginLayer.signOut(layer);
                        OptionsScreen.this.adapter.notifyDataSetChanged();
                }

            }
        }).build().show();
    }

    private void openAccountUrl(MapLayer layer) {
        // Opens the layer's account URL in whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(layer.getAccountUrl()));
        this.startActivity(intent);
    }

}
