package com.alnolin.lms.ev3.retail;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;

import com.alnolin.lms.ev3.retail.models.SelectModelActivity;

/** Run when exiting a BaseActivity. */
class ExitTransition implements ScreenTransition
{
    /**
     * Runs the exit animation, then starts the next Activity and/or finishes this one once the top
     * gate has closed.
     */
    final BaseActivity activity;
    private boolean gatesStarted;
    private Intent intent;
    private boolean finishAfter;

    /**
     * The gates close only after all three slide-out groups have finished.
     */
    boolean headerDone, alternateDone, footerDone;

    private ScreenTransition pendingTransition;

    // =====================================================
    // Methods for/from SuperClass/Interfaces
    // =====================================================

    public ExitTransition(BaseActivity activity, Intent intent, boolean finishAfter)
    {
        this.activity = activity;
        alternateDone = false;
        headerDone = false;
        footerDone = false;
        gatesStarted = false;
        this.intent = intent;
        this.finishAfter = finishAfter;
    }

    public void start()
    {
        // Takes over every animation listener from whichever transition last held them.
        activity.setAnimationListeners(this);

        // Animate out and hide the visible views, or close the gates directly
        // when the menu buttons are not shown.
        if (activity.shouldShowMenuButtons())
        {
            BaseActivity.startViewAnimation(activity.closeButton, activity.slideOutUp);
            BaseActivity.startViewAnimation(activity.menuButton, activity.slideOutUpAlt);
            BaseActivity.startViewAnimation(activity.mindstormsImage, activity.slideOutToBottom);
            BaseActivity.startViewAnimation(activity.extraView, activity.slideOutToBottom);
        }
        else
        {
            // Without menu chrome there is nothing to slide out, so the three flags are preset and
            // the gates close at once; gatesStarted stops onAnimationEnd from starting them again.
            headerDone = true;
            alternateDone = true;
            footerDone = true;
            BaseActivity.startViewAnimation(activity.gateTopImage, activity.gateTopClose);
            BaseActivity.startViewAnimation(activity.gateBottomImage, activity.gateBottomClose);
            gatesStarted = true;
        }
    }

    /** Queues a transition to run once this one is done. Returns false if one is already queued. */
    public boolean queueTransition(ScreenTransition stage)
    {
        // Block other requests until this one is finished.
        boolean queued;
        // Holds at most one transition; any later request is rejected.
        if (pendingTransition == null)
        {
            pendingTransition = stage;
            queued = true;
        }
        else
        {
            queued = false;
        }
        return queued;
    }

    public void onAnimationEnd(Animation animation)
    {
        if (animation == activity.slideOutUp)
        {
            headerDone = true;
        }
        else if (animation == activity.slideOutUpAlt)
        {
            alternateDone = true;
        }
        else if (animation == activity.slideOutToBottom)
        {
            footerDone = true;
        }

        // gatesStarted makes sure the close runs only once, even though slideOutToBottom can end
        // once for each view that uses it.
        if (headerDone && alternateDone && footerDone && (false == gatesStarted))
        {
            // Unhide the gates and begin animation.
            BaseActivity.startViewAnimation(activity.gateTopImage, activity.gateTopClose);
            BaseActivity.startViewAnimation(activity.gateBottomImage, activity.gateBottomClose);
            gatesStarted = true;
        }

        // If gate top animation has finished, we can proceed.
        if (animation == activity.gateTopClose)
        {
            if (null != intent)
            {
                activity.startActivityForResult(intent, 1);
                activity.overridePendingTransition(0, 0);
            }

            if (finishAfter)
            {
                // Result 2 tells the calling Activity's onActivityResult to play its entry
                // transition.
                activity.setResult(2);
                activity.finish();

                // Disable the activity animation, except when leaving SelectModelActivity.
                if (!(activity instanceof SelectModelActivity))
                {
                    activity.overridePendingTransition(0, 0);
                }
            }

            // Allow the next screen to function.
            activity.activeTransition = null;

            // A new transition has been queued during the duration of this one.
            // Start it now.
            if (pendingTransition != null)
            {
                // Block other requests until this one is finished.
                activity.activeTransition = pendingTransition;

                pendingTransition = null;
                activity.activeTransition.start();
            }
        }
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
        // Views are made visible when the header starts, and the gates are hidden until they start
        // closing.
        if (animation == activity.slideOutUp)
        {
            activity.closeButton.setVisibility(View.VISIBLE);
            activity.menuButton.setVisibility(View.VISIBLE);
            activity.mindstormsImage.setVisibility(View.VISIBLE);
            if (null != activity.extraView)
            {
                activity.extraView.setVisibility(View.VISIBLE);
            }

            // Hide the Gates
            activity.gateTopImage.setVisibility(View.INVISIBLE);
            activity.gateBottomImage.setVisibility(View.INVISIBLE);
        }
    }
}
