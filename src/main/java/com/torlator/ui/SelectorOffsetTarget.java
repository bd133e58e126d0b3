package com.torlator.ui;

/**
 * Receiver of the "selectorOffset" animation property for a CalvinTabs.
 */
public class SelectorOffsetTarget {
	final CalvinTabs tabs;

	protected SelectorOffsetTarget(CalvinTabs tabs) {
		this.tabs = tabs;
	}
}
