/*
 * Robolectric tests of TransitBitmaps: a route shield drawn from a tall black logo, a colour blend
 * halfway from transparent to white, and an avatar address whose scale must keep a decimal point
 * under a French locale.
 */
package com.calvalio.TAT.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.NearbyRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

/** The images and image addresses the map and the chat show. */
@RunWith(RobolectricTestRunner.class)
public class TransitBitmapsTest {
    @Test
    public void aRouteShieldScalesATallLogoToItsHeightAndColoursBlendTheirAlpha() {
        NearbyRoute route = new NearbyRoute();
        route.setColor(Color.BLUE);
        route.setTextColor(Color.WHITE);
        // A 10 x 40 logo scaled to the 20 px height becomes 5 x 20.
        Bitmap logo = Bitmap.createBitmap(10, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        // The bitmap is read by reflection from the returned object's "bitmap" field.
        Bitmap shield = ReflectionHelpers.getField(TransitBitmaps.createRouteShieldIcon(
                Collections.singletonList(logo), route, 20, RuntimeEnvironment.getApplication()), "bitmap");
        // the logo, 5 x 20 from (6, 6), leaves the shield's colour beside it
        assertEquals(Color.WHITE, shield.getPixel(8, 16));
        // At x 13, to the right of the logo's columns 6 to 10, the route colour shows.
        assertEquals(Color.BLUE, shield.getPixel(13, 16));

        // Halfway from alpha 0 to 255 is 127.5, which comes out as 127.
        assertEquals(127, Color.alpha(TransitBitmaps.interpolateColor(Color.TRANSPARENT, Color.WHITE, 0.5f)));
    }

    @Test
    public void anAvatarsScaleIsWrittenWithAPointInEveryLocale() {
        ReflectionHelpers.setStaticField(TransitLib.class, "imageScale", 1.5f);
        // French formatting writes 1.5 as "1,5", so a locale-dependent format would fail here.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals("https://api.example/v3/avatars/google:1?scale=1.5", TransitBitmaps.getAvatarUrl("google:1"));
        } finally {
            // Resets the default locale to US even if the assertion throws.
            Locale.setDefault(Locale.US);
        }
    }
}
