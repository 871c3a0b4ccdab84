package com.calvalio.TAT.data.pbsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.Pair;
import android.util.Base64;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.pbsc.PBSCError;
import com.calvalio.TAT.model.pbsc.PBSCSignup;
import com.calvalio.TAT.model.pbsc.PBSCSignupData;
import com.calvalio.TAT.model.pbsc.PBSCSignupTest;
import com.calvalio.TAT.model.pbsc.PBSCUser;
import com.calvalio.TAT.model.pbsc.Plan;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The bike-share account against a local PBSC server: sign-in, member validation and sign-up,
 * plans and their purchase, ride (unlock) codes.
 */
@RunWith(RobolectricTestRunner.class)
public class PbscAccountTest {
    private static final String API = "/ube/mobile/v1/";

    private final Map<String, String[]> answers = new HashMap<>();
    private final Map<String, JSONObject> bodies = new HashMap<>();
    private HttpServer server;
    private Context context;
    private PbscAccount account;

    /** The server answers a path with the given status and body; a request carrying other credentials or no API key gets 401. */
    private void answer(String path, int status, String body) {
        answers.put(API + path, new String[] { String.valueOf(status), body });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        in.transferTo(read);
        if (read.size() > 0) {
            try {
                bodies.put(path, new JSONObject(read.toString("UTF-8")));
            } catch (Exception e) {
                bodies.put(path, new JSONObject());
            }
        }
        String[] answer = answers.get(path);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean credentials = path.equals(API + "authenticate") || path.startsWith(API + "members/");
        if (answer == null || !PbscEndpoints.apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))
                || (credentials && !basic("ann@example.org", "pw1").equals(auth))) {
            answer = new String[] { "401", "{\"errorMessage\":\"Unauthorized\"}" };
        }
        byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String plan(long endTime) {
        return "{\"planId\":7,\"planName\":\"Day pass\",\"cost\":5.0,\"holdAmt\":250,\"agreementId\":3,\"summary\":\"Ride all day\",\"total\":5.75"
                + (endTime > 0 ? ",\"endTime\":\"" + utc(endTime) + ".000\"" : "") + "}";
    }

    /** A fresh account, as on a new start of the app (the account is one per process). */
    private PbscAccount restart() throws Exception {
        Field instance = PbscAccount.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return PbscAccount.getInstance(context);
    }

    private PBSCUser signIn(String password) {
        account.setUsername("ann@example.org");
        account.setPassword(password);
        return PbscAccount.fetchUser(context);
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("transit.server", "http://127.0.0.1:" + server.getAddress().getPort());
        context = RuntimeEnvironment.getApplication();
        PbscAccount.serverTimeOffset = 0;
        account = restart();
    }

    @After
    public void tearDown() {
        System.clearProperty("transit.server");
        server.stop(0);
    }

    @Test
    public void signInSendsCredentialsAndKeyAndKeepsTheMemberAndPass() throws Exception {
        answer("authenticate", 200, "{\"id\":42,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"plan\":"
                + plan(System.currentTimeMillis() + 86400000L) + "}");

        assertNull(signIn("wrong"));
        assertFalse(account.isLoggedIn());

        PBSCUser user = signIn("pw1");
        assertEquals(42, user.getId());
        assertEquals("Ann Lee", user.getFullName());
        assertTrue(account.isLoggedIn());
        assertTrue(account.hasActivePass());

        account = restart();
        assertTrue(account.isLoggedIn());
        assertEquals(42, account.getMemberId());
        assertTrue(account.hasActivePass());

        account.signOut(null);
        assertFalse(account.isLoggedIn());
        assertFalse(restart().isLoggedIn());
    }

    @Test
    public void validationAndSignUpErrorsBecomeMessagesAndASignUpSignsIn() throws Exception {
        PBSCSignup form = PBSCSignupTest.signupForm(Robolectric.buildActivity(Activity.class).setup().get());
        PBSCSignupTest.fill(form);

        answer("public/validateMember", 400, "{\"errorMessage\":\"email: is invalid\",\"errorCode\":\"UI_VALIDATION\"}");
        PBSCError invalid = PbscAccount.validateMember(context, form);
        assertEquals(context.getString(R.string.invalid_email), invalid.getFormattedErrorMessage());
        assertEquals("ann@example.org", bodies.get(API + "public/validateMember").getString("userName"));
        answer("public/validateMember", 200, "{}");
        assertNull(PbscAccount.validateMember(context, form));

        account.setPlan(new Plan(7, "Day pass", 5.0, 3, "Ride all day"));
        answer("public/signup", 400, "{\"errorMessage\":\"declined\",\"errorCode\":\"PAYMENT_FAILED\"}");
        PBSCSignupData refused = PbscAccount.signUp(context, null, form);
        assertEquals(context.getString(R.string.invalid_payment_details), refused.options.getFormattedErrorMessage());
        assertNull(refused.user);
        assertFalse(account.isLoggedIn());

        form.getPassword().setText("pw1");
        answer("public/signup", 201, "{\"id\":42,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"plan\":"
                + plan(System.currentTimeMillis() + 86400000L) + "}");
        PBSCSignupData signedUp = PbscAccount.signUp(context, null, form);
        assertEquals(42, signedUp.user.getId());
        JSONObject sent = bodies.get(API + "public/signup");
        assertEquals(7, sent.getInt("planId"));
        assertEquals("4111111111111111", sent.getJSONObject("card").getString("cardNumber"));
        assertEquals("ann@example.org", account.getUsername());
        assertTrue(account.hasActivePass());

        // The new member's password is the one the account signs in with.
        answer("authenticate", 200, "{\"id\":42}");
        assertEquals(42, PbscAccount.fetchUser(context).getId());
    }

    @Test
    public void plansAreListedAndAPurchaseGivesTheActivePass() throws Exception {
        answer("public/plans/" + PbscEndpoints.getLocaleCode(), 200, "[" + plan(0) + ",{\"planId\":8,\"planName\":\"Month\"},\"junk\"]");
        answer("public/plans/7/agreement/" + PbscEndpoints.getLocaleCode(), 200, "{\"fullText\":\"Terms of the day pass\"}");
        List<Plan> plans = PbscAccount.fetchPlans(context);
        assertEquals(2, plans.size());
        Plan day = plans.get(0);
        assertEquals(7, day.getId());
        assertEquals("Day pass", day.getName());
        assertEquals(5.0, day.getPrice(), 0);
        assertEquals(250, day.getHoldAmount(), 0);
        assertEquals(3, day.getAgreementId());
        assertEquals("Ride all day", day.getAgreement());
        assertEquals(5.75, day.getAmount(), 0);
        assertEquals("Month", plans.get(1).getName());
        assertEquals("Terms of the day pass", PbscAccount.fetchPlanAgreement(context, day));

        answer("authenticate", 200, "{\"id\":42,\"firstName\":\"Ann\",\"lastName\":\"Lee\"}");
        signIn("pw1");
        assertFalse(account.hasActivePass());
        answer("members/42/plan", 402, "{\"errorMessage\":\"Card declined\"}");
        assertEquals("Card declined", PbscAccount.purchasePlan(context, null, day).first);
        assertFalse(account.hasActivePass());

        long end = System.currentTimeMillis() + 86400000L;
        answer("members/42/plan", 200, "{\"plan\":" + plan(end) + "}");
        Pair<String, Plan> bought = PbscAccount.purchasePlan(context, null, day);
        assertNull(bought.first);
        assertEquals(end / 1000, bought.second.getEndTime().getTime() / 1000);
        assertEquals(3, bodies.get(API + "members/42/plan").getInt("agreementId"));
        assertTrue(account.hasActivePass());
    }

    @Test
    public void unlockCodeExpiryIsOnTheDeviceClockAndRefusalsGiveTheMessage() throws Exception {
        answer("authenticate", 200, "{\"id\":42}");
        signIn("pw1");
        MapLayerPlacemark station = new MapLayerPlacemark();
        station.setId("17");

        // The server's clock is an hour ahead; the code lasts ten minutes.
        long now = System.currentTimeMillis();
        answer("public/server-time", 200, "{\"serverTime\":\"" + utc(now + 3600000L) + "\"}");
        answer("members/42/ride-codes", 200, "{\"codes\":[{\"code\":\"31337\",\"expiresAt\":\"" + utc(now + 3600000L + 600000L) + ".000\"}]}");
        Pair<String, Date> code = PbscAccount.fetchUnlockCode(context, null, station);
        assertEquals("31337", code.first);
        assertTrue(Math.abs(code.second.getTime() - (now + 600000L)) < 5000);
        JSONObject request = bodies.get(API + "members/42/ride-codes");
        assertEquals(17, request.getInt("stationId"));
        assertEquals(1, request.getInt("count"));

        answer("members/42/ride-codes", 400, "{\"errorMessage\":\"no codes\",\"errorCode\":\"MEMBER_NOT_ENOUGH_AVAILABLE_CODES\"}");
        code = PbscAccount.fetchUnlockCode(context, null, station);
        assertEquals(context.getString(R.string.bike_sharing_error_not_enough_available_codes), code.first);
        assertNull(code.second);
    }
}
