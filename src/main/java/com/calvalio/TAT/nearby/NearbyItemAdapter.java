/*
 * Base for binders of nearby-service rows, which read items from a shared Adapter by index;
 * subclasses implement bindView and rebindView. Helpers tint the favorite icon, convert an item's
 * cell height from sp to pixels, and format resource strings. toggleExpanded uses the optional
 * NearbyCallback to expand or collapse a row's detail list, and switches realtime on the pager's
 * route direction adapter in step with it.
 */
package com.calvalio.TAT.nearby;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.calvalio.TAT.adapter.RouteDirectionAdapter;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.ui.ViewPager;
import com.calvalio.TAT.util.ViewAnimations;

public abstract class NearbyItemAdapter<T extends NearbyService> implements View.OnClickListener {

    private Context context;
    private Adapter adapter;
    private NearbyCallback callback;

    public Context getContext() {
        return context;
    }

    public NearbyCallback getCallback() {
        return callback;
    }

    public NearbyItemAdapter(Context context, Adapter adapter) {
        this(context, adapter, null);
    }

    public NearbyItemAdapter(Context context, Adapter adapter, NearbyCallback callback) {
        this.context = context;
        this.adapter = adapter;
        this.callback = callback;
    }

    /**
     * If the cast throws, logs to Crashlytics and returns null, so callers must handle a null
     * item.
     */
    protected T getItemAt(int index) {
        T service = null;
        try {
            service = (T) adapter.getItem(index);
        } catch (ClassCastException e) {
            Crashlytics.getInstance().core.log("Wrong cast type in Nearby");
            Crashlytics.getInstance().core.logException(e);
        }
        return service;
    }

    protected void updateFavoriteIcon(ImageView favorite, NearbyService item) {
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
        favorite.setVisibility(item.isFavorite() ? View.VISIBLE : View.INVISIBLE);
        // SRC_IN paints the icon's opaque pixels in the item's text color.
        favorite.setColorFilter(new PorterDuffColorFilter(item.getTextColor(),
                PorterDuff.Mode.SRC_IN));
        if (item.isFavorite()) favorite.invalidate();
    }

    public abstract void rebindView(View view, int index, T item);

    public abstract void bindView(View view, int index, T item);

    /**
     * Converts sp to pixels using the display metrics; for example, a cell height of 48 sp at a
     * scaled density of 2.0 gives 96 px.
     */
    protected float getCellHeightInPixels(T item) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) item.getCellHeight(), metrics);
    }

    /**
     * The row's visibility is the expanded state: a hidden row gets expanded, a visible one
     * collapsed. Returns true only after expanding; collapsing, or having no callback, returns
     * false. The pager's adapter must be a RouteDirectionAdapter for the casts below.
     */
    protected boolean toggleExpanded(NearbyService data, View row,
                                     ImageView pagination, ViewPager viewPager, final View upperContainer,
                                     boolean enabled) {
        if (callback != null) {
            if (row.getVisibility() != View.VISIBLE) {
                // The callback fills the row and returns its list, which the expand animation uses
                // together with upperContainer.
                final ListView listView = callback.expandItem(row, data, enabled);
                ((RouteDirectionAdapter) viewPager.getAdapter()).setRealtimeEnabled(true);
                ViewAnimations.expand(row, listView, upperContainer, enabled);
                // Cancels any running animation on the pagination indicator before showing it.
                pagination.clearAnimation();
                pagination.setVisibility(View.VISIBLE);
                return true;
            } else {
                callback.collapseItem(row, data, enabled);
                ((RouteDirectionAdapter) viewPager.getAdapter()).setRealtimeEnabled(false);
                ViewAnimations.collapse(row, enabled);
                pagination.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Passes the arguments to Context.getString, which formats them into the resource string.
     */
    protected String getFormattedString(final int resourceId, Object... args) {
        return context.getString(resourceId, args);
    }

}
