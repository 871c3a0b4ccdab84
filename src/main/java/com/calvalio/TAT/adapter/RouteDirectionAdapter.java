/*
 * Supplies one page per direction of a nearby transit or ride service to a ViewPager. Each page
 * shows a headsign, an optional stop name, and countdown minutes with up to two further
 * departures. getView inflates or reuses a route_direction view whose DirectionViewHolder is
 * stored under tag_direction, then fills it; updateMinutes renders the first departure and calls
 * updateDepartures for the later ones. setService swaps in fresh data and either notifies the
 * pager when the direction count changes or rewrites the visible pages by matching holders to the
 * new directions. All page text goes through applyText, which applies the service's text colour.
 */
package com.calvalio.TAT.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.RouteDirection;
import com.calvalio.TAT.ui.SurgeBadgeDrawable;
import com.calvalio.TAT.ui.RoundedTextSpan;
import com.calvalio.TAT.ui.ViewPager;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.FontUtil;
import com.calvalio.TAT.util.RoundedBackgrounds;
import com.calvalio.TAT.util.RouteImageUtility;

import java.util.List;

public class RouteDirectionAdapter<T extends NearbyService & NearbyService.DirectionedService> extends WeightedAdapter {

    private Context context;
    private T service;
    private View.OnClickListener clickListener;
    /**
     * setService walks this pager's current children to refresh pages without a dataset change.
     */
    private ViewPager pager;
    /**
     * viewHolderTag and routeTag are stamped on the page under tag_view_holder and tag_route on
     * every bind, so a recycled view never keeps values from an earlier bind.
     */
    private Object viewHolderTag;
    private Integer routeTag;
    /**
     * False until setRealtimeEnabled(true) is called. While it is false, updateDepartures shows
     * only the minute label.
     */
    private boolean realtimeEnabled;
    /**
     * Direction count at the last full notify. It starts at 0, so the first non-empty service
     * triggers notifyDataSetChanged.
     */
    private int lastCount;

    public T getService() {
        return service;
    }

    public RouteDirectionAdapter(Context context, T service, View.OnClickListener clickListener, Object viewholderKey, ViewPager pager, Integer routeTag) {
        this.context = context;
        this.service = service;
        this.clickListener = clickListener;
        this.viewHolderTag = viewholderKey;
        this.pager = pager;
        this.routeTag = routeTag;
    }

