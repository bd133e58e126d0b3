package com.torlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torlator.attrs.Styleable;

/**
 * An ImageView that remembers its image keys and can fade in its first image.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class BRImageView extends ImageView {
	String fullKey = null;
	String thumbKey = null;

	private boolean doEntryAnimation;
	private int defaultImageResId;
	private boolean imageSet;
	private String imageKey;

	private int drawCount = 0;

	public BRImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		// defaultImageResId is 0 when the attribute is absent.
		final TypedArray values = getContext().obtainStyledAttributes(attrs, Styleable.BRImageView);
		doEntryAnimation = values.getBoolean(Styleable.BRImageView_doEntryAnimation, true);
		defaultImageResId = values.getResourceId(Styleable.BRImageView_defaultImage, 0);

		// The TypedArray must be recycled after reading.
		values.recycle();
	}

	private void setKeys(String thumbKey, String fullKey) {
		// Copy these because they could change on outside
		// (ListView recycling)
		if (thumbKey != null) {
			this.thumbKey = new String(thumbKey);
		}
		else {
			this.thumbKey = null;
		}

		if (fullKey != null) {
			this.fullKey = new String(fullKey);
		}
		else {
			this.fullKey = null;
		}
	}

	protected void fadeIn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setAlpha(0);
			animate().alpha(1.0f);
		}
	}

	/**
	 * Records the Bitmap as the image with it's thumbnail and full-size keys.
	 * Optionally does an entry animation.
	 */
	public void setImage(Bitmap bmp, boolean shouldAnimate, String thumbKey, String fullKey) {
		super.setImageBitmap(bmp);
		setKeys(thumbKey, fullKey);
		imageKey = fullKey;

		// Animation requires the view attribute to allow it and a non-null bitmap, whatever the
		// caller asked.
		shouldAnimate = (doEntryAnimation && bmp != null) ? shouldAnimate : false;

		/*
		 * Only fade in the first image set, and only once the view has
		 * already been drawn
		 */
		if (shouldAnimate && !imageSet && drawCount != 0) {
			fadeIn();
		}

		// Set even when no animation ran, so later images never fade in.
		imageSet = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Counts draws only so setImage can tell whether the view has appeared.
		drawCount++;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state came from onSaveInstanceState of this class; any other type fails the
		// cast.
		SavedState savedState = (SavedState) state;
		imageSet = savedState.imageShown;
		imageKey = savedState.key;

		super.onRestoreInstanceState((Parcelable) savedState.getSuperState());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		SavedState ss = new SavedState(parcelable);

		ss.imageShown = this.imageSet;
		ss.key = this.imageKey;

		return ss;
	}

	@Override
	public void setImageBitmap(Bitmap bmp) {
		// Plain bitmap calls request animation but clear both keys.
		setImage(bmp, true, null, null);
	}
}
