package com.torlator.ui;

import android.view.View;

/**
 * Notified after a tab becomes selected, with its index among real tabs.
 */
public interface TabListener {
	void onTabSelected(CalvinTabs tabs, int index, View tab);
}
