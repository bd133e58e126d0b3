/*
 * Builds one fragment per entry in the owning fragment's pages list, reading that list live for
 * count and content, so the pages must exist before the pager asks.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

class CustomControlPagerAdapter extends FragmentStatePagerAdapter {
    final CustomControlPagerFragment owner;

    public CustomControlPagerAdapter(CustomControlPagerFragment owner, FragmentManager fm) {
        super(fm);
        this.owner = owner;

    }

    @Override
    public int getItemPosition(Object object) {
        // Always recreate pages when the data set changes
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call makes a fresh fragment from newAddInstance for that page's control id.
        PageItem item = owner.pages.get(position);
        return CustomControlFragment.newAddInstance(item.pageId);
    }

    @Override
    public int getCount() {
        return owner.pages.size();
    }
}
