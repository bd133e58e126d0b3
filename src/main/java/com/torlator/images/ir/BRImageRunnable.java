/*
 * Decodes a local image at the measured size of a weakly held ImageView and sets it there, as an
 * ImageManager.ImageRunnable. The constructor tags the view with a random key. preRun can clear
 * the view, decodeBitmap sizes the decode, and run or runFromCache set the bitmap, each acting
 * only while the view's tag still holds this runnable's key. Steps of the load are reported to
 * onEvent as bit flags for subclasses, and BRImageView targets also get URL and failure-image
 * handling.
 */
package com.torlator.images.ir;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.torlator.images.BitmapDecode;
import com.torlator.images.ImageManager;
import com.torlator.R;
import com.torlator.tools.Log;
import com.torlator.ui.BRImageView;

import java.lang.ref.WeakReference;

public class BRImageRunnable extends ImageManager.ImageRunnable {
	
	private static final String TAG = "BRImageViewIR";
	/**
	 * This constructor flag turns off decoding to the view's size. It uses the same bit as
	 * EVENT_FLAG_IMAGE_WILL_DOWNLOAD.
	 */
	public static final int FLAG_DONT_RESIZE_BITMAP = 0x100000;
	
	protected WeakReference<ImageView> mImageViewRef;
	protected boolean mIsBRImageView;
	private boolean mClearExistingImage;
	private boolean mResizeToFit = true;
	/**
	 * A random key that is also stored in the view's br_tag_ir tag; keysMatch compares the two.
	 */
	protected double mTagKey;
	
	/**
	 * The event bits do not overlap, so several can be OR'd into one onEvent call; for example,
	 * FAILED with SET gives 0x11.
	 */
	protected static final int EVENT_FLAG_IMAGE_WILL_DECODE_FROM_DISK_CACHE = 0x10000;
    protected static final int EVENT_FLAG_IMAGE_CLEARED = 0x1000;
    protected static final int EVENT_FLAG_IMAGE_FAILED = 0x10;
    protected static final int EVENT_FLAG_IMAGE_WILL_DOWNLOAD = 0x100000;
    protected static final int EVENT_FLAG_IMAGE_ALREADY_DECODED = 0x100;
    protected static final int EVENT_FLAG_IMAGE_SET = 0x1;
	
	public BRImageRunnable(ImageView imageView) {
		this(imageView, 0, true);
	}
	
    public BRImageRunnable(ImageView imageView, int flags) {
    	this(imageView, flags, true);
    }
	
	public BRImageRunnable(ImageView imageView, int flags, boolean clearExistingImage) {
		super(flags);
		attachImageView(imageView);
		mClearExistingImage = clearExistingImage;
		
		if ((flags & FLAG_DONT_RESIZE_BITMAP) != 0) {
			mResizeToFit = false;
		}
	}
	
	private void attachImageView(ImageView imageView) {
		mImageViewRef = new WeakReference<ImageView>(imageView);
		if (imageView instanceof BRImageView) {
			mIsBRImageView = true;
		}
		
		if (imageView != null) {
            // random key tags the view so stale runnables can detect reassignment
            mTagKey = Math.random();
            // A newer runnable attached to the same view overwrites this tag, so older runnables
            // then fail keysMatch and leave the view alone.
            imageView.setTag(R.id.br_tag_ir, mTagKey);
        }
	}
	
	protected ImageView getTargetImageView() {
		return mImageViewRef == null ? null : mImageViewRef.get();
	}
	
	
	/**
	 * Only a BRImageView can report an assignment; a plain or collected view always gives false.
	 */
	public boolean isAlreadyAssigned(String remoteUrl) {
		if (mIsBRImageView) {
			BRImageView iv = (BRImageView) mImageViewRef.get();
			if (iv != null) {
				return iv.isAssignedToRemoteUrl(remoteUrl);
			}
		}
		return false;
	}

	/**
	 * When clearing is on, this blanks the view and reports CLEARED before the load, and it also
	 * resets a BRImageView. It does nothing if the view was collected.
	 */
	public void preRun() {
		if (mClearExistingImage) {
			ImageView imageView = this.mImageViewRef.get();
	        if (imageView != null) {
	            imageView.setImageBitmap(null);
	            onEvent(EVENT_FLAG_IMAGE_CLEARED);
	            
	            if (mIsBRImageView) {
	                BRImageView brImageView = (BRImageView) imageView;
	                brImageView.reset();
	            }
	        }
		}
	}
	
