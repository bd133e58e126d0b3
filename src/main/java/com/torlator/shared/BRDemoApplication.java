/*
 * Creates one DecodedBitmapCache the first time getBitmapCache is called and returns that same
 * instance on every later call.
 */
package com.torlator.shared;

import android.app.Application;

import com.torlator.images.DecodedBitmapCache;

public class BRDemoApplication extends Application {
    private DecodedBitmapCache mBitmapCache = null;

    public DecodedBitmapCache getBitmapCache() {
        if (mBitmapCache == null) {
            mBitmapCache = new DecodedBitmapCache(4);
        }
        return mBitmapCache;
    }

}
