/*
 * Drives the app's launch through StartApp.launch, whose boolean answers the privacy consent, and
 * checks what follows. Accepting must reach MainActivity and record the consent under
 * MyApplication.showDiscKey as 1. Refusing must finish the first screen, start nothing and leave
 * that preference at 0. The tab test selects pages through the NavigationTabBar and matches the
 * ViewPager position with the fragment held at that index of main.fragments. The banner test fills
 * an AppServer with three links and reads back the intent each banner tap starts.
 */
package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solvavio.fragment.MainFragment;
import com.solvavio.fragment.MoreFragment;
import com.solvavio.fragment.SavedBaseFragment;
import com.widget.imageslides.ImageSlideshow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import appserver.AppServer;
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
        // 1 is the stored consent mark; 0 is the default passed to getInt, which is what
        // refusingConsentClosesTheApp expects when nothing was stored.
        assertEquals(1, MyApplication.getInstance().getPrefs().getInt(MyApplication.showDiscKey, 0));

        NavigationTabBar tabBar = main.findViewById(R.id.ntb_horizontal);
        ViewPager pager = main.viewPager;
        Class<?>[] expected = {MainFragment.class, SavedBaseFragment.class, MoreFragment.class};
        // Indices run 2, 1, 0 against expected, so each selected tab is checked against the
        // fragment class at the same position, and the loop ends back on the first tab.
        for (int i = expected.length - 1; i >= 0; i--) {
            tabBar.setModelIndex(i, true);
            // The tab selection's work is posted to the main looper, so it is idled before the
            // pager position is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // The fragment is looked up by the pager's current item, not by i, so this also checks
            // that main.fragments is in tab order.
            Fragment shown = main.fragments.get(pager.getCurrentItem());
            assertTrue(expected[i].isInstance(shown));
            assertNotNull(shown.getView());
            // isShown needs the view and all its ancestors to be visible and attached, so this
            // fails for a fragment whose view exists but is not on screen.
            assertTrue(shown.getView().isShown());
        }
    }

    /** The Tools tab's banners come from the server; each shows its picture and its tap opens what its link names. */
    @Test
    public void bannersShowAndOpenAHelpPageTheMarketOrANamedScreen() {
        // The server is stopped in finally so a failed assertion does not leave it running for
        // later tests.
        AppServer server = AppServer.start();
        try {
            // Three link kinds, one per banner: a web page, a market URI, and an openActivity:
            // prefix followed by a screen's class name.
            server.addBanner("http://help.example/audiocut/help_vip.jsp");
            server.addBanner("market://details?id=com.example.player");
            server.addBanner("openActivity:" + MaterialsActivity.class.getName());
            MainActivity main = (MainActivity) StartApp.launch(true);
            ImageSlideshow banners = main.fragments.get(0).getView().findViewById(R.id.banner_slideshow);
            // The slideshow becomes visible only once the banners are loaded, so the test polls
            // instead of checking at once.
            PayTest.waitFor(() -> banners.getVisibility() == View.VISIBLE);
            // The slideshow's first child is taken to be its inner ViewPager; a count of 3 matches
            // the three banners added above.
            ViewPager pages = (ViewPager) banners.getChildAt(0);
            assertEquals(3, pages.getAdapter().getCount());
            pages.setCurrentItem(1, false); // the pages on either side are made too
            // All three page views must exist and each ImageView must hold a drawable, meaning
            // every banner picture has loaded.
            PayTest.waitFor(() -> pages.getChildCount() == 3
                    && ((ImageView) pages.getChildAt(0)).getDrawable() != null
                    && ((ImageView) pages.getChildAt(1)).getDrawable() != null
                    && ((ImageView) pages.getChildAt(2)).getDrawable() != null);

            // Each intent is keyed by its component class when it names one, else by its action,
            // so the help page and the named screen are keyed by class and the market link by
            // ACTION_VIEW.
            Map<String, Intent> opened = new HashMap<>();
            for (int i = 0; i < 3; i++) {
                pages.getChildAt(i).performClick();
                Intent intent = shadowOf(main).getNextStartedActivity();
                opened.put(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction(), intent);
            }
            // The web link opens HelpItemsActivity with the URL in the url extra, extended by a
            // query string that must carry sign=; the URL itself is the failure message.
            String help = opened.get(HelpItemsActivity.class.getName()).getStringExtra("url");
            assertTrue(help, help.startsWith("http://help.example/audiocut/help_vip.jsp?") && help.contains("sign="));
            assertEquals(Uri.parse("market://details?id=com.example.player"), opened.get(Intent.ACTION_VIEW).getData());
            assertTrue(opened.containsKey(MaterialsActivity.class.getName()));
        } finally {
            AppServer.stop();
        }
    }

    @Test
    public void refusingConsentClosesTheApp() {
        // launch(false) answers the consent with a refusal: the splash must be finishing, must
        // have started no activity, and must have stored nothing under the consent key.
        Activity splash = StartApp.launch(false);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(0, MyApplication.getInstance().getPrefs().getInt(MyApplication.showDiscKey, 0));
    }
}
