/*
 * Sets an ImageManager result on a weakly held ImageView, or a fallback resource on failure. On
 * Honeycomb and later it offers the view's previous bitmap, kept in the br_tag_recycle tag, as
 * inBitmap so decoding can reuse that memory.
 */
package com.torlator.images.ir;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import com.torlator.images.ImageManager;
import com.torlator.R;
import com.torlator.tools.Log;

import java.lang.ref.WeakReference;

@Deprecated
public class SimpleImageViewIR extends ImageManager.ImageRunnable {
	
	private static final String TAG = "SimpleImageViewIR";

    protected WeakReference<ImageView> mImageViewRef;
	/**
	 * 0 means no fallback; the one-argument constructor also passes flags 0.
	 */
	protected int mFallbackResourceId = 0;

	public SimpleImageViewIR(ImageView imageView, int flags) {
		super(flags);
		mImageViewRef = new WeakReference<ImageView>(imageView);
	}
	
	public SimpleImageViewIR(ImageView imageView, int fallbackResourceId, int flags) {
		super(flags);
		mFallbackResourceId = fallbackResourceId;
		mImageViewRef = new WeakReference<ImageView>(imageView);
	}
	
	public SimpleImageViewIR(ImageView imageView) {
		this(imageView, 0);
	}


	@SuppressLint("NewApi")
	@Override
	public void run() {
		ImageView imageView = mImageViewRef.get();
		if (imageView != null) {
            if (failed() && mFallbackResourceId != 0) {
				imageView.setImageResource(mFallbackResourceId);
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					imageView.setImageBitmap(getBitmap(imageView.getContext()));
		        } else {
		        	// reuse the previously displayed bitmap's memory when possible
		        	Bitmap recycle = (Bitmap)imageView.getTag(R.id.br_tag_recycle);
		        	BitmapFactory.Options opts = new BitmapFactory.Options();
		        	opts.inBitmap = recycle;
		        	// A sample size of 1 keeps the decode at full size.
		        	opts.inSampleSize = 1;
		        	Bitmap bm = getBitmap(imageView.getContext(), opts);
		            imageView.setImageBitmap(bm);
		            // Saved so the next run on this view can offer it for reuse; getting the same
		            // reference back means reuse happened.
		            imageView.setTag(R.id.br_tag_recycle, bm);
		            if (recycle == bm) {
		            	Log.d(TAG, "recycled a bitmap!");
		            }
		        }
			}
		}
		
	}

	@Override
	protected Bitmap decodeBitmap() {
		return getBitmap();
	}
}
