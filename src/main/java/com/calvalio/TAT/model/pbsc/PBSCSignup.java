/*
 * Wires the signup form's user-detail and credit-card EditTexts found under a given view, tints
 * them with a supplied color, and installs watchers that shape the expiry into MM/YY and the card
 * number into groups of four while the user types. One focus listener serves all ten fields:
 * leaving a field validates it, and entering one restores its normal tint. Failed checks turn a
 * field's underline red through highlightField, and validateUserInfo and validateCreditCardInfo
 * run a whole group's checks. buildUserJson and buildSignupJson read the current text into request
 * JSON; buildSignupJson also needs plan to be set and an expiry holding a slash.
 */
package com.calvalio.TAT.model.pbsc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.ui.FixedCursorEditText;

import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lombok generates getters and setters for the fields, and setPlan is how plan gets a value before
 * buildSignupJson reads it.
 */
@Data
public class PBSCSignup implements View.OnFocusChangeListener {
    private EditText firstName;
    private EditText lastName;
    private EditText password;
    private EditText phone;
    private EditText zip;
    private EditText email;

    private EditText cardName;
    EditText cardNumber;
    FixedCursorEditText expires;
    private EditText cvv;

    private int color;
    private Plan plan;

    /**
     * Array order decides which field gets focus first when validateUserInfo finds several invalid
     * fields.
     */
    private TextView[] userInfoTextViews;
    private TextView[] creditCardTextViews;

    public PBSCSignup(View v, int a_color) {
        firstName = (EditText) v.findViewById(R.id.signup_first_name);
        lastName = (EditText) v.findViewById(R.id.signup_last_name);
        password = (EditText) v.findViewById(R.id.signup_password);
        phone = (EditText) v.findViewById(R.id.signup_phone);
        zip = (EditText) v.findViewById(R.id.signup_zip);
        email = (EditText) v.findViewById(R.id.signup_email);
        // Only the keyboard type changes here, so a numeric keypad opens while the field still
        // accepts other characters.
        zip.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        cardName = (EditText) v.findViewById(R.id.signup_name);
        cardNumber = (EditText) v.findViewById(R.id.signup_card_number);
        expires = (FixedCursorEditText) v.findViewById(R.id.signup_expires);
        cvv = (EditText) v.findViewById(R.id.signup_cvv);
        color = a_color;
        // Runs after every field is bound and color is stored, because applyTint reads all of
        // them.
        applyTint(v.getContext());

        // A one-element array lets the anonymous watcher update this flag from inside the
        // constructor; it records whether the latest edit inserted characters, so deletions skip
        // the formatting branches.
        final boolean[] addingText = {false};

        InputFilter[] CCFilter = new InputFilter[1];
        // Five characters is exactly MM/YY.
        CCFilter[0] = new InputFilter.LengthFilter(5);
        expires.setFilters(CCFilter);

        //add the slash to the expiry date as user is typing it in
        expires.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // after is the count of inserted characters, so a pure deletion sets the flag to
                // false.
                addingText[0] = (after > 0);
            }

