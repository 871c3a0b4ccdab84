/*
 * Shows the service alerts of one route, or a generic alert list when no route is set, in a
 * ListView whose header is the push-subscription button and whose footer shows the last sync time.
 * Alerts come from a ServiceAlertLoader through the LoaderManager. When none arrive, an empty view
 * is shown and a JokeLoader is started by hand to fill the joke views. Tapping the push button
 * opens a bottom sheet whose choices subscribe or unsubscribe through ServiceAlertLoader and
 * report back through onSubscriptionChanged, which redraws the button's text and colours.
 */
package com.calvalio.TAT.routing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.AlertAdapter;
import com.calvalio.TAT.data.RoutePushCallback;
import com.calvalio.TAT.loader.JokeLoader;
import com.calvalio.TAT.loader.ServiceAlertLoader;
import com.calvalio.TAT.model.cpp.Joke;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyRoute.AlertSubscriptionType;
import com.calvalio.TAT.model.cpp.ServiceAlert;
import com.calvalio.TAT.ui.IconButton;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.PushTokenHelper;
import com.calvalio.TAT.util.RouteImageUtility.RouteImageType;
import com.calvalio.TAT.util.RouteTextFormatter;
import com.calvalio.TAT.util.TokenCallback;

public class ServiceAlertFragment extends RouteHeaderFragment implements LoaderManager.LoaderCallbacks<ServiceAlert[]>, View.OnClickListener, RoutePushCallback {
    private IconButton pushButton;
    /**
     * Starts as NEVER and is replaced by applySubscriptionType; onClick reads it to choose between
     * the update menu and the subscribe menu.
     */
    private AlertSubscriptionType subscriptionType = AlertSubscriptionType.NEVER;
    private AlertAdapter alertAdapter;
    private View emptyView;
    private TextView syncDateView;
    TextView jokeTitleView;
    TextView jokeTextView;
    TextView jokePowerView;
    View separatorView;
    private TextView footerView;
    /**
     * URL opened when a joke view is tapped; it is set only when a loaded joke carries an
     * attribution.
     */
    String attributionUrl;

    public ServiceAlertFragment() {
        super(TransitScreen.ALERT_SCREEN);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.getTabStrip().setVisibility(View.GONE);
        // The adapter is created once per fragment instance and reused when the view is rebuilt.
        if (alertAdapter == null) {
            alertAdapter = new AlertAdapter(getActivity());
        }
        emptyView = view.findViewById(R.id.empty_alerts);
        syncDateView = (TextView) view.findViewById(R.id.alert_good_sync_date);
        jokeTitleView = (TextView) view.findViewById(R.id.alert_joke_title);
        jokeTextView = (TextView) view.findViewById(R.id.alert_joke_text);
        jokePowerView = (TextView) view.findViewById(R.id.alert_joke_power);
        jokeTitleView.setOnClickListener(this);
        jokeTextView.setOnClickListener(this);
        jokePowerView.setOnClickListener(this);
        separatorView = view.findViewById(R.id.alert_joke_separator);
        ((ImageView) view.findViewById(R.id.empty_alerts_icon)).setColorFilter(ContextCompat.getColor(getContext(), R.color.alert_good));

        ListView listView = (ListView) view.findViewById(R.id.alertList);
        pushButton = (IconButton) view.findViewById(R.id.alert_push_button);

        // Move the push button into the list so it scrolls as a header
        if (listView.getHeaderViewsCount() == 0) {
            // The header-count check makes the move happen once per list. The view is first
            // detached from its layout parent, because a view that still has a parent cannot be
            // added elsewhere, and it is given ListView layout params so it can sit in the list.
            View headerView = view.findViewById(R.id.alert_push_button_parent);
            ((ViewGroup) headerView.getParent()).removeView(headerView);
            headerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            // The header is added before setAdapter on the next line, an order that older ListView
            // versions require for header views.
            listView.addHeaderView(headerView);
        }
        listView.setAdapter(alertAdapter);
        // The footer is built once per list; building it again would add a second footer to the
        // list.
        if (listView.getFooterViewsCount() == 0) {
            addSyncFooter();
            listView.addFooterView(footerView);
        }

        // With a route, the button is wired and drawn from the stored subscription type. Without
        // one, the title falls back to the generic string and the button is hidden, so
        // applySubscriptionType, which reads the route, never runs here.
        if (getRoute() != null) {
            refresh(false);
            pushButton.setOnClickListener(this);
            applySubscriptionType(ServiceAlertLoader.getAlertSubscriptionType(super.getRoute()));
            RouteHeaderFragment.setOverscrollColor(getActivity(), listView, getRoute().getColor());
        } else {
            setRouteTitle(R.string.service_alerts);
            pushButton.setVisibility(View.GONE);
        }
        // restartLoader rather than initLoader, so each new view fetches fresh alerts instead of
        // reusing an earlier result.
        getLoaderManager().restartLoader(R.id.loader_service_alert, null, this);
    }

