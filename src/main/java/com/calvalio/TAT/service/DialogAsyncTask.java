/*
 * Base class for background fetches that can show a modal progress dialog while they run.
 * Subclasses implement fetch(), which runs on the worker thread, and may override onResult(),
 * which runs on the UI thread. An exception from either goes to handleError, and the dialog is
 * dismissed after onPostExecute handles the result. The constructor also builds a TripPlanner,
 * which subclasses reach through getSource().
 */
package com.calvalio.TAT.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.HttpException;
import com.calvalio.TAT.data.TripPlanner;
import com.calvalio.TAT.util.DialogFactory;

import java.io.IOException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;

public abstract class DialogAsyncTask<T> extends AsyncTask<Void, Void, T> {
    /**
     * Stays null when the task is built with stringResId -1, and onPreExecute and dismissDialog
     * then skip it.
     */
    private ProgressDialog progressDialog = null;
    private final Context context;
    private TripPlanner source;

    public abstract T fetch() throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, JSONException;

    public Context getContext() {
        return this.context;
    }

    public TripPlanner getSource() {
        return this.source;
    }

    public DialogAsyncTask(Context context, int stringResId) {
        this.context = context;
        this.source = new TripPlanner(context);
        // -1 means no dialog; the one-argument constructor passes it.
        if (stringResId != -1) {
            this.progressDialog = DialogFactory.createProgressDialog(context, R.style.DialogStyle);
            // Not cancelable, so the dialog stays up until dismissDialog runs after the result has
            // been handled.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(context.getString(stringResId));
        }
    }

    public DialogAsyncTask(Context context) {
        this(context, -1);
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected T doInBackground(Void... voids) {
        try {
            return fetch();
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        super.onPostExecute(result);
        try {
            onResult(result);
        } catch (Exception e) {
            handleError(e);
        } finally {
            // The finally block removes the dialog even when onResult throws.
            dismissDialog();
        }
    }

    protected void onResult(T result) {
    }

    protected void handleError(Exception e) {
        // For a RoutingTask, HTTP failures also log the last URL the TripPlanner requested.
        if (e instanceof HttpException && this instanceof RoutingTask) {
            Crashlytics.log("Last OnlinePlannerSource URL: " + this.source.getLastUrl());
        }
        if (TransitActivity.debugBuild) {
            Log.e("Transit", e.getMessage(), e);
        }
        // HTTP and I/O errors are treated as expected network failures and are not sent as
        // exception reports; every other exception is.
        if (!(e instanceof HttpException || e instanceof IOException)) {
            Crashlytics.logException(e);
        }
        // handleError can run on the worker thread through doInBackground; a RuntimeException from
        // the toast is swallowed, so the task still returns null.
        try {
            Toast.makeText(this.context, this.context.getString(R.string.alert_server_error_message), Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e2) {
        }
    }

    protected void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
