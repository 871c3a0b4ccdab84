/*
 * Binds one nearby-route cell in the list and handles its taps. Each cell is built once in
 * bindView: createViewHolder finds the child views, and the holder is stored as a view tag so that
 * configureCell, rebindView and the click handlers can read it back. The row position is tagged on
 * the cell and on each action button, so onClick and onLongClick can look up the route again
 * through getItemAt. The horizontal pager shows one page per direction, and swiping it changes the
 * route's current direction. Scheduled alarms are added and removed through ScheduleAlarm, which
 * reports back to this adapter through the AlarmListener callbacks. Those callbacks update
 * whichever schedule button onLongClick last stored.
 */
package com.calvalio.TAT.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.RouteDirectionAdapter;
import com.calvalio.TAT.data.AlarmListener;
import com.calvalio.TAT.data.ScheduleAlarm;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.ServiceAlertLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyRoute.AlertSubscriptionType;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.routing.RouteMapFragment;
import com.calvalio.TAT.routing.RouteState;
import com.calvalio.TAT.routing.ScheduleFragment;
import com.calvalio.TAT.routing.ServiceAlertFragment;
import com.calvalio.TAT.ui.BadgeDrawable;
import com.calvalio.TAT.ui.CalloutDrawable;
import com.calvalio.TAT.ui.DialogActionListener;
import com.calvalio.TAT.ui.FadePageTransformer;
import com.calvalio.TAT.ui.PageChangeListener;
import com.calvalio.TAT.ui.PageIndicatorDrawable;
import com.calvalio.TAT.ui.PressListener;
import com.calvalio.TAT.ui.RouteColorDrawable;
import com.calvalio.TAT.ui.RouteSelection;
import com.calvalio.TAT.ui.ViewPager;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.DialogFactory;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.FontUtil;
import com.calvalio.TAT.util.PushTokenHelper;
import com.calvalio.TAT.util.RouteImageUtility;
import com.calvalio.TAT.util.TokenCallback;
import com.calvalio.TAT.util.ViewAnimations;

public class NearbyRouteAdapter extends NearbyItemAdapter<NearbyRoute> implements View.OnLongClickListener, AlarmListener, DialogActionListener {
    /**
     * Set by onLongClick to the schedule button of the cell that was long-pressed. The alarm
     * callbacks post their icon and toast updates to this button.
     */
    ImageButton alarmButton;
    /**
     * Mirrors the "favorite_alert_shown" preference so that showFavoriteAlert does not have to
     * read the preference on each tap.
     */
    private boolean alertShown;
    private SharedPreferences prefs;
    /**
     * Once this is false it stays false. Both setChatEnabled and the chat button clear it, and
     * nothing sets it back to true.
     */
    private boolean chatEnabled = true;

    public NearbyRouteAdapter(Context context, Adapter routes, NearbyCallback pagerCallback) {
        super(context, routes, pagerCallback);
        prefs = context.getSharedPreferences("Transit", 0);
        alertShown = prefs.getBoolean("favorite_alert_shown", false);
    }

    public void setChatEnabled(boolean chatEnabled) {
        // ANDing with the current value means a call with true cannot turn the chat tooltip back
        // on after it has been turned off.
        this.chatEnabled = this.chatEnabled && chatEnabled;
    }

    /**
     * Convenience form of bindRouteLabelsStyled with original set to true, so the route-number
     * text also gets its size applied.
     */
    public static void bindRouteLabels(TextView route, TextView branch, NearbyRoute nearbyService) {
        bindRouteLabelsStyled(route, branch, nearbyService, true);
    }