    @Override
    public Loader<ServiceAlert[]> onCreateLoader(int id, Bundle args) {
        return new ServiceAlertLoader(getActivity(), getRoute());
    }

    @Override public void onLoadFinished(Loader<ServiceAlert[]> loader, ServiceAlert[] data) {
        // Null and empty results both show the empty view and start the joke load. Only a non-null
        // array touches the adapter, so a null result leaves the earlier rows and footer as they
        // were.
        if (data == null || data.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
            loadJoke();
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (alertAdapter != null && data != null) {
            alertAdapter.clear();
            if (data.length > 0) {
                // Only the first alert is checked. If it is a future alert, a synthetic row is
                // added ahead of the loaded alerts: it carries the no-current-alerts message in
                // the alert_good colour, with -1 numbers and empty strings. A list of upcoming
                // alerts therefore opens by saying nothing is active now.
                ServiceAlert alert = data[0];
                if (alert.isFutureAlert()) {
                    String kGoodServiceMessage = getString(R.string.no_current_alerts);
                    int goodColour = ContextCompat.getColor(getContext(), R.color.alert_good);
                    alertAdapter.add(new ServiceAlert(-1, -1, "", kGoodServiceMessage, false, "", -1, -1, -1, -1, goodColour, false));
                }
                // The footer date is the first alert's sync time, formatted with numeric date,
                // year and time flags in the device's locale style.
                if (alert.getSyncedAt() != null) {
                    String date = DateUtils.formatDateTime(getActivity(), alert.getSyncedAt().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
                    footerView.setText(getString(R.string.updated_on_date, date));
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    footerView.setVisibility(View.GONE);
                }
            } else {
                // With no alerts the footer is hidden, and the sync time is read from the loader
                // and shown in syncDateView instead. A timestamp of zero or less leaves that view
                // hidden.
                syncDateView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                if (loader instanceof ServiceAlertLoader) {
                    long timestamp = ((ServiceAlertLoader) loader).getLastSyncTime();
                    if (timestamp > 0) {
                        String date = DateUtils.formatDateTime(getActivity(), timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
                        syncDateView.setText(getString(R.string.updated_on_date, date));
                        syncDateView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The loaded alerts are appended after any synthetic row added above.
            alertAdapter.addAlerts(data);
        }
    }

    @Override public void onLoaderReset(Loader<ServiceAlert[]> loader) {

    }

    @Override public void onSubscriptionChanged(final int index, final boolean subscribed) {
        // Posting to pushButton runs the update on the UI thread, whatever thread delivers the
        // callback.
        pushButton.post(new Runnable() {
            @Override public void run() {
                // An unsubscribed result and an index equal to or past values().length both take
                // the error path. The toast is skipped once the fragment is detached, since
                // getActivity() is then null.
                if (subscribed && index < AlertSubscriptionType.values().length) {
                    applySubscriptionType(AlertSubscriptionType.values()[index]);
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.push_notifications_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void applySubscriptionType(AlertSubscriptionType type) {
        // Looking up the button's own id on pushButton returns pushButton itself. The route must
        // be non-null here, because its colours are read below.
        IconButton button = (IconButton) pushButton.findViewById(R.id.alert_push_button);
        subscriptionType = type;
        switch (type) {
            case ALL_TIME:
                button.setTitleRes(R.string.at_all_times);
                button.setSubtitleRes(R.string.tap_to_change_notification_settings);
                break;
            case COMMUTE_HOURS:
                button.setTitleRes(R.string.commute_hours_only);
                button.setSubtitleRes(R.string.receiving_between, AlertAdapter.getActiveHoursText(pushButton.getContext()));
                break;
            case NEVER:
                button.setTitleRes(R.string.not_receiving_notifications);
                button.setSubtitleRes(R.string.tap_to_change_notification_settings);
                break;
        }
        // Subscribed states use black, or the route's colour when the route is flagged for white
        // text. NEVER uses the theme's main and secondary text colours instead.
        int color = Color.BLACK;
        if (super.getRoute().isUseWhiteTextColor()) {
            color = super.getRoute().getColor();
        }
        if (type != AlertSubscriptionType.NEVER) {
            button.setColor(color);
            button.setTitleTextColor(color);
            button.setSubtitleTextColor(color);
        } else {
            Context context = pushButton.getContext();
            button.setColor(ContextCompat.getColor(context, R.color.main_text_color));
            button.setTitleTextColor(ContextCompat.getColor(context, R.color.main_text_color));
            button.setSubtitleTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
        }
    }

    @Override public void onClick(View v) {
        // A tap on any joke view opens attributionUrl when one is set. Every other click comes
        // from the push button, which needs a route.
        if (v == jokeTitleView || v == jokeTextView || v == jokePowerView) {
            if (!CharSequenceUtils.isEmpty(attributionUrl)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(attributionUrl));
                startActivity(i);
            }
        } else if (super.getRoute() != null) {
            int menuRes;
            if (subscriptionType != AlertSubscriptionType.NEVER) {
                menuRes = R.menu.alert_update;
            } else {
                menuRes = R.menu.alert_subscribe;
            }
            showSubscriptionDialog(this.getActivity(), super.getRoute(), this, R.string.receive_service_advisories, menuRes);
        }
    }

    public static void showSubscriptionDialog(final Activity activity, final NearbyRoute route, final RoutePushCallback callback, int title, int menuRes) {
        // The method uses only its arguments and no fragment state, so any activity and
        // RoutePushCallback can use it. The menu item id picks the action, and each choice is
        // tracked under the stats_alert category.
        TextView titleView = (TextView) new BottomSheet.Builder(activity).title(title).sheet(menuRes).listener(new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Unsubscribe is the tracked string unless a subscribe branch replaces it.
                int stringRes = R.string.stats_alert_unsubscribe_alert;
                switch (which) {
                    case R.id.subscribe_never:
                        ServiceAlertLoader.unsubscribeRouteForPush(route, callback);
                        break;
                    case R.id.subscribe_all_time:
                        subscribe(activity, AlertSubscriptionType.ALL_TIME, route, callback);
                        stringRes = R.string.stats_alert_subscribe_all_time;
                        break;
                    case R.id.subscribe_commutes:
                        subscribe(activity, AlertSubscriptionType.COMMUTE_HOURS, route, callback);
                        stringRes = R.string.stats_alert_subscribe_rush_hour;
                        break;
                    default:
                        break;
                }
                AnalyticsTracker.getInstance(activity).trackAction(R.string.stats_alert, stringRes);
            }
        }).show().findViewById(R.id.bottom_sheet_title);

        // The title is looked up in the shown sheet's view tree and made multi-line so a long
        // title wraps; the null check covers a sheet without that id.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

    static void subscribe(final Context context, final AlertSubscriptionType type, final NearbyRoute route, final RoutePushCallback callback) {
        // The subscription is sent only from inside the token callback, with the app's package
        // name, the token, the route and the chosen type, and its result reaches callback.
        PushTokenHelper.requestPushToken(context, new TokenCallback() {
            @Override public void onTokenReceived(String token) {
                ServiceAlertLoader.subscribeRouteForPush(context.getPackageName(), token, route, type, callback);
            }
        });
    }

    private void loadJoke() {
        // The loader is created and started directly with listener id 0, not through the
        // LoaderManager, so each call makes a new loader that is not kept across configuration
        // changes.
        JokeLoader loader = new JokeLoader(getActivity());
        loader.registerListener(0, new Loader.OnLoadCompleteListener<Joke>() {
            @Override public void onLoadComplete(Loader<Joke> loader, Joke data) {
                if (data != null) {
                    // An empty title hides the title view. Attribution markup, formatted by
                    // RouteTextFormatter, wins over plain attribution text, and the attribution
                    // view is hidden when neither is present.
                    if (!CharSequenceUtils.isEmpty(data.getTitle())) {
                        jokeTitleView.setText(data.getTitle());
                        jokeTitleView.setVisibility(View.VISIBLE);
                    } else {
                        jokeTitleView.setVisibility(View.GONE);
                    }
                    jokeTextView.setText(data.getText());
                    jokeTextView.setVisibility(View.VISIBLE);
                    if (!CharSequenceUtils.isEmpty(data.getAttributionMarkup())) {
                        attributionUrl = data.getAttributionURL();
                        jokePowerView.setText(RouteTextFormatter.formatRouteText(jokePowerView, data.getAttributionMarkup(), RouteImageType.AUTOMATIC));
                        jokePowerView.setVisibility(View.VISIBLE);
                    } else if (!CharSequenceUtils.isEmpty(data.getAttribution())) {
                        attributionUrl = data.getAttributionURL();
                        jokePowerView.setText(data.getAttribution());
                        jokePowerView.setVisibility(View.VISIBLE);
                    } else {
                        jokePowerView.setVisibility(View.GONE);
                    }
                    separatorView.setVisibility(View.VISIBLE);
                } else {
                    jokeTitleView.setVisibility(View.GONE);
                    jokeTextView.setVisibility(View.GONE);
                    jokePowerView.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                }
            }
        });
        loader.startLoading();
    }

    private void addSyncFooter() {
        // The left padding adds the info icon's minimum width to the 15 dp base. For example, if
        // 15 dp converts to 30 px and the icon is 24 px wide, the footer gets 54 px left, 30 px
        // top and right, and 25 dp at the bottom.
        Drawable infoIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.all_lines_info, null);
        int padding = (int) DisplayUnits.dipToPx(15, getResources());
        int paddingBottom = (int) DisplayUnits.dipToPx(25, getResources());
        int paddingLeft = padding;
        if (infoIcon != null) {
            paddingLeft += infoIcon.getMinimumWidth();
        }

        footerView = new TextView(getContext());
        footerView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        footerView.setPadding(paddingLeft, padding, padding, paddingBottom);
        // The footer starts hidden and is shown only by onLoadFinished, once a first alert with a
        // sync time arrives.
        footerView.setVisibility(View.GONE);
    }

}
