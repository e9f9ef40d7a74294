/*
 * Robolectric tests of the main screen's three tabs. A click on a tab header must move the view
 * pager to that tab's page, show only that tab's underline and make a view that lives on that page
 * visible. The banner must open a store link. A "showReview" extra must open the review page,
 * whether it arrives when the activity is created or through a new intent to a running instance.
 */
package com.solrorel.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solrorel.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The three arrays are parallel and indexed by page: the tab header, its underline, and one
     * view found only on that page.
     */
    private static final int[] TABS = {R.id.rl_main_tag_start, R.id.rl_main_tag_review, R.id.rl_main_tag_settings};
    private static final int[] LINES = {R.id.line_main_tag_start, R.id.line_main_tag_review, R.id.line_main_tag_settings};
    private static final int[] PAGES = {R.id.imgbtn_start_record, R.id.recycler_videos, R.id.switch_item_floatbox};

    /**
     * Underlines of the other tabs must be INVISIBLE, not GONE. An underline that is GONE fails
     * this check just as a visible one does.
     */
    static void assertOnPage(MainActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.viewpager_main);
        assertEquals(page, pager.getCurrentItem());
        for (int i = 0; i < 3; i++) {
            assertEquals(i == page ? View.VISIBLE : View.INVISIBLE, activity.findViewById(LINES[i]).getVisibility());
        }
        // Only the chosen page's marker view is checked; the views of other pages are not looked
        // at.
        assertEquals(View.VISIBLE, activity.findViewById(PAGES[page]).getVisibility());
    }

    @Test
    public void eachTabShowsItsPageAndUnderline() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertOnPage(activity, 0);
        // The order 1, 2, 0, 2 covers a step to a neighbour, a step back to the first page and a
        // jump across the middle page.
        for (int page : new int[] {1, 2, 0, 2}) {
            activity.findViewById(TABS[page]).performClick();
            assertOnPage(activity, page);
        }
    }

    @Test
    public void theBannerOpensTheStorePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.iv_vshow_ad).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the prefix is checked, so any package id after "id=" passes.
        assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void showReviewOpensOnTheReviewPage() {
        Intent intent = new Intent().putExtra("showReview", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertOnPage(activity, 1);
    }

    @Test
    public void showReviewSwitchesARunningInstance() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("showReview", true));
        assertOnPage(controller.get(), 1);
    }
}
