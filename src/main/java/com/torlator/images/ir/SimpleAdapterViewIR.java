/*
 * Applies an ImageManager result to the ImageView with a given id in the row that an AdapterView
 * shows for a position. The row is looked up only when run executes, so a position that has
 * scrolled out of view gets nothing. The pre and post hooks wrap the apply step, and a fallback
 * resource replaces the bitmap on failure.
 */
package com.torlator.images.ir;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;

import com.torlator.images.ImageManager;

import java.lang.ref.WeakReference;

/**
 * Supply an {@link AdapterView}, and its {@link #position} to
 * apply a newly downloaded bitmap to.  Useful for ListView and GridView
 */
@Deprecated
public class SimpleAdapterViewIR extends ImageManager.ImageRunnable {
	
	WeakReference<AdapterView<?>> mAdapterViewRef;
	/**
	 * The adapter position, which is mapped to a child index only at run time.
	 */
	int position;
	int imageViewId;
	/**
	 * 0 means no fallback, so a failed load still sets whatever getBitmap returns.
	 */
	protected int mFallbackResourceId = 0;
	private ScaleType scaleType;

	public SimpleAdapterViewIR(AdapterView<?> adapterView, int position, int imageViewId) {
		this(adapterView, position, imageViewId, 0);
	}

	public SimpleAdapterViewIR(AdapterView<?> adapterView, int position, int imageViewId, int flags) {
		this(adapterView, position, imageViewId, flags, null);
	}
	
	public SimpleAdapterViewIR(AdapterView<?> adapterView, int position, int imageViewId, int flags, ScaleType scaleType) {
		this(adapterView, position, imageViewId, flags, scaleType, 0);
	}
	
	/**
	 * The shorter constructors chain here with flags 0, a null scale type and fallback 0.
	 */
	public SimpleAdapterViewIR(AdapterView<?> adapterView, int position, int imageViewId, int otherFlags, ScaleType scaleType, int fallbackId) {
		super(otherFlags);
		mAdapterViewRef = new WeakReference<AdapterView<?>>(adapterView);
		this.position = position;
		this.imageViewId = imageViewId;
		this.scaleType = scaleType;
		mFallbackResourceId = fallbackId;
	}
	
	@Override
	public void run() {
		AdapterView<?> adapterView = mAdapterViewRef.get();
		if (adapterView != null) {
			ImageView imageView = findTargetImageView(adapterView, position, imageViewId);
			
			// Both hooks run even when no ImageView was found, so overrides receive null in that
			// case.
			onPreApplyBitmap(imageView);
			
            if (imageView != null) {
                // Both null and MATRIX keep the view's current scale type.
                if (scaleType != null && scaleType != ScaleType.MATRIX) {
                    imageView.setScaleType(scaleType);
                }

                if (failed() && mFallbackResourceId != 0) {
                	imageView.setImageResource(mFallbackResourceId);
                } else {
                	imageView.setImageBitmap(getBitmap(adapterView.getContext()));
                }

                imageView.setVisibility(View.VISIBLE);
            }

            onPostApplyBitmap(imageView);
		}
	}
	
	
	
	protected void onPostApplyBitmap(ImageView iv) {
		
	}
	protected void onPreApplyBitmap(ImageView iv) {
		
	}
	
	/**
	 * Uses the same header-aware index mapping as ImageTools.setListItemBitmap. Returns null when
	 * that row is not a shown child or has no view with the id.
	 */
	protected static ImageView findTargetImageView(AdapterView<?> adapterView, int position, int imageViewId) {
		ImageView targetImageView = null;
		int headers = 0;
		if (adapterView instanceof ListView) {
			ListView listView = (ListView) adapterView;
			headers = listView.getHeaderViewsCount();
		}
		int firstVisiblePos = adapterView.getFirstVisiblePosition();
		int correctedIndex = position - firstVisiblePos + headers;
		if (correctedIndex >= 0 && correctedIndex <= adapterView.getChildCount()) {
			View itemView = adapterView.getChildAt(correctedIndex);
			if (itemView != null) {
			    targetImageView = (ImageView)itemView.findViewById(imageViewId);
			}
		}
		return targetImageView;
	}

	@Override
	protected Bitmap decodeBitmap() {
		return getBitmap();
	}	
}
