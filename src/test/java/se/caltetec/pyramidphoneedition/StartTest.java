package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTestSupport {
    @Test
    public void startsWithOnePageAndLoadsTheStoredStartUrl() {
        start("https://host.example/portal/");
        assertEquals(1, activity.pagerAdapter.getCount());
        assertEquals(1, activity.tabLayout.getTabCount());
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
        assertEquals("https://host.example/portal/", web(main.webView).getLastLoadedUrl());
    }
}
