package com.torlator.ui;

import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.ref.WeakReference;

public class ScrollRunnable implements Runnable {

	public static interface ScrollTarget {

		void reportInitialScrollValues(ScrollRunnable scrollRunnable,
				int finishX, int finishY, int duration);

		boolean shouldScroll(ScrollRunnable scrollRunnable);

		void scrollBy(int flingX, int flingY);

		void onScrollEnd(ScrollRunnable scrollRunnable);

	}

	private static final int DEFAULT_SCROLL_DURATION = 800;
	private int mLastScrollX;
	private int mLastScrollY;
	private WeakReference<View> mView;
	private WeakReference<ScrollTarget> mScrollView;
	private int mStartScrollX;
	private int mStartScrollY;
	private int mScrollRunnableInterval = 0;

	private Scroller mScroller;

	// could, in theory, just take a scroller and extract the view from it
	// (assuming the scroller holds a weak reference). But at least this
	// implementation keeps the methods together.
	public ScrollRunnable(ScrollTarget scrollTarget, View view, boolean fling) {
		if (scrollTarget == null) {
			throw new NullPointerException("scrollTarget can't be null");
		}

		mView = new WeakReference<View>(view);
		mScrollView = new WeakReference<ScrollTarget>(scrollTarget);
		mScroller = new Scroller(view.getContext());
	}

	/**
	 * For the most part, the ScrollTarget should also be the View passed into
	 * the scroller.
	 * 
	 * @param scrollView
	 *            a ScrollTarget that is also a View
	 */
	public ScrollRunnable(ScrollTarget scrollView) {
		this(scrollView, (View) scrollView);
	}

	public ScrollRunnable(ScrollTarget scrollTarget, View view) {
		this(scrollTarget, view, true);
	}

	/**
	 * Add additional wait time for each runnable.  This results in the scroll 
	 * being a bit slower.
	 * @param intervalMs Time in ms to wait between executions of the run method
	 */
	public void setScrollRunnableInterval(int intervalMs) {
		mScrollRunnableInterval = intervalMs;
	}
	
	public void startScrollBy(int startScrollX, int startScrollY) {
		startScrollBy(startScrollX, startScrollY, DEFAULT_SCROLL_DURATION);
	}

	public void startScrollBy(int startScrollX, int startScrollY, int duration) {
		mStartScrollX = startScrollX;
		mStartScrollY = startScrollY;

		View view = mView.get();

		if (view != null) {
			// The scroll starts at origin 0,0, so the last position is reset to zero to
			// stay relative to this start.
			mLastScrollX = 0;
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, startScrollX, startScrollY, duration);

			ScrollTarget scrollTarget = mScrollView.get();

			if (scrollTarget != null) {

				scrollTarget.reportInitialScrollValues(this,
						mScroller.getFinalX(), mScroller.getFinalY(),
						mScroller.getDuration());
			}

			// Start the runnable
			view.post(this);
		}
	}

	public void endScroll() {
		View view = mView.get();

		if (view != null) {
			ScrollTarget scrollTarget = mScrollView.get();

			if (scrollTarget != null) {

				view.removeCallbacks(this);
				scrollTarget.onScrollEnd(this);
			}
		}
	}

	@Override
	public void run() {

		View view = mView.get();

		if (view != null) {
			ScrollTarget scrollTarget = mScrollView.get();

			// A false from shouldScroll stops the loop without calling onScrollEnd.
			if ((scrollTarget != null) && (scrollTarget.shouldScroll(this))) {
				final Scroller scroller = mScroller;
				boolean more = scroller.computeScrollOffset();
				final int newX = scroller.getCurrX();
				final int newY = scroller.getCurrY();
				// As in the fling runner, the delta is last minus current, so scrollBy receives
				// the negated scroller movement.
				final int scrollXBy = mLastScrollX - newX;
				final int scrollYBy = mLastScrollY - newY;

				scrollTarget.scrollBy(scrollXBy, scrollYBy);

				if (more) {
					view.invalidate();
					mLastScrollX = newX;
					mLastScrollY = newY;
					
					// An interval of zero reposts at once; any other value delays each frame by
					// that many milliseconds and slows the scroll.
					if (mScrollRunnableInterval == 0) {
						view.post(this);
					} else {
						view.postDelayed(this, mScrollRunnableInterval);
					}
				} else {
					endScroll();
				}
			}
		}
	}

	public boolean isToLeft() {
		return mStartScrollX < 0;
	}

	public boolean isUpwards() {
		return mStartScrollY < 0;
	}

	public void setInterpolator(Interpolator interpolator) {
		// This replaces the scroller, so any scroll in progress is dropped. The view must still
		// exist or this throws.
		mScroller = new Scroller(mView.get().getContext(), interpolator);
	}

}
