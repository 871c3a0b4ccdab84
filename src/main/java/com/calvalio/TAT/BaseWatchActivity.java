/*
 * Subclasses set their content view and appConstants, then call setupScreen and setupViews before
 * the first requestNearby. Answers are received only while resumed, on the broadcast action equal
 * to getRequestPath. Each answer is sorted by its status extra: an error goes to showError, which
 * uses the in-layout error view for the recoverable types and the retry/cancel dialog for the
 * rest, and other statuses reach the subclass's receiver. The dialog's retry calls onDataRefresh,
 * which requests again, and cancel finishes the screen. A retryable error queues message 2 on
 * handler after one refresh interval, and an answer queues message 0; handleMessage here consumes
 * neither.
 */
package com.calvalio.TAT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvalio.TAT.data.RefreshConfig;
import com.calvalio.TAT.dialog.DialogListener;
import com.calvalio.TAT.dialog.ProgressDialogHelper;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.WearableError;
import com.calvalio.TAT.model.WearableError.WearableErrorType;
import com.calvalio.TAT.ui.MinorErrorLayout;
import com.calvalio.TAT.ui.MinorErrorListener;
import com.calvalio.TAT.util.HandheldRequestManager;
import com.calvalio.TAT.util.WearableListener;
import com.calvalio.TAT.util.WearableManager;

/**
 * Base of the watch's screens: the parts of the content view, the request to the handheld on the
 * screen's path and its answers (local broadcasts from ListenToHandheldService, 3 an answer, 4 an
 * error), the error layout for the errors the screen can recover from and a dialog for the others.
 */
public abstract class BaseWatchActivity extends Activity implements Handler.Callback, WearableListener, MinorErrorListener, DialogListener {
    /**
     * Key of the status extra both ways: 1 a new request and 5 a cancel when sent, 3 an answer and
     * 4 an error when received; a missing extra reads as 0.
     */
    private static final String STATUS = "com.calvalio.key.wearable_request_status";
    /** The handheld's node, as its replies name it. */
    protected static String nodeId;

    protected Resources resources;
    protected View rootView, screenView, listContainer, headerView;
    protected ListView listView;
    /**
     * Reused for every request and cancel; each clears it first so no key from the previous
     * message is sent again.
     */
    protected final Bundle requestBundle = new Bundle();
    /** The error dialog: try again, or leave. */
    protected AlertDialog progressHelper;
    protected HandheldRequestManager statusHelper;
    protected WatchConstants appConstants;
    protected RoutingItinerary itinerary;
    /**
     * Delivers to this activity's handleMessage; onPause removes every message still pending on
     * it.
     */
    protected final Handler handler = new Handler(this);
    private MinorErrorLayout errorLayout;

