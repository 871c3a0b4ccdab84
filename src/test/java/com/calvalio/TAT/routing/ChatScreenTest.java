package com.calvalio.TAT.routing;

import static com.calvalio.TAT.routing.MenuScreensTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.model.Message;
import com.firebase.client.Firebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The line chat as the chat notification opens it, and its sign-in dialog over the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    @Test
    public void theChatNotificationOpensTheLineChatWhoseSendAsksASignedOutUserToSignIn() throws Exception {
        TransitActivity activity = MenuScreensTest.start(new Intent().putExtra("chat_global_route_id", 10));
        MenuScreensTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.screen) instanceof RouteState);
        RouteState chat = (RouteState) activity.getSupportFragmentManager().findFragmentById(R.id.screen);
        assertEquals(TransitActivity.TransitScreen.CHAT_SCREEN.name(), chat.getTag());
        assertEquals("10", ((TextView) chat.getView().findViewById(R.id.route_number)).getText().toString());
        assertEquals(10, RouteState.globalRouteId);
        Message posted = new Message();
        posted.setContent("The bus is late");
        posted.setDisplayName("Ann");
        posted.setSocialId("google:1");
        posted.setTimestamp(System.currentTimeMillis());
        new Firebase("https://app.example/chats/10").push().setValue(posted);
        ListView messages = chat.getView().findViewById(R.id.chat_list);
        MenuScreensTest.waitFor(() -> messages.getChildCount() == 1);
        assertEquals("The bus is late", ((TextView) messages.getChildAt(0).findViewById(R.id.message_content)).getText().toString());

        EditText input = chat.getView().findViewById(R.id.chat_input);
        input.setText("Hello");
        chat.getView().findViewById(R.id.chat_send).performClick();
        idle();
        SocialSignInDialog signIn = (SocialSignInDialog) activity.getSupportFragmentManager().findFragmentByTag("social_login");
        Dialog dialog = signIn.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", input.getText().toString());

        dialog.findViewById(R.id.connect_facebook).performClick();
        dialog.findViewById(R.id.connect_google).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Google sign-in is not available on this device.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.social_content).getVisibility());
        dialog.findViewById(R.id.close_button).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("social_login"));

        activity.onBackPressed();
        idle();
        assertEquals(0, RouteState.globalRouteId);
    }
}
