/*
 * When run, picks one of three actions at random and triggers it on the Everstorm activity. A weak
 * reference lets the activity be collected while this runnable is still queued.
 */
package com.alnolin.lms.ev3.retail.models;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Randomly triggers one of three actions in the Everstorm activity.
 *
 */
class RandomActionRunnable implements Runnable {
    private WeakReference<EverstormActivity> activityRef;

    public RandomActionRunnable(EverstormActivity activity) {
        activityRef = new WeakReference<EverstormActivity>(activity);
    }

    @Override
    public void run() {
        EverstormActivity activity = activityRef.get();
        if (activity != null) {
            Random randomGenerator = new Random();
            // nextInt(3) returns 0, 1 or 2 with equal chance, which map to actions 11, 12 and 13.
            int myRandomAction = randomGenerator.nextInt(3);

            switch (myRandomAction) {
                case 0:
                    activity.triggerAction(11);
                    break;
                case 1:
                    activity.triggerAction(12);
                    break;
                case 2:
                    activity.triggerAction(13);
                    break;
            }
        }
    }
}