            @Override public void afterTextChanged(Editable s) {
                int index = s.toString().indexOf("/");
                // A first digit above 1 cannot start a valid month, so typing 3 clears the field.
                if (addingText[0] && s.length() == 1 && Integer.parseInt(s.toString()) > 1) {
                    expires.setText("");
                } else if (addingText[0] && s.length() == 2) {
                    // A second digit making 00 or a month above 12 is dropped: 13 becomes 1 and 00
                    // becomes 0.
                    int month = Integer.parseInt(s.subSequence(0, 2).toString());
                    if (month == 0 || month > 12) {
                        expires.setText(s.subSequence(0, 1));
                    }
                } else if (addingText[0] && s.length() == 3 && Integer.parseInt(
                        s.subSequence(2, 3).toString()) < 1) {
                    // A third character of 0 is dropped, leaving the two month digits.
                    expires.setText(s.subSequence(0, 2));
                } else if (addingText[0] && s.length() == 5) {
                    Calendar cal = Calendar.getInstance();
                    int currentYear = cal.get(Calendar.YEAR);
                    // YY is read as 2000 plus its value, so 07 gives 2007; if that is below the
                    // current calendar year, the last digit is removed.
                    int incomingYear = Integer.parseInt(s.subSequence(3, 5).toString()) + 2000;
                    if (incomingYear < currentYear) {
                        expires.setText(s.subSequence(0, 4));
                    }
                } else if (addingText[0] && s.toString().length() == 3 && index == -1) {
                    // A third digit typed without a slash gets one inserted before it: 123 becomes
                    // 12/3. The setText call re-enters this watcher with four characters, which no
                    // branch handles.
                    expires.setText(s.subSequence(0, 2) + "/" + s.subSequence(2, 3));
                } else if (!addingText[0] && s.length() == 3 && index != -1) {
                    // Deleting back to 12/ also removes the slash, leaving 12.
                    expires.setText(s.subSequence(0, 2));
                }
            }
        });

        // Matches text that is already grouped, such as 1234, "1234 " or 1234 56. Any other text
        // is rebuilt from its digits.
        final Pattern cardPattern = Pattern.compile("([0-9]{0,4})|([0-9]{4} )+|([0-9]{4} [0-9]{0,4})+");

        //add spaces to credit card number as user is typing it in
        cardNumber.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override public void afterTextChanged(Editable s) {
                // Typing a fifth digit gives 12345, which fails the pattern and is rewritten as
                // 1234 5.
                if (s.length() > 0 && !cardPattern.matcher(s).matches()) {
                    String input = s.toString();
                    String numbersOnly = digitsOnly(input);
                    String code = formatWithSpaces(numbersOnly);

                    // The watcher is detached around setText so its own rewrite does not call
                    // afterTextChanged again. The cursor is moved to the end of the new text.
                    cardNumber.removeTextChangedListener(this);
                    cardNumber.setText(code);
                    cardNumber.setSelection(code.length());

                    cardNumber.addTextChangedListener(this);
                }
            }

            // Adds a space after every fourth digit except the last, so 123456789 gives 1234 5678
            // 9 and 12345678 gives 1234 5678 with no trailing space.
            public String formatWithSpaces(String digits) {
                String grouped = "";
                int j = 0;
                for (int i = 0; i < digits.length(); i++) {
                    grouped = grouped + digits.charAt(i);
                    j++;
                    if (j == 4 && i < digits.length() - 1) {
                        grouped = grouped + " ";
                        j = 0;
                    }
                }

                return grouped;
            }
        });

        // The platform watcher adds locale formatting characters to the phone number, and
        // getPhoneDigits strips them again.
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        userInfoTextViews = new TextView[] { firstName, lastName, password, phone, zip, email };
        creditCardTextViews = new TextView[] { cardName, cardNumber, expires, cvv };

        // The same listener is registered on both groups, and onFocusChange tells the groups apart
        // by array membership.
        for (TextView textView : userInfoTextViews) {
            textView.setOnFocusChangeListener(this);
        }
        for (TextView textView : creditCardTextViews) {
            textView.setOnFocusChangeListener(this);
        }
    }

    private String digitsOnly(CharSequence s) {
        String numString = s.toString();
        return numString.replaceAll("[^0-9]", "");
    }

    /**
     * State sets are tried in order, and the empty set matches any state. A disabled field, or one
     * neither pressed nor focused, gets the theme's colorControlNormal; a focused or pressed field
     * gets the given color.
     */
    public static ColorStateList createTintList(Context context, int color) {
        return new ColorStateList(new int[][] {
                { -android.R.attr.state_enabled },
                { -android.R.attr.state_pressed, -android.R.attr.state_focused },
                {}
        }, new int[] {
                getThemeColor(context, R.attr.colorControlNormal),
                getThemeColor(context, R.attr.colorControlNormal),
                color
        });
    }

    public static int getThemeColor(Context context, int themeAttributeId) {
        // Resolves the attribute against the context's theme and falls back to 0 when it has no
        // color. The finally block recycles the TypedArray on every path.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { themeAttributeId });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Leaving a field validates it, and focusing a field passes true to highlightField, which
        // clears any red left from an earlier failed check.
        if (!hasFocus) {
            if (Arrays.asList(userInfoTextViews).contains(v)) {
                validateUserField(v);
            } else if (Arrays.asList(creditCardTextViews).contains(v)) {
                validateCreditCardField(v);
            }
        } else if (hasFocus) {
            highlightField(v, true);
        }
    }

    private void applyTint(Context context) {
        ColorStateList tint = createTintList(context, color);
        ViewCompat.setBackgroundTintList(firstName, tint);
        ViewCompat.setBackgroundTintList(lastName, tint);
        ViewCompat.setBackgroundTintList(password, tint);
        ViewCompat.setBackgroundTintList(phone, tint);
        ViewCompat.setBackgroundTintList(zip, tint);
        ViewCompat.setBackgroundTintList(email, tint);

        ViewCompat.setBackgroundTintList(cardName, tint);
        ViewCompat.setBackgroundTintList(cardNumber, tint);
        ViewCompat.setBackgroundTintList(expires, tint);
        ViewCompat.setBackgroundTintList(cvv, tint);
    }

    /**
     * Empty names, zip and phone are omitted, while userName, password and email are always sent.
     * userName and email both come from the email field, and the phone is sent as digits only.
     */
    public JSONObject buildUserJson() throws JSONException {
        JSONObject params = new JSONObject();

        String firstNameStr = firstName.getText().toString();
        String lastNameStr = lastName.getText().toString();
        String zipStr = zip.getText().toString();
        String phoneStr = phone.getText().toString();

        if (!firstNameStr.equals("")) {
            params.put("firstName", firstName.getText().toString());
        }

        if (!lastNameStr.equals("")) {
            params.put("lastName", lastName.getText().toString());
        }

        params.put("userName", email.getText().toString());
        params.put("password", password.getText().toString());

        if (!zipStr.equals("")) {
            params.put("zipCode", zip.getText().toString());
        }

        if (!phoneStr.equals("")) {
            params.put("phoneNumber", getPhoneDigits());
        }
        params.put("email", email.getText().toString());


        return params;
    }

    /**
     * Builds the same user fields as buildUserJson, then adds the plan's id and agreement id, a
     * fixed bike count of 1, and a nested card object.
     */
    public JSONObject buildSignupJson() throws JSONException {
        JSONObject params = new JSONObject();

        String firstNameStr = firstName.getText().toString();
        String lastNameStr = lastName.getText().toString();
        String zipStr = zip.getText().toString();
        String phoneStr = phone.getText().toString();

        if (!firstNameStr.equals("")) {
            params.put("firstName", firstName.getText().toString());
        }

        if (!lastNameStr.equals("")) {
            params.put("lastName", lastName.getText().toString());
        }

        params.put("userName", email.getText().toString());
        params.put("password", password.getText().toString());

        if (!zipStr.equals("")) {
            params.put("zipCode", zip.getText().toString());
        }

        if (!phoneStr.equals("")) {
            params.put("phoneNumber", getPhoneDigits());
        }

        params.put("email", email.getText().toString());


        params.put("planId", plan.getId());
        params.put("nbBikes", 1);
        params.put("agreementId", plan.getAgreementId());

        // Expects the MM/YY text the expiry watcher produces, so 07/26 yields month 7 and year
        // 2026.
        String[] expiryData = expires.getText().toString().split("/");
        int expiryYear = Integer.parseInt(expiryData[1]) + 2000;
        int expiryMonth = Integer.parseInt(expiryData[0]);
        JSONObject card = new JSONObject();
        // Spaces from the grouping watcher are stripped before sending.
        card.put("cardNumber", digitsOnly(cardNumber.getText().toString()));
        card.put("cardName", cardName.getText().toString());
        card.put("cvv", cvv.getText().toString());
        card.put("expiryYear", expiryYear);
        card.put("expiryMonth", expiryMonth);

        params.put("card", card);
        return params;
    }

    /**
     * Allowed lengths are 2 to 10 for zip, 2 to 14 for password and 1 to 45 for each name. Email
     * and phone use their own checks. A view outside this group returns true.
     */
    public boolean validateUserField(View field) {
        boolean valid = true;
        if (field == email) {
            valid = highlightField(email, isEmailValid());
        } else if (field == phone) {
            valid = highlightField(phone, isPhoneValid());
        } else if (field == zip) {
            valid = highlightField(zip, zip.getText().length() <= 10 && zip.getText().length() >= 2);
        } else if (field == password) {
            valid = highlightField(password, password.getText().length() >= 2 && password.getText().length() <= 14);
        } else if (field == lastName) {
            valid = highlightField(lastName, lastName.getText().length() <= 45 && lastName.getText().length() >= 1);
        } else if (field == firstName) {
            valid = highlightField(firstName, firstName.getText().length() <= 45 && firstName.getText().length() >= 1);
        }
        return valid;
    }

    /**
     * The 13-character minimum for the card number counts the inserted spaces, so 1234 5678 9012
     * passes with twelve digits. The expiry must be exactly five characters and the CVV must not
     * be empty.
     */
    public boolean validateCreditCardField(View field) {
        boolean valid = true;
        if (field == cardName) {
            valid = highlightField(cardName, cardName.getText().length() > 1);
        } else if (field == cardNumber) {
            valid = highlightField(cardNumber, cardNumber.getText().length() >= 13);
        } else if (field == expires) {
            valid = highlightField(expires, expires.getText().length() == 5);
        } else if (field == cvv) {
            valid = highlightField(cvv, cvv.getText().length() > 0);
        }
        return valid;
    }

    public boolean validateUserInfo() {
        boolean invalid = false;
        // Every field is checked rather than stopping at the first failure, so all invalid fields
        // turn red, but only the first in array order receives focus.
        for (TextView textView : userInfoTextViews) {
            boolean valid = validateUserField(textView);
            if (!valid && !invalid) {
                textView.requestFocus();
                invalid = true;
            }
        }
        if (invalid) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same pattern as validateUserInfo over the card fields, so cardName is the first to
     * receive focus if several fail.
     */
    public boolean validateCreditCardInfo() {
        boolean invalid = false;
        for (TextView textView : creditCardTextViews) {
            boolean valid = validateCreditCardField(textView);
            if (!valid && !invalid) {
                textView.requestFocus();
                invalid = true;
            }
        }
        if (invalid) {
            return false;
        }
        return true;
    }

    public String getPhoneDigits() {
        String phoneString = "";
        Pattern pattern = Pattern.compile("\\d+");
        // Concatenates every run of digits, so (123) 456-7890 becomes 1234567890; text with no
        // digits gives an empty string.
        Matcher matcher = pattern.matcher(phone.getText().toString());
        while (matcher.find()) {
            phoneString = phoneString + matcher.group(0);
        }
        return phoneString;
    }

    public boolean isPhoneValid() {
        String phoneString = getPhoneDigits();
        // The phone is valid when it holds 10 to 15 digits, whatever formatting surrounds them.
        return (phoneString.length() >= 10 && phoneString.length() <= 15);
    }

    public boolean isEmailValid() {
        String emailString = email.getText().toString();
        // The part before @ allows letters, digits and common symbols. The domain is either four
        // dot-separated numbers of one to three digits in square brackets, or dot-ended labels
        // followed by a top-level part of at least two letters.
        String expression = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(emailString);

        // The length limit of 2 to 44 applies to the whole address on top of the pattern match.
        return matcher.matches() && emailString.length() >= 2 && emailString.length() <= 44;
    }

    /**
     * Returns isValid unchanged, painting the field solid red when it is false and restoring the
     * normal focus-aware tint when it is true.
     */
    public boolean highlightField(View field, boolean isValid) {
        boolean returnValue = true;
        ColorStateList red = ColorStateList.valueOf(Color.RED);
        ColorStateList tint = createTintList(field.getContext(), color);

        if (!isValid) {
            ViewCompat.setBackgroundTintList(field, red);
            returnValue = false;
        } else {
            ViewCompat.setBackgroundTintList(field, tint);
        }
        return returnValue;
    }
}
