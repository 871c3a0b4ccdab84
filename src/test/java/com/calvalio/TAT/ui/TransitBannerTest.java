/*
 * Drives TransitBanner through its chained setters, with each show call naming a BannerType. The
 * tests check which type counts as showing, the view's visibility and which texts are visible.
 * showsText searches the banner's visible TextViews depth-first. The cases cover one banner
 * replacing another, and hide acting only on the type currently shown. They also cover the tap
 * action belonging to a single banner, a named message banner being recorded in the Transit shared
 * preferences and closed by its button, and size listeners getting the banner's height on each
 * show and zero on hide.
 */
package com.calvalio.TAT.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvalio.TAT.ui.TransitBanner.BannerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner of the map screens, driven the way MapBaseScreen and TransitActivity drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class TransitBannerTest {
    private FragmentActivity activity;
    private TransitBanner banner;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        banner = new TransitBanner(activity);
        // Added to the activity's content with full width and wrapped height so it is laid out and
        // has a real height for the size test.
        activity.addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True as soon as a visible TextView anywhere below the view shows exactly the text; hidden
     * TextViews never match.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        }
        return false;
    }

    /** As MapBaseScreen.showErrorBanner. */
    private void showError(String title, View.OnClickListener listener) {
        // Each setter returns the banner, so the chain ends in show with the NEARBY_ERROR type; a
        // null listener means no tap action.
        banner.setTitle(title).setMessage("Check your connection").setAction(listener).setContentColor(Color.WHITE).setBannerColor(Color.RED).show(BannerType.NEARBY_ERROR);
    }

    @Test
    public void showsAndHidesByType() {
        showError("No internet", null);
        // Idles the main looper before checking, so anything show queued has run.
        idle();
        assertTrue(banner.isShowing(BannerType.NEARBY_ERROR));
        assertFalse(banner.isShowing(BannerType.MESSAGE));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(showsText(banner, "No internet"));

        // Dismissing another type's banner (TransitActivity.dismissBanner) leaves this one.
        banner.hide(BannerType.MESSAGE);
        assertTrue(banner.isShowing(BannerType.NEARBY_ERROR));

        // A new banner takes the place of the shown one.
        banner.setTitle("Location off").setMessage("Tap to turn it on").setAction(null).setContentColor(Color.WHITE).setBannerColor(Color.YELLOW).show(BannerType.LOCATION_SERVICES);
        assertTrue(banner.isShowing(BannerType.LOCATION_SERVICES));
        assertFalse(banner.isShowing(BannerType.NEARBY_ERROR));
        // Hiding a type that is no longer shown leaves the current banner up.
        banner.hide(BannerType.NEARBY_ERROR);
        assertTrue(banner.isShowing());

        banner.hide(BannerType.LOCATION_SERVICES);
        assertFalse(banner.isShowing());
        assertEquals(View.GONE, banner.getVisibility());
        // setBannerShown(true) on resume does not bring back a hidden banner.
        banner.show();
        assertFalse(banner.isShowing());
    }

    @Test
    public void tapRunsTheActionWithTheBanner() {
        // TransitActivity.showLocationServiceWarning's listener hides the banner it is given.
        final List<View> tapped = new ArrayList<>();
        // The listener receives the banner itself as the clicked view, which lets it hide its own
        // type.
        banner.setTitle("Location off").setMessage("Tap to turn it on").setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapped.add(v);
                if (v instanceof TransitBanner)
                    ((TransitBanner) v).hide(BannerType.LOCATION_SERVICES);
            }
        }).setContentColor(Color.WHITE).setBannerColor(Color.YELLOW).show(BannerType.LOCATION_SERVICES);

        // performClick returns true because a click listener ran.
        assertTrue(banner.performClick());
        assertEquals(1, tapped.size());
        assertFalse(banner.isShowing(BannerType.LOCATION_SERVICES));

        // The action belongs to that banner only: a later banner without one does nothing on tap.
        showError("No internet", null);
        // The replacement was given a null action, so the earlier listener must not fire again and
        // the count stays 1.
        banner.performClick();
        assertEquals(1, tapped.size());
        assertTrue(banner.isShowing(BannerType.NEARBY_ERROR));
    }

    @Test
    public void messageBannerIsRememberedAndDismissedByItsButton() {
        // As MapBaseScreen.showBanner, without an image.
        banner.setTitle("Service change").setMessage("Line 10 detours this weekend").setImage(activity.getSupportFragmentManager(), null).setName("42").setButtonTitle("OK").setContentColor(Color.WHITE).setBannerColor(Color.BLUE).show(BannerType.MESSAGE);
        assertTrue(banner.isShowing(BannerType.MESSAGE));
        // After one message banner, key shownBanners in prefs file Transit holds exactly its name.
        assertEquals("42", activity.getSharedPreferences("Transit", Context.MODE_PRIVATE).getString("shownBanners", ""));

        Button button = null;
        // The button is a direct child of the banner, so only the first level is scanned; the last
        // Button child found is kept.
        for (int i = 0; i < banner.getChildCount(); i++)
            if (banner.getChildAt(i) instanceof Button)
                button = (Button) banner.getChildAt(i);
        assertEquals("OK", button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        // Pressing the button hides the banner, so no type is showing afterwards.
        button.performClick();
        assertFalse(banner.isShowing());

        // The next banner starts without the message's name and button.
        showError("No internet", null);
        // The same Button view is hidden once a banner without a button title is shown, and the
        // stored name is neither removed nor duplicated.
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("42", activity.getSharedPreferences("Transit", Context.MODE_PRIVATE).getString("shownBanners", ""));
    }

    @Test
    public void sizeListenersFollowTheBanner() {
        // Each callback records width and height, so the list size is the number of reported
        // changes.
        final List<int[]> sizes = new ArrayList<>();
        banner.addSizeChangeListener(new SizeChangeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                sizes.add(new int[]{width, height});
            }
        });

        showError("No internet", null);
        idle();
        // One report after layout, carrying the banner's laid-out height, which must be above
        // zero.
        assertEquals(1, sizes.size());
        assertTrue(sizes.get(0)[1] > 0);
        assertEquals(banner.getHeight(), sizes.get(0)[1]);

        banner.hide(BannerType.NEARBY_ERROR);
        // Hiding reports a height of 0 straight away, without idling the looper.
        assertEquals(2, sizes.size());
        assertEquals(0, sizes.get(1)[1]);

        showError("No internet", null);
        idle();
        // Showing again after a hide reports again, with the height the banner has after layout.
        assertEquals(3, sizes.size());
        assertEquals(banner.getHeight(), sizes.get(2)[1]);
    }
}
