/*
 * Drives the line chat end to end. The activity is launched with the chat extra, the test waits
 * for route 10's chat screen, and it checks that the server's first message is shown. Sending then
 * opens the social sign-in dialog; a cancelled sign-in shows a toast, an accepted one sets the
 * auth data, and the message reaches the server with the rider's name and social id. The chat
 * server's url reaches the app through the transit.chat system property, set before each test and
 * cleared after it.
 */
package com.calvalio.TAT.routing;

import static com.calvalio.TAT.routing.MenuScreensTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.firebase.client.Firebase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import transitbgtfs.ChatServer;

/** The line chat as the chat notification opens it, over the chat server's stand-in, with a sign-in through the dialog. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    private ChatServer server;

    @Before
    public void startChatServer() throws Exception {
        // A fresh server for each test, so messages posted in one test do not show up in another.
        server = new ChatServer(0);
        System.setProperty("transit.chat", server.url);
    }

    @After
    public void stopChatServer() {
        // Takes the Firebase client offline first, so it holds no connection when the server
        // closes.
        Firebase.goOffline();
        System.clearProperty("transit.chat");
        server.close();
    }

    @Test
    public void theChatNotificationOpensTheLineChatFromTheServerWhereASignedInRiderPosts() throws Exception {
        // The chat_global_route_id extra makes the activity open the chat screen for route 10.
        TransitActivity activity = MenuScreensTest.start(new Intent().putExtra("chat_global_route_id", 10));
        // The screen is added later than the start call, so the test waits until the fragment in
        // R.id.screen is a RouteState.
        MenuScreensTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.screen) instanceof RouteState);
        RouteState chat = (RouteState) activity.getSupportFragmentManager().findFragmentById(R.id.screen);
        assertEquals(TransitActivity.TransitScreen.CHAT_SCREEN.name(), chat.getTag());
        assertEquals("10", ((TextView) chat.getView().findViewById(R.id.route_number)).getText().toString());
        // The static globalRouteId holds the open chat's route while the screen is shown; it goes
        // back to 0 after back is pressed.
        assertEquals(10, RouteState.globalRouteId);
        ListView messages = chat.getView().findViewById(R.id.chat_list);
        // The server starts with one message for route 10, which the list must show before
        // anything is sent.
        MenuScreensTest.waitFor(() -> messages.getChildCount() == 1);
        assertEquals("The 10 is running five minutes late at Central Station.",
                ((TextView) messages.getChildAt(0).findViewById(R.id.message_content)).getText().toString());

        EditText input = chat.getView().findViewById(R.id.chat_input);
        input.setText("Hello");
        // Sending while signed out opens the sign-in dialog instead of posting.
        chat.getView().findViewById(R.id.chat_send).performClick();
        idle();
        Dialog dialog = ((SocialSignInDialog) activity.getSupportFragmentManager().findFragmentByTag("social_login")).getDialog();
        assertTrue(dialog.isShowing());
        // Grants GET_ACCOUNTS before the sign-in button is tapped, so the account-picker activity
        // starts and its result can be delivered.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ShadowActivity shadow = shadowOf(activity);
        dialog.findViewById(R.id.connect_google).performClick();
        // The first sign-in result is cancelled, which must show the cancelled toast and leave the
        // rider signed out.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Google sign-in was cancelled.", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.connect_google).performClick();
        Intent account = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(account, Activity.RESULT_OK, account); // the rider picks the account offered
        MenuScreensTest.waitFor(() -> chat.getAuthData() != null);
        // The uid is the provider prefix plus the account id.
        assertEquals("google:100001", chat.getAuthData().getUid());
        // After the avatar is chosen, sending again posts the message, and the stored entry
        // carries the display name and social id.
        dialog.findViewById(R.id.guest_avatar).performClick();
        chat.getView().findViewById(R.id.chat_send).performClick();
        MenuScreensTest.waitFor(() -> server.read("chats/10").contains("\"content\":\"Hello\""));
        assertTrue(server.read("chats/10").contains("\"displayName\":\"Robin\",\"socialId\":\"google:100001\""));
        MenuScreensTest.waitFor(() -> messages.getChildCount() == 2);

        // Leaving the chat resets globalRouteId to 0.
        activity.onBackPressed();
        idle();
        assertEquals(0, RouteState.globalRouteId);
    }
}
