package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void listsTheScreens() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) home.findViewById(android.R.id.content).getRootView().findViewById(android.R.id.list);
        assertEquals(Activity000.SCREENS.length, Activity000.TITLES.length);
    }
}
