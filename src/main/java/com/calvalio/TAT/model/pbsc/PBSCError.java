/*
 * Turns a JSON error object into a message the user can read. The constructor reads errorMessage
 * and errorCode, and it looks up a localized string through the stored Context only when the code
 * is non-empty; otherwise formattedErrorMessage stays null. Lombok supplies getters, equals,
 * hashCode and toString over all four fields, including the Context.
 */
package com.calvalio.TAT.model.pbsc;

import android.content.Context;

import com.calvalio.TAT.R;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.json.JSONObject;

@Getter
@EqualsAndHashCode
@ToString
public class PBSCError {
    /**
     * Kept so that buildFormattedErrorMessage can look up string resources after the JSON has been
     * read.
     */
    private Context context;
    private String errorMessage;
    private String errorCode;
    private String formattedErrorMessage;

    public PBSCError(JSONObject jsonObject, Context context) {
        this.context = context;
        // optString yields an empty string for a missing key, so both fields are non-null after
        // this.
        this.errorMessage = jsonObject.optString("errorMessage");
        this.errorCode = jsonObject.optString("errorCode");

        // A missing or empty errorCode skips the lookup and leaves formattedErrorMessage null.
        if (!this.errorCode.isEmpty()) {
            this.formattedErrorMessage = this.buildFormattedErrorMessage();
        }
    }

    /**
     * Maps each known errorCode to a string resource and falls back to unexpected_error for any
     * code not listed here.
     */
    private String buildFormattedErrorMessage() {
        String formattedErrorMessage;
        String errorCode = this.errorCode;
        String errorMessage = this.errorMessage;

        if (errorCode.equals("USER_NAME_ALREADY_EXIST")) {
            formattedErrorMessage = this.context.getString(R.string.email_already_in_use);
        } else if (errorCode.equals("NOT_ENOUGH_BIKES")) {
            formattedErrorMessage = this.context.getString(R.string.bike_sharing_error_not_enough_bikes);
        } else if (errorCode.equals("MEMBER_NOT_ENOUGH_AVAILABLE_CODES")) {
            formattedErrorMessage = this.context.getString(R.string.bike_sharing_error_not_enough_available_codes);
        } else if (errorCode.equals("MEMBER_NOT_ELIGIBLE_TO_RIDE_CODE")) {
            formattedErrorMessage = this.context.getString(R.string.bike_sharing_error_not_eligible_to_ride_code);
        } else if (errorCode.equals("PAYMENT_FAILED")) {
            formattedErrorMessage = this.context.getString(R.string.invalid_payment_details);
        } else if (errorCode.equals("UI_VALIDATION")) {
            // Validation errors are told apart by the field name the message starts with. For
            // example, the message "card.cardName ..." returns invalid_name_on_card, while a
            // message matching none of these prefixes falls through to unexpected_error.
            if (errorMessage.startsWith("firstName")) {
                return this.context.getString(R.string.invalid_first_name);
            } else if (errorMessage.startsWith("lastName")) {
                return this.context.getString(R.string.invalid_last_name);
            } else if (errorMessage.startsWith("password")) {
                return this.context.getString(R.string.invalid_password);
            } else if (errorMessage.startsWith("phoneNumber")) {
                return this.context.getString(R.string.invalid_phone_number);
            } else if (errorMessage.startsWith("zipCode")) {
                return this.context.getString(R.string.invalid_zip_code);
            } else if (errorMessage.startsWith("email")) {
                return this.context.getString(R.string.invalid_email);
            } else if (errorMessage.startsWith("card.cardName")) {
                return this.context.getString(R.string.invalid_name_on_card);
            } else {
                formattedErrorMessage = this.context.getString(R.string.unexpected_error);
            }
        } else {
            formattedErrorMessage = this.context.getString(R.string.unexpected_error);
        }

        return formattedErrorMessage;
    }
}
