package com.torlator.ui;

/**
 * Receives scroll start, position change and end events from an ObservableScrollView.
 */
public interface ScrollListener {
	/** Called when a scroll starts. */
	void onScrollStart();

	/** Called when the scroll position of the scroll view changes. */
	void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);

	/** Called when a scroll ends. */
	void onScrollEnd();
}
