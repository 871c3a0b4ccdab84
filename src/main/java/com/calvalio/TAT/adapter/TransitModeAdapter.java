/*
 * Feeds an expandable options list in which each group is either a plain option (addOption) or a
 * transit mode with its networks as children (addModeGroup). Groups share section headers by
 * title, show a check icon that sums up their children as enabled, partial or disabled, and expand
 * only when they have more than one child. Tapping a mode group's check toggles the mode and all
 * its children and tells TransitLib. Sharing systems registered through addSignInAction get a
 * sign-in button whose label and subtitle follow the login layer's state, and setLayerManager only
 * affects that label.
 */
package com.calvalio.TAT.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.layer.LoginMapLayer;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.calvalio.TAT.model.cpp.TransitMode;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.RouteImageUtility;
import com.calvalio.TAT.util.RouteImageUtility.RouteImageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransitModeAdapter extends BaseExpandableListAdapter {

    /**
     * Optional; when set, a signed-in row whose layer has an account URL shows an options label
     * instead of sign out.
     */
    private MapLayerController layerManager;

    /**
     * Keyed by sharing system id; each entry pairs the login layer whose state drives the button
     * with the listener the button runs.
     */
    private Map<Integer, Pair<LoginMapLayer, OnClickListener>> signInActions = new HashMap<Integer, Pair<LoginMapLayer, OnClickListener>>();

    private Context context;
    /**
     * Top-level groups in display order; each TransitModeItem holds its own children.
     */
    private List<TransitModeItem> items;

    public TransitModeAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<TransitModeItem>();
    }

    /**
     * A second call with the same id replaces the earlier pair.
     */
    public void addSignInAction(Integer serviceId, LoginMapLayer loginMapLayer, OnClickListener clickListener) {
        signInActions.put(serviceId, new Pair<LoginMapLayer, OnClickListener>(loginMapLayer, clickListener));
    }

    /**
     * The string resource id is stored as the value, so option rows are neither toggled by the
     * check handler nor offered sign-in; titleId selects the section header.
     */
    public void addOption(int stringId, boolean checked, int titleId) {
        TransitModeItem option = new TransitModeItem(this);
        option.setTitle(context.getString(titleId));
        option.setName(context.getString(stringId));
        option.setChecked(checked);
        option.setValue(stringId);
        items.add(option);
        super.notifyDataSetChanged();
    }

    /**
     * Each network of the mode becomes a child item, and both the group and its children copy
     * their enabled state from their modes.
     */
    public void addModeGroup(TransitMode mode, int titleId) {
        TransitModeItem item = createModeItem(mode);
        item.setTitle(context.getString(titleId));
        if (!mode.getNetworks().isEmpty()) {
            for (TransitMode network : mode.getNetworks()) {
                item.getChildren().add(createModeItem(network));
            }
        }
        items.add(item);
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with a single child reports no children, so it never expands and its child's
        // name shows as subname instead. For example, 3 networks give 3 children and 1 network
        // gives 0.
        return items.get(groupPosition).getChildren().size() > 1 ? items.get(groupPosition).getChildren().size() : 0;
    }

    public TransitModeItem getItem(int groupPosition) {
        return items.get(groupPosition);
    }

    public TransitModeItem getChildItem(int groupPosition, int childPosition) {
        return items.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getItem(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so hasStableIds is false and ids change when items shift.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final TransitModeItem item = getItem(groupPosition);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_option_parent, parent, false);
        }

        View division = convertView.findViewById(R.id.option_title_holder);
        TextView title = (TextView) convertView.findViewById(R.id.option_title);
        TextView name = (TextView) convertView.findViewById(R.id.option_name);
        TextView subtitle = (TextView) convertView.findViewById(R.id.option_subtitle);
        TextView subname = (TextView) convertView.findViewById(R.id.option_subname);
        ImageView checked = (ImageView) convertView.findViewById(R.id.option_check);
        ImageView expander = (ImageView) convertView.findViewById(R.id.option_more);

        // A recycled row may still hold the previous group's toggle listener, so it is cleared
        // before rebinding.
        checked.setOnClickListener(null);

        // As with notifications, the header shows only when the title differs from the previous
        // group's, so groups with the same title must be added one after another.
        if (groupPosition != 0 && item.getTitle().equals(getItem(groupPosition - 1).getTitle())) {
            division.setVisibility(View.GONE);
        } else {
            division.setVisibility(View.VISIBLE);
            title.setText(item.getTitle().toUpperCase());
        }

        // The name, check icon, expander, subname, subtitle and toggle are bound only for rows
        // with a name.
        if (!CharSequenceUtils.isEmpty(item.getName())) {
            name.setText(item.getName());

            int checkedCount = 0;
            for (TransitModeItem option : item.getChildren()) {
                if (option.isChecked()) checkedCount++;
            }

            // With children, the icon sums them up: all checked gives enabled, some gives partial,
            // none keeps disabled. For example, 2 of 3 checked shows partial. Without children,
            // the item's own flag decides.
            int id = R.drawable.feed_disabled;
            if (item.getChildren().size() > 0) {
                if (checkedCount == item.getChildren().size())
                    id = R.drawable.feed_enabled;
                else if (checkedCount > 0)
                    id = R.drawable.feed_partial;
            } else {
                if (item.isChecked()) id = R.drawable.feed_enabled;
            }

            // Matches getChildrenCount: only groups with more than one child expand.
            if (item.getChildren().size() > 1) {
                expander.setVisibility(View.VISIBLE);
                expander.setImageResource(isExpanded ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light);
            } else {
                expander.setVisibility(View.GONE);
            }


            // A lone child's name is shown as subname unless it equals the group's name, ignoring
            // case. For example, group Bus with child Metro Bus shows Metro Bus, while a child
            // named bus shows nothing.
            if (item.getChildren().size() == 1 &&
                    (item.getName() == null || !item.getName().equalsIgnoreCase(item.getChildren().get(0).name))) {
                subname.setText(item.getChildren().get(0).name);
            } else {
                subname.setText("");
            }

            if (subtitle != null) {
                if (!CharSequenceUtils.isEmpty(item.getSubtitle())) {
                    subtitle.setText(item.getSubtitle());
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.GONE);
                }
            }

            checked.setImageResource(id);
            // Only mode groups with children get a live toggle; the check icon on any other row is
            // display only here.
            if ((item.getValue() instanceof TransitMode) && item.getChildren().size() > 0) {
                final TransitModeItem clicked = item;
                checked.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new state comes from the group's own flag, not from the icon, so an
                        // unchecked group shown as partial becomes fully checked along with all
                        // its children.
                        clicked.setChecked(!clicked.isChecked());

                        TransitMode mode = (TransitMode) clicked.getValue();
                        mode.setEnabled(clicked.isChecked());

                        TransitLib lib = TransitLib.getInstance(v.getContext());
                        // Only the group's mode is sent to TransitLib; the loop below updates the
                        // children's items and modes in memory only.
                        lib.toggleTransitMode(mode.getId(), mode.isEnabled(), -1);
                        lib.setLobbyVisible(true);

                        for (TransitModeItem item : clicked.getChildren()) {
                            item.setChecked(clicked.isChecked());
                            ((TransitMode) item.getValue()).setEnabled(clicked.isChecked());
                        }

                        // Redraws the group icon and any visible child rows with the new states.
                        notifyDataSetChanged();
                    }
                });
                checked.setClickable(true);
            } else {
                checked.setClickable(false);
            }
        }

        TextView signin = (TextView) convertView.findViewById(R.id.option_signin_car2go);
        // Reset first, because a recycled row may still show sign out or options.
        signin.setText(R.string.sign_in);
        SharingSystem system = ((item.getValue() instanceof SharingSystem) ? (SharingSystem) item.getValue() : null);
        // The sign-in button appears only for sharing systems that have a registered action.
        if (system != null && signInActions.containsKey(system.getId())) {
            Pair<LoginMapLayer, OnClickListener> handler = signInActions.get(system.getId());

            boolean isSignedIn = handler.first.isLoggedIn();

            signin.setText(isSignedIn ? R.string.sign_out : R.string.sign_in);
            signin.setVisibility(View.VISIBLE);
            signin.setOnClickListener(handler.second);

            String username = handler.first.getUsername();
            // A username replaces the mode subtitle bound above.
            if (!CharSequenceUtils.isEmpty(username) && subtitle != null) {
                subtitle.setText(context.getString(R.string.signed_in_as, username));
                subtitle.setVisibility(View.VISIBLE);
            }

            // When signed in and the layer has an account URL, the label becomes options; the
            // click listener stays the same.
            if (isSignedIn && layerManager != null) {
                MapLayer layer = layerManager.findLayerById(system.getId());
                if (layer != null && !CharSequenceUtils.isEmpty(layer.getAccountUrl()))
                    signin.setText(R.string.options);
            }
        } else {
            signin.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TransitModeItem group = getItem(groupPosition);
        TransitModeItem child = getChildItem(groupPosition, childPosition);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_option_child, parent, false);
        }

        TextView text = (TextView) convertView.findViewById(R.id.option_name);
        ImageView checked = (ImageView) convertView.findViewById(R.id.option_check);
        ImageView mode_icon = (ImageView) convertView.findViewById(R.id.mode_icon);

        text.setText(child.getName());

        if (child.isChecked()) {
            checked.setImageResource(R.drawable.feed_enabled);
        } else {
            checked.setImageResource(R.drawable.feed_disabled);
        }

        // For children from addModeGroup, the group's value is the parent TransitMode, and its
        // image is used for every child.
        if (child.getValue() instanceof TransitMode) {
            // The icon comes from the group's mode
            String logoUrl = ((TransitMode) group.getValue()).getImage();

            if (!CharSequenceUtils.isEmpty(logoUrl)) {
                // SRC_IN keeps the image's shape and paints it a single grey.
                mode_icon.setColorFilter(new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN));
                mode_icon.setVisibility(View.VISIBLE);
                RouteImageUtility.loadImageIntoView(context, logoUrl, RouteImageType.OTHER, mode_icon);
            } else {
                mode_icon.setVisibility(View.GONE);
            }
        } else {
            mode_icon.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Does not notify the list; the next addOption or addModeGroup call, each of which notifies,
     * refreshes it.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * The value keeps the mode itself, so the check handler can write the enabled state back to
     * it.
     */
    private TransitModeItem createModeItem(TransitMode mode) {
        TransitModeItem item = new TransitModeItem(this);
        item.setName(mode.getName());
        item.setSubtitle(mode.getSubtitle());
        item.setChecked(mode.isEnabled());
        item.setValue(mode);
        return item;
    }

    public void setLayerManager(MapLayerController layerManager) {
        // A null argument is ignored, so a manager, once installed, is never removed.
        if (layerManager != null) {
            this.layerManager = layerManager;
            super.notifyDataSetChanged();
        }
    }

}
