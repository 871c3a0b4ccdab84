/*
 * Checks how PBSCError turns a JSON error answer into a message from the app's resources. Known
 * codes get their own text, a validation error is matched by the field named before the colon, and
 * anything else falls back to the unexpected-error text. Without a code, there is no formatted
 * message, but the server's own text is kept.
 */
package com.calvalio.TAT.model.pbsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.calvalio.TAT.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PBSCErrorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private PBSCError error(String json) throws Exception {
        return new PBSCError(new JSONObject(json), context);
    }

    @Test
    public void knownCodesAndValidatedFieldsGetTheirMessages() throws Exception {
        assertEquals(context.getString(R.string.email_already_in_use),
                error("{\"errorCode\":\"USER_NAME_ALREADY_EXIST\"}").getFormattedErrorMessage());
        // For validation errors only the field name before the colon counts, so "email: bad" gives
        // the invalid-email text.
        assertEquals(context.getString(R.string.invalid_email),
                error("{\"errorCode\":\"UI_VALIDATION\",\"errorMessage\":\"email: bad\"}").getFormattedErrorMessage());
        // A field name with no known text, and likewise an unknown code, falls back to the
        // unexpected-error message.
        assertEquals(context.getString(R.string.unexpected_error),
                error("{\"errorCode\":\"UI_VALIDATION\",\"errorMessage\":\"unknownField\"}").getFormattedErrorMessage());
        assertEquals(context.getString(R.string.unexpected_error),
                error("{\"errorCode\":\"SOMETHING_NEW\"}").getFormattedErrorMessage());
    }

    @Test
    public void withoutACodeOnlyTheServerMessageIsKept() throws Exception {
        PBSCError e = error("{\"errorMessage\":\"Server down\"}");
        assertNull(e.getFormattedErrorMessage());
        assertEquals("Server down", e.getErrorMessage());
    }
}
