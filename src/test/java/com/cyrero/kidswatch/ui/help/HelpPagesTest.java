/*
 * Opens the help and scan-help screens under Robolectric and swipes each pager through all of its
 * pages. The helper takes the pager id and the dot ids in page order. It checks that the page
 * count equals the number of dots, and that on every page only the dot with that page's index is
 * enabled.
 */
package com.cyrero.kidswatch.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.cyrero.kidswatch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    /** Swipes to each page in turn; only that page's dot is lit. */
    private static void swipeThrough(Activity activity, int pagerId, int... dots) {
        ViewPager pager = activity.findViewById(pagerId);
        // The count is checked first, so the loop cannot pass when the adapter has more or fewer
        // pages than there are dots.
        assertEquals(dots.length, pager.getAdapter().getCount());
        for (int page = 0; page < dots.length; page++) {
            pager.setCurrentItem(page);
            for (int dot = 0; dot < dots.length; dot++) {
                // With three dots, on page 1 the expected enabled states are false, true, false.
                assertEquals(dot == page, activity.findViewById(dots[dot]).isEnabled());
            }
        }
    }

    @Test
    public void theHelpPagesAndTheScanHelpPagesSwipeWithTheirDots() {
        Activity help = Robolectric.setupActivity(HelpActivity.class);
        swipeThrough(help, R.id.help_view_pager, R.id.help_selector_one, R.id.help_selector_two,
                R.id.help_selector_three, R.id.help_selector_four, R.id.help_selector_five);
        // Checked after the swipe has reached the fifth and last page, whose image must then be in
        // the view tree.
        assertNotNull(help.findViewById(R.id.help_five_image));

        Activity scan = Robolectric.setupActivity(ScanHelpActivity.class);
        swipeThrough(scan, R.id.scan_help_view_pager, R.id.scan_help_selector_one,
                R.id.scan_help_selector_two, R.id.scan_help_selector_three);
    }
}
