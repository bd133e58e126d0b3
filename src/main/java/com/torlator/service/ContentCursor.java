package com.torlator.service;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

/**
 * Cursor that carries a loader status beside the wrapped rows. A non-zero reason means no real
 * cursor is wrapped, so count and closed state are answered here.
 */
public class ContentCursor extends CursorWrapper {

	/**
	 * Failure reasons defined by subclasses start at this value.
	 */
	protected static final int LOADER_FAILURE_SUB_CLASS_BEGIN = 100;

	public static final int LOADER_SUCCESS = 0;
	public static final int LOADER_SEARCHING = -1;
	public static final int LOADER_FAILURE_NO_CONNECTION = 2;
	
	public static final String EXTRA_CONTENT_FAILURE_REASON = "extra_reason";

	protected int				mReason		= 0;

	public ContentCursor(int reason) {
		super(null);
		this.mReason = reason;
	}

	public ContentCursor(Cursor cursor) {
		super(cursor);
	}
	
	public boolean isFailure() {
		// Only positive reasons are failures, so LOADER_SEARCHING (-1) is neither a failure nor a
		// success.
		return (mReason > 0);
	}

	public boolean isStillSearching() {
		return (mReason == LOADER_SEARCHING);
	}

	public int getFailure() {
		return mReason;
	}
	
	@Override
	public Bundle getExtras() {
		// A new bundle on each call, holding only the reason; extras of the wrapped cursor are not
		// passed on.
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_CONTENT_FAILURE_REASON, mReason);
		return bundle;
	}

	private boolean wrappingNullCursor() {
		// Any reason but LOADER_SUCCESS, including searching, is treated as wrapping no cursor.
		return (mReason != LOADER_SUCCESS);
	}

	/**
	 * If this ContentCursor is wrapping a null cursor,
	 * then the success value will be something other than SUCCESS, and we
	 * want to intercept calls to this method to return that this wrapped
	 * cursor is closed, just in case anyone checks.
	 */
	@Override
	public boolean isClosed() {
		return wrappingNullCursor() ? true : super.isClosed();
	}

	/**
	 * If this ContentCursor is wrapping a null cursor,
	 * then the success value will be something other than SUCCESS, and we
	 * want to intercept calls to this method to return that this wrapped
	 * cursor returns 0 rows.
	 */
	@Override
	public int getCount() {
		return wrappingNullCursor() ? 0 : super.getCount();
	}

}
