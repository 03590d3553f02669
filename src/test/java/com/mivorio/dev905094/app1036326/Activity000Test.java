/*
 * Checks that the home screen lists one row per Activity000.SCREENS entry, and that tapping the
 * third row, labelled with Audio596288's title, starts Audio596288.
 */
package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void listsTheScreensAndOpensTheTappedOne() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        // The list is taken as the content view's first child, so the layout must keep the
        // ListView there.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Activity000.SCREENS.length, list.getCount());
        assertEquals(home.getString(R.string.Audio596288_activity_title), list.getItemAtPosition(2));
        list.performItemClick(null, 2, 2);
        assertEquals(Audio596288.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
