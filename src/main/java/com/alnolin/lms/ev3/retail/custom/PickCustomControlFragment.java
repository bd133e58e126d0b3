/*
 * Shows a swipeable picker with one page for each control type, and each page holds a fragment
 * that adds a control of that type. onCreate builds the page list from sControlTypes. onCreateView
 * then connects the ViewPager, its adapter and the prev/next buttons. A page change from a swipe
 * or from a button goes through updateButtonViz, which hides prev on the first page and next on
 * the last. The adapter count, the fragment factory and the button check all read mPages, so it
 * must be filled before the view is created.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolin.lms.ev3.retail.custom.widget.CustomControlWidgetObject;
import com.alnolin.mindstorms.robotcommander.R;

import java.util.ArrayList;

public class PickCustomControlFragment extends Fragment {
	private View mRoot;
	private View mBtnPrev, mBtnNext;
	private ViewPager mViewPager;
	private WidgetPageAdapter mPageAdapter;
	/**
	 * Filled only by initPages; its size is the page count used by both the adapter and
	 * updateButtonViz.
	 */
	private ArrayList<WidgetPage> mPages = new ArrayList<WidgetPage>();

	// control types offered by the picker, in page order
	private static final int[] sControlTypes = {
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

	public static Fragment newInstance() {
		return new PickCustomControlFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before onCreateView, so getCount already sees every page when the adapter is
		// attached.
		initPages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.activity_pick_custom_control, container, false);

		mViewPager = (ViewPager) mRoot.findViewById(R.id.view_pager);
		// The child fragment manager makes the page fragments belong to this fragment rather than
		// to the activity.
		mPageAdapter = new WidgetPageAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);

		mBtnPrev = mRoot.findViewById(R.id.btn_prev);
		mBtnNext = mRoot.findViewById(R.id.btn_next);
		mBtnPrev.setOnClickListener(mOnClickPrevNext);
		mBtnNext.setOnClickListener(mOnClickPrevNext);

		// Sets the first visibility state; at item 0 the prev button starts hidden.
		updateButtonViz();

		return mRoot;
	}

	private void initPages() {
		// With the eleven listed types this gives pages 0 to 10, in the same order as the array.
		for (int i=0; i<sControlTypes.length; ++i) {
			WidgetPage page = new WidgetPage();
			page.controlType = sControlTypes[i];
			mPages.add(page);
		}
	}
	
	/**
	 * Each call builds a new add-mode fragment for that page's control type; nothing is cached
	 * here.
	 */
	private Fragment getFragment(int pos) {
		WidgetPage page = mPages.get(pos);

		Fragment frag = CustomControlFragment.newAddInstance(page.controlType);

		return frag;
	}

	private View.OnClickListener mOnClickPrevNext = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view other than mBtnPrev counts as next; the buttons are hidden at the ends, so
			// the target stays between the first and last page.
			int increment = (v == mBtnPrev ? -1 : 1);
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + increment, true);
			// Updates visibility at once; onPageSelected also fires for the change and repeats the
			// same check, which gives the same result.
			updateButtonViz();
		}
	};

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			updateButtonViz();
		}
	};

	/**
	 * Example with 11 pages: item 0 hides prev; item 10 meets 10 >= 10 and hides next; items 1 to
	 * 9 show both.
	 */
	protected void updateButtonViz() {
		if (mViewPager.getCurrentItem() == 0) {
			mBtnPrev.setVisibility(View.INVISIBLE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (mViewPager.getCurrentItem() >= mPages.size()-1) {
			mBtnNext.setVisibility(View.INVISIBLE);
		} else {
			mBtnNext.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds page fragments on demand through getItem, and the state adapter may destroy
	 * off-screen page fragments while keeping their saved state.
	 */
	private class WidgetPageAdapter extends FragmentStatePagerAdapter {
		public WidgetPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return getFragment(position);
		}

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// prevent stale pages from being cached if item positions change
			return POSITION_NONE;
		}
	}

	/**
	 * Holds only a control type; there is one for each entry of sControlTypes, in the same order.
	 */
	private static class WidgetPage {
		int controlType;
	}
}
