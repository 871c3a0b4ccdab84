/*
 * Base for fragments that each show one TransitScreen. onCreateView picks a layout for the screen
 * and inflates it through inflateScreen, which keeps one root view for the life of the instance.
 * onViewCreated passes any toolbar in that layout to the host. onStart sets the action bar title
 * and up button and reports the screen to AnalyticsTracker once. onResume tints the status bar and
 * hides the keyboard. Several methods cast the host to TransitActivity, so that is the activity
 * these fragments expect; subclasses may override handleBackPressed and getStatusBarColor.
 */
package com.calvalio.TAT;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseScreenFragment extends Fragment
{
    /**
     * Set on the first onStart, so each instance reports its screen to the tracker at most once
     * across repeated start and stop cycles.
     */
    private boolean screenTracked;
    /**
     * Cached root view that inflateScreen reuses, so the layout is inflated at most once per
     * fragment instance.
     */
    private View rootView;
    /**
     * Screen this fragment shows. It is null after the no-argument constructor; then onCreateView
     * returns no view and onStart does nothing beyond super.
     */
    private TransitScreen screen;

    public TransitScreen getScreen()
    {
        return this.screen;
    }

    /**
     * Android needs a public no-argument constructor to recreate a fragment; with it, screen stays
     * null.
     */
    public BaseScreenFragment()
    {

    }

    public BaseScreenFragment(TransitScreen screen)
    {
        this.screen = screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Stays -1 for any screen the switch does not list, and that value is then passed to
        // inflateScreen as the resource id.
        int layout = -1;
        View root = null;

        if (this.screen == null) {
            return null;
        }

        switch (this.screen) {
            case ABOUT_SCREEN:
                layout = R.layout.screen_about;
                break;
            case ITINERARY_SCREEN:
                layout = R.layout.screen_map;
                break;
            // NEARBY_SCREEN and CONNECTING_LINES share one layout and differ only in their action
            // bar setup in onStart.
            case NEARBY_SCREEN:
            case CONNECTING_LINES:
                layout = R.layout.screen_nearby;
                break;
            case OPTION_SCREEN:
                layout = R.layout.screen_options;
                break;
            case ROUTING_SCREEN:
                layout = R.layout.screen_routing;
                break;
            case ROUTING_SCREEN_DETAILS:
                layout = R.layout.screen_routing_details;
                break;
            case SCHEDULE_SCREEN:
                layout = R.layout.screen_schedule;
                break;
            case LEGAL_SCREEN:
                layout = R.layout.screen_legal;
                break;
            case ALL_LINES_SCREEN:
                layout = R.layout.screen_all_routes;
                break;
            case ALERT_SCREEN:
                layout = R.layout.screen_alert;
                break;
            case CHAT_SCREEN:
                layout = R.layout.screen_alert_chat;
                break;
            case ALERT_CREATE_SCREEN:
                layout = R.layout.screen_alert_create;
                break;
            case WEBVIEW_SCREEN:
                layout = R.layout.screen_webview;
                break;
            case NOTIFICATION_SCREEN:
                layout = R.layout.screen_notifications;
                break;
        }

        // On a second onCreateView, for example when coming back from the back stack, this returns
        // the same view detached from its old parent instead of inflating a new one.
        root = this.inflateScreen(inflater, container, layout);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle state)
    {
        super.onViewCreated(view, state);
        // A toolbar is installed on the host only if the layout has a view with id toolbar.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((TransitActivity) super.getActivity()).setToolbar(toolbar);
        }
    }

    /**
     * Sets the action bar title for the screen (-1: no title, 0: empty title)
     * and tracks the screen once.
     **/
    @Override
    public void onStart()
    {
        super.onStart();
        int titleId = -1;

        if (this.screen != null) {
            ActionBar a = ((AppCompatActivity)super.getActivity()).getSupportActionBar();
            // b decides whether the up and home buttons show when no title is set; only
            // NEARBY_SCREEN turns them off.
            boolean b = true;

            switch (this.screen) {
                case ITINERARY_SCREEN:
                case SCHEDULE_SCREEN:
                case ALERT_SCREEN:
                case CHAT_SCREEN:
                case ALERT_CREATE_SCREEN:
                    titleId = 0;
                    break;
                case ABOUT_SCREEN:
                    titleId = R.string.about;
                    break;
                case NEARBY_SCREEN:
                    titleId = -1;
                    break;
                case CONNECTING_LINES:
                    titleId = R.string.connecting_lines;
                    break;
                case OPTION_SCREEN:
                    titleId = R.string.options;
                    break;
                case ROUTING_SCREEN:
                case ROUTING_SCREEN_DETAILS:
                    titleId = R.string.trip_planner;
                    break;
                case LEGAL_SCREEN:
                    titleId = R.string.data_attribution;
                    break;
                case ALL_LINES_SCREEN:
                    titleId = R.string.all_lines;
                    break;
                case NOTIFICATION_SCREEN:
                    titleId = R.string.notifications;
                    break;
                // WEBVIEW_SCREEN leaves titleId at -1 but is excluded below, so the action bar
                // keeps whatever the previous screen set.
                case WEBVIEW_SCREEN:
                    break;
            }
            // Example: ABOUT_SCREEN shows the R.string.about title with an up button; ALERT_SCREEN
            // shows an empty title with an up button; NEARBY_SCREEN hides the title and the up and
            // home buttons.
            if (a != null && this.screen != TransitScreen.WEBVIEW_SCREEN) {
                if (titleId != -1) {
                    a.setDisplayShowTitleEnabled(true);
                    if (titleId != 0) {
                        a.setTitle(titleId);
                    } else {
                        a.setTitle("");
                    }
                    a.setDisplayHomeAsUpEnabled(true);
                } else {
                    a.setDisplayShowTitleEnabled(false);
                    if(screen != TransitScreen.NEARBY_SCREEN){
                        b = true;
                    }else{
                        b = false;
                    }
                    a.setDisplayHomeAsUpEnabled(b);
                    a.setHomeButtonEnabled(b);
                }
            }
            // ROUTING_SCREEN is never reported from here; every other non-null screen is reported
            // once.
            if (this.screen != TransitScreen.ROUTING_SCREEN) {
                if (!this.screenTracked) {
                    this.screenTracked = true;
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(super.getActivity());
                    tracker.trackScreen(this.screen);
                }
            }
        }
    }

    /**
     * Applies the status bar colour and hides the keyboard.
     **/
    @Override
    public void onResume()
    {
        super.onResume();
        // setStatusBarColor exists only from API 21, so older devices keep the theme colour.
        if (Build.VERSION.SDK_INT >= 21) {
            super.getActivity().getWindow().setStatusBarColor(getStatusBarColor());
        }
        // The routing screen is left out, so a keyboard open there stays up when the screen
        // resumes.
        if ((this.screen != null)
                && (this.screen != TransitScreen.ROUTING_SCREEN)) {
            this.hideKeyboard(super.getView());
        }
    }

    /**
     * The base version handles no back press; a subclass overrides it to return true for a press
     * it consumes.
     */
    public boolean handleBackPressed()
    {
        return false;
    }

    /**
     * Read on each onResume from API 21 onward; a subclass overrides it to tint the status bar for
     * its screen.
     */
    public int getStatusBarColor(){
        return ContextCompat.getColor(super.getContext(), R.color.primary_dark);
    }

    public void hideKeyboard(View view)
    {
        // Does nothing while the fragment is detached, because there is no activity to forward to.
        if (super.getActivity() != null) {
            ((TransitActivity) super.getActivity()).hideKeyboard(view);
        }
    }

    public void showKeyboard(View view)
    {
        if (super.getActivity() != null) {
            ((TransitActivity) super.getActivity()).showKeyboard(view);
        }
    }

    /**
     * Inflates the root view once and reuses it, detaching it from its previous parent
     **/
    public View inflateScreen(LayoutInflater inflater, ViewGroup container, int resource)
    {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(resource, container, false);
        } else if (this.rootView.getParent() != null && this.rootView.getParent() instanceof ViewGroup) {
            ViewGroup last = (ViewGroup) this.rootView.getParent();

            last.removeView(this.rootView);
        }

        return this.rootView;
    }

    public ActionBar getSupportActionBar()
    {
        return ((TransitActivity) super.getActivity()).getSupportActionBar();
    }

    /**
     * Waits for a layout pass, when the toolbar's overflow and up buttons exist, and finds them by
     * their standard content descriptions. Only if at least buttonCount views are found does it
     * call setLabelFor on each, passing that view's own id.
     */
    public void labelToolbarButtons(final Toolbar toolbar, final int buttonCount)
    {
        final String overflowDesc = super.getString(R.string.abc_action_menu_overflow_description);
        final String upDesc = super.getString(R.string.abc_action_bar_up_description);
        final ViewTreeObserver observer = toolbar.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                List<View> outViews = new ArrayList<View>();

                if (toolbar != null) {
                    collectViewsByDescription(outViews, toolbar, overflowDesc);
                    collectViewsByDescription(outViews, toolbar, upDesc);

                    // Before API 16 the removal method had the older name; either way the listener
                    // runs only once.
                    if (Build.VERSION.SDK_INT < 16) {
                        observer.removeGlobalOnLayoutListener(this);
                    } else {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                    // Example: with buttonCount 2, finding both overflow and up labels both views,
                    // while finding only one labels none.
                    if (buttonCount <= outViews.size())
                        for (View view : outViews) {
                            view.setLabelFor(view.getId());
                        }
                }

            }
        });
    }

    /**
     * Depth-first search. A child whose description matches is collected and its own children are
     * not searched; a visible ViewGroup that does not match is searched recursively, and hidden
     * ones are skipped.
     */
    private void collectViewsByDescription(List<View> outViews, ViewGroup viewGroup, String description)
    {
        if (viewGroup != null && !TextUtils.isEmpty(description)) {
            int childCount = viewGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                CharSequence viewDescription = child.getContentDescription();

                if (!TextUtils.isEmpty(viewDescription)
                        && description.equals(viewDescription.toString())) {
                    outViews.add(child);
                } else if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
                    collectViewsByDescription(outViews, (ViewGroup) child, description);
                }
            }
        }
    }
}
