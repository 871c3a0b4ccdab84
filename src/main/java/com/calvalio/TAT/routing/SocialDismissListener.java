/*
 * Dismiss listener for the sign-in dialog. It reruns the owner's auth state handler with its
 * current authData, then forwards to the caller's optional listener.
 */
package com.calvalio.TAT.routing;

import android.content.DialogInterface;

class SocialDismissListener implements DialogInterface.OnDismissListener {
	final FirebaseSocialFragment owner;
	final DialogInterface.OnDismissListener listener;

	SocialDismissListener(FirebaseSocialFragment owner, DialogInterface.OnDismissListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		owner.onAuthStateChanged(owner.authData);
		if (listener != null) {
			listener.onDismiss(dialog);
		}
	}
}
