/*
 * Runs a sign-in dialog that logs the user in to the Firebase chat backend with Facebook or
 * Google, then lets them pick their own avatar or a generated guest one. A Facebook token arrives
 * through an AccessTokenTracker. Google goes from a permission check to the sign-in intent, then
 * to a token fetched on a worker thread. Both end in authWithProvider, and Firebase auth changes
 * flow through onAuthStateChanged into updateUi, which swaps the sign-in buttons for the avatar
 * chooser. onAttach builds the clients before the dialog exists, onDestroy releases them, and
 * choices are saved to the "Transit" shared preferences.
 */
package com.calvalio.TAT.routing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.picasso.Picasso;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.model.Message;
import com.calvalio.TAT.ui.CircleTransformation;
import com.calvalio.TAT.ui.ProgressDrawable;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.DialogFactory;
import com.calvalio.TAT.util.TransitBitmaps;

import java.io.IOException;
import java.util.Collections;

/**
 * Acts as its own click listener, Firebase result handler, Firebase auth state listener and Play
 * Services connection-failure listener, so every callback lands on the same instance and its
 * shared fields.
 */
public class SocialSignInDialog extends DialogFragment implements View.OnClickListener, Firebase.AuthResultHandler, Firebase.AuthStateListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Assigned once at construction and not reassigned in this class; the same reference adds and
     * removes the listener and performs auth and sign-out.
     */
    private Firebase mFirebase = new Firebase(FirebaseSocialFragment.chatServer());
    /**
     * Built in onAttach only while null, so a second attach reuses it; released in onDestroy.
     */
    private GoogleApiClient googleApiClient;
    boolean recoveryLaunched;
    /**
     * Created in onAttach and stopped in onDestroy; every Facebook token change it sees goes to
     * handleFacebookToken.
     */
    private AccessTokenTracker facebookTracker;

    /**
     * Latest Firebase auth state; null means signed out. updateUi and onResume branch on it.
     */
    private AuthData authData;
    /**
     * Holds the sign-in buttons; dimmed while loading and hidden once signed in, when
     * avatarChooserView takes its place.
     */
    private View contentView;
    private TextView greetingView;
    private View avatarChooserView;
    private ImageView closeButton;
    private ImageView loadingIndicator;

    /**
     * Stays null below Ice Cream Sandwich, so setLoading checks it before start and stop.
     */
    private ProgressDrawable loadingDrawable;

    /**
     * Optional and may be null; onDismiss forwards to it, so the caller hears about closing by the
     * close button, an avatar pick or back.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public SocialSignInDialog() {
        // Registered at construction, so auth changes reach onAuthStateChanged even before a view
        // exists; updateUi guards against that with its getActivity() checks.
        mFirebase.addAuthStateListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflates through a themed wrapper so the layout picks up DialogStyle even though the
        // host activity may use another theme.
        Context contextThemeWrapper = new ContextThemeWrapper(super.getActivity(), R.style.DialogStyle);
        View v = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.social_signin, null);
        // Called by hand because the view goes to the dialog through setView rather than being
        // returned from onCreateView, so the fragment would not bind it on its own.
        onViewCreated(v, savedInstanceState);
        Dialog d = DialogFactory.createStyledDialog(super.getActivity(), R.style.DialogStyle).setView(v).setCancelable(true).create();
        // Back still cancels because setCancelable is true, but a stray tap outside the dialog
        // does not close it mid sign-in.
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Re-applies the signed-in layout when returning, covering an auth change that was stored in
     * authData while updateUi could not draw it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.authData != null) {
            updateUi();
        }
    }

    /**
     * Finds the views and attaches the listeners that onClick and setLoading rely on; it runs from
     * onCreateDialog before the dialog is built.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        contentView = v.findViewById(R.id.social_content);
        avatarChooserView = v.findViewById(R.id.social_choose_avatar);
        greetingView = (TextView) v.findViewById(R.id.social_hi_user);
        closeButton = (ImageView) v.findViewById(R.id.close_button);

        float progressSize = super.getResources().getDimension(R.dimen.progress_width);
        loadingIndicator = (ImageView) v.findViewById(R.id.plan_loading);
        // Below Ice Cream Sandwich no ProgressDrawable is made, and the indicator keeps the image
        // the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            loadingDrawable = new ProgressDrawable(Color.GRAY, progressSize);
            loadingIndicator.setImageDrawable(loadingDrawable);
        }

        closeButton.findViewById(R.id.close_button);
        closeButton.setColorFilter(0xffaaaaaa);
        closeButton.setOnClickListener(this);
        setupSocialButtons(v);

        // Both avatar images are click targets; in onClick each stores the choice and dismisses.
        v.findViewById(R.id.my_avatar).setOnClickListener(this);
        v.findViewById(R.id.guest_avatar).setOnClickListener(this);
        // Tints the sample chat bubbles with the incoming bubble colour; SRC_IN keeps the bubble
        // shape and replaces only its colour.
        int incomingBubble = ContextCompat.getColor(super.getContext(), R.color.incoming_bubble_color);
        v.findViewById(R.id.bubble_1).getBackground().setColorFilter(incomingBubble, PorterDuff.Mode.SRC_IN);
        v.findViewById(R.id.bubble_2).getBackground().setColorFilter(incomingBubble, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The click listener is set on each parent layout, which is why onClick matches
     * connect_facebook and connect_google rather than the inner text views.
     */
    private void setupSocialButtons(View v) {
        final int btnColor = ContextCompat.getColor(v.getContext(), R.color.com_facebook_blue);
        final View facebookBtnParent = v.findViewById(R.id.connect_facebook);
        facebookBtnParent.getBackground().setColorFilter(btnColor, PorterDuff.Mode.SRC_IN);
        facebookBtnParent.setOnClickListener(this);
        TextView fbButton = (TextView) facebookBtnParent.findViewById(R.id.facebook_button);
        Drawable icon_fb = ContextCompat.getDrawable(v.getContext(), R.drawable.whitelabel_icon_facebook);
        icon_fb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        fbButton.setCompoundDrawablesWithIntrinsicBounds(icon_fb, null, null, null);

        final int googleBackground = ContextCompat.getColor(v.getContext(), R.color.google_red);
        final View googleButtonLayout = v.findViewById(R.id.connect_google);
        googleButtonLayout.getBackground().setColorFilter(googleBackground, PorterDuff.Mode.SRC_IN);
        googleButtonLayout.setOnClickListener(this);
        TextView googleButton = (TextView) googleButtonLayout.findViewById(R.id.google_button);
        Drawable icon_google = ContextCompat.getDrawable(v.getContext(), R.drawable.whitelabel_icon_google);
        icon_google.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        googleButton.setCompoundDrawablesWithIntrinsicBounds(icon_google, null, null, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The SDK is initialised before the tracker is created, as the tracker needs the SDK
        // ready.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        facebookTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                handleFacebookToken(currentAccessToken);
            }
        };

        if (this.googleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            // enableAutoManage ties connect and disconnect to the activity lifecycle and sends
            // unresolved connection failures to onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(super.getActivity())
                    .enableAutoManage(super.getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the Google sign-in intent. 9000 and 9009 come back from the Play Services
        // error dialog or resolution, or from the recovery intent from fetchGoogleToken, and
        // sign-in is simply retried.
        if (requestCode == 1) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // The account email is what GoogleAuthUtil.getToken needs to pick the account for
                // the token.
                fetchGoogleToken(result.getSignInAccount().getEmail());
            } else {
                // Sign-in failed or was cancelled, so the dimmed content is restored before any
                // resolution or message.
                setLoading(false);
                if (result.getStatus().hasResolution()) {
                    try {
                        result.getStatus().startResolutionForResult(super.getActivity(), 9009);
                    } catch (IntentSender.SendIntentException e) {
                        Toast.makeText(super.getContext(), result.getStatus().getStatusMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(super.getContext(), result.getStatus().getStatusMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 9000 || requestCode == 9009) {
            signInWithGoogle();
        } else {
            CallbackManager.Factory.create().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any single grant counts, which with the one permission asked for means GET_ACCOUNTS was
     * granted. An empty result, as when the prompt is dismissed, leaves permitted false and
     * nothing is launched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsRequested, int[] grantResults) {
        boolean permitted = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                permitted = true;
                break;
            }
        }
        // 82 is the request code used in onClick; the intent started here goes through request 1
        // like signInWithGoogle.
        if (requestCode == 82 && permitted) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(signInIntent, 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is released from the activity's auto-management so a later dialog can
        // register its own, and is only disconnected when it is connected. facebookTracker and the
        // auth state listener are removed here, so a later change no longer reaches this fragment.
        googleApiClient.stopAutoManage(super.getActivity());
        if (googleApiClient.isConnected()) googleApiClient.disconnect();
        facebookTracker.stopTracking();
        mFirebase.removeAuthStateListener(this);
    }

    /**
     * Writes preferences, acts by view id, then records one analytics action. For example, tapping
     * guest_avatar stores social_use_own_avatar as false, dismisses, and tracks stats_social with
     * stats_social_select_avatar_default. statsOrigin stays 0 for the close button, so that tap is
     * not tracked.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences sharedPreferences = super.getContext().getSharedPreferences("Transit", Context.MODE_PRIVATE);
        if (v.getId() == R.id.connect_facebook || v.getId() == R.id.connect_google) {
            // Recorded when a provider button is tapped, before the sign-in outcome is known.
            sharedPreferences.edit().putBoolean("social_login_sent", true).apply();
        }
        int statsOrigin = 0;
        switch (v.getId()) {
            case R.id.close_button:
                super.dismiss();
                break;
            case R.id.my_avatar:
                statsOrigin = R.string.stats_social_select_avatar_social;
                sharedPreferences.edit().putBoolean("social_use_own_avatar", true).apply();
                super.dismiss();
                break;
            case R.id.guest_avatar:
                sharedPreferences.edit().putBoolean("social_use_own_avatar", false).apply();
                super.dismiss();
                statsOrigin = R.string.stats_social_select_avatar_default;
                break;
            case R.id.connect_facebook:
                statsOrigin = R.string.stats_social_sign_in_facebook;
                // Asks for no extra read permissions; the resulting token reaches this fragment
                // through facebookTracker, not through a callback here.
                LoginManager.getInstance().logInWithReadPermissions(this, Collections.emptyList());
                break;
            case R.id.connect_google:
                statsOrigin = R.string.stats_social_sign_in_google;
                // Loading starts before the permission check so the dialog stays dimmed while the
                // permission prompt is up.
                setLoading(true);

                if (!TransitActivity.hasPermission(super.getContext(), android.Manifest.permission.GET_ACCOUNTS)) {
                    String[] permissions = new String[]{android.Manifest.permission.GET_ACCOUNTS};
                    // Sign-in continues in onRequestPermissionsResult under request code 82.
                    super.requestPermissions(permissions, 82);
                } else {
                    signInWithGoogle();
                }
                break;
        }
        if (statsOrigin != 0) {
            AnalyticsTracker.getInstance(v.getContext()).trackAction(R.string.stats_social, statsOrigin);
        }
    }

    /**
     * Launched under request 1 for a first attempt and again on each 9000 or 9009 retry;
     * onActivityResult reads the account from the returned intent.
     */
    private void signInWithGoogle() {

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        super.startActivityForResult(signInIntent, 1);
    }

    /**
     * Dims the sign-in content to half opacity and shows the spinner, or restores full opacity and
     * hides it; loadingDrawable is null-checked for older platforms.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            ViewCompat.setAlpha(contentView, 0.5f);
            loadingIndicator.setVisibility(View.VISIBLE);
            if (loadingDrawable != null) {
                loadingDrawable.start();
            }
        } else {
            ViewCompat.setAlpha(contentView, 1f);
            loadingIndicator.setVisibility(View.GONE);
            if (loadingDrawable != null) {
                loadingDrawable.stop();
            }
        }
    }

    /**
     * A null token means the Facebook session ended. Firebase is signed out only when its current
     * auth came from Facebook, so a Google session survives a Facebook logout, and loading is
     * turned off either way. A non-null token is handed to Firebase.
     */
    private void handleFacebookToken(AccessToken token) {
        if (token == null) {
            if (mFirebase != null) {
                if (mFirebase.getAuth() != null && mFirebase.getAuth().getProvider().equals("facebook"))
                    signOut();
                setLoading(false);
            }
        } else
            authWithProvider("facebook", token.getToken());
    }

    /**
     * GoogleAuthUtil.getToken blocks, so it runs in doInBackground, and onPostExecute hands the
     * token to Firebase on the main thread. Any exception leaves the token null, which only turns
     * loading off.
     */
    private void fetchGoogleToken(final String email) {
        new AsyncTask<Void, Void, String>() {

            String err = null;

            @Override
            protected String doInBackground(Void... params) {
                String token = null;
                try {
                    // GoogleAuthUtil expects an OAuth2 scope written as the "oauth2:" prefix
                    // followed by the scope.
                    String scope = String.format("oauth2:%s", "https://www.googleapis.com/auth/plus.login");
                    token = GoogleAuthUtil.getToken(getContext(), email, scope);
                } catch (IOException e) {
                    err = "Network error: " + e.getMessage();
                } catch (UserRecoverableAuthException userRecoverableException) {
                    // The recovery intent is launched at most once per instance, so a repeated
                    // recoverable error cannot loop. Its result returns as request 9009, which
                    // retries sign-in.
                    if (!recoveryLaunched) {
                        recoveryLaunched = true;
                        Intent recover = userRecoverableException.getIntent();
                        startActivityForResult(recover, 9009);
                    }
                } catch (GoogleAuthException fatalException) {
                    err = "Error authenticating with Google: " + fatalException.getMessage();
                }
                return token;
            }

            // Runs on the main thread, so it may touch the views through authWithProvider and
            // setLoading.
            @Override
            protected void onPostExecute(String googleToken) {
                if (googleToken != null)
                    authWithProvider("google", googleToken);
                else
                    setLoading(false);
            }
        }.execute();
    }

    /**
     * Skipped once the fragment is detached. A resolvable failure starts its resolution under
     * 9009, which retries sign-in. If the resolution cannot be sent, the client reconnects;
     * otherwise Play Services shows its own error dialog under 9000.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult != null && super.getActivity() != null) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(super.getActivity(), 9009);
                } catch (IntentSender.SendIntentException e) {
                    if (googleApiClient != null) googleApiClient.connect();
                }
            } else {
                Dialog playServicesDialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), super.getActivity(), 9000);
                if (playServicesDialog != null) playServicesDialog.show();
            }
        }
    }

    /**
     * Sends a successful sign-in through the same path as listener updates, so the UI reacts the
     * same whichever arrives first.
     */
    @Override
    public void onAuthenticated(AuthData authData) {
        onAuthStateChanged(authData);
    }

    /**
     * Only a message is shown; the auth state and the dialog layout stay as they were.
     */
    @Override
    public void onAuthenticationError(FirebaseError firebaseError) {
        Toast.makeText(super.getContext(), firebaseError.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthStateChanged(AuthData authData) {
        this.authData = authData;
        updateUi();
    }

    /**
     * The provider is "facebook" or "google" as passed by the callers, and this fragment receives
     * the result.
     */
    private void authWithProvider(String provider, String token) {
        if (mFirebase != null) mFirebase.authWithOAuthToken(provider, token, this);
    }

    /**
     * Signed in and attached: shows the chooser with a greeting by first name, loads both avatars
     * as circles, stops loading and hides the close button, leaving an avatar pick or back as the
     * way out. Signed out: only the close button is shown again.
     */
    private void updateUi() {
        // Logged in
        if (authData != null && super.getActivity() != null) {

            avatarChooserView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            greetingView.setText(super.getString(R.string.hi_user, Message.getFirstName(authData)));

            // Load avatar images
            String myAvatarUrl = "facebook".equals(authData.getProvider())
                    ? "https://graph.facebook.com/" + authData.getProviderData().get("id") + "/picture?type=large"
                    : authData.getProviderData().get("profileImageURL").toString();

            Picasso.with(avatarChooserView.getContext()).load(myAvatarUrl).transform(new CircleTransformation()).into((ImageView) avatarChooserView.findViewById(R.id.my_avatar));
            // The guest avatar comes from TransitBitmaps, keyed by the Firebase uid, so it stays
            // the same for the same account.
            Picasso.with(avatarChooserView.getContext()).load(TransitBitmaps.getAvatarUrl(authData.getUid())).transform(new CircleTransformation()).into((ImageView) avatarChooserView.findViewById(R.id.guest_avatar));

            setLoading(false);
            closeButton.setVisibility(View.GONE);
        }
        // Not logged in
        else {
            if (super.getActivity() != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * unauth notifies the auth state listeners with null, which reaches onAuthStateChanged;
     * without a Firebase reference, that same state change is applied directly.
     */
    private void signOut() {
        if (mFirebase != null) {
            mFirebase.unauth();
        } else {
            onAuthStateChanged(null);
        }
    }
}
