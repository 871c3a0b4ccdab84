/*
 * Exercises the bike-share account singleton against a local server that replies from the answers
 * map by path. The server first checks the API key header and, for paths outside public/, the
 * member's Basic credentials. Each test puts the replies it needs into answers; a missing path or
 * a failed check gets 401 with an empty object. restart clears the singleton so getInstance
 * reloads from stored state, which shows what sign-in persisted.
 */
package com.calvalio.TAT.data.pbsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.pbsc.PBSCSignup;
import com.calvalio.TAT.model.pbsc.PBSCSignupTest;
import com.calvalio.TAT.model.pbsc.Plan;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** The bike-share account against a local PBSC server; member calls need ann@example.org:pw1. */
@RunWith(RobolectricTestRunner.class)
public class PbscAccountTest {
    /**
     * Maps a path, relative to the API prefix, to a status and body, and is read by the server
     * handler on each call.
     */
    private final Map<String, Object[]> answers = new HashMap<>();
    private LocalServer server;
    private Context context;
    private PbscAccount account;

    @Before
    public void setUp() throws Exception {
        String credentials = "Basic " + Base64.getEncoder().encodeToString("ann@example.org:pw1".getBytes());
        server = new LocalServer(call -> {
            String path = call.path.replace("/ube/mobile/v1/", "");
            boolean allowed = PbscEndpoints.apiKey.equals(call.header("X-API-KEY"))
                    && (path.startsWith("public/") || credentials.equals(call.header("Authorization")));
            return allowed && answers.containsKey(path) ? answers.get(path) : new Object[] {401, "{}"};
        });
        // Lets every test sign in: authenticate returns member id 42.
        answers.put("authenticate", new Object[] {200, "{\"id\":42}"});
        context = RuntimeEnvironment.getApplication();
        account = restart();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Reflection resets the static instance field so the next getInstance builds a new object.
     */
    private PbscAccount restart() throws Exception {
        Field instance = PbscAccount.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return PbscAccount.getInstance(context);
    }

    private void signIn(String password) {
        account.setUsername("ann@example.org");
        account.setPassword(password);
        // fetchUser sends the stored username and password; on a 401 the account stays signed out.
        PbscAccount.fetchUser(context);
    }

    @Test
    public void signInSendsCredentialsAndKeyAndSavesTheMember() throws Exception {
        signIn("wrong");
        assertFalse(account.isLoggedIn());
        signIn("pw1");
        // A new instance is still signed in with member id 42, so sign-in is persisted rather than
        // held only in memory.
        assertTrue(restart().isLoggedIn());
        assertEquals(42, PbscAccount.getInstance(context).getMemberId());
    }

    @Test
    public void validationAndSignUpErrorsBecomeMessagesAndASignUpSignsIn() throws Exception {
        PBSCSignup form = PBSCSignupTest.signupForm(Robolectric.buildActivity(Activity.class).setup().get());
        PBSCSignupTest.fill(form);
        // A UI_VALIDATION error whose message names the email field becomes the invalid-email
        // string.
        answers.put("public/validateMember", new Object[] {400, "{\"errorMessage\":\"email: bad\",\"errorCode\":\"UI_VALIDATION\"}"});
        assertEquals(context.getString(R.string.invalid_email),
                PbscAccount.validateMember(context, form).getFormattedErrorMessage());
        // The validation body carries the user name from the filled form.
        assertEquals("ann@example.org", new JSONObject(server.last().body).getString("userName"));

        account.setPlan(new Plan(7, "Day pass", 5.0, 3, "Ride all day"));
        // A PAYMENT_FAILED code becomes the invalid-payment string, and signUp returns the error
        // in its result instead of throwing.
        answers.put("public/signup", new Object[] {400, "{\"errorCode\":\"PAYMENT_FAILED\"}"});
        assertEquals(context.getString(R.string.invalid_payment_details),
                PbscAccount.signUp(context, null, form).error.getFormattedErrorMessage());

        // A successful sign-up returns the new member and sends the chosen plan's id, 7. The plan
        // end time in the reply lies in the future, so the pass counts as active.
        answers.put("public/signup", new Object[] {201, "{\"id\":42,\"plan\":{\"endTime\":\"2099-01-01 00:00:00\"}}"});
        assertEquals(42, PbscAccount.signUp(context, null, form).user.getId());
        assertEquals(7, new JSONObject(server.last().body).getInt("planId"));
        assertTrue(account.hasActivePass());
        // The sign-up left the account able to pass the member credential check, so this
        // member-only call gets id 42.
        assertEquals(42, PbscAccount.fetchUser(context).getId());
    }

    @Test
    public void plansAreParsedAndRideCodesRequestedForTheStation() throws Exception {
        // The plans path ends with the locale code, so the reply matches only when the client
        // builds that code the same way.
        answers.put("public/plans/" + PbscEndpoints.getLocaleCode(), new Object[] {200,
                "[{\"planId\":7,\"planName\":\"Day pass\",\"agreementId\":3}]"});
        Plan plan = PbscAccount.fetchPlans(context).get(0);
        assertEquals("Day pass", plan.getName());
        assertEquals(3, plan.getAgreementId());

        signIn("pw1");
        // Member id 42 from sign-in forms this path.
        answers.put("members/42/ride-codes", new Object[] {200, "{\"codes\":[{\"code\":\"31337\"}]}"});
        MapLayerPlacemark station = new MapLayerPlacemark();
        station.setId("17");
        assertEquals("31337", PbscAccount.fetchUnlockCode(context, null, station).first);
        // The station's string id "17" is sent as the number 17.
        assertEquals(17, new JSONObject(server.last().body).getInt("stationId"));
    }
}
