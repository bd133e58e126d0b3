package com.alnolin.lms.ev3.retail.models;

/**
 * An item shown in the model pager
 *
 */
interface ModelItem {
    /**
     * Returns 0 for CatalogModelItem and 1 for CustomModelItem; ModelPagerAdapter casts by this
     * value.
     */
    public abstract int getType();
}
