/*
 * Shows a menu only for placemarks that have at least one action carrying arguments. Each such
 * action gets a fresh menu id when the sheet is built, and a tap is matched back to its action by
 * that id. The matched action's first argument opens in the web view, through the activity given
 * to the constructor.
 */
package com.calvalio.TAT.layer;

import android.app.Activity;
import android.content.DialogInterface;

import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAction;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.util.WebViewLauncher;
import com.cocosw.bottomsheet.BottomSheet;

/**
 * The handler of layers whose service has none of its own ("__default"): a placemark's actions
 * that carry a link are listed in a sheet, and the chosen one opens in the in-app web view.
 */
public class ActionMapLayer extends BaseMapLayer {
    private final TransitActivity activity;

    public ActionMapLayer(TransitActivity activity) {
        super(activity, "__default");
        this.activity = activity;
    }

    @Override
    public boolean shouldShow(MapLayer layer, MapLayerPlacemark placemark) {
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (action.getArgs().size() > 0) return true;
        }
        return false;
    }

    @Override
    public void showMenu(Activity activity, MapLayer layer, final MapLayerPlacemark placemark) {
        BottomSheet.Builder builder = new BottomSheet.Builder(activity).title(placemark.getAnnotationInfo().getTitle());
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (action.getArgs().size() > 0) {
                // Ids are made anew on every showMenu, so an id from an earlier sheet matches
                // nothing.
                action.setMenuId(generateId());
                builder.sheet(action.getMenuId(), action.getTitle());
            }
        }
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (MapLayerAction action : placemark.getModelInfo().getActions()) {
                    if (which == action.getMenuId() && action.getArgs().size() > 0) {
                        // The field, not the showMenu parameter, supplies the support fragment
                        // manager, which a plain Activity lacks.
                        WebViewLauncher.showWebView(ActionMapLayer.this.activity.getSupportFragmentManager(), action.getArgs().get(0));
                    }
                }
            }
        }).show();
    }
}
