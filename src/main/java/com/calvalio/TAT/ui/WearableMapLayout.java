/*
 * Frame that hosts a lite-mode Google map fragment under a spinning progress overlay, and clips
 * everything it draws to a rounded rectangle. showMap adds the fragment into this layout by its
 * view id and turns on the overlay. Callers hide the overlay with hideProgress, and hideMap
 * removes the fragment again.
 */
package com.calvalio.TAT.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.calvalio.TAT.R;

public class WearableMapLayout extends FrameLayout {


    private MapFragment mapFragment;

    public MapFragment getMapFragment() {
        return mapFragment;
    }

    private View progressContainer;
    private ProgressDrawable progressDrawable;

    public View getProgressContainer() {
        return progressContainer;
    }

    public WearableMapLayout(Context context) {
        super(context);
        initViews();
    }

    public WearableMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WearableMapLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }


    private void initViews() {
        inflate(super.getContext(), R.layout.wearable_map, this);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.background_rectangle_corner_radius);
        setClickable(false);

        // Created once per layout and reused, so hideMap removes the same instance that showMap
        // added.
        mapFragment = MapFragment.newInstance(new GoogleMapOptions().liteMode(true));
        progressContainer = super.findViewById(R.id.progress_container);
        progressDrawable = new ProgressDrawable(Color.WHITE, getResources().getDimension(R.dimen.progress_width));
        ((ImageView) progressContainer.findViewById(R.id.progress_image_view)).setImageDrawable(progressDrawable);
    }

    public void showProgress() {
        progressDrawable.start();
        progressContainer.setVisibility(VISIBLE);
        // bringToFront keeps the overlay above the map view, which the fragment adds to this frame
        // after inflation.
        progressContainer.bringToFront();
    }

    public void hideProgress() {
        progressContainer.setVisibility(GONE);
        // The drawable's animation stops only after its container is hidden.
        progressDrawable.stop();
    }

    public void showMap(FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // This view's own id is the container, so the layout needs an id for the fragment to be
        // placed inside it.
        fragmentTransaction.add(getId(), mapFragment);
        fragmentTransaction.commit();
        showProgress();
    }

    public void hideMap(FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(mapFragment);
        fragmentTransaction.commit();
    }

    private RectF clipRect = new RectF();
    private Path clipPath = new Path();
    private int cornerRadius;


    @Override
    protected void dispatchDraw(Canvas canvas) {
        clipRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        // The path is rebuilt on each draw from the current canvas size.
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        // Without this reset, each frame would add another rounded rectangle to the same path.
        clipPath.reset();
    }
}
