/*
 * Holds one catalog entry for the model pager: a preview image resource, a title and an activity
 * class. ModelPagerAdapter checks whether that class is CustomControlActivity.
 */
package com.alnolin.lms.ev3.retail.models;

import android.app.Activity;

/**
 * Represents the predefined models from the catalog
 *
 */
class CatalogModelItem implements ModelItem {

	int imageRes;
	String title;
	Class<? extends Activity> activityClass;
	final SelectModelActivity activity;

	CatalogModelItem(SelectModelActivity selectModelActivity, int imageRes, String title,
			Class<? extends Activity> activityClass) {
		this.activity = selectModelActivity;
		this.imageRes = imageRes;
		this.title = title;
		this.activityClass = activityClass;
	}

	@Override
	public int getType() {
		// Type 0 tells ModelPagerAdapter to cast this item to CatalogModelItem.
		return 0;
	}

}
