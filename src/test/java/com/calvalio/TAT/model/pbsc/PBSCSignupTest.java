/*
 * Checks the bike-share sign-up form. Its text watchers group card digits and refuse impossible
 * expiry digits as they are typed, validation turns bad fields red and focuses the first of them,
 * and the form builds the sign-up JSON. signupForm builds a layout holding every field id
 * PBSCSignup looks up, and fill puts in a valid value for each field.
 */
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PBSCSignupTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own activity and an
     * empty form.
     */
    private final PBSCSignup form = signupForm(Robolectric.buildActivity(Activity.class).setup().get());

    /** The fields PBSCSignup finds. */
    public static PBSCSignup signupForm(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        for (int id : new int[] { R.id.signup_first_name, R.id.signup_last_name, R.id.signup_password, R.id.signup_phone,
                R.id.signup_zip, R.id.signup_email, R.id.signup_name, R.id.signup_card_number, R.id.signup_expires, R.id.signup_cvv }) {
            // Only the expiry field is a FixedCursorEditText; the rest are plain EditTexts.
            EditText field = id == R.id.signup_expires ? new FixedCursorEditText(activity) : new EditText(activity);
            field.setId(id);
            root.addView(field);
        }
        activity.setContentView(root);
        return new PBSCSignup(root, Color.BLUE);
    }

    /** A valid sign-up. */
    public static void fill(PBSCSignup form) {
        form.getFirstName().setText("Ann");
        form.getLastName().setText("Lee");
        form.getPassword().setText("pw1");
        form.getPhone().setText("(514) 555-0123");
        form.getZip().setText("12345");
        form.getEmail().setText("ann@example.org");
        form.getCardName().setText("Ann Lee");
        form.getCardNumber().setText("4111111111111111");
        // The two-digit year 45 is sent as 2045.
        form.getExpires().setText("08/45");
        form.getCvv().setText("123");
    }

    private static boolean red(View field) {
        // A field counts as red when the default color of its background tint is Color.RED.
        return ViewCompat.getBackgroundTintList(field).getDefaultColor() == Color.RED;
    }

    /**
     * Appends one character at a time so the watchers run after each keystroke, as when typing;
     * setting the whole text at once would run them once only.
     */
    private static String typed(EditText field, String keys) {
        field.setText("");
        for (char key : keys.toCharArray()) field.append("" + key);
        return field.getText().toString();
    }

    @Test
    public void cardNumberIsGroupedAndImpossibleExpiryDigitsRefusedWhileTyping() {
        // Card digits are grouped in fours, and the slash is added after the month.
        assertEquals("4111 1111 1111 1111", typed(form.getCardNumber(), "4111111111111111"));
        assertEquals("08/45", typed(form.getExpires(), "0845"));
        // No month starts with 3, so that digit is refused; "13" keeps only the 1, and in "1219"
        // the final 9 is refused, which leaves 12/1.
        assertEquals("", typed(form.getExpires(), "3"));
        assertEquals("1", typed(form.getExpires(), "13"));
        assertEquals("12/1", typed(form.getExpires(), "1219"));
    }

    @Test
    public void badFieldsTurnRedAndTheFirstTakesTheFocus() {
        fill(form);
        assertTrue(form.validateUserInfo() && form.validateCreditCardInfo());
        // A phone number without an area code and an email without a domain ending both fail; the
        // phone comes first in the form, so it takes the focus, while the email is also red and
        // the valid zip stays unmarked.
        form.getPhone().setText("555-0123");
        form.getEmail().setText("ann@example");
        assertFalse(form.validateUserInfo());
        assertTrue(form.getPhone().isFocused() && red(form.getEmail()));
        assertFalse(red(form.getZip()));
        // A short card number and an empty CVV fail; the card number comes first, so it takes the
        // focus.
        form.getCardNumber().setText("4111 1111 11");
        form.getCvv().setText("");
        assertFalse(form.validateCreditCardInfo());
        assertTrue(form.getCardNumber().isFocused() && red(form.getCvv()));
    }

    @Test
    public void signupJsonCarriesTheFormPlanAndCard() throws Exception {
        fill(form);
        form.setPlan(new Plan(7, "Day", 5, 3, ""));
        JSONObject signup = form.buildSignupJson();
        // The phone is sent as digits only, so (514) 555-0123 becomes 5145550123.
        assertEquals("5145550123", signup.getString("phoneNumber"));
        assertEquals(7, signup.getInt("planId"));
        // The card goes out as bare digits, with the expiry split into month 8 and year 2045.
        assertEquals("{\"cardNumber\":\"4111111111111111\",\"cardName\":\"Ann Lee\",\"cvv\":\"123\",\"expiryYear\":2045,"
                + "\"expiryMonth\":8}", signup.getJSONObject("card").toString());
    }
}
