/*
 * Checks that clicking a tab in CalvinTabs selects it, reports it to the TabListener and animates
 * the selector to it. The view gets a selector drawable and a 200 ms animation, then three
 * equal-weight children. A subclassed SelectorOffsetTarget records every offset the selector
 * receives before the main looper runs.
 */
package com.torlator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.torlator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalvinTabsTest {
    /**
     * Stays -1 until the listener reports a tab.
     */
    private int selected = -1;

    @Test
    public void aClickedTabIsSelectedToldAndTheSelectorSlidesToIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalvinTabs tabs = new CalvinTabs(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.selectorDrawable, "@drawable/gridcell_selected")
                .addAttribute(R.attr.animationDuration, "200").build());
        View[] children = new View[3];
        for (int i = 0; i < 3; i++) {
            children[i] = new View(activity);
            tabs.addView(children[i], new LinearLayout.LayoutParams(0, 50, 1));
        }
        // Called by hand because the view is built in code, so no inflater calls it.
        tabs.onFinishInflate();
        CalvinTabs.TabListener listener = (calvinTabs, index, tab) -> {
            assertSame(children[index], tab);
            selected = index;
        };
        tabs.setTabListener(listener);
        List<Float> offsets = new ArrayList<Float>();
        // Replaced before layout, so every offset from the first one is recorded and still passed
        // on to the normal target.
        tabs.selectorOffsetTarget = new CalvinTabs.SelectorOffsetTarget(tabs) {
            @Override
            public void setSelectorOffset(float offset) {
                offsets.add(offset);
                super.setSelectorOffset(offset);
            }
        };
        activity.setContentView(tabs);
        // Runs pending main-thread work such as layout; after that the first tab starts out
        // selected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(children[0].isSelected());

        children[2].performClick();
        assertEquals(2, selected);
        assertTrue(children[2].isSelected());
        assertFalse(children[0].isSelected());
        // 300 ms is longer than the 200 ms animation set above, so the animation has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        float x = children[2].getX();
        assertTrue(x > 0);
        // An offset strictly between 0 and x shows the selector passed through intermediate
        // positions rather than jumping; the last offset must equal x exactly.
        assertTrue(offsets.stream().anyMatch(offset -> offset > 0 && offset < x));
        assertEquals(x, offsets.get(offsets.size() - 1), 0);
    }
}
