/*
 * Shows every custom control type as one page of a swipeable pager, with prev and next buttons.
 * onCreate fills the pages list from pageOrder, and onCreateView later hands this fragment to the
 * adapter, which reads that list directly, so the list must be filled first. Button clicks and
 * swipes both end in updateNavButtons, which hides prev on the first page and next on the last.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolin.lms.ev3.retail.custom.widget.CustomControlWidgetObject;
import com.alnolin.mindstorms.robotcommander.R;

import java.util.ArrayList;

public class CustomControlPagerFragment extends Fragment {

    View prevButton;
    ViewPager pager;
    /**
     * Read by the adapter through its owner field; filled only by buildPages.
     */
    ArrayList<PageItem> pages = new ArrayList<PageItem>();

    private View rootView;
    private View nextButton;
    private CustomControlPagerAdapter pagerAdapter;

    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons: any view other than prev moves forward one page.
            int diff = (v == prevButton) ? -1 : +1;
            pager.setCurrentItem(pager.getCurrentItem() + diff, true);
            updateNavButtons();
        }
    };

    /**
     * Swipes change the page without a click, so this keeps the buttons matching the current page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateNavButtons();
        }
    };

    /**
     * Order in which the custom controls are shown in the pager.
     */
    private static final int[] pageOrder = {
            CustomControlWidgetObject.CONTROL_JOYSTICK,
            CustomControlWidgetObject.CONTROL_HORIZ_SLIDER,
            CustomControlWidgetObject.CONTROL_VERT_SLIDER,
            CustomControlWidgetObject.CONTROL_BUTTON,
            CustomControlWidgetObject.CONTROL_LEFT_RIGHT_TILT,
            CustomControlWidgetObject.CONTROL_BACK_FORWARD_TILT,
            CustomControlWidgetObject.CONTROL_TWO_AXIS_TILT,
            CustomControlWidgetObject.CONTROL_TOGGLE_SWITCH,
            CustomControlWidgetObject.CONTROL_TOUCH_SENSOR,
            CustomControlWidgetObject.CONTROL_IR_SENSOR,
            CustomControlWidgetObject.CONTROL_COLOR_SENSOR,
    };

    public CustomControlPagerFragment() {
    }

    /**
     * Appends one item per pageOrder entry, in that order, without clearing, so the single call in
     * onCreate yields eleven pages.
     */
    private void buildPages() {
        for (int i = 0; i < pageOrder.length; i++) {
            PageItem item = new PageItem();
            item.pageId = pageOrder[i];
            pages.add(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_pick_custom_control, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // The child fragment manager keeps the page fragments nested under this fragment.
        pagerAdapter = new CustomControlPagerAdapter(this, getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageChangeListener);

        prevButton = rootView.findViewById(R.id.btn_prev);
        nextButton = rootView.findViewById(R.id.btn_next);

        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // Sets the buttons for the first page shown; it must run after both buttons are looked up.
        updateNavButtons();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPages();
    }

    /**
     * Needs pager and both buttons, so it only works after onCreateView. With eleven pages, item 0
     * hides prev and item 10 hides next; with an empty list both are hidden, since 0 >= -1.
     */
    protected void updateNavButtons() {
        // Update visibility of prev button
        if (pager.getCurrentItem() == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        // Update visibility of next button
        if (pager.getCurrentItem() >= pages.size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    public static Fragment newInstance() {
        CustomControlPagerFragment fragment = new CustomControlPagerFragment();
        return fragment;
    }

}