    public void setService(T service) {
        this.service = service;
        // Example: going from 2 to 3 directions notifies the pager. Staying at 2 takes the loop
        // below, where each page's old direction is found in the new list with equals() and
        // swapped in; a page whose direction is no longer in the list is left untouched.
        if (this.service != null && getCount() != lastCount) {
            lastCount = getCount();
            super.notifyDataSetChanged();
        } else {
            // Same number of directions: refresh the visible pages in place
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (child.getTag(R.id.tag_direction) != null) {
                    final DirectionViewHolder holder = (DirectionViewHolder) child.getTag(R.id.tag_direction);
                    int index = service.getDirections().indexOf(holder.direction);
                    if (index >= 0) {
                        holder.direction = service.getDirections().get(index);
                        // The same holder object is stored again, now pointing at the new
                        // direction.
                        child.setTag(R.id.tag_direction, holder);
                        applyText(holder.name, holder.direction.getHeadsign(), this.service);
                        updateMinutes(holder);
                    }
                }
            }
        }
    }

    @SuppressLint("ViewTag")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position indexes straight into the service's direction list, the same list that getCount
        // and getItem read.
        final RouteDirection direction = service.getDirections().get(position);
        final View view;
        // The holder and the click listener are attached only when inflating; a recycled view
        // keeps both.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.route_direction, parent, false);
            convertView.setTag(R.id.tag_direction, createViewHolder(convertView));
            convertView.setOnClickListener(clickListener);
        }
        view = convertView;
        view.setTag(R.id.tag_view_holder, viewHolderTag);
        view.setTag(R.id.tag_route, routeTag);

        final DirectionViewHolder holder = (DirectionViewHolder) view.getTag(R.id.tag_direction);
        holder.direction = direction;
        applyText(holder.name, direction.getHeadsign(), service);
        // Tints the direction image with the service's text colour so it matches the text drawn by
        // applyText.
        holder.image.setColorFilter(new PorterDuffColorFilter(service.getTextColor(), PorterDuff.Mode.SRC_IN));
        int padding = (int) DisplayUnits.dipToPx(2, context);
        final LinearLayout.LayoutParams nameParentParams = (LinearLayout.LayoutParams) ((LinearLayout) holder.name.getParent()).getLayoutParams();
        // Each branch resets typeface, text size, padding and margins, because a recycled page may
        // last have shown the other kind of direction.
        if (direction.isUberDirection()) {
            holder.name.setTypeface(Typeface.DEFAULT);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getContext().getResources().getDimension(R.dimen.medium));
            holder.name.setPadding(padding, 0, padding, 0);
            holder.image.setImageResource(R.drawable.uber_car);
            // With padding = 2dp, the name's parent ends with a 2dp bottom margin and, after the
            // line further down, a -2dp top margin. layoutParams below is the same object as
            // nameParentParams, so setLayoutParams reapplies these margins.
            nameParentParams.setMargins(0, 0, 0, padding);
            // A surge multiplier above 1 adds a badge to the right of the name. Otherwise the
            // compound drawables are cleared, so a recycled page loses an old badge.
            if (direction.getSurge() > 1) {
                SurgeBadgeDrawable drawable = new SurgeBadgeDrawable(context, direction.getSurge());
                holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } else {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            holder.stopName.setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout) holder.name.getParent();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
            nameParentParams.topMargin = (int) DisplayUnits.dipToPx(-2, context);
            layout.setLayoutParams(layoutParams);
            // uber_car is set first, then the direction's own image is handed to RouteImageUtility
            // for the same view.
            RouteImageUtility.loadImageIntoView(context, direction.getImage(), RouteImageUtility.RouteImageType.VERY_SMALL, holder.image);
        } else {
            holder.name.setTypeface(Typeface.DEFAULT_BOLD);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getContext().getResources().getDimension(R.dimen.content_big));
            holder.name.setPadding(0, 0, 0, 0);
            nameParentParams.setMargins(0, 0, 0, 0);
            // Transit directions show the arrow and a formatted stop name only when a stop is
            // known.
            if (direction.getStop() != null) {
                holder.image.setImageResource(R.drawable.direction_arrow);
                applyText(holder.stopName, context.getString(R.string.stop_name, direction.getStop().getName()), service);
                holder.stopName.setVisibility(View.VISIBLE);
            } else {
                holder.stopName.setVisibility(View.GONE);
            }
        }
        // Runs after the layout setup so the minute views reflect the direction just bound.
        updateMinutes(holder);
        // The page and its children are hidden from accessibility (NO_HIDE_DESCENDANTS).
        ViewCompat.setImportantForAccessibility(view, 4);
        return view;
    }

    /**
     * Redraws the pages so updateDepartures runs again with the new flag.
     */
    public void setRealtimeEnabled(boolean realtimeEnabled) {
        this.realtimeEnabled = realtimeEnabled;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return service.getDirections().size();
    }

    @Override
    public Object getItem(int i) {
        return service.getDirections().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids are positions, so they stay stable only while the direction list keeps its
        // order.
        return i;
    }

    @Override
    public int indexOf(Object o) {
        int index = service.getDirections().indexOf(o);
        // -2 marks an item that is no longer present
        return index != -1 ? index : -2;
    }

    @Override
    public boolean matchesTag(View view, Object item) {
        // Compares with equals(), the same test setService uses through indexOf to match pages to
        // new directions.
        return ((DirectionViewHolder) view.getTag(R.id.tag_direction)).direction.equals(item);
    }

    /**
     * Shows the second and third departures next to the first. The early return covers Uber rows,
     * disabled realtime, a chopped "<" value and last departures. In those cases only the minute
     * label remains, and every extra time and indicator is hidden.
     */
    public void updateDepartures(DirectionViewHolder holder, boolean chopped) {
        if (holder.direction.isUberDirection() || !realtimeEnabled || chopped || holder.direction.isLast()) {
            holder.minutes.setVisibility(View.VISIBLE);
            holder.timeMin.setVisibility(View.GONE);
            holder.time2.setVisibility(View.GONE);
            holder.time3.setVisibility(View.GONE);
            holder.realtime2.setVisibility(View.GONE);
            holder.realtime3.setVisibility(View.GONE);
            return;
        }

        // With at least two departures, the unit moves to timeMin and minutes is hidden, and index
        // 1 goes into time2 with its own realtime indicator. formatDepartureTime returns null for
        // an unparsable value, which leaves that line empty.
        if (holder.direction.getNextDepartures().size() > 1) {
            holder.timeMin.setVisibility(View.VISIBLE);
            holder.minutes.setVisibility(View.GONE);
            applyText(holder.timeMin, context.getString(R.string.multiple_abbreviated_minute), service);
            SpannableString span = formatDepartureTime(holder.direction.getNextDepartures(), 1);
            applyText(holder.time2, span, service);
            holder.time2.setVisibility(View.VISIBLE);
            if (holder.direction.isRealtime(1))
                setRealtimeIndicator(holder.realtime2, service.getTextColor());
            else
                holder.realtime2.setVisibility(View.GONE);
        } else {
            holder.minutes.setVisibility(View.VISIBLE);
            holder.timeMin.setVisibility(View.GONE);
            holder.time2.setVisibility(View.GONE);
            holder.realtime2.setVisibility(View.GONE);
        }

        // The third entry, index 2, is shown the same way in time3 only when the list has more
        // than two departures.
        if (holder.direction.getNextDepartures().size() > 2) {
            SpannableString span = formatDepartureTime(holder.direction.getNextDepartures(), 2);
            applyText(holder.time3, span, service);
            holder.time3.setVisibility(View.VISIBLE);
            if (holder.direction.isRealtime(2))
                setRealtimeIndicator(holder.realtime3, service.getTextColor());
            else
                holder.realtime3.setVisibility(View.GONE);
        } else {
            holder.time3.setVisibility(View.GONE);
            holder.realtime3.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every subview once, so later binds reuse these references instead of searching the
     * view tree.
     */
    private DirectionViewHolder createViewHolder(View convertView) {
        DirectionViewHolder holder = new DirectionViewHolder();
        holder.image = (ImageView) convertView.findViewById(R.id.route_direction_img);
        holder.name = (TextView) convertView.findViewById(R.id.route_name);
        holder.stopName = (TextView) convertView.findViewById(R.id.route_stop_name);
        holder.noService = (ImageView) convertView.findViewById(R.id.route_no_service);
        holder.timeMin = (TextView) convertView.findViewById(R.id.route_time_min);
        holder.minutes = (TextView) convertView.findViewById(R.id.route_minutes);
        holder.time = (TextView) convertView.findViewById(R.id.route_time);
        holder.time2 = (TextView) convertView.findViewById(R.id.route_time_2);
        holder.time3 = (TextView) convertView.findViewById(R.id.route_time_3);
        holder.realtime = (FrameLayout) convertView.findViewById(R.id.route_realtime);
        holder.realtime2 = (FrameLayout) convertView.findViewById(R.id.route_realtime_2);
        holder.realtime3 = (FrameLayout) convertView.findViewById(R.id.route_realtime_3);
        holder.minuteContainer = convertView.findViewById(R.id.minute_container_layout);
        holder.alertDown = (ImageView) convertView.findViewById(R.id.route_alert_down);
        return holder;
    }

    private void updateMinutes(DirectionViewHolder holder) {
        // Downtime alerts on a NearbyRoute override all times: the tinted alert icon replaces the
        // whole minute container, and nothing else is updated.
        if (service instanceof NearbyRoute && ((NearbyRoute) service).isDowntimeAlerts()) {
            holder.alertDown.setColorFilter(new PorterDuffColorFilter(service.getTextColor(), PorterDuff.Mode.SRC_IN));
            holder.alertDown.setVisibility(View.VISIBLE);
            holder.minuteContainer.setVisibility(View.GONE);
            return;
        } else {
            holder.alertDown.setVisibility(View.GONE);
            holder.minuteContainer.setVisibility(View.VISIBLE);
        }
        // "-" means no service. Only the tinted no-service icon stays visible, and
        // updateDepartures is skipped.
        if (holder.direction.getMinutes().equals("-")) {
            holder.noService.setColorFilter(new PorterDuffColorFilter(service.getTextColor(), PorterDuff.Mode.SRC_IN));
            holder.noService.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.GONE);
            holder.timeMin.setVisibility(View.GONE);
            holder.realtime.setVisibility(View.GONE);
            holder.realtime2.setVisibility(View.GONE);
            holder.realtime3.setVisibility(View.GONE);
            holder.minutes.setVisibility(View.GONE);
            holder.time2.setVisibility(View.GONE);
            holder.time3.setVisibility(View.GONE);
            return;
        }
        holder.noService.setVisibility(View.GONE);
        holder.time.setVisibility(View.VISIBLE);

        if (holder.direction.isRealtime(0))
            setRealtimeIndicator(holder.realtime, service.getTextColor());
        else
            holder.realtime.setVisibility(View.GONE);

        // A value containing "<" is chopped: the span enlarges the "<", and the number after it is
        // parsed. Example: "<1" gives chopIndex 0, span 0..1 and minutesInt 1. "12.7" gives
        // minutesInt 12 through floor. Text that does not parse gives 0.
        boolean chopped = false;
        SpannableString minutes = new SpannableString(holder.direction.getMinutes());
        int minutesInt;
        try {
            int chopIndex = holder.direction.getMinutes().indexOf("<");
            chopped = (chopIndex == -1) ? false : true;
            if (chopped) {
                int dimension = context.getResources().getDimensionPixelSize(R.dimen.large);
                minutes.setSpan(new AbsoluteSizeSpan(dimension), chopIndex, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                minutesInt = (int) Math.floor(Double.parseDouble(holder.direction.getMinutes().substring(chopIndex + 1)));
            } else
                minutesInt = (int) Math.floor(Double.parseDouble(holder.direction.getMinutes()));
        } catch (NumberFormatException e) {
            minutesInt = 0;
        }

        applyText(holder.time, minutes, service);
        int id;
        // 1 picks the singular unit, more than 1 picks the plural, and 0 or less picks the zero
        // form.
        if (minutesInt == 1)
            id = R.string.one_minute;
        else if (minutesInt > 1)
            id = R.string.multiple_minute;
        else
            id = R.string.zero_minute;

        String min = context.getString(id);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.minutes.getLayoutParams();
        // A last departure that is not Uber replaces the unit with the "last" label on a rounded
        // background in the text colour and uses its own top margin. Otherwise the background is
        // cleared for recycled views.
        if (holder.direction.isLast() && !holder.direction.isUberDirection()) {
            applyText(holder.minutes, context.getString(R.string.last), service);
            layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.last_margin);
            RoundedBackgrounds.setRoundedBackgroundColor(holder.minutes, service.getTextColor());
        } else {
            applyText(holder.minutes, min, service);
            layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.minute_margin);
            holder.minutes.setBackgroundDrawable(null);
        }

        // chopped is passed on so that a "<" countdown never shows follow-up departures.
        updateDepartures(holder, chopped);
    }

    /**
     * Formats departure i as a number plus a unit, or plus the "last" label when no departure
     * follows it. Above 60 minutes the number is split into hours and minutes: 135 becomes "2 " +
     * hour abbreviation + " 15". Example: for ["5", "20", "135"] and i = 2, size 3 is not above 3,
     * so the suffix is "last".
     */
    private SpannableString formatDepartureTime(List<String> nextDepartures, int i) {
        try {
            int contentSize = context.getResources().getDimensionPixelSize(R.dimen.content);
            int smallSize = context.getResources().getDimensionPixelSize(R.dimen.small);

            boolean upcomming = nextDepartures.size() > i + 1;
            int mins = Integer.parseInt(nextDepartures.get(i));
            String result = mins + "";
            String hourString = context.getString(R.string.hours_abbreviation).trim();
            if (mins > 60) {
                result = (mins / 60) + " " + hourString + " " + (mins % 60);
            }

            int minutesUnit;
            // Exactly 1, and any negative value, take the singular form.
            if (mins > 1)
                minutesUnit = R.string.multiple_abbreviated_minute;
            else if (mins == 0)
                minutesUnit = R.string.zero_abbreviated_minute;
            else
                minutesUnit = R.string.one_abbreviated_minute;

            SpannableString formatedString;
            if (upcomming)
                formatedString = new SpannableString(result + " " + context.getString(minutesUnit));
            else
                formatedString = new SpannableString(result + " " + context.getString(R.string.last));

            // The number part is drawn at content size, and the hour abbreviation inside it at
            // small size.
            formatedString.setSpan(new AbsoluteSizeSpan(contentSize), 0, result.length(), 0);
            if (mins > 60) {
                int startIndex = result.indexOf(hourString);
                formatedString.setSpan(new AbsoluteSizeSpan(smallSize), startIndex, startIndex + hourString.length(), 0);
            }

            // The "last" suffix, from just after the space to the end, gets a rounded label in the
            // service's text and background colours with 3dp padding and 2dp corners.
            if (!upcomming) {
                int horizontalPadding = (int) DisplayUnits.dipToPx(3, context);
                int cornerRadius = (int) DisplayUnits.dipToPx(2, context);
                formatedString.setSpan(new RoundedTextSpan(service.getTextColor(),
                        service.getColor(), horizontalPadding, cornerRadius),
                        result.length() + 1,
                        formatedString.length(),
                        0);
            }

            return formatedString;
        } catch (NumberFormatException e) {
            // An unparsable entry is logged only in debug builds and yields null.
            if (TransitActivity.debugBuild) Log.e("Transit", "Cannot parse minutes", e);
            return null;
        }
    }

    /**
     * Tints both child images of the indicator. It restarts their animations only when the
     * indicator was hidden or the first image has no started animation, so rebinding a visible
     * indicator does not restart it. One copy starts 200 ms later and the other runs 200 ms
     * longer, so the two play out of step. Below Honeycomb the indicator is shown without
     * animation.
     */
    public static void setRealtimeIndicator(FrameLayout realtime, int textColor) {
        ImageView view1 = (ImageView) realtime.getChildAt(0);
        ImageView view2 = (ImageView) realtime.getChildAt(1);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        view1.setColorFilter(filter);
        view2.setColorFilter(filter);
        boolean firstTime = realtime.getVisibility() != View.VISIBLE ||
                view1.getAnimation() == null || !view1.getAnimation().hasStarted();
        if (firstTime && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Animation animation1 = AnimationUtils.loadAnimation(view1.getContext(), R.anim.real_time_anim);
            animation1.setStartOffset(animation1.getStartOffset() + 200);
            Animation animation2 = AnimationUtils.loadAnimation(view1.getContext(), R.anim.real_time_anim);
            animation2.setDuration(animation2.getDuration() + 200);
            view1.startAnimation(animation1);
            view2.startAnimation(animation2);
        }
        realtime.setVisibility(View.VISIBLE);
    }

    /**
     * Every text on a page takes the service's text colour. The route number, branch and time ids
     * also get the typeface from FontUtil; other ids keep whatever typeface they had.
     */
    private void applyText(TextView textview, CharSequence text, NearbyService service) {
        textview.setTextColor(service.getTextColor());
        textview.setText(text);
        switch (textview.getId()) {
            case R.id.route_number:
            case R.id.route_branch:
            case R.id.route_time:
                textview.setTypeface(FontUtil.getTypeface(textview.getContext()));
        }
    }
}
