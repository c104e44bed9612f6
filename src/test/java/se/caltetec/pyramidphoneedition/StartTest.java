/*
 * Checks a first start: one page, a hidden single-tab bar, a visible settings button and the
 * stored start URL loaded. A shadow records the web contents debugging switch, which must equal
 * BuildConfig.DEBUG.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends AppTestSupport {
    /** Records whether the app lets a computer inspect its web views. */
    @Implements(WebView.class)
    public static class ShadowDebuggedWebView extends ShadowWebView {
        /**
         * Boxed, so it stays null if the switch is never called, and then the final comparison
         * fails.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = ShadowDebuggedWebView.class)
    public void startsWithOnePageAndLoadsTheStoredStartUrl() {
        start("https://host.example/portal/");
        assertEquals(1, activity.pagerAdapter.getCount());
        assertEquals(1, activity.tabLayout.getTabCount());
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
        assertEquals("https://host.example/portal/", web(main.webView).getLastLoadedUrl());
        assertEquals(BuildConfig.DEBUG, ShadowDebuggedWebView.debugging);
    }
}
