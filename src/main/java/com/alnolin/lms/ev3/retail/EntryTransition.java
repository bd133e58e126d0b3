package com.alnolin.lms.ev3.retail;

import android.view.View;
import android.view.animation.Animation;

/** Run when entering a BaseActivity. */
class EntryTransition implements ScreenTransition 
{
    /**
     * Opens the gates, then slides the chrome in; it finishes when the menu animation ends.
     */
    final BaseActivity activity;
    
    boolean headerDone, footerDone, started;
    
    private ScreenTransition pendingTransition;
    
    // =====================================================
    // Methods for/from SuperClass/Interfaces
    // =====================================================
    
    EntryTransition(BaseActivity activity)
    {
        this.activity = activity;

        headerDone = false;
        footerDone = false;
        started = false;
    }
    
    /**
     * Picks the animation whose end completes this transition: the header slide when chrome is
     * shown, otherwise the bottom gate opening.
     */
    private boolean isMenuAnimation(Animation animation)
    {
        return (activity.shouldShowMenuButtons() && (animation == activity.slideInFromTop)) ||
               (!activity.shouldShowMenuButtons() && (animation == activity.gateBottomOpen));
    }
    
    public void start()
    {
        activity.setAnimationListeners(this);
        BaseActivity.startViewAnimation(activity.gateTopImage, activity.gateTopOpen);
        BaseActivity.startViewAnimation(activity.gateBottomImage, activity.gateBottomOpen);

        // Hide the dynamic layouts until the gates have opened.
        activity.closeButton.setVisibility(View.INVISIBLE);
        activity.menuButton.setVisibility(View.INVISIBLE);
        activity.mindstormsImage.setVisibility(View.INVISIBLE);
        if (null != activity.extraView)
        {
            activity.extraView.setVisibility(View.INVISIBLE);
        }
    }
    
    /** Queues a new transition to run once the current one is done. Returns false if one 
     *  is already queued. */
    public boolean queueTransition(ScreenTransition stage)
    {
        // Block other requests until this one is finished.
        boolean queued;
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
        if (animation == activity.gateTopOpen)
        {
            headerDone = true;
        }
        else if (animation == activity.gateBottomOpen)
        {
            footerDone = true;
        }
        else if (animation == activity.slideInFromBottom)
        {
            // Manually clear the active animation, which is this one.
            activity.activeTransition = null;
        }
        
        // started makes sure the slide-ins begin only once, after both gates have finished
        // opening.
        if (headerDone && footerDone && activity.shouldShowMenuButtons() && !started)
        {
            BaseActivity.startViewAnimation(activity.closeButton, activity.slideInFromTop);
            BaseActivity.startViewAnimation(activity.menuButton, activity.slideInFromTopAlt);
            BaseActivity.startViewAnimation(activity.extraView, activity.slideInFromBottom);
            BaseActivity.startViewAnimation(activity.mindstormsImage, activity.slideInFromBottom);
            started = true;
        }
        
        // A queued transition starts here before the chrome is made visible, so it runs its own
        // start first and then these views are set visible on top of it.
        if (isMenuAnimation(animation))
        {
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
            
            // Unhide the affected objects
            if (activity.shouldShowMenuButtons())
            {
                activity.closeButton.setVisibility(View.VISIBLE);
                activity.menuButton.setVisibility(View.VISIBLE);
                activity.mindstormsImage.setVisibility(View.VISIBLE);
                
                if (null != activity.extraView)
                {
                    activity.extraView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    public void onAnimationRepeat(Animation animation)
    {
    }
    
    public void onAnimationStart(Animation animation)
    {
        // Both gates become visible together when the top gate starts, not the bottom one.
        if (animation == activity.gateTopOpen)
        {
            activity.gateTopImage.setVisibility(View.VISIBLE);
            activity.gateBottomImage.setVisibility(View.VISIBLE);
        }
    }
}