    /**
     * route may be null, and onDirectionChanged passes null to refresh only the branch label.
     * branch must not be null, because it is styled and shown or hidden unconditionally. The
     * branch is hidden with GONE when the current direction has an empty branch code, so it takes
     * up no space.
     */
    public static void bindRouteLabelsStyled(TextView route, TextView branch, NearbyRoute nearbyService, boolean original) {
        if (route != null) {
            applyTextStyle(route, nearbyService.getName(), nearbyService, original);
            route.setContentDescription(nearbyService.getName());
        }
        applyTextStyle(branch, nearbyService.getCurrentDirection().getBranchCode(), nearbyService, original);
        if (!CharSequenceUtils.isEmpty(nearbyService.getCurrentDirection().getBranchCode())) {
            branch.setVisibility(View.VISIBLE);
        } else {
            branch.setVisibility(View.GONE);
        }
    }

    /**
     * Each side image is shown only when the route has an image for that side. It is cleared first
     * so that a recycled cell does not keep showing the previous route's bitmap while the new one
     * loads. It is tinted with the route's text color and then filled asynchronously by
     * RouteImageUtility. If the short name is not empty, it replaces the text on route.
     * configureCell calls this after bindRouteLabels, so the short name takes precedence over the
     * full name.
     */
    public static void loadRouteImages(ImageView left, ImageView right, TextView route, NearbyRoute nearbyService, Loader.OnLoadCompleteListener<Bitmap> targetAsync) {
        if (nearbyService.getImageLeft() != null) {
            left.setImageBitmap(null);
            left.setVisibility(View.VISIBLE);
            left.setColorFilter(nearbyService.getTextColor(), PorterDuff.Mode.SRC_IN);
            RouteImageUtility.loadNearbyRouteImage(left.getContext(), nearbyService, left, route, true, targetAsync);
        } else {
            left.setVisibility(View.GONE);
        }
        if (nearbyService.getImageRight() != null) {
            right.setImageBitmap(null);
            right.setVisibility(View.VISIBLE);
            right.setColorFilter(nearbyService.getTextColor(), PorterDuff.Mode.SRC_IN);
            RouteImageUtility.loadNearbyRouteImage(right.getContext(), nearbyService, right, route, false, targetAsync);
        } else {
            right.setVisibility(View.GONE);
        }
        if (nearbyService.getShortName().length() > 0) {
            route.setText(nearbyService.getShortName());
        }
        // The two images and the number label all get the same accessibility importance value. The
        // cell's spoken text is carried by the pager's content description, which
        // updateContentDescription sets.
        ViewCompat.setImportantForAccessibility(left, 2);
        ViewCompat.setImportantForAccessibility(right, 2);
        ViewCompat.setImportantForAccessibility(route, 2);
    }

    /**
     * Both state sets in the ColorStateList map to the same route text color, so the label keeps
     * that color in either state. The text size is changed only for the route_number view, only
     * for a NearbyRoute, and only when original is true. In that case it uses the subtitle
     * dimension for small-text routes and the title dimension otherwise.
     */
    private static void applyTextStyle(TextView text, CharSequence value, NearbyService nearbyService, boolean original) {
        int color = nearbyService.getTextColor();
        text.setTextColor(new ColorStateList(new int[][]{new int[]{-16842919}, new int[]{16842919}}, new int[]{color, color}));
        text.setText(value);
        if (text.getId() == R.id.route_number && (nearbyService instanceof NearbyRoute) && original) {
            NearbyRoute nearbyRoute = (NearbyRoute) nearbyService;
            text.setTextSize(0, text.getResources().getDimension(nearbyRoute.isSmallText() ? R.dimen.subtitle : R.dimen.title));
        }
    }

    @Override
    public void bindView(final View view, int position, NearbyRoute nearbyRoute) {
        RouteViewHolder holder = createViewHolder(view);
        view.setTag(R.id.tag_view_holder, holder);
        configureCell(view, position, nearbyRoute);
        view.findViewById(R.id.route_buttons).setVisibility(View.GONE);
    }