	@Override
	public void run() {
	    // Nothing is set when the view was collected or has since been tagged by another runnable.
	    ImageView imageView = getTargetImageView();

        if (imageView != null && keysMatch(imageView)) {
            if (mIsBRImageView) {
				BRImageView brImageView = (BRImageView) imageView;
				if (failed()) {
					// go right to the failure image
					brImageView.displayFailureImage(this, !isCanceled());
				} else {
	                // run passes true here, while runFromCache passes false.
	                brImageView.setImageBitmap(getDecodedBitmap(), true,
												getLocalUrl(), getRemoteUrl());
				}
            } else {
                imageView.setImageBitmap(getDecodedBitmap());
            }

            // The event fires only after the view was updated; a failure adds the FAILED bit to
            // SET.
            if (this.failed()) {
                onEvent(EVENT_FLAG_IMAGE_FAILED | EVENT_FLAG_IMAGE_SET);
            } else {
                onEvent(EVENT_FLAG_IMAGE_SET);
            }
		}
	}
    
	/**
	 * An empty hook that receives the event bits; subclasses override it.
	 */
	protected void onEvent(final int eventCode) {
		
	}
	
	@Override
	protected void runFromCache() {
		ImageView imageView = getTargetImageView();
        if (imageView != null && keysMatch(imageView)) {
            if (mIsBRImageView) {
                BRImageView brImageView = (BRImageView) imageView;
   	            brImageView.setImageBitmap(getDecodedBitmap(), 
   	            		                   false, 
   	            		                   getLocalUrl(),
   	            		                   getRemoteUrl());
            } else {
                imageView.setImageBitmap(getDecodedBitmap());
            }
            
            // the ALREADY_DECODED flag tells listeners the bitmap came from the cache
            onEvent(EVENT_FLAG_IMAGE_SET | EVENT_FLAG_IMAGE_ALREADY_DECODED);

        }
	}
	
	private boolean keysMatch(ImageView imageView) {
		double tagKey = (Double) imageView.getTag(R.id.br_tag_ir);
		return tagKey == mTagKey;
	}

	@Override
	protected Bitmap decodeBitmap() {
		Bitmap bm = null;
		// Returns null without decoding when the view is gone or now belongs to another runnable.
		ImageView imageView = mImageViewRef.get();
        if (imageView == null) {
			Log.d(TAG, "image view no longer associated with BRImageViewIR");
        } else if (keysMatch(imageView)) {
			int decodeWidth = imageView.getMeasuredWidth();
			int decodeHeight = imageView.getMeasuredHeight();
			// A width or height of 1 or less means the view is not measured yet. The thread yields
			// once and rereads, without waiting for layout.
			if (decodeWidth <= 1 || decodeHeight <= 1) {
				Thread.yield();
				decodeWidth = imageView.getMeasuredWidth();
				decodeHeight = imageView.getMeasuredHeight();
			}
			
			if (decodeWidth < 10 || decodeHeight < 10) {
				Log.w(TAG, "unusually small size for an ImageView (" + Integer.toBinaryString(System.identityHashCode(imageView)) + ") -- was it measured correctly? : " + decodeWidth + " " + decodeHeight);
			}
			
			// A near-size decode needs both dimensions above 1. For example, 0 by 0 after the
			// yield logs a warning and decodes at full size; FLAG_DONT_RESIZE_BITMAP also decodes
			// at full size, but without the warning.
			if (mResizeToFit && decodeWidth > 1 && decodeHeight > 1) {
				bm = BitmapDecode.decodeNearSizeBitmap(getLocalUrl(),
													   decodeWidth, decodeHeight,
													   null, null);
			} else {
				if (mResizeToFit) {
					Log.w(TAG, "Decoding full size bitmap because ImageView has not been measured. " + Integer.toBinaryString(System.identityHashCode(imageView)));
				}
				bm = BitmapDecode.decodeBitmap(imageView.getContext(), getLocalUrl());
			}
		}
		return bm;
	}
	/**
	 * Only forwards the matching event to onEvent; willDownload does the same for a download.
	 */
	public void willDecodeFromLocalCache() {
		onEvent(EVENT_FLAG_IMAGE_WILL_DECODE_FROM_DISK_CACHE);
	}
	public void willDownload() {
        onEvent(EVENT_FLAG_IMAGE_WILL_DOWNLOAD);
    }
	 
}
