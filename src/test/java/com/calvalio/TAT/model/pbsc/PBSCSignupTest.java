package com.calvalio.TAT.model.pbsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calvalio.TAT.R;
import com.calvalio.TAT.ui.FixedCursorEditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The bike-share sign-up form: its fields format the card number and expiry as they are typed,
 * refuse bad input by turning red and taking the focus, and give the JSON of validateMember and
 * signUp.
 */
@RunWith(RobolectricTestRunner.class)
public class PBSCSignupTest {
    private PBSCSignup form;

    /** The sign-up form's fields (the ids PBSCSignup looks up) on a screen, bound to PBSCSignup. */
    public static PBSCSignup signupForm(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int[] ids = { R.id.signup_first_name, R.id.signup_last_name, R.id.signup_password, R.id.signup_phone,
                R.id.signup_zip, R.id.signup_email, R.id.signup_name, R.id.signup_card_number, R.id.signup_cvv };
        for (int id : ids) {
            EditText field = new EditText(activity);
            field.setId(id);
            root.addView(field);
        }
        FixedCursorEditText expires = new FixedCursorEditText(activity);
        expires.setId(R.id.signup_expires);
        root.addView(expires);
        activity.setContentView(root);
        return new PBSCSignup(root, Color.BLUE);
    }

    /** Fills the form as a valid sign-up. */
    public static void fill(PBSCSignup form) {
        form.getFirstName().setText("Ann");
        form.getLastName().setText("Lee");
        form.getPassword().setText("secret");
        form.getPhone().setText("(514) 555-0123");
        form.getZip().setText("12345");
        form.getEmail().setText("ann@example.org");
        form.getCardName().setText("Ann Lee");
        form.getCardNumber().setText("4111111111111111");
        form.getExpires().setText("08/45");
        form.getCvv().setText("123");
    }

    private static boolean red(View field) {
        return ViewCompat.getBackgroundTintList(field).getDefaultColor() == Color.RED;
    }

    private static String typed(EditText field, String keys) {
        field.setText("");
        for (char key : keys.toCharArray()) {
            field.append(String.valueOf(key));
        }
        return field.getText().toString();
    }

    @Before
    public void setUp() {
        form = signupForm(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void cardNumberAndExpiryAreFormattedAndImpossibleDatesRefusedWhileTyping() {
        assertEquals("4111 1111 1111 1111", typed(form.getCardNumber(), "4111111111111111"));
        assertEquals("08/45", typed(form.getExpires(), "0845"));
        assertEquals("12/3", typed(form.getExpires(), "123"));
        assertEquals("", typed(form.getExpires(), "3"));
        assertEquals("1", typed(form.getExpires(), "13"));
        assertEquals("12/1", typed(form.getExpires(), "1219"));
    }

    @Test
    public void badFieldsTurnRedAndTheFirstTakesTheFocus() {
        fill(form);
        assertTrue(form.validateUserInfo());
        assertTrue(form.validateCreditCardInfo());
        assertFalse(red(form.getEmail()));

        form.getPhone().setText("555-0123");
        form.getZip().setText("1");
        form.getEmail().setText("ann@example");
        assertFalse(form.validateUserInfo());
        // The first bad field takes the focus (and the focus colour); the others stay red.
        assertTrue(form.getPhone().isFocused());
        assertTrue(red(form.getZip()) && red(form.getEmail()));
        assertFalse(red(form.getFirstName()));

        // Leaving a field checks it.
        form.getPassword().setText("x");
        form.getPassword().requestFocus();
        form.getLastName().requestFocus();
        assertTrue(red(form.getPassword()));

        form.getCardName().setText("A");
        form.getCardNumber().setText("4111 1111 11");
        form.getExpires().setText("08/4");
        form.getCvv().setText("");
        assertFalse(form.validateCreditCardInfo());
        assertTrue(form.getCardName().isFocused());
        assertTrue(red(form.getCardNumber()) && red(form.getExpires()) && red(form.getCvv()));
    }

    @Test
    public void userAndSignupJsonCarryTheFormPlanAndCard() throws Exception {
        form.getPassword().setText("secret");
        form.getEmail().setText("ann@example.org");
        JSONObject user = form.buildUserJson();
        assertEquals("ann@example.org", user.getString("userName"));
        assertEquals("ann@example.org", user.getString("email"));
        assertEquals("secret", user.getString("password"));
        assertFalse(user.has("firstName") || user.has("lastName") || user.has("zipCode") || user.has("phoneNumber"));

        fill(form);
        assertEquals("5145550123", form.buildUserJson().getString("phoneNumber"));
        form.setPlan(new Plan(7, "Day pass", 5.0, 3, "Ride all day"));
        JSONObject signup = form.buildSignupJson();
        assertEquals("Ann", signup.getString("firstName"));
        assertEquals("Lee", signup.getString("lastName"));
        assertEquals("12345", signup.getString("zipCode"));
        assertEquals("5145550123", signup.getString("phoneNumber"));
        assertEquals(7, signup.getInt("planId"));
        assertEquals(3, signup.getInt("agreementId"));
        assertEquals(1, signup.getInt("nbBikes"));
        JSONObject card = signup.getJSONObject("card");
        assertEquals("4111111111111111", card.getString("cardNumber"));
        assertEquals("Ann Lee", card.getString("cardName"));
        assertEquals("123", card.getString("cvv"));
        assertEquals(2045, card.getInt("expiryYear"));
        assertEquals(8, card.getInt("expiryMonth"));
    }
}
