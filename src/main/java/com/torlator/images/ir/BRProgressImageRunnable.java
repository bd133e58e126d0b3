/*
 * Shows and hides a weakly held progress view during a BRImageRunnable load by overriding onEvent.
 */
package com.torlator.images.ir;

import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BRProgressImageRunnable extends BRImageRunnable {
    
    private WeakReference<View> mProgressRef;

    public BRProgressImageRunnable(ImageView imageView, View progress) {
        super(imageView, 0, true);
        mProgressRef = new WeakReference<View>(progress);
    }

    @Override
    protected void onEvent(final int eventCode) {
        View progeress = mProgressRef.get();
        if (progeress != null) {
            // CLEARED wins when bits are combined. The 0x100000 mask equals
            // EVENT_FLAG_IMAGE_WILL_DOWNLOAD, so a download shows the progress view and a later
            // SET hides it.
            if ((eventCode & BRImageRunnable.EVENT_FLAG_IMAGE_CLEARED) != 0) {
                progeress.setVisibility(View.GONE);
            } else if ((eventCode & BRImageRunnable.FLAG_DONT_RESIZE_BITMAP) != 0) {
                progeress.setVisibility(View.VISIBLE);
            } else if ((eventCode & EVENT_FLAG_IMAGE_SET) != 0) {
                progeress.setVisibility(View.GONE);
            }
        }
    }
    
    

}
