/*
 * Feeds an ExpandableListView with transit groups as group rows and their NearbyRoute entries as
 * child rows. The full list lives in groups, while visibleGroups is what every count and lookup
 * reads. It is the same list unless filter has built a narrowed copy, and clearGroups, addGroup
 * and setGroups all fall back to the full list. Child rows are filled by the static bindRouteView,
 * then get a brand label and click handlers bound to their positions. Expanding or collapsing a
 * group reports an analytics action unless suppressStats is set, which setGroups does while it
 * restores expansion state.
 */
package com.calvalio.TAT.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.ServiceAlert$Severity;
import com.calvalio.TAT.model.cpp.TransitGroup;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.RouteImageUtility;

import java.util.ArrayList;
import java.util.List;

public class RouteListAdapter extends BaseExpandableListAdapter {
    
    /**
     * Package-visible listener fields, assigned through the two setters below.
     */
    ChildLongClickListener childLongClickListener;
    ExpandableListView.OnChildClickListener childClickListener;
    private android.support.v4.app.FragmentManager fragmentManager;
    /**
     * When true, onGroupExpanded and onGroupCollapsed skip the analytics call.
     */
    private boolean suppressStats;
    private Context context;
    private List<TransitGroup> groups;
    /**
     * Either the same object as groups or a filtered copy holding new TransitGroup instances;
     * counts, lookups and views all read this list.
     */
    private List<TransitGroup> visibleGroups;
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getRouteAt(groupPosition, childPosition);
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        return getGroupAt(groupPosition);
    }
    
    public void setOnChildClickListener(ExpandableListView.OnChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }
    
    public void setOnChildLongClickListener(ChildLongClickListener childClickListener) {
        this.childLongClickListener = childClickListener;
    }
    
    public void setFragmentManager(android.support.v4.app.FragmentManager _fragmentManager) {
        this.fragmentManager = _fragmentManager;
    }
    
    public void setSuppressStats(boolean _suppressStats) {
        this.suppressStats = _suppressStats;
    }
    
    public RouteListAdapter(Context context) {
        this.context = context;
        this.groups = new ArrayList<TransitGroup>();
        // Aliasing means groups added later show up at once while no filter is active.
        this.visibleGroups = this.groups;
    }
    
    public void clearGroups() {
        this.groups.clear();
        // Resetting the alias discards any active filter, so the list shows everything again.
        this.visibleGroups = this.groups;
    }
    
    public void addGroup(TransitGroup group) {
        this.groups.add(group);
        this.visibleGroups = this.groups;
    }
    
    @Override
    public int getGroupCount() {
        return this.visibleGroups.size();
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        // A null entry counts as an empty group. An index past the end throws rather than
        // returning 0, unlike getGroupAt.
        return this.visibleGroups.get(groupPosition) != null ? this.visibleGroups.get(groupPosition).getRoutes().size() : 0;
    }
    
    public TransitGroup getGroupAt(int index) {
        // Returns null instead of throwing when the index is at or past the end of the visible
        // list.
        return this.visibleGroups.size() > index ? this.visibleGroups.get(index) : null;
    }
    
    public NearbyRoute getRouteAt(int groupPosition, int childPosition) {
        TransitGroup group = this.getGroupAt(groupPosition);
        // Null when either the group or the child index is out of range, so callers must check
        // before use.
        return group != null && group.getRoutes().size() > childPosition ? group.getRoutes().get(childPosition) : null;
    }
    
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so a child id is only distinct within its own group.
        return groupPosition;
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.cell_all_route_group, parent, false);
        }
        // An empty major name gives the group the favorite label and no subtitle. Otherwise the
        // minor name, if present, becomes the subtitle.
        String name = this.getGroupAt(groupPosition).getMajorName();
        TextView groupName = (TextView) convertView.findViewById(R.id.group_name);
        TextView groupSubname = (TextView) convertView.findViewById(R.id.group_subname);
        if (CharSequenceUtils.isEmpty(name)) {
            groupName.setText(this.context.getString(R.string.favorite));
            groupSubname.setText("");
        } else {
            groupName.setText(name);
            String subname = this.getGroupAt(groupPosition).getMinorName();
            if (!CharSequenceUtils.isEmpty(subname)) {
                groupSubname.setText(subname);
            } else {
                groupSubname.setText("");
            }
        }
        ((ImageView) convertView.findViewById(R.id.group_more)).setImageResource(isExpanded ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        NearbyRoute route;
        route = this.getRouteAt(groupPosition, childPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.cell_all_route, parent, false);
        }
        
        // New listeners are set on each bind so a recycled view reports its current positions
        // rather than those of an earlier row.
        convertView.setOnClickListener(new RouteChildClickListener(this, groupPosition, childPosition));
        convertView.setOnLongClickListener(new RouteChildLongClickListener(this, groupPosition, childPosition));
        
        // The non-short-circuit & still evaluates getGroupAt. The star is allowed only in the
        // first group and only when that group has an empty major name, which is the group labeled
        // with the favorite string.
        bindRouteView(convertView, route, false, (groupPosition == 0 & CharSequenceUtils.isEmpty(this.getGroupAt(groupPosition).getMajorName())), this.fragmentManager);
        TextView brandText = (TextView) convertView.findViewById(R.id.all_route_brand);
        brandText.setText(route.getBrand());
        
        // The brand is shown only where it differs from the previous route's brand
        boolean showBrand;
        if (childPosition > 0) {
            NearbyRoute prevRoute = this.getRouteAt(groupPosition, childPosition - 1);
            // Brands A, A, B show the label on rows 0 and 2 only. If either brand here is null,
            // the label is hidden.
            showBrand = route.getBrand() != null && prevRoute.getBrand() != null && !route.getBrand().equals(prevRoute.getBrand());
        } else {
            // The first row of a group shows its brand whenever it is non-empty, since there is no
            // previous row to compare with.
            showBrand = !CharSequenceUtils.isEmpty(route.getBrand());
        }
        brandText.setVisibility(showBrand ? View.VISIBLE : View.GONE);
        
        return convertView;
    }
    
    /**
     * Fills a route row layout that has the all_route ids. It is static, so it reads the context
     * from the view and needs no adapter state.
     */
    public static void bindRouteView(View convertView, NearbyRoute route, boolean showFeedCode, boolean showFavoriteStar, android.support.v4.app.FragmentManager fragmentManager) {
        View color = convertView.findViewById(R.id.all_route_color);
        ImageView leftImageView = (ImageView) convertView.findViewById(R.id.all_route_image);
        TextView longName = (TextView) convertView.findViewById(R.id.all_route_long);
        ImageView favoriteRoute = (ImageView) convertView.findViewById(R.id.all_route_favorite);
        ImageView alertIcon = (ImageView) convertView.findViewById(R.id.all_route_alert);
        
        // A route's color fills the color strip, and its text color tints both route images
        // through SRC_IN.
        color.setBackgroundColor(route.getColor());
        longName.setText(route.getLongName());
        
        if (route.getImageLeft() != null) {
            // The bitmap is cleared before loading so a recycled view does not show the previous
            // route's image while the new one loads.
            leftImageView.setImageBitmap(null);
            leftImageView.setVisibility(View.VISIBLE);
            leftImageView.setColorFilter(new PorterDuffColorFilter(route.getTextColor(), PorterDuff.Mode.SRC_IN));
            RouteImageUtility.loadRouteImageView(convertView.getContext(), route, leftImageView, true);
            // From here the variable points at the right image view, so the next block fills or
            // hides the right slot.
            leftImageView = (ImageView) convertView.findViewById(R.id.all_route_image_right);
        } else {
            // With no left image the variable still points at the left view. A right-only image
            // then loads into the left slot with the false flag, while the right view stays
            // hidden.
            convertView.findViewById(R.id.all_route_image_right).setVisibility(View.GONE);
        }
        if (route.getImageRight() != null) {
            leftImageView.setImageBitmap(null);
            leftImageView.setVisibility(View.VISIBLE);
            leftImageView.setColorFilter(new PorterDuffColorFilter(route.getTextColor(), PorterDuff.Mode.SRC_IN));
            RouteImageUtility.loadRouteImageView(convertView.getContext(), route, leftImageView, false);
        } else {
            // With neither image both views end up hidden. With only a left image the right view
            // is hidden twice, which is harmless.
            leftImageView.setVisibility(View.GONE);
            leftImageView.setImageBitmap(null);
            convertView.findViewById(R.id.all_route_image_right).setVisibility(View.GONE);
        }
        
        TextView shortName = (TextView) convertView.findViewById(R.id.all_route_short);
        // The short name is shown only when it is non-empty and the route is not flagged
        // hideInAllRoute.
        if (route.getShortName().length() > 0 && !route.isHideInAllRoute()) {
            shortName.setVisibility(View.VISIBLE);
            shortName.setText(route.getShortName());
        } else {
            shortName.setVisibility(View.GONE);
        }
        
        TextView feedCodeTextView = (TextView) convertView.findViewById(R.id.all_route_feed);
        if (showFeedCode) {
            feedCodeTextView.setText(route.getFeedCode());
            feedCodeTextView.setVisibility(View.VISIBLE);
        } else {
            feedCodeTextView.setVisibility(View.GONE);
        }
        
        if (route.isFavorite() && showFavoriteStar) {
            favoriteRoute.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.favorite_star));
            favoriteRoute.setVisibility(View.VISIBLE);
        } else {
            favoriteRoute.setVisibility(View.GONE);
        }
        
        if (route.getAlertsCount() > 0) {
            alertIcon.setVisibility(View.VISIBLE);
            // Severity is checked in order, downtime before warning before info. Downtime and
            // warning share one icon and differ only in tint.
            if (route.isDowntimeAlerts()) {
                alertIcon.setImageResource(R.drawable.all_lines_downtime);
                alertIcon.setColorFilter(ServiceAlert$Severity.DOWNTIME.getColor(convertView.getContext()));
            } else if (route.isWarningAlerts()) {
                alertIcon.setImageResource(R.drawable.all_lines_downtime);
                alertIcon.setColorFilter(ServiceAlert$Severity.WARNING.getColor(convertView.getContext()));
            } else {
                alertIcon.setImageResource(R.drawable.all_lines_info);
                alertIcon.setColorFilter(ServiceAlert$Severity.INFO.getColor(convertView.getContext()));
            }
            // The alert tap handler is attached only when a FragmentManager is supplied; otherwise
            // the icon is display-only.
            if (fragmentManager != null) {
                alertIcon.setOnClickListener(new RouteAlertClickListener(route, fragmentManager));
            }
        } else {
            alertIcon.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    @SuppressLint("DefaultLocale")
    public void filter(String filterString) {
        if (!CharSequenceUtils.isEmpty(filterString)) {
            String filterStringLowercase = filterString.toLowerCase();
            this.visibleGroups = new ArrayList<TransitGroup>();
            for (TransitGroup group : this.groups) {
                TransitGroup filteredGroup = null;
                for (NearbyRoute route : group.getRoutes()) {
                    boolean nameMatch = route.getLongName().toLowerCase().contains(filterStringLowercase);
                    nameMatch = nameMatch || route.getShortName().toLowerCase().contains(filterStringLowercase);
                    if (nameMatch) {
                        if (filteredGroup == null) {
                            // The copy keeps the group's names, and matching routes are appended
                            // to its route list, so the source group is left unchanged.
                            filteredGroup = new TransitGroup(group.getMajorName(), group.getMinorName(), null);
                            this.visibleGroups.add(filteredGroup);
                        }
                        filteredGroup.getRoutes().add(route);
                    }
                }
            }
        } else {
            // A null or empty filter restores the full list.
            this.visibleGroups = this.groups;
        }
        super.notifyDataSetChanged();
    }
    
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        if (!this.suppressStats) {
            AnalyticsTracker.getInstance(this.context).trackAction(R.string.stats_all_lines, R.string.stats_all_lines_collapse_network);
        }
    }
    
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        if (!this.suppressStats) {
            AnalyticsTracker.getInstance(this.context).trackAction(R.string.stats_all_lines, R.string.stats_all_lines_expand_network);
        }
    }
    
    public void setGroups(TransitGroup[] allGroups, ExpandableListView view) {
        // Expansion state is keyed by index, so after replacement it follows position, not group
        // identity. The loop counts visible groups, so it uses the filtered count if a filter was
        // active.
        List<Boolean> wasExpanded = new ArrayList<Boolean>();
        
        for (int i = 0; i < this.getGroupCount(); i++) {
            wasExpanded.add(view.isGroupExpanded(i));
        }

        // Rebuilding through clearGroups and addGroup also clears any active filter.
        this.clearGroups();
        for (TransitGroup group : allGroups) {
            this.addGroup(group);
        }
    
        // Restore the expansion state without reporting it to the stats
        this.suppressStats = true;
    
        for (int i = 0; i < this.getGroupCount(); i++) {
            // Indexes past the old count are new groups and open expanded. For example, old states
            // [true, false] and three new groups expand groups 0 and 2.
            if (i >= wasExpanded.size() || wasExpanded.get(i)) {
                view.expandGroup(i);
            }
        }
    
        // The flag is cleared only after the loop, so user-driven expands and collapses are
        // tracked again from here on.
        this.suppressStats = false;
        super.notifyDataSetChanged();
    }
}
