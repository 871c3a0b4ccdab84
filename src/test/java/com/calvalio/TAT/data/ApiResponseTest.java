/*
 * Checks that a response object turns its body into JSON or an XML DOM on demand, and that it
 * returns empty or null results instead of throwing when the body can't be parsed.
 */
package com.calvalio.TAT.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

    @Test
    public void bodyIsReadAsJsonOrXmlAndBadBodiesGiveEmptyResults() throws Exception {
        Map<String, List<String>> headers = new HashMap<>();
        // Two values are stored under one name: getHeader returns the first, and the lookup below
        // shows that header names match case-sensitively.
        headers.put("Location", List.of("/requests/42", "/other"));
        ApiResponse ok = new ApiResponse(201, headers, "{\"codes\":[{\"code\":\"1234\"}]}");
        assertEquals("1234", ok.toJsonObject().getJSONArray("codes").getJSONObject(0).getString("code"));
        assertEquals("/requests/42", ok.getHeader("Location"));
        assertNull(ok.getHeader("location"));

        ApiResponse xml = new ApiResponse(200, headers, "<r><UserToken>abc</UserToken></r>");
        assertEquals("abc", xml.toDocument().getElementsByTagName("UserToken").item(0).getTextContent());

        // The no-argument form stands for a failed call and reports status 500.
        ApiResponse failed = new ApiResponse();
        assertEquals(500, failed.getStatusCode());
        // An unparseable body gives an empty JSON object or array, or null for XML, whatever the
        // status.
        assertEquals(0, new ApiResponse(500, headers, "<html>").toJsonObject().length());
        assertEquals(0, new ApiResponse(200, headers, "not json").toJsonArray().length());
        assertNull(new ApiResponse(500, headers, "<unclosed>").toDocument());
    }
}
