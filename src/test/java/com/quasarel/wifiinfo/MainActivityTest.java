/*
 * Checks that the main activity opens with exactly six tabs captioned Graph, Channels, Details,
 * Best channels, Speed and Internet, in that order, reading each caption from the tab view's
 * android.R.id.title.
 */
package com.quasarel.wifiinfo;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsSixTabs() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            TabHost tabHost = screen.activity.findViewById(R.id.tabHost);
            String[] captions = {"Graph", "Channels", "Details", "Best channels", "Speed", "Internet"};
            // The count is checked first, so the loop cannot run past the last tab.
            assertEquals(captions.length, tabHost.getTabWidget().getTabCount());
            for (int i = 0; i < captions.length; i++) {
                TextView title = tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
                assertEquals(captions[i], title.getText().toString());
            }
        }
    }
}
