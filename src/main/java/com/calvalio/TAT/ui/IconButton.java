/*
 * A RelativeLayout that inflates the icon_button layout and shows optional left and right icons, a
 * title and an optional subtitle, all configurable from XML attributes or from the setters. Width
 * can be capped by maxWidth during measuring. The theme's selectableItemBackground is drawn over
 * the children as a foreground, and the state, bounds, hotspot and jump overrides feed it so press
 * feedback follows the view.
 */
package com.calvalio.TAT.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvalio.TAT.AppStyleables;
import com.calvalio.TAT.R;

public class IconButton extends RelativeLayout {
    private ImageView leftIcon, rightIcon;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Zero or less leaves the width uncapped; the XML default is -1.
     */
    private float maxWidth;
    private Drawable selectableBackground;

    public IconButton(Context context) {
        super(context);
        initViews(null);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    @TargetApi(21)
    public IconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxWidth > 0) {
            // Replaces the parent's width spec outright, so even an exact width becomes at most
            // maxWidth rounded up, e.g. 120.4 gives AT_MOST 121.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) Math.ceil(maxWidth),
                    MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setLeftIconResource(int iconResource) {
        // Resource id 0 hides the icon with GONE, so it takes no space.
        if (iconResource != 0) {
            leftIcon.setImageResource(iconResource);
            leftIcon.setVisibility(View.VISIBLE);
        } else {
            leftIcon.setVisibility(View.GONE);
        }
    }

    public void setRightIconResource(int iconResource) {
        if (iconResource != 0) {
            rightIcon.setImageResource(iconResource);
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            rightIcon.setVisibility(View.GONE);
        }
    }

    public void setTitleRes(int titleResource, Object... vars) {
        setTitle(super.getContext().getString(titleResource, vars));
    }

    public void setTitle(CharSequence title) {
        // A null title keeps the current text, unlike setSubtitle, which hides its view on null.
        if (title != null) {
            titleView.setText(title);
        }
    }

    public void setSubtitleRes(int subtitleResource, Object... vars) {
        setSubtitle(super.getContext().getString(subtitleResource, vars));
    }

    public void setSubtitle(CharSequence subtitle) {
        if (subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);
        } else {
            subtitleView.setVisibility(GONE);
        }
    }

    public void setColor(int color) {
        applyColorFilter(color, true);
    }

    public void applyColorFilter(int color, boolean background) {
        // SRC_IN keeps each icon's shape and alpha but paints it in the single given color.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

        leftIcon.setColorFilter(filter);
        rightIcon.setColorFilter(filter);

        // The background is tinted only when asked for and present; initViews passes false, so the
        // XML tint reaches the icons only.
        if (background && super.getBackground() != null) {
            super.getBackground().setColorFilter(filter);
        }
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    private void initViews(AttributeSet attrs) {
        // Inflating with this as the root attaches the layout's children directly, which the
        // findViewById calls below rely on.
        RelativeLayout.inflate(super.getContext(), R.layout.icon_button, this);

        leftIcon = (ImageView) super.findViewById(R.id.icon_button_icon_left);
        rightIcon = (ImageView) super.findViewById(R.id.icon_button_icon_right);
        titleView = (TextView) super.findViewById(R.id.icon_button_title);
        subtitleView= (TextView) super.findViewById(R.id.icon_button_subtitle);

        if (attrs != null) {
            // Attributes are read by index: 0 title, 1 subtitle, 2 and 3 left and right icons, 4
            // icon tint, 5 and 6 title and subtitle colors, 7 max width. Missing ones hide the
            // icons and subtitle, turn the colors black and leave the width uncapped.
            TypedArray a = super.getContext().obtainStyledAttributes(attrs, AppStyleables.IconButton);
            setLeftIconResource(a.getResourceId(2, 0));
            setRightIconResource(a.getResourceId(3, 0));
            setTitle(a.getString(0));
            setSubtitle(a.getString(1));
            setTitleTextColor(a.getColor(5, Color.BLACK));
            setSubtitleTextColor(a.getColor(6, Color.BLACK));
            setMaxWidth(a.getDimension(7, -1f));

            applyColorFilter(a.getColor(4, Color.BLACK), false);

            // A TypedArray must be recycled once it has been read.
            a.recycle();
        }

        if (Build.VERSION.SDK_INT >= 16) {
            // Copies the layout's gravity onto both text views; RelativeLayout has getGravity only
            // from API 16.
            titleView.setGravity(super.getGravity());
            subtitleView.setGravity(super.getGravity());
        }

        // selectable background drawn over the content
        if (Build.VERSION.SDK_INT >= 11) {
            int[] attrsArr = new int[]{
                    R.attr.selectableItemBackground
            };

            TypedArray a = super.getContext().obtainStyledAttributes(attrsArr);
            selectableBackground = a.getDrawable(0);
            a.recycle();

            if (selectableBackground != null) {
                // Together with verifyDrawable, this lets the drawable's own animations invalidate
                // this view; a layout skips draw unless told it draws.
                selectableBackground.setCallback(this);
                setWillNotDraw(false);
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (selectableBackground != null) {
            // Pushes the pressed and focused state into the drawable and redraws so the highlight
            // changes.
            selectableBackground.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (selectableBackground != null) {
            // The drawable covers the whole view and has no size until this runs.
            selectableBackground.setBounds(0, 0, w, h);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw, so it lies over the children.
        super.draw(canvas);
        if (selectableBackground != null) {
            selectableBackground.draw(canvas);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == selectableBackground;
    }

    @TargetApi(11)
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (selectableBackground != null) {
            // Skips the drawable's transition so it shows the current state at once.
            selectableBackground.jumpToCurrentState();
        }
    }

    @TargetApi(21)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (selectableBackground != null) {
            // Passes the touch point so a ripple starts where the finger is.
            selectableBackground.setHotspot(x, y);
        }
    }
}
