package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solvavio.fragment.MainFragment;
import com.solvavio.fragment.MoreFragment;
import com.solvavio.fragment.SavedBaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import devlight.io.library.ntb.NavigationTabBar;

/** The start: Splash with the privacy consent on a fresh install, then MainActivity and its three tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void consentLeadsToMainAndEachTabShowsItsFragment() {
        Activity activity = StartApp.launch(true);
        assertTrue(activity instanceof MainActivity);
        MainActivity main = (MainActivity) activity;
        assertEquals(1, MyApplication.getInstance().getPrefs().getInt(MyApplication.showDiscKey, 0));

        NavigationTabBar tabBar = main.findViewById(R.id.ntb_horizontal);
        ViewPager pager = main.viewPager;
        Class<?>[] expected = {MainFragment.class, SavedBaseFragment.class, MoreFragment.class};
        for (int i = expected.length - 1; i >= 0; i--) {
            tabBar.setModelIndex(i, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment shown = main.fragments.get(pager.getCurrentItem());
            assertTrue(expected[i].isInstance(shown));
            assertNotNull(shown.getView());
            assertTrue(shown.getView().isShown());
        }
    }

    @Test
    public void refusingConsentClosesTheApp() {
        Activity splash = StartApp.launch(false);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(0, MyApplication.getInstance().getPrefs().getInt(MyApplication.showDiscKey, 0));
    }
}
