/*
 * Turns touches into two tread speeds and draws them. Each new finger claims the free tread on its
 * half, and every later event re-reads the heights of the claimed fingers. Lifting or cancelling
 * frees treads and may request a stop. Speeds reach TreadSpeedListener only when they change, and
 * each change also triggers a redraw that places the knobs from the stored speeds.
 */
package com.alnolin.lms.ev3.retail.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The Tracker's two tread sliders: the left half of the view drives the left tread, the right half
 * the right tread. A finger's height on its half sets the tread's speed: the middle is 0, the top
 * is 100 (forward), the bottom -100 (reverse). A tread that is let go goes back to 0; when the
 * last finger leaves the treads, a stop is requested.
 */
public class TrackerControlView extends View {

	private static final int MAX_SPEED = 100;

	private TreadSpeedListener leftListener;
	private TreadSpeedListener rightListener;
	private int leftSpeed = 0;
	private int rightSpeed = 0;
	// the ids of the pointers holding each tread, -1 when the tread is free
	private int leftPointer = -1;
	private int rightPointer = -1;
	private Paint trackPaint;
	private Paint leftKnobPaint;
	private Paint rightKnobPaint;

	public TrackerControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint = newPaint(Color.DKGRAY);
		// The two knobs get different colours so the treads can be told apart.
		leftKnobPaint = newPaint(Color.rgb(0x1E, 0x88, 0xE5));
		rightKnobPaint = newPaint(Color.rgb(0xFB, 0x8C, 0x00));
	}

	private static Paint newPaint(int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		return paint;
	}

	public void setOnLeftTreadChangedListener(TreadSpeedListener listener) {
		leftListener = listener;
	}

	public void setOnRightTreadChangedListener(TreadSpeedListener listener) {
		rightListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// The side is chosen where the finger lands, so a finger that later slides across the
			// middle keeps its tread; a further finger on a half that is already held is ignored.
			if (event.getX(index) < getWidth() / 2f) {
				if (leftPointer == -1) {
					leftPointer = id;
				}
			} else if (rightPointer == -1) {
				rightPointer = id;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean released = false;
			// ACTION_UP and ACTION_CANCEL free both treads, since they end the whole gesture;
			// ACTION_POINTER_UP frees only the tread that pointer held.
			if (id == leftPointer || event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
				released |= leftPointer != -1;
				leftPointer = -1;
				setLeftSpeed(0);
			}
			if (id == rightPointer || event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
				released |= rightPointer != -1;
				rightPointer = -1;
				setRightSpeed(0);
			}
			// A stop is requested only when this event freed a held tread and neither tread is
			// held now, so lifting one of two fingers just zeroes that tread.
			if (released && leftPointer == -1 && rightPointer == -1) {
				requestStop();
			}
			break;
		}
		// Runs for every event, moves included, so a held tread follows its finger; a pointer
		// freed above is not read again.
		if (leftPointer != -1) {
			setLeftSpeed(speedAt(event.getY(event.findPointerIndex(leftPointer))));
		}
		if (rightPointer != -1) {
			setRightSpeed(speedAt(event.getY(event.findPointerIndex(rightPointer))));
		}
		return true;
	}

	private int speedAt(float y) {
		// With height 400, y 100 gives (200 - 100) * 200 / 400 = 50; y 0 gives 100 and y 400 gives
		// -100, and fingers dragged outside the view are clamped to that range.
		int speed = Math.round((getHeight() / 2f - y) * 2 * MAX_SPEED / getHeight());
		return Math.max(-MAX_SPEED, Math.min(MAX_SPEED, speed));
	}

	private void setLeftSpeed(int speed) {
		// Equal speeds are dropped, so small moves within one step neither call the listener nor
		// redraw.
		if (speed != leftSpeed) {
			leftSpeed = speed;
			if (leftListener != null) {
				leftListener.onLeftSpeedChanged(speed);
			}
			invalidate();
		}
	}

	private void setRightSpeed(int speed) {
		if (speed != rightSpeed) {
			rightSpeed = speed;
			if (rightListener != null) {
				rightListener.onRightSpeedChanged(speed);
			}
			invalidate();
		}
	}

	private void requestStop() {
		if (leftListener != null) {
			leftListener.onStopRequested();
		}
		// One listener set for both treads hears the stop once.
		if (rightListener != null && rightListener != leftListener) {
			rightListener.onStopRequested();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawTread(canvas, getWidth() / 4f, leftSpeed, leftKnobPaint);
		drawTread(canvas, getWidth() * 3 / 4f, rightSpeed, rightKnobPaint);
	}

	private void drawTread(Canvas canvas, float centerX, int speed, Paint knobPaint) {
		float halfWidth = getWidth() / 16f;
		canvas.drawRect(centerX - halfWidth, 0, centerX + halfWidth, getHeight(), trackPaint);
		// Speed 100 puts the knob at y 0, speed 0 at mid-height and -100 at the bottom, mirroring
		// speedAt.
		float knobY = getHeight() / 2f * (1 - (float) speed / MAX_SPEED);
		canvas.drawCircle(centerX, knobY, halfWidth * 2, knobPaint);
	}
}
