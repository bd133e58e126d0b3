/*
 * Draws a switch thumb the user drags sideways along the view; on release it starts a
 * ToggleScroller, telling it whether the thumb is left of center. onMeasure centers the thumb
 * vertically, sets the track end and puts the thumb at the left end; onTouchEvent follows one
 * pointer that lands on the thumb and moves it by the finger's horizontal offset from the touch
 * start. setSliderPosition clamps the thumb and keeps a scaled value of its offset from center.
 */
package com.alnolin.lms.ev3.retail.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.mindstorms.robotcommander.R;

public class CustomToggleView extends ImageButton implements GridWidget {
	public Drawable thumbDrawable;
	private int viewWidth;
	private int viewHeight;
	private int thumbWidth;
	private int thumbHeight;

	private int thumbY = 0;

	/**
	 * maxX and minX bound the thumb's left edge; minX stays 0 here and is where onMeasure parks
	 * the thumb.
	 */
	int maxX = 0;

	private int centerX = 0;
	
	int minX = 0;
	
	int thumbX = 0;
	
	private int sliderValue = 0;
	
	private int pointerId = -1;

	private int startThumbX = -1;

	private float touchStartX = -1;

	public int colSpan;
	public int rowSpan;
	
	private String objectId;
	
	ToggleListener toggleListener;
	
	ToggleScroller snapper;

	public CustomToggleView(Context context) {
		super(context);
		init();
	}

	public CustomToggleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		colSpan = 2;
		rowSpan = 2;
		thumbDrawable = getResources().getDrawable(R.drawable.toggle_switch);
		setIntrinsicBounds(thumbDrawable);
		setBackgroundResource(R.drawable.toggle_base_lftselected);
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Makes the view call onDraw so the thumb is painted over the background.
		setWillNotDraw(false);
	}
	
	/**
	 * The offset is added to the position saved at touch down rather than to the current one, so
	 * each move sets the thumb absolutely.
	 */
	private void slideBy(int dX) {
		int newX = startThumbX + dX;
		setSliderPosition(newX);
	}

	private boolean hitTest(float x, float y) {
		return (x >= thumbX && x <= (thumbX + thumbWidth) && 
				y >= thumbY && y <= (thumbY + thumbHeight));
	}
	
	private void startSnap() {
		snapper = new ToggleScroller(this, thumbX < centerX);
		snapper.start();
	}
	
	/**
	 * Clamps to [minX, maxX] and expresses the offset from center per hundred of half the view
	 * width, with the divisor kept at least 1 before layout. Example: width 300 and thumb 100 give
	 * centerX 100; thumbX 0 yields 10000 / 150 = 66, thumbX 200 yields -66.
	 */
	final void setSliderPosition(int newX) {
		thumbX = Math.min(Math.max(newX, minX), maxX);
		// Calculate the slider position to a normalized value.
		sliderValue = (centerX - thumbX) * 100 / Math.max(getWidth() / 2, 1);
		}

	private static void setIntrinsicBounds(Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	/*
	 * GridWidget interface methods
	 */

	@Override
	public View getAsView() {
		return this;
	}

	@Override
	public int getColsNeeded() {
		return colSpan;
	}

	@Override
	public int getRowsNeeded() {
		return rowSpan;
	}

	@Override
	public String getWidgetObjectId() {
		return objectId;
	}

	/*
	 * View methods
	 */

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		canvas.translate(thumbX, thumbY);
		thumbDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = this.getMeasuredWidth();
		viewHeight = this.getMeasuredHeight();

		thumbWidth = thumbDrawable.getBounds().right - thumbDrawable.getBounds().left;
		thumbHeight = thumbDrawable.getBounds().bottom - thumbDrawable.getBounds().top;

		thumbY = (viewHeight / 2 - (thumbHeight / 2));
		maxX = viewWidth - thumbWidth;
		centerX = (viewWidth / 2 - (thumbWidth / 2));
		thumbX = minX;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Pointers are tested in order; a miss ends the loop and returns false, and for
			// ACTION_DOWN that keeps the rest of the gesture from this view. The last hit before a
			// miss is the tracked pointer.
			for (int i = 0; i < event.getPointerCount(); i++) {
				boolean hitTest = hitTest(event.getX(i), event.getY(i));
				if (!hitTest) {
					handled = false;
					break;
				}
				handled = true;
				if (hitTest) {
					pointerId = event.getPointerId(i);
					startThumbX = thumbX;
					touchStartX = event.getX(i);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			handled = true;
			for (int i = 0; i < event.getPointerCount(); i++) {
				if (event.getPointerId(i) == pointerId) {
					pointerId = -1;
					startSnap();
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			handled = true;
			for (int i = 0; i < event.getPointerCount(); i++) {
				if (pointerId > -1 && event.getPointerId(i) == pointerId) {
					int dX = (int) (event.getX(i) - touchStartX);
					// Only the x offset is used; the thumb stays on the row set in onMeasure.
					slideBy(dX);
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (pointerId > -1) {
				pointerId = -1;
				startSnap();
			}
			handled = false;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			handled = false;
			break;
		}

		return handled;
	}
	
	/*
	 * CustomToggleView specific methods
	 */
	
	public void setCustomControlObjectId(String customControlObjectId) {
		this.objectId = customControlObjectId;
	}

	public void setOnToggleChangedListener(ToggleListener toggleListener) {
		this.toggleListener = toggleListener;
	}
}
