/*
 * Drives a started MainActivity through its bottom bar and back button under Robolectric. It
 * checks which tab view fills the container, which bar child is selected and how many entries the
 * Flow history holds. The setup runs again before each test and looks up the container and bar
 * from the new activity, so every test begins on the first tab.
 */
package com.obreto.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.obreto.buy.view.MainTab1;
import com.obreto.buy.view.MainTab2;

import flow.Flow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ViewGroup container;
    private ViewGroup bottomBar;

    @Before
    public void start() {
        activity = App.start().get();
        container = activity.findViewById(R.id.container);
        bottomBar = activity.findViewById(R.id.tabmain_indicator_botton);
    }

    @Test
    public void startsOnTab1AndTheBottomBarSwitchesTabs() {
        assertTrue(container.getChildAt(0) instanceof MainTab1);
        assertEquals(Arrays.asList("精选", "专场", "原创"), App.texts(activity.findViewById(R.id.tabs)));
        // Four bar children, and the first is selected because MainTab1 is shown.
        assertEquals(4, bottomBar.getChildCount());
        assertTrue(bottomBar.getChildAt(0).isSelected());

        bottomBar.getChildAt(1).performClick();
        assertTrue(container.getChildAt(0) instanceof MainTab2);
        assertTrue(bottomBar.getChildAt(1).isSelected());

        // Back has to move the bar selection as well as swap the view, so both children's states
        // are checked.
        activity.onBackPressed();
        assertTrue(container.getChildAt(0) instanceof MainTab1);
        assertTrue(bottomBar.getChildAt(0).isSelected());
        assertFalse(bottomBar.getChildAt(1).isSelected());
    }

    @Test
    public void aTabAlreadyInHistoryPopsBackToItAndBackOnTheLastEntryLeaves() {
        bottomBar.getChildAt(1).performClick();
        bottomBar.getChildAt(2).performClick();
        // The start entry plus two newly opened tabs makes three entries.
        assertEquals(3, Flow.get(activity).getHistory().size());

        // Tab 0 is already the first history entry, so this click pops the two later entries
        // instead of pushing a fourth: 3 becomes 1.
        bottomBar.getChildAt(0).performClick();
        assertEquals(1, Flow.get(activity).getHistory().size());
        assertTrue(container.getChildAt(0) instanceof MainTab1);

        activity.onBackPressed();
        // With a single entry left, back finishes the activity instead of going to another tab.
        assertTrue(activity.isFinishing());
    }
}
