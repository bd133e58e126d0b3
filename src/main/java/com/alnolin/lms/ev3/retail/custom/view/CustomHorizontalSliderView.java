/*
 * A draggable horizontal slider taking four by two grid cells: a thumb drawn over a base
 * background, moved by one pointer. The thumb's left edge is clamped between 0 and maxX, and its
 * offset from the centred position becomes a value reported to the listener on each move. Each
 * release creates and starts a HorizontalSliderScroller for this view, and every measure pass
 * recentres the thumb.
 */
package com.alnolin.lms.ev3.retail.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.mindstorms.robotcommander.R;

public class CustomHorizontalSliderView extends ImageView implements GridWidget {
	public int colsNeeded, rowsNeeded;
	
	private String widgetObjectId;

	private Drawable thumb;
	
	/**
	 * Left edge of the thumb when centred, not the view's middle; thumbX is likewise a left edge.
	 */
	int centerX = 0;
	private int minX, maxX;
	private int viewWidth, viewHeight, thumbWidth, thumbHeight;
	int thumbX = 0;
	private int thumbTop = 0;

	/**
	 * -1 means no pointer is dragging the thumb.
	 */
	private int activePointerId = -1;
	private int startThumbX = -1;
	private float touchStartX = -1.0f;
	HorizontalSliderScroller valueHelper;
	private HorizontalSliderListener positionListener;

	private int value = 0;

	/**
	 * This constructor used when creating widget in code.
	 * 
	 * @param context
	 *            Context
	 */
	public CustomHorizontalSliderView(Context context) {
		super(context);
		initView();
	}

	public CustomHorizontalSliderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}


	private void initView() {
		colsNeeded = 4;
		rowsNeeded = 2;

		thumb = getResources().getDrawable(R.drawable.horiz_slider);
		setIntrinsicBounds(thumb);
		setBackgroundResource(R.drawable.horiz_slider_base);
		
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		  // If we don't do this, our onDraw won't be called
        setWillNotDraw(false);
	}

	/**
	 * Offsets from the thumb position at touch start, so per-move rounding does not build up.
	 */
	private void dragBy(int i) {
		setSliderPosition(startThumbX + i);
	}

	private boolean isTouchingThumb(float x, float y) {
		if (x >= thumbX && x <= thumbX + thumbWidth && y >= thumbTop && y <= thumbTop + thumbHeight) {
			return true;
		} else {
			return false;
		}
	}

	private void syncPositionHelper() {
		valueHelper = new HorizontalSliderScroller(this);
		valueHelper.start();
	}

	private static void setIntrinsicBounds(Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	/**
	 * Example: width 400 and thumb 40 give centerX 180 and maxX 360; thumbX 360 yields
	 * (180-360)*100/200 = -90 and thumbX 0 yields 90, so right of centre is negative. Math.max
	 * guards against dividing by zero before measuring.
	 */
	final void setSliderPosition(int x) {
		thumbX = Math.min(Math.max(x, minX), maxX);

		// Scales the offset from centre so that half the view width maps to 100.
		value = (centerX - thumbX) * 100 / Math.max(viewWidth / 2, 1);

		// The listener is told on every call, even when the value is unchanged.
		if (positionListener != null) {
			positionListener.onHorizontalSliderPositionChanged(value);
		}
	}

	@Override
	public View getAsView() {
		return this;
	}

	@Override
	public int getColsNeeded() {
		return colsNeeded;
	}

	@Override
	public int getRowsNeeded() {
		return rowsNeeded;
	}

	@Override
	public String getWidgetObjectId() {
		return widgetObjectId;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		canvas.translate(thumbX, thumbTop);
		thumb.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);


		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		// Thumb size comes from the intrinsic bounds set in initView.
		thumbWidth = thumb.getBounds().right - thumb.getBounds().left;
		thumbHeight = thumb.getBounds().bottom - thumb.getBounds().top;
		thumbTop = viewHeight / 2 - thumbHeight / 2;

		maxX = viewWidth - thumbWidth;
		centerX = viewWidth / 2 - thumbWidth / 2;
		// Recentring here leaves value and the listener untouched.
		thumbX = centerX;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		final int action = event.getAction();

		// Masking drops the pointer index bits, so pointer downs and ups match their cases.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Every pointer must be on the thumb: the first one off returns false, and otherwise
			// the last one checked becomes the dragging pointer.
			for (int i = 0; i < event.getPointerCount(); i++) {

				final float x = event.getX(i);
				final float y = event.getY(i);

				boolean touchingObj;
				touchingObj = isTouchingThumb(x, y);

				if (!touchingObj)
					return handled;
				else {
					activePointerId = event.getPointerId(i);
					startThumbX = thumbX;
					touchStartX = x;
				}
			}
			handled = true;
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++) {
				final int pointerId = event.getPointerId(i);

				if (activePointerId > -1 && pointerId == activePointerId) {
					// Only the dragging pointer moves the thumb; its offset truncates to whole
					// pixels.
					dragBy((int) (event.getX(i) - touchStartX));
					invalidate();
				}
			}
			handled = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			for (int i = 0; i < event.getPointerCount(); i++) {
				final int pointerId = event.getPointerId(i);
				// Releasing the dragging pointer ends the drag and hands off to a new scroller.
				if (pointerId == activePointerId) {
					activePointerId = -1;
					syncPositionHelper();
				}
			}
			handled = true;
			break;
		}

		return handled;
	}

	public void setCustomControlObjectId(String objectId) {
		this.widgetObjectId = objectId;
	}

	public void setOnHorizontalSliderPositionChangedListener(HorizontalSliderListener positionListener) {
		this.positionListener = positionListener;
	}
}
