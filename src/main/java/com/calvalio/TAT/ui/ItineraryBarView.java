/*
 * Draws one trip itinerary as a button: a row of rounded bars, one for each leg, with widths
 * proportional to each leg's duration, then the price, and the leave and arrive times below.
 * setItinerary stores the itinerary, builds the optional surge badge and starts asynchronous
 * route-image loads. Their results go into a static cache shared by every instance, and each
 * finished load invalidates the view so onDraw repaints with the new images. onDraw and
 * getPreferredWidth turn duration into pixels with the same scale, the itinerary's pixels per
 * minute, plus a 2 px gap per leg. One Paint and one Rect are reused for bars, bitmaps, text and
 * measurement, so each step sets the color, size, typeface or filter it needs.
 */
package com.calvalio.TAT.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.widget.Button;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.RouteImageUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItineraryBarView extends Button {

    /**
     * Scratch rectangle for every text measurement; each getTextBounds call overwrites it, so a
     * width must be read before the next measurement.
     */
    private Rect textBounds;

    /**
     * Theme's selectable-item background, drawn over the content at the end of onDraw and kept in
     * step with the press and focus state by drawableStateChanged.
     */
    private Drawable selectableBackground;
    private Drawable clockBarIcon;
    private Drawable walkerBarIcon;
    private Drawable parkingBarIcon;
    /**
     * Fills the leg bars and draws the route bitmaps and all text.
     */
    private Paint textPaint;
    private Paint linePaint;
    /**
     * Reused for every leg: top and bottom stay fixed during the leg loop, and only left and right
     * change.
     */
    private RectF barRect;
    private float textSize;
    private float mediumTextSize;
    /**
     * Pixels per dp, for example 2.0 turns the 4 dp icon padding into 8 px.
     */
    private float density;

    /**
     * Set only when a leg of the current itinerary is an Uber whose surge is above 1; onDraw then
     * draws it next to the price.
     */
    private SurgeBadgeDrawable surgeBadge;
    private RoutingItinerary itinerary;
    private boolean arriveBy;

    /**
     * Null until setItinerary is called.
     */
    public RoutingItinerary getItinerary() {
        return itinerary;
    }


    /**
     * Does not invalidate, so the new value shows from the next draw onward.
     */
    public void setArriveBy(boolean arriveBy) {
        this.arriveBy = arriveBy;
    }

    // Loaded route images, shared by all bars
    static Map<NearbyService, List<Bitmap>> routeBitmaps = new HashMap<>();

    public ItineraryBarView(Context context) {
        super(context);
        init();
    }

    /**
     * The Button's own background is made transparent because the selectable background is painted
     * by hand in onDraw.
     */
    private void init() {
        super.setBackgroundColor(Color.TRANSPARENT);

        // Resolves the theme attribute into a drawable; the TypedArray is recycled once the
        // drawable has been read.
        TypedArray a = super.getContext().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        selectableBackground = a.getDrawable(0);
        if (selectableBackground != null) {
            // Registers this view as the drawable's callback so the drawable can ask it to redraw.
            selectableBackground.setCallback(this);
        }
        a.recycle();

        textSize = super.getResources().getDimension(R.dimen.content);
        mediumTextSize = super.getResources().getDimension(R.dimen.medium);
        clockBarIcon = ResourcesCompat.getDrawable(super.getResources(), R.drawable.clock_bar, null);
        walkerBarIcon = ResourcesCompat.getDrawable(super.getResources(), R.drawable.walker_bar, null);
        parkingBarIcon = ResourcesCompat.getDrawable(super.getResources(), R.drawable.parking_bar, null);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        density = super.getResources().getDisplayMetrics().density;
        textBounds = new Rect();
        barRect = new RectF(0, 0, 0, 0);
        linePaint = new Paint();
        linePaint.setColor(0xffdbdbe0);
        // At least 1 px: density 1.5 gives 0.75, raised to 1, and density 3 gives 1.5.
        linePaint.setStrokeWidth(Math.max(1, 0.5f * density));
    }

    /**
     * The selectable background is not the view's real background, so press and focus states are
     * not applied to it automatically; they are copied here and the view is redrawn.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (selectableBackground.isStateful()) {
            selectableBackground.setState(getDrawableState());
        }
        super.invalidate();
    }

    /**
     * itinerary must be non-null because its legs are read at once.
     */
    public void setItinerary(RoutingItinerary itinerary) {
        this.itinerary = itinerary;
        surgeBadge = null;
        for (final RoutingLeg leg : this.itinerary.getLegs()) {
            final NearbyService route = leg.getRoute();
            if (route == null) {
                continue;
            }
            // Each leg with a route starts a load; when it finishes, the bitmaps are cached under
            // that route and the view is invalidated, even if a different itinerary has been set
            // since.
            RouteImageUtility.loadServiceImages(super.getContext(), route, RouteImageUtility.RouteImageType.PLANNER, 1.0f, new android.support.v4.content.Loader.OnLoadCompleteListener<List<Bitmap>>() {
                @Override
                public void onLoadComplete(android.support.v4.content.Loader<List<Bitmap>> loader, List<Bitmap> result) {
                    if (result != null) {
                        routeBitmaps.put(route, result);
                        ItineraryBarView.this.invalidate();
                    }
                }
            });
            // With several surging Uber legs, each badge replaces the one before, so the last such
            // leg's badge is kept.
            if(route instanceof NearbyUber){
                NearbyUber uber = (NearbyUber) route;
                // Only a multiplier above 1 creates a badge. A badge set by an earlier itinerary
                // was cleared above.
                if(uber.getCurrentDirection().getSurge()>1){
                    surgeBadge = new SurgeBadgeDrawable(super.getContext(),uber.getCurrentDirection().getSurge(), true);
                }
            }
        }
        super.invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        if (itinerary == null) {
            return;
        }
        // A duration of -1 is treated as one hour (3,600,000 ms). clockPixelWidth is minutes times
        // pixels per minute, for example 30 minutes at 4 px gives 120 px.
        float pixelsPerMinute = itinerary.getPixelsPerMinute();
        float duration;
        if (itinerary.getDuration() == -1)
            duration = 60 * 1000F * 60F;
        else duration = (float) itinerary.getDuration();
        float clockPixelWidth = duration / (1000 * 60) * pixelsPerMinute;
        textPaint.setTextSize(this.textSize);

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.getTextBounds("Wg", 0, 2, textBounds);

        canvas.save();
        canvas.translate(super.getPaddingLeft(), super.getPaddingTop());

        // barHeight leaves room below the bars for the leave and arrive line, whose baseline
        // leaveArriveY sits lower by the negative ascent plus 1 dp.
        float contentHeight = (float) super.getHeight() - super.getPaddingBottom() - super.getPaddingTop();
        float barHeight = contentHeight - super.getPaddingBottom() - 2f * density;
        float leaveArriveY = contentHeight - super.getPaddingBottom() - textPaint.ascent() + density;
        float left, right, textLeft, textRight;

        barRect.top = 0;
        barRect.right = 0;
        barRect.bottom = barHeight;
        barRect.left = 0;
        left = 0;
        // START and END legs draw nothing and add no gap.
        for (RoutingLeg leg : itinerary.getLegs()) {
            NearbyService route = leg.getRoute();
            if (leg.getLegType() == RoutingLeg.LegType.START || leg.getLegType() == RoutingLeg.LegType.END) {
                continue;
            }
            if (leg.getLegType() == RoutingLeg.LegType.TRANSIT && route != null) {
                textPaint.setColor(route.getColor());
            } else if (leg.getLegType() == RoutingLeg.LegType.DRIVE) {
                textPaint.setColor(leg.getTimeBarColor());
            } else {
                textPaint.setColor(0xffd4d4d4);
            }
            // A leg's width is its share of the duration times clockPixelWidth, for example a
            // 10-minute leg of 30 at 120 px is 40 px.
            right = left + Math.round(leg.getTotalDuration() / duration * clockPixelWidth);
            barRect.left = left;
            barRect.right = right;
            canvas.drawRoundRect(barRect, 2f * density, 2f * density, textPaint);
            if (leg.getLegType() == RoutingLeg.LegType.TRANSIT && route != null) {
                List<Bitmap> bitmaps = routeBitmaps.get(route);
                Bitmap icon = null;
                Bitmap trailingIcon = null;
                int textWidth = 0;
                // Gap of 4 dp between consecutive bitmaps and the short name.
                int padding = (int) (4f * density);
                if (bitmaps != null) {
                    try {
                        for (Bitmap bitmap : bitmaps) {
                            if (bitmap == null) {
                                continue;
                            }
                            // Padding is added only between items: widths 20 and 30 give 20 + 4 +
                            // 30 = 54.
                            textWidth += textWidth != 0 ? padding : 0;
                            textWidth += bitmap.getWidth();
                            boolean hasLeadingImage = false;
                            if (route instanceof NearbyRoute) {
                                hasLeadingImage = ((NearbyRoute) route).getImageLeft() != null;
                            } else if (route instanceof NearbyUber) {
                                hasLeadingImage = true;
                            }

                            // The first image becomes the leading icon only when the route has a
                            // left image or is an Uber. Every other image overwrites
                            // trailingIcon, so the last one is kept.
                            if (icon == null && hasLeadingImage) {
                                icon = bitmap;
                            } else {
                                trailingIcon = bitmap;
                            }
                        }
                    } catch (Exception e) {
                        icon = trailingIcon = null;
                        textWidth = 0;
                    }
                }


                String text = "";
                if (route instanceof NearbyRoute)
                    text = ((NearbyRoute) route).getShortName();

                if (!TextUtils.isEmpty(text)) {
                    textPaint.getTextBounds(text, 0, text.length(), textBounds);
                    textWidth += textWidth != 0 ? padding : 0;
                    textWidth += textBounds.width();
                }

                // Drop trailing icon, then text, then leading icon until the content fits the bar
                while (right - left < textWidth) {
                    if (trailingIcon != null) {
                        textWidth -= trailingIcon.getWidth() + padding;
                        trailingIcon = null;
                    } else if (!TextUtils.isEmpty(text)) {
                        textWidth -= textBounds.width() + padding;
                        text = null;
                    } else if (icon != null) {
                        icon = null;
                        textWidth = 0;
                    } else {
                        break;
                    }
                }
                // Centers the remaining content horizontally inside the bar.
                textLeft = (right - left - textWidth) / 2f + (left);
                if (icon != null) {
                    // SRC_IN recolors every opaque pixel of the bitmap to the route's text color;
                    // the filter is then cleared because the same paint fills later bars.
                    textPaint.setColorFilter(new PorterDuffColorFilter(leg.getRoute().getTextColor(), PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(icon, textLeft, (barHeight - icon.getHeight()) / 2f, textPaint);
                    textPaint.setColorFilter(null);
                    textLeft += icon.getWidth() + padding;
                }

                if (!TextUtils.isEmpty(text)) {
                    textPaint.setColor(route.getTextColor());
                    // Puts the text baseline so the glyphs sit near the bar's vertical center,
                    // raised by 1 dp.
                    canvas.drawText(text, textLeft, (barHeight - textPaint.ascent()) / 2f - density, textPaint);
                    textLeft += textBounds.width() + padding;
                }

                if (trailingIcon != null) {
                    textPaint.setColorFilter(new PorterDuffColorFilter(leg.getRoute().getTextColor(), PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(trailingIcon, textLeft, (barHeight - trailingIcon.getHeight()) / 2f, textPaint);
                    textPaint.setColorFilter(null);
                }
            } else {
                Drawable icon;
                // A clock is shown for WAIT legs and for any leg that spends more than half its
                // duration waiting; otherwise drive, park or walk icons.
                if (leg.getLegType() != RoutingLeg.LegType.WAIT && !(leg.getWaitDuration() > 0.5 * leg.getTotalDuration())) {
                    if (leg.getLegType() == RoutingLeg.LegType.DRIVE) {
                        // The returned pair's second item is the bitmap used now; the listener
                        // redraws the view once a load finishes.
                        android.support.v4.util.Pair legPair = RouteImageUtility.loadMapLayerImage(super.getContext(), leg.getIconName(), new android.support.v4.content.Loader.OnLoadCompleteListener<Bitmap>() {
                            @Override
                            public void onLoadComplete(android.support.v4.content.Loader<Bitmap> loader, Bitmap result) {
                                if (result != null) {
                                    ItineraryBarView.this.invalidate();
                                }
                            }
                        });
                        icon = new BitmapDrawable(getResources(), (Bitmap) legPair.second);

                    } else if (leg.getLegType() == RoutingLeg.LegType.PARK) {
                        icon = parkingBarIcon;
                    } else {
                        icon = walkerBarIcon;
                    }
                } else {
                    icon = clockBarIcon;
                }
            
                // An icon is drawn only when the bar is wider than the icon; it is centered in
                // both directions, white on drive legs and grey on the rest.
                if (icon != null && (right - left) > icon.getIntrinsicWidth()) {
                    if(leg.getLegType() == RoutingLeg.LegType.DRIVE){
                        icon.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
                        icon.setBounds((int) ((right - left - icon.getIntrinsicWidth()) / 2 + left), (int) (barHeight - icon.getIntrinsicHeight()) / 2, (int) ((right - left - icon.getIntrinsicWidth()) / 2 + left + icon.getIntrinsicWidth()), (int) (barHeight - icon.getIntrinsicHeight()) / 2 + icon.getIntrinsicHeight());
                    } else{
                        icon.setColorFilter(0xff7f7f7f, PorterDuff.Mode.SRC_IN);

                        icon.setBounds((int) ((right - left - icon.getIntrinsicWidth()) / 2 + left), (int) (barHeight - icon.getIntrinsicHeight()) / 2, (int) ((right - left - icon.getIntrinsicWidth()) / 2 + left + icon.getIntrinsicWidth()), (int) (barHeight - icon.getIntrinsicHeight()) / 2 + icon.getIntrinsicHeight());
                    }
                    icon.draw(canvas);
                }
            }

            // Leaves a 2 px gap before the next leg; after the loop left marks the end of the last
            // bar.
            left = right + 2;
        }


        textPaint.setTextSize(mediumTextSize);
        textPaint.setColor(0xffa1a1a1);

        textPaint.setTypeface(Typeface.DEFAULT);
        String price = itinerary.getPrice();
        if (price != null) {
            // The badge sits in the lower half, and barHeight is halved so the price centers in
            // the upper half.
            if(surgeBadge != null){
                canvas.save();
                canvas.translate(left + 8, barHeight / 2f + 3);
                surgeBadge.draw(canvas);
                canvas.restore();
                barHeight = barHeight / 2f;
            }
            canvas.drawText(price, left + 8, (barHeight - textPaint.ascent()) / 2f - 3, textPaint);
        }

        // The arrive text is right-aligned at the end of the bars, or at the leave-and-arrive text
        // width if that is larger; the leave text starts at x 0.
        textRight = Math.max(left, getLeaveArriveTextWidth());
        String arriveText = itinerary.getArriveString(super.getContext(), true, arriveBy);
        if (!CharSequenceUtils.isEmpty(arriveText)) {
            textPaint.getTextBounds(arriveText, 0, arriveText.length(), textBounds);
            canvas.drawText(arriveText, textRight - textBounds.width(), leaveArriveY, textPaint);
        }
        textPaint.setColor(0xff000000);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        String leaveText = itinerary.getLeaveString(super.getContext());
        if (!CharSequenceUtils.isEmpty(leaveText)) {
            canvas.drawText(leaveText, 0, leaveArriveY, textPaint);
        }
        // The padding translation ends here; the background and divider below use the full,
        // unpadded view size.
        canvas.restore();

        selectableBackground.setBounds(0, 0, super.getWidth(), super.getHeight());
        selectableBackground.draw(canvas);
        // One-pixel-high divider along the bottom row of the view.
        canvas.drawLine(0, super.getHeight() - 1, super.getWidth(), super.getHeight() - 1, linePaint);
    }

    /**
     * Example: 16 px padding on each side, 30 minutes at 4 px per minute, 5 legs and a 40 px price
     * give 32 + 120 + 10 + 50 = 212, unless the leave-and-arrive text is wider.
     */
    public int getPreferredWidth() {
        long duration = itinerary.getDuration() == -1 ? 1000L * 60 * 60 : itinerary.getDuration();
        int width = (int) (super.getPaddingLeft() + super.getPaddingRight() + duration * itinerary.getPixelsPerMinute() / (1000 * 60) + 2 * itinerary.getLegs().size());
        textPaint.setTextSize(this.mediumTextSize);
        String text = itinerary.getPrice();
        if (text != null) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            width += textBounds.width() + 10;
        }

        return Math.max(width, getLeaveArriveTextWidth());
    }


    /**
     * Joins the route names with ", ": the full name for NearbyRoute and the current direction's
     * headsign for Uber.
     */
    @Override
    public CharSequence getContentDescription() {
        String leaveText = itinerary.getLeaveString(super.getContext());
        String arriveText = itinerary.getArriveString(super.getContext(), true, true);

        StringBuilder routeNames = new StringBuilder();
        for (RoutingLeg leg : itinerary.getLegs()) {
            if (leg.getRoute() != null) {
                if (routeNames.length() > 0) {
                    routeNames.append(", ");
                }
                if (leg.getRoute() instanceof NearbyRoute) {
                    routeNames.append(((NearbyRoute) leg.getRoute()).getName());
                } else if (leg.getRoute() instanceof NearbyUber) {
                    NearbyUber uber = (NearbyUber) leg.getRoute();
                    routeNames.append(uber.getCurrentDirection().getHeadsign());
                }
            }
        }

        return super.getContext().getString(R.string.trip_description_accessibility, leaveText, arriveText, routeNames.toString());
    }

    /**
     * The paint's text size is restored before returning, but textBounds keeps this measurement.
     */
    private int getLeaveArriveTextWidth() {
        float originalTextSize = textPaint.getTextSize();
        textPaint.setTextSize(mediumTextSize);
        String text = itinerary.getLeaveString(super.getContext()) + "  " + itinerary.getArriveString(super.getContext(), true, arriveBy);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        textPaint.setTextSize(originalTextSize);
        return textBounds.width();
    }
}
