/*
 * Runs a line's chat screen on top of FirebaseSocialFragment: onViewCreated hides the direction
 * tabs, connects the message list to a ChatMessageAdapter over chatsRef(null) and hooks up the
 * send button. The public static globalRouteId is set on resume and cleared to 0 on pause, so
 * other code can tell which line's chat is on screen. A sign-in change updates the adapter's
 * current user, and onDestroy stops the adapter's listening.
 */
package com.calvalio.TAT.routing;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.firebase.client.AuthData;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.ChatMessageAdapter;
import com.calvalio.TAT.model.Message;
import com.calvalio.TAT.util.CharSequenceUtils;

/**
 * The chat of one line: its messages in the order they were posted, and a field to post one,
 * which needs a social sign-in. While the screen shows, chat notifications of its line are not
 * posted.
 */
public class RouteState extends FirebaseSocialFragment implements View.OnClickListener {
	/**
	 * Global route id of the line whose chat is showing, 0 when none is.
	 */
	public static int globalRouteId;
	/**
	 * Created once per fragment instance and reused across views; this fragment owns it until
	 * onDestroy calls cleanup.
	 */
	private ChatMessageAdapter chatAdapter;
	private EditText messageInput;

	public RouteState() {
		super(TransitScreen.CHAT_SCREEN);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The chat is the line's, whatever the direction, so there are no direction tabs.
		super.getTabStrip().setVisibility(View.GONE);
		refresh(true);
		// The adapter survives view re-creation and keeps listening until the screen is destroyed.
		if (chatAdapter == null) {
			chatAdapter = new ChatMessageAdapter(getActivity(), chatsRef(null));
			// A null user id while signed out means no row is drawn as the user's own.
			chatAdapter.setCurrentUserId(isSignedIn() ? getAuthData().getUid() : null);
		}
		((ListView) view.findViewById(R.id.chat_list)).setAdapter(chatAdapter);
		messageInput = (EditText) view.findViewById(R.id.chat_input);
		view.findViewById(R.id.chat_send).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume, so coming back to the screen marks the line as showing once
		// more.
		globalRouteId = getRoute().getGlobalRouteID();
	}

	@Override
	public void onPause() {
		super.onPause();
		globalRouteId = 0;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (chatAdapter != null) {
			chatAdapter.cleanup();
		}
	}

	@Override
	public void onAuthStateChanged(AuthData authData) {
		super.onAuthStateChanged(authData);
		// Own messages are drawn as outgoing, so the rows follow the signed-in user.
		if (chatAdapter != null) {
			chatAdapter.setCurrentUserId(authData != null ? authData.getUid() : null);
		}
	}

	/**
	 * Posts the typed message; signed out, it opens the sign-in dialog instead and keeps the text.
	 */
	@Override
	public void onClick(View v) {
		if (!isSignedIn()) {
			showLogin();
			return;
		}
		// Trimmed, so a message of only spaces counts as empty and is not posted; the field then
		// keeps its text.
		String content = messageInput.getText().toString().trim();
		if (!CharSequenceUtils.isEmpty(content)) {
			Message message = new Message();
			message.setContent(content);
			message.setTimestamp(System.currentTimeMillis());
			message.setDisplayName(Message.getFirstName(getAuthData()));
			message.setAvatarUrl(getAvatarUrl(false));
			message.setSocialId(getAuthData().getUid());
			// push() adds a new child with a generated key under the chat reference, so each
			// message becomes its own entry.
			chatsRef(null).push().setValue(message);
			messageInput.setText("");
		}
	}
}
