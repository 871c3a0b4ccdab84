/*
 * Plans a trip for a RoutingRequest through TripPlanner and returns the same request object, with
 * an error set when planning cannot run or fails. It first checks the active network; with none,
 * it sets NO_INTERNET without calling the planner. Any exception from the planner is mapped to an
 * ErrorType rather than thrown.
 */
package com.calvalio.TAT.loader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.calvalio.TAT.data.HttpException;
import com.calvalio.TAT.data.TripPlanner;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.RoutingRequest;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class TripPlanLoader extends BaseLoader {

    private final ConnectivityManager connectivityManager;
    private TripPlanner tripPlanner;
    private RoutingRequest request;
    /**
     * Width in pixels of the default display, read only when the context is an Activity; otherwise
     * it stays 0 when passed to the planner.
     */
    private int screenWidth;

    public TripPlanLoader(Context context, RoutingRequest request) {
        super(context);
        this.request = request;
        tripPlanner = new TripPlanner(context);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (context instanceof Activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        }

    }

    public void setRequest(RoutingRequest request) {
        this.request = request;
    }

    public RoutingRequest planTrip() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isNetwork = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (isNetwork) {
            try {
                tripPlanner.planTrip(request, screenWidth);
            } catch (Exception e) {
                if (e instanceof HttpException && ((HttpException) e).getStatusCode() == 900) {
                    request.setError(ErrorType.TRIP_PLANNER_SPLIT_GRAPH);
                } else if (e instanceof UnknownHostException) {
                    request.setError(ErrorType.NO_INTERNET);
                } else if (e instanceof JSONException || e instanceof IOException) {
                    request.setError(ErrorType.UNKNOWN_ERROR);
                } else {
                    // Any other exception, runtime ones included, is reported as
                    // REGION_UNSUPPORTED.
                    request.setError(ErrorType.REGION_UNSUPPORTED);
                }
            }
        } else {
            request.setError(ErrorType.NO_INTERNET);
        }

        return request;
    }

    @Override
    public RoutingRequest loadInBackground() {
        return planTrip();
    }
}
