/*
 * Draws a draggable thumb over a slider background. Dragging with a pointer moves the thumb up and
 * down, and each move reports a signed value to a VerticalSliderListener. On release, a
 * VerticalSliderScroller animates the thumb back to center by calling setSliderPosition
 * repeatedly. onMeasure computes the geometry and recenters the thumb, and the touch and draw code
 * read those fields.
 */
package com.alnolin.lms.ev3.retail.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.mindstorms.robotcommander.R;

public class CustomVerticalSliderView extends ImageView implements GridWidget {

	/**
	 * Set to 2 in initView together with rowsNeeded = 4; the GridWidget getters return these
	 * values.
	 */
	public int colsNeeded;
	private Paint paint;
	private int measuredHeight;
	private int measuredWidth;
	/**
	 * Top edge of the thumb in view pixels, kept within minPosition..maxPosition;
	 * VerticalSliderScroller reads it as the start of the return animation.
	 */
	int sliderPosition = 0;
	int centerPosition = 0;
	/**
	 * minPosition stays 0 and maxPosition becomes height minus thumb height in onMeasure, so
	 * clamping keeps the whole thumb inside the view.
	 */
	private int minPosition = 0;
	private int maxPosition = 0;
	private int sliderLeft = 0;
	private int sliderHeight;
	private int sliderWidth;
	private Drawable sliderDrawable;
	/**
	 * -1 means no pointer is dragging; ACTION_MOVE ignores every pointer until ACTION_DOWN sets an
	 * id.
	 */
	private int activePointerId = -1;
	/**
	 * Drag origin: a move places the thumb at startSliderPosition + (currentY - startTouchY).
	 * Offsets therefore count from the drag start, not from the previous move.
	 */
	private float startTouchY = -1;
	private int startSliderPosition = -1;
	private String widgetObjectId;
	private int sliderValue = 0;
	public int rowsNeeded;

	// Listeners
	private VerticalSliderListener positionListener;

	/**
	 * Each scroller run checks that this field still refers to itself, so assigning a new one
	 * makes any older scroller stop reposting.
	 */
	VerticalSliderScroller scroller;

	public CustomVerticalSliderView(Context context) {
		super(context);
		initView();
	}
	
	public CustomVerticalSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
	}
	
	private void initView() {
        colsNeeded = 2;
        rowsNeeded = 4;
		
		paint = new Paint();
		// The bounds set here must exist before onMeasure, which derives the thumb width and
		// height from them.
		sliderDrawable = getResources().getDrawable(R.drawable.vert_slider);
		setIntrinsicBounds(sliderDrawable);
		setBackgroundResource(R.drawable.vert_slider_base);
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Lets onDraw run so the thumb is painted over the background.
		setWillNotDraw(false);
	}

	private void moveByOffset(int offset) {
		setSliderPosition(startSliderPosition + offset);
	}

	private boolean isInsideSlider(float x, float y) {
		if (x >= sliderLeft && x <= sliderLeft + sliderWidth
				&& y >= sliderPosition
				&& y <= sliderPosition + sliderHeight) {
			return true;
		}
		return false;
	}

	/**
	 * The new scroller is assigned before start(), so a return already in progress goes idle on
	 * its next run.
	 */
	private void startAutoReturn() {
        scroller = new VerticalSliderScroller(this);
        scroller.start();
	}

	private static void setIntrinsicBounds(Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
	}

	/**
	 * Clamps to the range minPosition to maxPosition, so the value is positive above center.
	 * Example: height 400 and thumb 40 give center 180, so position 80 gives
	 * (180-80)*100/200 = 50. The listener is called on every update, even when the value is unchanged.
	 */
	final void setSliderPosition(int position) {
		sliderPosition = Math.min(Math.max(position, minPosition),
				maxPosition);
		// The divisor is at least 1, which avoids division by zero before measuring. With height
		// 400 and thumb 40, the bottom limit 360 gives (180-360)*100/200 = -90 and the top limit 0
		// gives 90.
		sliderValue = (centerPosition - sliderPosition) * 100
				/ Math.max(measuredHeight / 2, 1);
		if (positionListener != null) {
			positionListener.onVerticalSliderPositionChanged(sliderValue);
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
		// The drawable's bounds start at 0,0, so translating to the thumb's left/top places it.
		// save/restore keeps the shift from leaking into later drawing.
		canvas.translate(sliderLeft, sliderPosition);
		sliderDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
		sliderWidth = sliderDrawable.getBounds().right
				- sliderDrawable.getBounds().left;
		sliderHeight = sliderDrawable.getBounds().bottom
				- sliderDrawable.getBounds().top;
		// Example: width 100 and thumb 40 give sliderLeft 30.
		sliderLeft = (measuredWidth / 2) - (sliderWidth / 2);
		maxPosition = measuredHeight - sliderHeight;
		centerPosition = measuredHeight / 2 - sliderHeight / 2;
		// Every measure pass moves the thumb back to center without calling the listener.
		sliderPosition = centerPosition;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		boolean handled = false;
		// Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match their
		// cases.
		int actionCode = action & MotionEvent.ACTION_MASK;

		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Every pointer must lie inside the thumb, and the first one outside makes the event
			// unhandled. Otherwise the last pointer checked becomes the active one.
			for (int i = 0; i < event.getPointerCount(); i++) {
				float x = event.getX(i);
				float y = event.getY(i);
				handled = isInsideSlider(x, y);
				final int id = event.getPointerId(i);
				if (!handled) {
					return handled;
				} else if (handled) {
					activePointerId = id;
					startSliderPosition = sliderPosition;
					startTouchY = event.getY(i);
				}
			}
			handled = true;
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL: {
			// Any up or cancel event that still lists the active pointer ends the drag and starts
			// the return to center.
			for (int i = 0; i < event.getPointerCount(); i++) {
				int id = event.getPointerId(i);
				if (id == activePointerId) {
					activePointerId = -1;
					startAutoReturn();
				}
			}
			handled = true;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			for (int i = 0; i < event.getPointerCount(); i++) {
				int id = event.getPointerId(i);
				// Only the active pointer moves the thumb, and the view redraws after each move.
				if (activePointerId > -1 && id == activePointerId) {
					moveByOffset((int) (event.getY(i) - startTouchY));
					invalidate();
				}
			}
			handled = true;
			break;
		}
		default:
			break;
		}

		return handled;
	}

	public void setCustomControlObjectId(String widgetId) {
		widgetObjectId = widgetId;
	}

	public void setOnVerticalSliderPositionChangedListener(
			VerticalSliderListener listener) {
		this.positionListener = listener;
	}

}
