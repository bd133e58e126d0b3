/*
 * Whatever broadcast arrives, starts ImageDownloadService with the vacuum extra set to true. The
 * received intent's own contents are never read.
 */
package com.torlator.images;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torlator.tools.Log;

public class ImageCacheVacuumReceiver extends BroadcastReceiver {
    private static final String TAG = "ImageCacheVacuumReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");

        // Any exception from building the intent or starting the service is caught and logged, so
        // the receiver does not throw.
        try {

            // ask the download service to vacuum its cache
            final Intent vacuumIntent = new Intent(context, ImageDownloadService.class);
            vacuumIntent.putExtra(ImageDownloadService.EXTRA_CMD_VACUUM, Boolean.TRUE);
            context.startService(vacuumIntent);

        } catch (final Exception e) {
            Log.w(TAG, "got vacuum alarm, but failed to read it", e);
        }
    }

}
