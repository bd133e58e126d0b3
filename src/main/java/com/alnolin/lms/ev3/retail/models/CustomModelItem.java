package com.alnolin.lms.ev3.retail.models;

/**
 * Represents user-constructed models that've
 * been saved to the local database.
 *
 */
class CustomModelItem implements ModelItem {

	int position;
	long id;
	final SelectModelActivity activity;

	CustomModelItem(SelectModelActivity selectModelActivity, int position, long id) {
		this.activity = selectModelActivity;
		this.position = position;
		this.id = id;
	}

	@Override
	public int getType() {
		// Type 1 tells ModelPagerAdapter to cast this item to CustomModelItem.
		return 1;
	}

}
