/*
 * Checks that resource ids held elsewhere as fixed numbers still match the built resources. The
 * pinned StringIds must equal R's ids and give the expected English text, and the raw-resource
 * numbers must open and name the expected entry.
 */
package com.calvalio.TAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.calvalio.resources.StringIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pinnedStringIdsResolveToTheirNamesText() {
        assertEquals(StringIds.no_nearby_lines, R.string.no_nearby_lines);
        assertEquals("No lines nearby", context.getString(StringIds.no_nearby_lines));
        assertEquals("No internet connection", context.getString(StringIds.wearable_no_internet));
    }

    @Test
    public void soundsKeepTheNumbersTheNotificationsUse() throws Exception {
        // TransitBroadcastReceiver and TransitLib build android.resource URIs from these numbers
        for (int id : new int[] {2131099648, 2131099650, 2131099651, 2131099652}) {
            try (InputStream in = context.getResources().openRawResource(id)) {
                // Reading one byte shows the id names a raw resource with content; openRawResource
                // throws for an id that does not exist.
                assertTrue(in.read() >= 0);
            }
        }
        assertEquals("ding", context.getResources().getResourceEntryName(2131099651));
    }
}
