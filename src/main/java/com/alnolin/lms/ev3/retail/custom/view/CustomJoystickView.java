/*
 * Draws a draggable thumb over a base image and reports its offset from the view's center as two
 * values from -100 to 100 to a JoystickListener. onMeasure sizes the travel box and re-centers the
 * thumb; onTouchEvent tracks one pointer that lands on the thumb and drags the thumb relative to
 * where that touch began. moveTo clamps, scales and mixes the axes through applyCurve, and a
 * release or cancel creates a new JoystickScroller for this view and starts it.
 */
package com.alnolin.lms.ev3.retail.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.mindstorms.robotcommander.R;

public class CustomJoystickView extends View implements GridWidget {
	
	JoystickScroller snapper;
	
	private JoystickListener positionListener;
	
	private int viewWidth;
	private int viewHeight;
	/**
	 * Bounds for the thumb's top-left corner; maxX and maxY come from onMeasure, while minX and
	 * minY are not assigned here and stay 0.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	
	/**
	 * Tracked pointer id, or -1 when none is tracked; ACTION_MOVE ignores every pointer while it
	 * is -1.
	 */
	private int pointerId = -1;

	private Drawable thumbDrawable;
	
	private int thumbWidth;
	private int thumbHeight;
	int thumbX;
	int thumbY;

	/**
	 * Thumb position and touch point saved at touch down; each drag is measured from them, so
	 * offsets do not pile up rounding from move to move.
	 */
	private int startThumbX = -1;
	private int startThumbY = -1;
	
	private float touchStartX = -1;
	private float touchStartY = -1;
	
	public int colSpan;
	public int rowSpan;
	
	int centerX;
	int centerY;
	
	private int positionX = 0;
	private int positionY = 0;
	
	private String objectId;
	
	public CustomJoystickView(Context context) {
		super(context);
		init();
	}

	public CustomJoystickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		colSpan = 2;
		rowSpan = 2;
		
		thumbDrawable = getResources().getDrawable(R.drawable.joystick_thumb);
		setIntrinsicBounds(thumbDrawable);
		setBackgroundResource(R.drawable.joystick_base);
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	private void dragBy(int dX, int dY) {
		int newX = startThumbX + dX;
		int newY = startThumbY + (dY);
		
		moveTo(newX, newY);
	}

	private boolean hitTest(float x, float y) {
		return (x >= thumbX && x <= (thumbX + thumbWidth) && y >= thumbY && y <= (thumbY + thumbHeight));
	}
	
	private void startSnap() {
		snapper = new JoystickScroller(this);
		snapper.start();
	}
	
	/**
	 * Clamps the thumb, then counts its offset from center in steps of one hundredth of half the
	 * view size. Example: a 400 px wide view gives a unit of 2, so a thumb 100 px left of center
	 * yields 50 before mixing; left and up give positive values.
	 */
	final void moveTo(int newX, int newY) {
		thumbX = Math.min(Math.max(newX, minX), maxX);
		thumbY = Math.min(Math.max(newY, minY), maxY);
		
		int maxSteps = 100;
		int maxDistanceX = viewWidth / 2;
		int maxDistanceY = viewHeight / 2;
		// Integer division: a view narrower than 200 px would give a unit of 0, so the unit is
		// kept at least 1 pixel.
		int unitSizeX = Math.max(1, maxDistanceX / maxSteps);
		int unitSizeY = Math.max(1, maxDistanceY / maxSteps);
		
		positionX = (centerX - thumbX) / unitSizeX;
		positionY = (centerY - thumbY) / unitSizeY;
		applyCurve(positionX, positionY);
		
		if (positionListener != null) {
			positionListener.onJoystickPositionChanged(positionX, positionY);
		}
	}
	
	/**
	 * Mixes vertical input y with a cubic-plus-linear curve of horizontal input x: positionX is y
	 * minus the curve and positionY is y plus it, each clamped to [-100, 100]. Example: x 50 gives
	 * 7.5 + 20 = 27.5, cut to 27, so y 60 yields 33 and 87.
	 */
	private void applyCurve(int x, int y) {
		int curve = (int) (0.00006 * (x * x * x) + 0.4 * x);
		
		positionX = y - curve;
		positionY = y + curve;
		if (positionX > 100)
			positionX = 100;
		else if (positionX < -100)
			positionX = -100;
		
		if (positionY > 100)
			positionY = 100;
		else if (positionY < -100)
			positionY = -100;
	}
	
	private static void setIntrinsicBounds(Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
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
		// Runs on each measure pass and puts the thumb back at center every time. Example: width
		// 300 and thumb width 100 give centerX 100 and maxX 200.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = this.getMeasuredWidth();
		viewHeight = this.getMeasuredHeight();

		thumbWidth = thumbDrawable.getBounds().right - thumbDrawable.getBounds().left;
		thumbHeight = thumbDrawable.getBounds().bottom - thumbDrawable.getBounds().top;
		
		maxX = viewWidth - thumbWidth;
		
		centerX = (viewWidth / 2 - (thumbWidth / 2));
		thumbX = centerX;
		
		// Y will be centered in the middle.
		maxY = viewHeight - thumbHeight;

		centerY = viewHeight / 2 - (thumbHeight / 2);
		thumbY = centerY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Pointers are tested in order; the first miss ends the loop with handled false, and
			// the last hit before it becomes the tracked pointer. Returning false for ACTION_DOWN
			// means the framework sends this view no more events of that gesture.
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
					startThumbY = thumbY;
					touchStartX = event.getX(i);
					touchStartY = event.getY(i);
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
					int dY = (int) (event.getY(i) - touchStartY);
					dragBy(dX, dY);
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
	 * CustomJoystickView specific methods
	 */
	
	public void setCustomControlObjectId(String customControlObjectId) {
		this.objectId = customControlObjectId;
	}
	
	public void setOnJoystickPositionChangedListener(JoystickListener listener) {
		positionListener = listener;
	}
}
