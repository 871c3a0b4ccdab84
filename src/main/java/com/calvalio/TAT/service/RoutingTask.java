/*
 * Plans a trip for one RoutingRequest through the base task's source, passing the screen width
 * read at construction. The result goes first to the base task's onResult and then to the caller's
 * callback. When no network is connected or connecting, no request is made and the same request
 * object comes back with its error set to NO_INTERNET. Exceptions from planTrip are declared, not
 * caught here.
 */
package com.calvalio.TAT.service;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.calvalio.TAT.data.HttpException;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.RoutingRequest;

import java.io.IOException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;

public class RoutingTask extends DialogAsyncTask {
    private final RoutingRequest request;
    private final Callback<RoutingRequest> callback;
    private final ConnectivityManager connectivity;
    private int screenWidth;

    public RoutingTask(Activity context, RoutingRequest request, Callback<RoutingRequest> callback) {
        super(context);
        this.request = request;
        this.callback = callback;
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Width is read once at construction and passed to planTrip. Later rotation does not
        // update it.
        screenWidth = metrics.widthPixels;
    }

    public RoutingRequest fetchRoute() throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, JSONException {
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network, and that case also
        // takes the NO_INTERNET path.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return super.getSource().planTrip(request, screenWidth);
        } else {
            request.setError(ErrorType.NO_INTERNET);
        }

        return request;
    }

    /**
     * Base handling runs before the callback sees the result.
     */
    protected void deliverResult(RoutingRequest result) {
        super.onResult(result);
        callback.onResult(result);
    }

    @Override
    public Object fetch() throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, JSONException {
        return fetchRoute();
    }

    @Override
    protected void onResult(Object fetchResult) {
        // The cast holds because fetch only returns what fetchRoute returns.
        deliverResult((RoutingRequest) fetchResult);
    }
}
