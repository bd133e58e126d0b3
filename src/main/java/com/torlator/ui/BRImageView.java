package com.torlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.torlator.R;
import com.torlator.images.ir.BRImageRunnable;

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

	public BRImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public BRImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		// defaultImageResId is 0 when the attribute is absent.
		final TypedArray values = getContext().obtainStyledAttributes(attrs, R.styleable.BRImageView);
		doEntryAnimation = values.getBoolean(R.styleable.BRImageView_doEntryAnimation, true);
		defaultImageResId = values.getResourceId(R.styleable.BRImageView_defaultImage, 0);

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

		super.onRestoreInstanceState(savedState.getSuperState());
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

	/**
	 * Shows a bitmap that ImageManager loaded; the remote URL is kept as the image key.
	 */
	public void setImageBitmap(Bitmap bmp, boolean shouldAnimate, String localUrl, String remoteUrl) {
		setImage(bmp, shouldAnimate, localUrl, remoteUrl);
	}

	/**
	 * True when the image shown was loaded from this remote URL.
	 */
	public boolean isAssignedToRemoteUrl(String remoteUrl) {
		return remoteUrl != null && remoteUrl.equals(fullKey);
	}

	/**
	 * Forgets the image keys, so the next image set counts as the first and may fade in.
	 */
	public void reset() {
		setKeys(null, null);
		imageKey = null;
		imageSet = false;
	}

	/**
	 * Shows the defaultImage attribute's drawable, if one is set, for an image that failed to load.
	 */
	public void displayFailureImage(BRImageRunnable runnable, boolean shouldAnimate) {
		reset();
		if (defaultImageResId != 0) {
			setImageResource(defaultImageResId);
			if (shouldAnimate && doEntryAnimation) {
				fadeIn();
			}
		}
	}

	/**
	 * A {@link Parcelable} containing state information for a
	 * {@link BRImageView}.
	 * 
	 */
	static class SavedState extends View.BaseSavedState {
		/**
		 * Only imageShown and key survive; thumbKey and fullKey are not saved.
		 */
		boolean imageShown;
		String key;

		/**
		 * Constructor called from the methods that generate the original
		 * version of this {@link Parcelable}.
		 * 
		 * @param superState This object's superclass state.
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Constructor used when unparcelling.
		 * 
		 * @param in The {@link Parcel} being unparcelled.
		 */
		private SavedState(Parcel in) {
			super(in);
			// Reads must follow the exact order and types of writeToParcel: int, then string.
			this.imageShown = in.readInt() == 1 ? true : false;
			this.key = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) { 
			super.writeToParcel(dest, flags);
			// Boolean is written as an int because that is the form the constructor reads back.
			dest.writeInt(imageShown ? 1 : 0);
			dest.writeString(key);
		}

		/**
		 * Required by the Parcelable contract so the system can recreate the state.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
		};
	}
}
