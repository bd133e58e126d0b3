package com.torlator.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * A {@link Parcelable} containing state information for a
 * {@link BRImageView}.
 * 
 */
class SavedState extends View.BaseSavedState {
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
