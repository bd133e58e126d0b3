package com.alnolin.lms.ev3.retail;

import android.view.animation.Animation;

/** Run when on a BaseActivity Screen Transition. */
interface ScreenTransition extends Animation.AnimationListener
{   
    /** Queues a new transition to run once the current one is done. Returns false if one 
     *  is already queued. */
    boolean queueTransition(ScreenTransition transition);

    /**
     * Takes over the Activity's animation listeners and begins the first animations.
     */
    void start();
    
}
