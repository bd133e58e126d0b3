/*
 * Keeps TrackerActivity's screen in step with swipes by way of its static currentTool index. When
 * the selected page differs from currentTool, the index is updated first, then the flipper, the
 * label, the buttons and the navigation.
 */
package com.alnolin.lms.ev3.retail.models;

import android.support.v4.view.ViewPager;

/**
 * Follows a swipe of the Tracker's tool pager: the flipper, the label, the buttons and the tool
 * navigation move to the selected tool. The prev/next buttons set currentTool before they move
 * the pager and step the flipper themselves, so their page changes are left alone here.
 */
class ToolPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	final TrackerActivity activity;

	ToolPageChangeListener(TrackerActivity trackerActivity) {
		this.activity = trackerActivity;
	}

	@Override
	public void onPageSelected(int position) {
		// An equal position means the prev or next button has already done the update, so nothing
		// is done twice.
		if (position != TrackerActivity.currentTool) {
			TrackerActivity.currentTool = position;
			activity.toolFlipper.setDisplayedChild(position);
			activity.toolLabel.setText(TrackerActivity.toolNames[position]);
			activity.enableButtons();
			activity.updateToolNavigation();
		}
	}
}
