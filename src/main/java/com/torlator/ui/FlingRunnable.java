package com.torlator.ui;

import android.view.View;
import android.widget.Scroller;

import java.lang.ref.WeakReference;

/**
 * A runnable for use in fling-esque implementations.
 *
 */
public class FlingRunnable implements Runnable {

    /**
     * Callback interface to report the scrolling values and boolean response
     * @see FlingRunnable#run()
     */
    public interface FlingTarget {

        /**
         * Helpful for if the caller wants to do something (such as setting
         * the velocity of an Animation) with the values before the scrolling
         * occurs.  Gets called on {@link FlingRunnable#start(int, int)}.
         *
         * @param finishX the final X value
         * @param finishY the final Y value
         * @param duration the full duration of the scroll till the stopping
         * location
         */
        void reportStartingFlingValues(FlingRunnable flingRunnable, int finishX, int finishY, int duration);
        /**
         * Determines whether or not it's appropriate to keep scrolling
         *
         * @return false to stop scrolling
         */
        boolean shouldFling(FlingRunnable flingRunnable);

        /**
         * Does the actual scrolling
         *
         * @param flingX the current x to scroll
         * @param flingY the current y to scroll
         */
        void scrollBy(int flingX, int flingY);

        /**
         * Called from {@link FlingRunnable#endFling()}, which runs after the
         * scrolling finishes.
         */
        void onFlingEnd(FlingRunnable flingRunnable);
    }

    private final Scroller mScroller;
    private int mLastFlingX;
    private int mLastFlingY;
    /**
     * Weak references let the view and target be collected while a fling is still posted; every
     * step checks them for null first.
     */
    private WeakReference<View> mView;
    private WeakReference<FlingTarget> mFlingView;
    private int mInitialVelocityX;
    private int mInitialVelocityY;

    /**
     * Designated Constructor.  Sets the mView to flingView (though in general,
     * that won't be the case).
     *
     * @param flingView is a FlingTarget implementation and a View implmentation
     */
    public FlingRunnable(FlingTarget flingView) {
        // flingView must also be a View, or this cast throws ClassCastException.
        this(flingView, (View)flingView);
    }

    /**
     * @param flingTarget the FlingTarget to perform the actual scrolling
     * @param view carries out the scrolling actions
     */
    public FlingRunnable(FlingTarget flingTarget, View view) {
        if (flingTarget == null) {
            throw new NullPointerException("flingView can't be null");
        }
        mView = new WeakReference(view);
        mFlingView = new WeakReference(flingTarget);
        // A null view throws here, because only the target is null-checked.
        mScroller = new Scroller(view.getContext());
    }

    public void start(int initialXVelocity, int initialYVelocity) {
        mInitialVelocityX = initialXVelocity;
        mInitialVelocityY = initialYVelocity;
        View view = mView.get();
        if (view != null) {
            // Start from the far end when flinging in the negative direction
            final int initialX = initialXVelocity < 0 ? Integer.MAX_VALUE : 0;
            final int initialY = initialYVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingX = initialX;
            mLastFlingY = initialY;

            mScroller.fling(initialX, initialY, initialXVelocity, initialYVelocity,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);

            FlingTarget flingTarget = mFlingView.get();
            if (flingTarget != null) {
                flingTarget.reportStartingFlingValues(this, mScroller.getFinalX(), mScroller.getFinalY(), mScroller.getDuration());
            }

            // The first frame runs on the view's message queue. Each frame reposts itself until
            // the scroller reports no more movement.
            view.post(this);
        }
    }

    public void endFling() {
        View view = mView.get();
        // If either the view or the target has been collected, no callbacks are removed and
        // onFlingEnd is not called.
        if (view != null) {
            FlingTarget flingTarget = mFlingView.get();

            if (flingTarget != null) {

                // Pending posts are removed before onFlingEnd, so a run queued earlier cannot
                // scroll after the target has been told the fling ended.
                view.removeCallbacks(this);
                flingTarget.onFlingEnd(this);
            }
        }
    }

    @Override
    public void run() {
        View view = mView.get();

        if (view != null) {
            FlingTarget flingTarget = mFlingView.get();
            // If shouldFling returns false, this frame does nothing and nothing is reposted, so
            // the fling stops without calling onFlingEnd.
            if ((flingTarget != null) && (flingTarget.shouldFling(this))) {
                final Scroller scroller = mScroller;
                // computeScrollOffset advances the scroller to the current time and returns false
                // once the fling has finished.
                boolean more = scroller.computeScrollOffset();
                final int newX = scroller.getCurrX();
                final int newY = scroller.getCurrY();
                // The delta is last minus current, so scrollBy gets the opposite sign of the
                // scroller's travel. A scroller moving from 0 to 40 reports -40.
                final int scrollXBy = mLastFlingX - newX;
                final int scrollYBy = mLastFlingY - newY;

                flingTarget.scrollBy(scrollXBy, scrollYBy);

                if (more) {
                    view.invalidate();
                    // The last position is stored only while more frames follow, because the next
                    // delta is measured from it.
                    mLastFlingX = newX;
                    mLastFlingY = newY;

                    view.post(this);
                } else {
                    endFling();
                }
            }
        }
    }

    public int getInitialVelocityX() {
        return mInitialVelocityX;
    }

    public int getInitialVeloctyY() {
        return mInitialVelocityY;
    }
}