    public static void setHandheldNodeId(String id) {
        nodeId = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        statusHelper = HandheldRequestManager.getInstance(this);
        // Both buttons go through onDialogResult with the button's value, so retry and cancel are
        // decided in one place.
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogResult(which);
            }
        };
        // Built once with an empty message; showError fills in the message each time before
        // showing it.
        progressHelper = new AlertDialog.Builder(this).setMessage("").setPositiveButton(R.string.retry, buttons)
                .setNegativeButton(R.string.cancel, buttons).create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter's action is the request path, so only broadcasts for this screen's path
        // arrive, and only between onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(answers, new IntentFilter(getRequestPath()));
        onDisplayed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(answers);
        // Drops a queued retry (message 2) so a paused screen does not request again in the
        // background.
        handler.removeCallbacksAndMessages(null);
        onHidden();
    }

    /**
     * Finds the parts of the content view just set: the screen, the list's container, the header
     * (inflated into its container unless the screen brings its own) and the error layout.
     */
    protected void setupScreen() {
        // The first child of the content frame is the layout given to setContentView, so this must
        // run after that call.
        rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // A layout without R.id.screen is itself the screen view.
        screenView = rootView.findViewById(R.id.screen) != null ? rootView.findViewById(R.id.screen) : rootView;
        listContainer = rootView.findViewById(R.id.list_container);
        ViewGroup headerContainer = (ViewGroup) rootView.findViewById(R.id.header_container);
        if (!hasCustomToolbar() && headerContainer != null) {
            // Inflated against the container for its layout params but not attached, then added
            // once by addView.
            headerView = getLayoutInflater().inflate(getHeaderLayoutId(), headerContainer, false);
            headerContainer.addView(headerView);
        }
        // Null when the layout has none; every later use checks for that and falls back to the
        // dialog.
        errorLayout = (MinorErrorLayout) rootView.findViewById(R.id.minor_error_layout);
        if (errorLayout != null)
            errorLayout.setErrorListener(this);
    }

    protected boolean hasCustomToolbar() {
        // -1 from getHeaderLayoutId means the screen brings its own header and none is inflated.
        return getHeaderLayoutId() == -1;
    }

    public void setupViews() {
        applyScreenLayout();
    }

    protected int getScreenDensity() {
        return resources.getDisplayMetrics().densityDpi;
    }

    /**
     * Readies requestBundle for a request on the screen's path.
     */
    protected boolean requestNearby() {
        requestBundle.clear();
        // appConstants must be set before the first call, as its imageScale goes into every
        // request. The base only fills the bundle and always returns true; the subclass adds its
        // keys and sends it.
        requestBundle.putInt(STATUS, 1);
        requestBundle.putFloat("com.calvalio.key.wearable_image_scale", appConstants.imageScale);
        statusHelper.updateStatus(1);
        return true;
    }

    /**
     * Tells the handheld to stop answering the screen's request.
     */
    protected void cancelRequest() {
        requestBundle.clear();
        // Status 5 is sent straight away on the same path, so the handheld can tell which request
        // to stop.
        requestBundle.putInt(STATUS, 5);
        WearableManager.getInstance(this).sendToHandheld(getRequestPath(), requestBundle);
        statusHelper.finishRequest(getRequestPath());
    }

    protected void showError(WearableError error) {
        WearableErrorType type = error.getWearableErrorType();
        // The progress dialog is hidden first in either case, so an error never appears behind it.
        ProgressDialogHelper.setVisible(getFragmentManager(), false);
        if (errorLayout != null && errorLayout.canHandle(type)) {
            errorLayout.showError(type);
        } else {
            // A type whose message id is -1 falls back to the generic unknown-error text.
            progressHelper.setMessage(getString(type.getMessageId() != -1 ? type.getMessageId() : R.string.watch_unknown_error));
            progressHelper.show();
        }
    }

    /**
     * Shows the error; with retry (the handheld still starting) the request is made again later.
     */
    protected void onRequestError(WearableError error, boolean retry) {
        showError(error);
        // Message 2 arrives after RefreshConfig.REFRESH_INTERVAL, 30000 ms.
        if (retry)
            handler.sendEmptyMessageDelayed(2, RefreshConfig.REFRESH_INTERVAL);
    }

    public boolean isErrorRecoverable(WearableErrorType type) {
        // Only these two types are shown in the error layout; canHandleError answers the layout
        // with this same test, and every other type gets the dialog.
        return type == WearableErrorType.NO_INTERNET || type == WearableErrorType.SERVER_ERROR;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves messages 0 and 2 unhandled unless a subclass overrides this.
        return false;
    }

    public void onDataRefresh() {
        requestNearby();
    }

    public void onDisplayed() {
    }

    public void onHidden() {
    }

    public void onReconnected() {
        // Only the dialog is dismissed on reconnection; an error shown in the layout stays until
        // an answer resets it.
        if (progressHelper.isShowing())
            progressHelper.dismiss();
    }

    /**
     * The trip buttons show while no error does.
     */
    protected void updateTripButtons() {
        // screenView is null until setupScreen has run, and a screen without the trip buttons is
        // skipped.
        View buttons = screenView == null ? null : screenView.findViewById(R.id.trip_request_buttons);
        if (buttons != null)
            buttons.setVisibility(errorLayout != null && errorLayout.isErrorShown() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDialogResult(int result) {
        // Any value other than the positive button, such as the negative one, finishes the screen.
        if (result == DialogInterface.BUTTON_POSITIVE)
            onDataRefresh();
        else
            finish();
    }

    @Override
    public void onError(WearableError error) {
        showError(error);
    }

    @Override
    public void onReady() {
        onReconnected();
    }

    @Override
    public void onRefreshRequested() {
        onDataRefresh();
    }

    @Override
    public void onErrorShown() {
        updateTripButtons();
    }

    @Override
    public void onErrorHidden() {
        updateTripButtons();
    }

    @Override
    public boolean canHandleError(WearableErrorType error) {
        return isErrorRecoverable(error);
    }

    protected abstract String getRequestPath();

    protected abstract BroadcastReceiver createReceiver();

    protected abstract int getHeaderLayoutId();

    protected abstract void applyScreenLayout();

    /**
     * An answer clears the error shown and is confirmed (message 0) once the screen has it; an
     * error goes to onRequestError; the rest to the screen's receiver.
     */
    private final BroadcastReceiver answers = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the status extra counts as 0 and goes straight to the screen's
            // receiver.
            int status = intent.getIntExtra(STATUS, 0);
            // An error stops here, and the screen's receiver never sees it.
            if (status == 4) {
                onRequestError((WearableError) intent.getSerializableExtra("com.calvalio.key.wearable_error"), intent.getBooleanExtra("com.calvalio.key.retry", false));
                return;
            }
            // Reset before the screen's receiver runs, so the new data is shown with no error laid
            // over it.
            if (status == 3 && errorLayout != null)
                errorLayout.reset();
            // Asked for on each broadcast; a null receiver leaves only the handling here.
            BroadcastReceiver receiver = createReceiver();
            if (receiver != null)
                receiver.onReceive(context, intent);
            // Message 0 is queued only after the screen's receiver has taken the answer.
            if (status == 3)
                handler.sendEmptyMessage(0);
        }
    };
}
