/*
 * Builds the banner's views in code and fills them in show(type) from the values the fluent
 * setters stored. The shown type and tap action are kept in separate fields, so building the next
 * banner leaves the one on screen unchanged. Tapping the banner calls the shown action, and
 * tapping the button hides the banner. Registered SizeChangeListeners hear the banner's height
 * when it is laid out while showing, and 0 when it is hidden.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.RouteImageUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Coloured banner over a map screen: an optional image, a title, a message and an optional button.
 * The setters collect the content of the next banner and show(type) puts it on screen; one banner
 * shows at a time, and hide(type) only hides it while it is of that type.
 */
public class TransitBanner extends LinearLayout implements View.OnClickListener {

    public enum BannerType {
        LOCATION_SERVICES,
        GLOBAL_SERVICE_ALERT,
        MESSAGE,
        REGION_IN_FLAGSHIP,
        NEARBY_ERROR
    }

    private ImageView imageView;
    private TextView titleView;
    private TextView messageView;
    private Button button;

    // Content of the banner being built; show(type) applies it and starts the next one empty.
    private String title;
    private String message;
    private String image;
    private String name;
    private String buttonTitle;
    private View.OnClickListener action;
    private int contentColor;
    private int bannerColor;

    /**
     * The type of the banner on screen, null when none; hide, show() and isShowing compare against
     * it.
     */
    private BannerType shownType;
    private View.OnClickListener shownAction;

    private final List<SizeChangeListener> sizeChangeListeners = new ArrayList<>();
    // Last height sent to the listeners; 0 while hidden.
    private int reportedHeight;

    public TransitBanner(Context context) {
        super(context);
        initViews();
    }

    public TransitBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp of padding on every side, reused as the gap between the image and the text.
        int padding = (int) DisplayUnits.dipToPx(12, getResources());
        setPadding(padding, padding, padding, padding);

        imageView = new ImageView(getContext());
        int imageSize = (int) DisplayUnits.dipToPx(40, getResources());
        LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
        imageParams.rightMargin = padding;
        addView(imageView, imageParams);

        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        titleView = new TextView(getContext());
        messageView = new TextView(getContext());
        texts.addView(titleView);
        texts.addView(messageView);
        // A width of 0 with weight 1 gives the text column all the width the image and the button
        // leave.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        button = new Button(getContext());
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The button and the banner share onClick, which tells them apart by the view passed in.
        button.setOnClickListener(this);

        setOnClickListener(this);
        // Starts hidden; nothing shows until show(type) has set shownType.
        setVisibility(GONE);
    }

    public TransitBanner setTitle(String title) {
        this.title = title;
        return this;
    }

    public TransitBanner setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * The listener is called with this banner as its view when the banner is tapped.
     */
    public TransitBanner setAction(View.OnClickListener action) {
        this.action = action;
        return this;
    }

    public TransitBanner setContentColor(int color) {
        this.contentColor = color;
        return this;
    }

    public TransitBanner setBannerColor(int color) {
        this.bannerColor = color;
        return this;
    }

    /**
     * The image is the name of a core image, loaded when the banner is shown.
     */
    public TransitBanner setImage(FragmentManager fragmentManager, String image) {
        this.image = image;
        return this;
    }

    /**
     * A named banner is added to the "shownBanners" preference when shown, so the same message is
     * not shown again.
     */
    public TransitBanner setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * The button dismisses the banner; without a title there is no button.
     */
    public TransitBanner setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
        return this;
    }

    public void show(BannerType type) {
        titleView.setText(title);
        titleView.setTextColor(contentColor);
        messageView.setText(message);
        messageView.setTextColor(contentColor);
        // A null or empty message, button title or image hides its view, so it takes no space.
        messageView.setVisibility(message != null && message.length() > 0 ? VISIBLE : GONE);
        button.setText(buttonTitle);
        button.setTextColor(contentColor);
        button.setVisibility(buttonTitle != null && buttonTitle.length() > 0 ? VISIBLE : GONE);
        // Cleared first, so an earlier banner's image is not left in the view.
        imageView.setImageDrawable(null);
        if (image != null && image.length() > 0) {
            imageView.setVisibility(VISIBLE);
            RouteImageUtility.loadImageIntoView(getContext(), image, RouteImageUtility.RouteImageType.OTHER, imageView);
        } else {
            imageView.setVisibility(GONE);
        }
        setBackgroundColor(bannerColor);
        // setOnClickListener in initViews made the banner clickable; this turns that off when
        // there is no action.
        setClickable(action != null);
        shownAction = action;
        shownType = type;

        if (name != null && name.length() > 0) {
            // The names are kept as one comma-separated string, so showing "a" and then "b" stores
            // "a,b". Nothing checks whether the name is already in it.
            SharedPreferences prefs = getContext().getSharedPreferences("Transit", Context.MODE_PRIVATE);
            String shown = prefs.getString("shownBanners", "");
            prefs.edit().putString("shownBanners", shown.length() > 0 ? shown + "," + name : name).apply();
        }

        // Each banner must set its content again after this; the two colours are not reset and
        // carry over to the next banner.
        title = null;
        message = null;
        image = null;
        name = null;
        buttonTitle = null;
        action = null;

        setVisibility(VISIBLE);
    }

    /**
     * Shows the last banner again, unless it was hidden by its type.
     */
    public void show() {
        // Only the visibility changes here; the content stays as the last show(type) left it.
        if (shownType != null)
            setVisibility(VISIBLE);
    }

    public void hide(BannerType type) {
        // A call with another type leaves the current banner on screen.
        if (shownType == type) {
            shownType = null;
            shownAction = null;
            setVisibility(GONE);
            // Listeners hear 0 only if a nonzero height was reported before, because
            // notifySizeChanged skips repeats.
            notifySizeChanged(0);
        }
    }

    public boolean isShowing() {
        // Both must hold, so a banner made invisible through setVisibility counts as not showing
        // even though shownType is still set.
        return shownType != null && getVisibility() == VISIBLE;
    }

    public boolean isShowing(BannerType type) {
        return shownType == type && isShowing();
    }

    public void addSizeChangeListener(SizeChangeListener listener) {
        sizeChangeListeners.add(listener);
    }

    @Override
    public void onClick(View v) {
        if (v == button) {
            // The button hides whatever type is shown and does not call the action.
            hide(shownType);
        } else if (shownAction != null) {
            shownAction.onClick(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Every layout while showing reports the height, and notifySizeChanged drops it when it
        // has not changed.
        if (isShowing())
            notifySizeChanged(getHeight());
    }

    private void notifySizeChanged(int height) {
        if (height != reportedHeight) {
            reportedHeight = height;
            for (SizeChangeListener listener : sizeChangeListeners) {
                // The current width is passed along; only a change in height leads to this call.
                listener.onSizeChanged(getWidth(), height);
            }
        }
    }
}