    @Override
    public void rebindView(View view, int position, NearbyRoute nearbyRoute) {
        Object object = view.getTag(R.id.tag_view_holder);
        if (object instanceof RouteViewHolder) {
            RouteViewHolder holder = (RouteViewHolder) object;
            RouteDirectionAdapter pagerAdapter = (RouteDirectionAdapter) holder.pager.getAdapter();
            if (pagerAdapter.getService().equals(nearbyRoute)) {
                pagerAdapter.setService(nearbyRoute);
                updateAlarmIcon(holder, nearbyRoute);
                updateAlertIcon(holder, nearbyRoute);
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (view.getTag(R.id.tag_route) != null) {
                NearbyRoute route = getItemAt((Integer) view.getTag(R.id.tag_route));
                Object object = view.getTag(R.id.tag_view_holder);
                if (route != null && (object instanceof RouteViewHolder)) {
                    RouteViewHolder holder = (RouteViewHolder) object;
                    Context context = getContext();
                    // Copies the direction shown in the pager onto the route before acting, so the
                    // screen opened next and the statistics use the direction the user is looking
                    // at.
                    route.setCurrentDirectionIndex(holder.pager.getCurrentItem());
                    // A textId of 0 means no analytics action is recorded. trackUsage still runs
                    // for every tap that reaches this point.
                    int textId;
                    switch (view.getId()) {
                        case R.id.route_social_button:
                            // Tapping chat turns off the tooltip in this adapter for good, and
                            // opens the route's lobby before navigating to the chat screen.
                            chatEnabled = false;
                            TransitLib.getInstance(getContext()).openLobby(route);
                            textId = 0;
                            getCallback().navigateTo(new RouteState(), route, TransitScreen.CHAT_SCREEN);
                            break;
                        case R.id.route_map_button:
                            textId = R.string.stats_nearby_map_view;
                            getCallback().navigateTo(new RouteMapFragment(), route, TransitScreen.ITINERARY_SCREEN);
                            break;
                        case R.id.route_schedule_button:
                            textId = R.string.stats_nearby_schedule_view;
                            getCallback().navigateTo(new ScheduleFragment(), route, TransitScreen.SCHEDULE_SCREEN);
                            break;
                        case R.id.route_alert_button:
                            textId = R.string.stats_nearby_service_alerts_view;
                            getCallback().navigateTo(new ServiceAlertFragment(), route, TransitScreen.ALERT_SCREEN);
                            break;
                        case R.id.route_fav_button:
                            // Dialogs appear only when a route is being added to favorites. Routes
                            // without alert support get the one-time favorite message. Routes with
                            // alert support whose subscription type is NEVER get the subscription
                            // dialog instead. Any other subscription type gets the favorite
                            // message.
                            if (!route.isFavorite()) {
                                if (!route.isSupportAlerts()) {
                                    showFavoriteAlert();
                                } else if (ServiceAlertLoader.getAlertSubscriptionType(route) == AlertSubscriptionType.NEVER) {
                                    showAlertSubscription(route);
                                } else {
                                    showFavoriteAlert();
                                }
                            }
                            // The flag is flipped after the dialog choice, so the analytics label
                            // reflects the new state. For example, a route that was not a favorite
                            // becomes one and records stats_nearby_favorite_line.
                            route.setFavorite(!route.isFavorite());
                            TransitLib.getInstance(context).updateRouteFavorite(route);
                            textId = route.isFavorite() ? R.string.stats_nearby_favorite_line : R.string.stats_nearby_remove_favorite_line;
                            updateFavoriteIcon(holder.favIcon, route);
                            break;
                        default:
                            // Any other view id, including the pager, toggles the action row. An
                            // event is recorded only when toggleExpanded returns true.
                            if (toggleExpanded(route, holder.buttons, holder.pagination, holder.pager, holder.root, true)) {
                                textId = R.string.stats_nearby_expand_cell;
                                break;
                            }
                            textId = 0;
                            break;
                    }
                    if (textId != 0) {
                        AnalyticsTracker.getInstance(getContext()).trackAction(R.string.stats_nearby, textId);
                    }
                    StatsTracker.getInstance(context).trackUsage(route);
                }
            }
        } catch (ClassCastException e) {
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean handled = false;
        NearbyRoute route = getItemAt((Integer) view.getTag(R.id.tag_route));
        Object object = view.getTag(R.id.tag_view_holder);
        if (route != null && (object instanceof RouteViewHolder)) {
            RouteViewHolder holder = (RouteViewHolder) object;
            // Stored so that onAlarmAdded and onAlarmRemoved know which button's icon to change.
            alarmButton = (ImageButton) holder.actionButtons[3];
            route.setCurrentDirectionIndex(holder.pager.getCurrentItem());
            // findAlarmId returns -1 when no alarm exists. The same check is used in
            // updateAlarmIcon.
            int alarmId = ScheduleAlarm.findAlarmId(route, null);
            if (alarmId != -1) {
                ScheduleAlarm.removeAlarm(alarmId, route, true, this);
            } else {
                showAlarmDialog(route);
            }
            AnalyticsTracker.getInstance(getContext()).trackAction(R.string.stats_nearby, R.string.stats_nearby_long_tap_schedule_button);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onDialogAction(DialogInterface dialog, int which, final int minutes, boolean ignored) {
        if (which == 1) {
            PushTokenHelper.requestPushToken(getContext(), new TokenCallback() {
                @Override
                public void onTokenReceived(final String messagingToken) {
                    final NearbyRoute route = RouteSelection.getSelectedRoute();
                    // The offset passed is minutes times 60, so a 5-minute choice passes 300. The
                    // adapter is the listener, so the result arrives in onAlarmAdded.
                    ScheduleAlarm.addAlarm(getContext().getPackageName(), messagingToken, route, null, -1L, minutes * 60, true, NearbyRouteAdapter.this);
                }
            });
        }
    }

    @Override
    public void onAlarmAdded(boolean success, int alarmId, int ignored, final boolean closestTime) {
        if (!success) {
            alarmButton.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.schedule_alarm_error_message, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            String label = getFormattedString(R.string.stats_schedule_via_action_row);
            // closestTime selects which analytics action is recorded: the recurring-create action
            // or the plain create action.
            int action = closestTime ? R.string.stats_schedule_view_create_recurring : R.string.stats_schedule_view_create;
            AnalyticsTracker.getInstance(getContext()).trackActionWithLabel(R.string.stats_schedule_view, action, label);
            alarmButton.post(new Runnable() {
                @Override
                public void run() {
                    alarmButton.setImageResource(R.drawable.route_action_clock_alarm);
                }
            });
        }
    }

    @Override
    public void onAlarmRemoved(boolean success, boolean ignored) {
        if (!success) {
            alarmButton.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.schedule_alarm_error, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            alarmButton.post(new Runnable() {
                @Override
                public void run() {
                    alarmButton.setImageResource(R.drawable.route_action_clock);
                }
            });
        }
    }

    private RouteViewHolder createViewHolder(View view) {
        // The action button slots are fixed: 0 is alert, 1 is map, 2 is favorite, 3 is schedule
        // and 4 is social. updateAlertIcon, updateAlarmIcon, updateChatButton, onLongClick and
        // configureCell all index by these numbers. Only slot 3 gets a long-click listener.
        RouteViewHolder holder = new RouteViewHolder();
        holder.root = view;
        holder.content = view.findViewById(R.id.route_item_content);
        holder.pagination = (ImageView) view.findViewById(R.id.route_pagination);
        // setupPager and onDirectionChanged later cast the pagination drawable back to
        // PageIndicatorDrawable, so it has to be installed here.
        holder.pagination.setImageDrawable(new PageIndicatorDrawable(view.getContext()));
        holder.buttons = view.findViewById(R.id.route_buttons);
        holder.actionButtons[0] = view.findViewById(R.id.route_alert_button);
        holder.actionButtons[1] = view.findViewById(R.id.route_map_button);
        holder.actionButtons[2] = view.findViewById(R.id.route_fav_button);
        holder.actionButtons[3] = view.findViewById(R.id.route_schedule_button);
        holder.actionButtons[4] = view.findViewById(R.id.route_social_button);
        holder.actionButtons[3].setOnLongClickListener(this);
        holder.imageLeft = (ImageView) view.findViewById(R.id.route_image_left);
        holder.numberText = (TextView) view.findViewById(R.id.route_number);
        holder.imageRight = (ImageView) view.findViewById(R.id.route_image_right);
        holder.branchText = (TextView) view.findViewById(R.id.route_branch);
        holder.favIcon = (ImageView) view.findViewById(R.id.route_fav);
        holder.numberText.setTypeface(FontUtil.getTypeface(getContext()));
        holder.branchText.setTypeface(FontUtil.getTypeface(getContext()));
        holder.pager = (ViewPager) view.findViewById(R.id.route_direction_pager);
        holder.pager.setOnClickListener(this);
        holder.alertIcon = (ImageView) view.findViewById(R.id.severe_alert);
        holder.tooltip = (TextView) view.findViewById(R.id.tooltip);
        return holder;
    }

    /**
     * Runs once per new cell from bindView. It needs the holder tag to be set already and the cell
     * background to be a RouteColorDrawable, because both are cast.
     */
    private void configureCell(final View view, final int position, final NearbyRoute route) {
        final RouteViewHolder holder = (RouteViewHolder) view.getTag(R.id.tag_view_holder);
        view.setTag(R.id.tag_route, Integer.valueOf(position));
        holder.pagination.clearAnimation();
        // The route's cell height is given in sp and converted to pixels for the content view's
        // height, so the cell scales with the user's text size.
        float height = DisplayUnits.spToPx((float) route.getCellHeight(), view.getContext());
        LayoutParams layoutParams = holder.content.getLayoutParams();
        layoutParams.height = (int) height;
        // Each button is tagged with the cell, the position and the holder, so onClick can resolve
        // the route and the holder from the button alone. Every button is also tinted with the
        // route's text color.
        for (View button : holder.actionButtons) {
            if (button != null) {
                button.setOnClickListener(this);
                button.setTag(R.id.tag_parent, view);
                button.setTag(R.id.tag_route, Integer.valueOf(position));
                button.setTag(R.id.tag_view_holder, holder);
                if (button instanceof ImageButton) {
                    ((ImageButton) button).setColorFilter(route.getTextColor(), PorterDuff.Mode.SRC_IN);
                }
            }
        }
        updateFavoriteIcon(holder.favIcon, route);
        bindRouteLabels(holder.numberText, holder.branchText, route);
        loadRouteImages(holder.imageLeft, holder.imageRight, holder.numberText, route, null);
        updateAlertIcon(holder, route);
        updateAlarmIcon(holder, route);
        updateChatButton(holder, route);
        setupPager(holder, position, route);
        holder.buttons.setBackgroundColor(route.getActionRowColor());
        ((RouteColorDrawable) view.getBackground()).setListener(new PressListener() {
            @Override
            public void onPressedChanged(boolean pressed) {
                holder.numberText.setPressed(pressed);
                holder.imageLeft.setPressed(pressed);
                holder.imageRight.setPressed(pressed);
                holder.branchText.setPressed(pressed);
            }
        });
        String prefixNew = getFormattedString(R.string.new_bang);
        String tooltipText = getFormattedString(R.string.chat_with_fellow_riders_bang, route.getName());
        // The text is the "new" prefix, a space and the chat message. The style span covers only
        // the prefix characters, from 0 to prefixNew.length().
        SpannableString prefixString = new SpannableString(prefixNew + " " + tooltipText);
        prefixString.setSpan(new StyleSpan(1), 0, prefixNew.length(), 33);
        applyTextStyle(holder.tooltip, prefixString, route, true);
        // The tooltip needs chatEnabled and either chat support or a debug build. The chat button
        // in updateChatButton uses the same support check without chatEnabled.
        boolean shouldShowTooltip = chatEnabled && (TransitActivity.debugBuild || TransitLib.getInstance(getContext()).chatSupported());
        if (shouldShowTooltip) {
            holder.tooltip.setVisibility(View.VISIBLE);
            CalloutDrawable calloutDrawable = (CalloutDrawable) holder.tooltip.getBackground();
            if (calloutDrawable == null) {
                calloutDrawable = new CalloutDrawable(getContext());
                holder.tooltip.setBackgroundDrawable(calloutDrawable);
            }
            // The pointer moves one slot further when the alert button is shown
            int alertSlotOffset = (holder.actionButtons[0].getVisibility() == View.VISIBLE ? 1 : 0);
            // With the alert button visible, the pointer positions are 2 and 5. Without it, they
            // are 1 and 4.
            calloutDrawable.setPointerPosition(alertSlotOffset + 1, alertSlotOffset + 4);
            // The AND keeps the RGB bits of the text color and lowers its alpha byte. For example,
            // an opaque FF becomes 55.
            calloutDrawable.setColor(route.getTextColor() & 0x55ffffff);
        }
    }

    /**
     * A new RouteDirectionAdapter is built on every call, and the pager jumps to the route's saved
     * direction index.
     */
    private void setupPager(RouteViewHolder holder, int position, final NearbyRoute nearbyRoute) {
        ((PageIndicatorDrawable) holder.pagination.getDrawable()).setIndicator(nearbyRoute.getDirections().size(), nearbyRoute.getCurrentDirectionIndex(), nearbyRoute.getTextColor());
        final RouteDirectionAdapter pagerAdapter = new RouteDirectionAdapter(getContext(), nearbyRoute, this, holder, holder.pager, position);
        // The listener is removed before the adapter and current item are set, so restoring the
        // saved page does not run onDirectionChanged. Running it would record a direction switch
        // and fade in the indicator.
        holder.pager.setOnPageChangeListener(null);
        holder.pager.setAdapter(pagerAdapter);
        holder.pager.setCurrentItem(nearbyRoute.getCurrentDirectionIndex());
        // The page indicator starts hidden. onDirectionChanged fades it after a swipe.
        holder.pagination.setVisibility(View.GONE);
        holder.pager.refreshPages();
        holder.pager.setPageTransformer(false, new FadePageTransformer((View) holder.numberText.getParent()));
        holder.pager.setOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                onDirectionChanged(index, nearbyRoute, holder);
            }

            @Override
            public void onPageScrollStateChanged(int ignored) {
            }
        });
        updateContentDescription(holder, nearbyRoute);
    }

    /**
     * Updates the route model first, because the indicator, the branch label, the alarm icon and
     * the description below all read its current direction.
     */
    private void onDirectionChanged(int direction, NearbyRoute nearbyRoute, RouteViewHolder holder) {
        nearbyRoute.changeDirection(direction);
        ((PageIndicatorDrawable) holder.pagination.getDrawable()).setIndicator(nearbyRoute.getDirections().size(), nearbyRoute.getCurrentDirectionIndex(), nearbyRoute.getTextColor());
        // The indicator fades over 1000 ms after each direction change.
        ViewAnimations.fadeOut(holder.pagination, 1000L);
        // Passing null for the route label refreshes only the branch code. The route name stays
        // the same in every direction.
        bindRouteLabels(null, holder.branchText, nearbyRoute);
        // The alarm lookup is repeated after the direction change, so the icon shows the alarm
        // state for the direction now shown.
        updateAlarmIcon(holder, nearbyRoute);
        updateContentDescription(holder, nearbyRoute);
        AnalyticsTracker.getInstance(getContext()).trackAction(R.string.stats_nearby, R.string.stats_nearby_switch_direction);
    }

    private void updateContentDescription(RouteViewHolder holder, NearbyRoute route) {
        // If there is no current direction, the description is left as it was. The result is
        // "short blind name long name, ", then the formatted headsign and minutes, then the
        // at-stop phrase or an empty string when the direction has no stop.
        if (route.getCurrentDirection() != null) {
            String routeName = route.getShortBlindName() + " " + route.getLongName() + ", ";
            String headsign = route.getCurrentDirection().getHeadsign();
            String minutes = route.getCurrentDirection().getMinutes();
            String stopName = route.getCurrentDirection().getStop() != null ? getContext().getString(R.string.at_stop, new Object[]{route.getCurrentDirection().getStop().getName()}) : "";
            holder.pager.setContentDescription(routeName + getContext().getString(R.string.nearby_accessibility_description, new Object[]{headsign, minutes}) + stopName);
        }
    }

    private void updateAlarmIcon(RouteViewHolder holder, NearbyRoute route) {
        ImageButton scheduleButton = (ImageButton) holder.actionButtons[3];
        int id = ScheduleAlarm.findAlarmId(route, null);
        if (id != -1) {
            scheduleButton.setImageResource(R.drawable.route_action_clock_alarm);
        } else {
            scheduleButton.setImageResource(R.drawable.route_action_clock);
        }
    }

    /**
     * Visibility depends only on chat support or a debug build. The route argument is not read.
     */
    private void updateChatButton(RouteViewHolder holder, NearbyRoute route) {
        if (TransitLib.getInstance(getContext()).chatSupported() || TransitActivity.debugBuild) {
            holder.actionButtons[4].setVisibility(View.VISIBLE);
        } else {
            holder.actionButtons[4].setVisibility(View.GONE);
        }
    }

    /**
     * The BadgeDrawable is created the first time and reused after that. Any drawable that is
     * already on the alert button is cast to BadgeDrawable.
     */
    private void updateAlertIcon(RouteViewHolder holder, NearbyRoute route) {
        ImageButton alertButton = (ImageButton) holder.actionButtons[0];
        BadgeDrawable drawable;
        if (alertButton.getDrawable() == null) {
            drawable = new BadgeDrawable(getContext());
            alertButton.setImageDrawable(drawable);
        } else {
            drawable = (BadgeDrawable) alertButton.getDrawable();
        }
        // The severe-alert icon appears for routes with warning alerts, but not when they also
        // have downtime alerts. The alert button itself is shown for any route that supports
        // alerts.
        boolean showAlertIcon = route.isWarningAlerts() && !route.isDowntimeAlerts();
        drawable.setColors(route.getTextColor(), route.getColor());
        drawable.setCount(route.getAlertsCount());
        alertButton.setVisibility(route.isSupportAlerts() ? View.VISIBLE : View.GONE);
        holder.alertIcon.setVisibility(showAlertIcon ? View.VISIBLE : View.GONE);
        holder.alertIcon.setColorFilter(route.getTextColor());
    }

    private void showFavoriteAlert() {
        // Only once per install: the flag is read back from the preference in the constructor.
        if (!alertShown) {
            DialogFactory.createStyledDialog(getContext(), R.style.DialogStyle).setTitle(R.string.favorite).setMessage(R.string.alert_favorites_message).setPositiveButton(R.string.ok, null).show();
            // The flag is saved to preferences and also set in the field, so later taps skip the
            // dialog without reading preferences.
            prefs.edit().putBoolean("favorite_alert_shown", true).apply();
            alertShown = true;
        }
    }

    private void showAlertSubscription(NearbyRoute nearbyRoute) {
        // Both dialogs need an Activity. If the context is not an Activity, the tap produces no
        // dialog.
        if (getContext() instanceof Activity) {
            ServiceAlertFragment.showSubscriptionDialog((Activity) getContext(), nearbyRoute, null, R.string.ask_service_alert, R.menu.alert_subscribe_or_not);
        }
    }

    private void showAlarmDialog(NearbyRoute route) {
        if (getContext() instanceof Activity) {
            ScheduleFragment.showAlarmDialog((TransitActivity) getContext(), null, route, route.getCurrentDirection().getStop(), true, null, this);
        }
    }
}
