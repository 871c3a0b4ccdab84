/*
 * Base for route screens that follow sign-in state on the chat server. onAttach points the default
 * Firebase config at the chat server, creates the root client and registers this fragment as auth
 * listener; onDetach unregisters it. Auth results, auth errors and listener callbacks all end in
 * onAuthStateChanged. That method stores authData, rereads the avatar preference, saves the uid
 * and sends a one-time analytics event. Subclasses build per-route refs under posts/ and chats/,
 * with an optional alert key. The sign-in dialog reruns the state handler when it is dismissed.
 */
package com.calvalio.TAT.routing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.firebase.client.AuthData;
import com.firebase.client.Config;
import com.firebase.client.Firebase;
import com.firebase.client.Firebase.AuthStateListener;
import com.firebase.client.FirebaseError;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.model.cpp.ServiceAlert;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.TransitBitmaps;

public abstract class FirebaseSocialFragment extends RouteHeaderFragment implements
		Firebase.AuthResultHandler, AuthStateListener {
	/**
	 * Picked once at class load from the build flag. firebaseAt appends ref paths directly to it,
	 * so it must end with a slash.
	 */
	protected static final String serverUrl = TransitActivity.debugBuild ? "https://app-staging.example/"
			: "https://app.example/";

	/**
	 * The chat server: serverUrl, or the one the system property "transit.chat" names (such as
	 * http://127.0.0.1:5000/, the chat server's stand-in on this machine).
	 */
	static String chatServer() {
		// Read on every call, so each ref uses the property's current value.
		return System.getProperty("transit.chat", serverUrl);
	}
	/**
	 * Last auth result seen, or null when signed out or after an auth error. It is package-visible
	 * so SocialDismissListener can pass it back in.
	 */
	AuthData authData;
	/**
	 * Refreshed from preferences on every auth state change and read by getAvatarUrl.
	 */
	private boolean useOwnAvatar;
	/**
	 * Root client; it is null until onAttach, which is why onDetach and signOut check it.
	 */
	private Firebase firebase;

	public AuthData getAuthData() {
		return authData;
	}

	public FirebaseSocialFragment(TransitScreen screen) {
		super(screen);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The chat host is not a firebaseio.com one, and for such a host the client takes auth
		// listeners only once an authentication server is set; the chat server is its own. The
		// setting must come before the first client freezes the config.
		Config config = Firebase.getDefaultConfig();
		if (!config.isFrozen()) {
			config.setAuthenticationServer(chatServer());
		}
		firebase = new Firebase(chatServer());
		firebase.addAuthStateListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Guards against a detach with no prior attach.
		if (firebase != null) {
			firebase.removeAuthStateListener(this);
		}
	}

	@Override
	public void onAuthenticated(AuthData authData) {
		// A one-off auth result goes through the same handler as listener callbacks.
		onAuthStateChanged(authData);
	}

	@Override
	public void onAuthenticationError(FirebaseError error) {
		// An auth error is handled as being signed out.
		onAuthStateChanged(null);
	}

	@Override
	public void onAuthStateChanged(AuthData authData) {
		this.authData = authData;

		// Read on each change, so a toggled setting takes effect at the next state change.
		useOwnAvatar = super.getContext().getSharedPreferences(
				"Transit", 0).getBoolean("social_use_own_avatar", false);
		SharedPreferences preferences = super.getContext().getSharedPreferences(
				"Transit", 0);
		// A null state leaves chat_social_id as it was; only signOut removes it.
		if (this.authData != null) {
			preferences.edit().putString("chat_social_id", authData.getUid())
					.apply();
			// The event is sent once per install: after social_login_sent exists, later sign-ins
			// are not tracked, even with another provider.
			if (!preferences.contains("social_login_sent")) {
				// Provider "Facebook" matches case-insensitively; any other provider string is
				// tracked as the Google action.
				int actionResource = "facebook".equalsIgnoreCase(authData
						.getProvider()) ? R.string.stats_social_sign_in_facebook
						: R.string.stats_social_sign_in_google;
				AnalyticsTracker.getInstance(super.getContext()).trackAction(
						R.string.stats_social, actionResource);
				preferences.edit().putBoolean("social_login_sent", true)
						.apply();
			}
		}
	}

	protected boolean isSignedIn() {
		return authData != null;
	}

	protected void signOut() {
		if (firebase != null) {
			firebase.unauth();
			// The stored id is removed only when a client exists.
			super.getContext().getSharedPreferences("Transit", 0).edit()
					.remove("chat_social_id").apply();
		}
	}

	/**
	 * Get a bit of the firebase
	 */
	protected Firebase firebaseAt(String path) {
		// Concatenated with no separator, e.g. "posts/42" is appended to the server's trailing
		// slash.
		return new Firebase(chatServer() + path);
	}

	protected Firebase postsRef(ServiceAlert serviceAlert) {
		// Route ID 42 with alert key k gives posts/42/k; with no alert it gives posts/42.
		String path = "posts/" + super.getRoute().getGlobalRouteID();
		return firebaseAt(serviceAlert != null ? path + "/"
				+ serviceAlert.getFirebaseKey() : path);
	}

	protected Firebase chatsRef(ServiceAlert serviceAlert) {
		// Same layout as postsRef, but under chats/.
		String path = "chats/" + super.getRoute().getGlobalRouteID();
		return firebaseAt(serviceAlert != null ? path + "/"
				+ serviceAlert.getFirebaseKey() : path);
	}

	protected Firebase connectedRef(ServiceAlert serviceAlert) {
		String path = "posts/" + super.getRoute().getGlobalRouteID();
		// This ref lives under posts/, not chats/: posts/42[/k]/connected.
		return firebaseAt((serviceAlert != null ? path + "/"
				+ serviceAlert.getFirebaseKey() : path) + "/connected");
	}

	/**
	 * Signed out gives null. The provider's profile image is returned when the user chose their
	 * own avatar. Otherwise the transit avatar for the uid is returned, but only if the caller
	 * allows it, else null.
	 */
	public String getAvatarUrl(boolean allowTransitAvatar) {
		if (isSignedIn()) {
			if (useOwnAvatar) {
				return authData.getProviderData().get("profileImageURL")
						.toString();
			} else if (allowTransitAvatar) {
				return TransitBitmaps.getAvatarUrl(authData.getUid());
			}
		}
		return null;
	}

	protected void showLogin() {
		showLoginDialog(null);
	}

	protected void showLoginDialog(
			DialogInterface.OnDismissListener onDismissListener) {
		SocialSignInDialog signInDialog = new SocialSignInDialog();
		signInDialog.show(super.getFragmentManager(), "social_login");
		// The wrapper refreshes auth state and then calls the caller's listener, if any, so null
		// is accepted.
		signInDialog.setOnDismissListener(new SocialDismissListener(this, onDismissListener));
	}
}
