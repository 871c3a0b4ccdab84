/*
 * Compact error banner that inflates its own layout with a rounded, error-colored background and
 * starts hidden. showError picks one of two presentations: HANDHELD_NOT_INITIALIZED puts its
 * message in the refreshing text alone, while any other type shows the message together with a
 * refresh prompt. Tapping the banner switches it to the refreshing state and asks the
 * MinorErrorListener for a refresh. The listener is also told when the banner is shown or hidden,
 * and it decides which errors the banner can handle.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.BackgroundDrawableFactory;
import com.calvalio.TAT.util.ScreenLayoutHelper;
import com.calvalio.TAT.model.WearableError.WearableErrorType;

public class MinorErrorLayout extends RelativeLayout {
    private TextView messageView;
    private TextView refreshPromptView;
    private TextView refreshingView;

    /**
     * Package-visible and null until setErrorListener is called; clickListener and canHandle use
     * it without a check, so it must be set before the banner is tapped or queried.
     */
    MinorErrorListener listener;
    public OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showRefreshing();
            listener.onRefreshRequested();
        }
    };
    private boolean errorShown;
    private View tripToButton;
    private View mostRecentButton;

    public boolean isErrorShown() {
        return errorShown;
    }

    public void setTripToButton(View view) {
        tripToButton = view;
    }

    public void setMostRecentButton(View view) {
        mostRecentButton = view;
    }

    public MinorErrorLayout(Context context) {
        super(context);
        initViews();
    }

    public MinorErrorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MinorErrorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(super.getContext(), R.layout.minor_error, this);
        messageView = (TextView) super.findViewById(R.id.minor_error_message);
        refreshPromptView = (TextView) super.findViewById(R.id.refresh_prompt);
        refreshingView = (TextView) super.findViewById(R.id.minor_error_refreshing);
        setOnClickListener(clickListener);
        Drawable bg = BackgroundDrawableFactory.createBackground(
                super.getResources().getColor(R.color.error),
                super.getResources().getDrawable(R.drawable.rounded_rectangle),
                getResources());
        setBackground(bg);
        // No listener can be set yet at this point, so here reset only establishes the hidden
        // starting state and fires no callback.
        reset();
        applyPadding();
    }

    public void applyPadding() {
        Resources r = super.getResources();
        int padding = r.getDimensionPixelSize(R.dimen.background_rectangle_horizontal_padding);
        int verticalPadding = r.getDimensionPixelSize(R.dimen.background_rectangle_vertical_padding);

        // A screen-specific horizontal padding from ScreenLayoutHelper, when present, replaces the
        // dimension resource; the vertical padding always comes from resources.
        if (ScreenLayoutHelper.getInstance(r).hasHorizontalPadding()) {
            padding = ScreenLayoutHelper.getInstance(r).getHorizontalPadding();
        }

        if (refreshingView != null) {
            // The refreshing text gets the same padding as the banner itself.
            refreshingView.setPadding(padding, verticalPadding, padding, verticalPadding);
        }
        setPadding(padding, verticalPadding, padding, verticalPadding);
    }

    public void reset() {
        setVisibility(GONE);
        errorShown = false;
        if (listener != null) {
            listener.onErrorHidden();
        }
    }

    public void showError(WearableErrorType error) {
        errorShown = true;
        setVisibility(VISIBLE);

        // Example: HANDHELD_NOT_INITIALIZED gives false, so its message id goes to refreshingView,
        // which becomes visible while messageView and the prompt turn INVISIBLE; any other type
        // gives true, which reverses all three.
        boolean isRefreshingError = !error.equals(WearableErrorType.HANDHELD_NOT_INITIALIZED);
        (isRefreshingError ? messageView : refreshingView).setText(error.getMessageId());
        // INVISIBLE rather than GONE keeps the space of the hidden views in the layout.
        refreshingView.setVisibility(isRefreshingError ? INVISIBLE : VISIBLE);
        messageView.setVisibility(isRefreshingError ? VISIBLE : INVISIBLE);
        refreshPromptView.setVisibility(isRefreshingError ? VISIBLE : INVISIBLE);

        if (listener != null) {
            listener.onErrorShown();
        }
    }

    public MinorErrorLayout setErrorListener(MinorErrorListener listen) {
        listener = listen;
        return this;
    }

    public void showRefreshing() {
        // isShown also checks ancestors; when the text is already on screen, for example a
        // HANDHELD_NOT_INITIALIZED message, it is kept and not replaced by the refreshing string.
        if (!refreshingView.isShown()) {
            refreshingView.setText(R.string.refreshing);
            refreshingView.setVisibility(VISIBLE);
        }
        refreshPromptView.setVisibility(INVISIBLE);
        messageView.setVisibility(INVISIBLE);
    }

    public boolean canHandle(WearableErrorType error) {
        return listener.canHandleError(error);
    }
}
