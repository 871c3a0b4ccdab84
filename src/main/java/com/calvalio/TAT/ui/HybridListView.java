/*
 * A ListView whose first row is an empty, transparent header, so a map view laid out behind the
 * list shows through above the rows. Scrolling moves the map at half speed and updates the map's
 * padding, and touches on the header are shifted into the map view's coordinates and dispatched to
 * it. The list's own background is swapped for a transparent one in init and is drawn by hand from
 * the header's bottom edge downward, with a one-dp shadow line at that edge. onScroll and onTouch
 * use mapView whenever map is set, so setMapView must be called along with setMap.
 */
package com.calvalio.TAT.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.calvalio.TAT.util.DisplayUnits;

public class HybridListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {
    /**
     * Empty header row; its height sets how much of the map shows before the rows begin.
     */
    private View headerView;
    private View mapView;
    private View currentLocationButton;
    private GoogleMap map;
    private OnScrollListener scrollListener;
    private Drawable background;
    private float density = 1;
    private Paint shadowPaint;

    public void setMapView(View mapView) {
        this.mapView = mapView;
    }

    public void setCurrentLocationButton(View currentLocationButton) {
        this.currentLocationButton = currentLocationButton;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public HybridListView(Context context) {
        super(context);
        init();
    }

    public HybridListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HybridListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public HybridListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if (map != null) {
            // Scroll beyond the header is clamped, so the map stops moving once the header is
            // gone.
            int scrollY = Math.min(headerView.getHeight(), getRealScrollY());

            // Half-speed parallax, e.g. 200 px of scroll shifts the map up by 100 px.
            setViewOffset(mapView, -scrollY / 2);

            int listTop = super.getHeight() - headerView.getHeight();

            int listTopMargin = ((ViewGroup.MarginLayoutParams) super.getLayoutParams()).topMargin;
            int mapPadding = mapView.getHeight() - super.getMeasuredHeight() - listTopMargin;

            // Top and bottom padding both grow by the same half scroll that the map view was
            // shifted by.
            map.setPadding(0, mapPadding + scrollY / 2, 0, listTop + scrollY / 2);

            if (currentLocationButton != null)
                setViewOffset(currentLocationButton, -(listTop + scrollY));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (map != null) {
            int[] mapLocation = new int[2];
            int[] headerLocation = new int[2];

            mapView.getLocationOnScreen(mapLocation);
            headerView.getLocationOnScreen(headerLocation);

            // Moves y from the header's frame into the map's, e.g. a header top at screen y 300
            // over a map top at 200 adds 100.
            event.offsetLocation(0, headerLocation[1] - mapLocation[1]);
            mapView.dispatchTouchEvent(event);
        }

        // Always consumes the touch, even when no map is set.
        return true;
    }

    private void init() {
        density = DisplayUnits.dipToPx(1, getResources());

        // keep the original background to draw it below the header
        background = super.getBackground();
        // Set transparent
        super.setBackgroundDrawable(new ColorDrawable(0));

        headerView = new View(super.getContext());
        headerView.setMinimumHeight((int) (density * 100));
        headerView.setOnTouchListener(this);
        super.addHeaderView(headerView);
        // Registers through super because the override below only stores an outside listener,
        // which onScroll and onScrollStateChanged then forward to.
        super.setOnScrollListener(this);

        shadowPaint = new Paint();
        shadowPaint.setColor(0x40000000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header becomes the smaller of the height minus 125 dp and two thirds of the
            // height, e.g. 1000 px at density 2 gives min(750, 660) = 660.
            int height = Math.min((int) ((float) super.getMeasuredHeight() - 125 * density), (int) ((float) super.getMeasuredHeight() * 0.66));
            headerView.setMinimumHeight(height);
        }
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        this.scrollListener = l;
    }

    public int getRealScrollY() {
        View item = super.getChildAt(0);
        int scrollY = 0;

        if (item != null) {
            int index = super.getFirstVisiblePosition();
            int top = item.getTop();

            // Once the header has scrolled away, its full height counts and the index then counts
            // only rows.
            if (index >= 1) {
                scrollY += headerView.getHeight();
                index--;
            }

            scrollY -= top;
            // Every row is taken to be as tall as the first visible one, e.g. header 600, position
            // 3, top -20 and row height 100 give 600 + 20 + 200 = 820.
            scrollY += index * item.getHeight();
        }

        return scrollY;
    }

    public int getHeaderHeight(){
        if (headerView != null) {
            return headerView.getHeight();
        }

        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        int headerHeight = headerView.getHeight();

        if (background != null) {
            // The background starts at the header's current bottom, clamped to 0 once the header
            // is off screen, and is drawn before the rows so they paint over it.
            background.setBounds(0, Math.max(0, headerHeight - getRealScrollY()), canvas.getWidth(), canvas.getHeight());
            background.draw(canvas);
        }

        super.draw(canvas);

        int border = Math.max(0, headerHeight - getRealScrollY());
        // Drawn last so the translucent line lies over the rows.
        canvas.drawRect(0, border, canvas.getWidth(), border + density, shadowPaint);
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Let touches in the header reach the header (and through it the map)
        if (headerView != null) {
            Rect hitRect = new Rect();
            headerView.getHitRect(hitRect);

            if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                // Returning false leaves touches in the header to the header's own listener.
                return false;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    private void setViewOffset(View view, float offset) {
        if (Build.VERSION.SDK_INT >= 11) {
            view.setTranslationY(offset);
        } else {
            // Before API 11 a zero-length animation held at its end supplies the offset; it moves
            // only the drawing, not the view's layout position.
            TranslateAnimation anim = new TranslateAnimation(0, 0, offset, offset);
            anim.setDuration(0); //instant
            anim.setFillAfter(true);
            view.startAnimation(anim);
        }
    }
}
