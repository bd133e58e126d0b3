/*
 * Draws an IR sensor picture filling a one-cell grid widget, then darkens it and paints a red bar
 * from the top whose height follows the value passed to onRangeChanged. That value is posted to
 * the UI thread, and dispatchDraw invalidates after every frame so the view keeps redrawing.
 */
package com.alnolin.lms.ev3.retail.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.lms.ev3.retail.custom.widget.CustomIRSensorWidget;
import com.alnolin.mindstorms.robotcommander.R;

public class CustomIRSensorView extends FrameLayout implements GridWidget, CustomIRSensorWidget.OnRangeChangedListener {
	public int colsNeeded, rowsNeeded;

	private String widgetObjectId;

	private long startTime;

	private Paint paint;

	private int[] samples;

	private int centerX;

	private int centerY;

	private int maxRadius;

	private int viewWidth;

	private int viewHeight;

	/**
	 * Holds the latest onRangeChanged value, written only on the UI thread.
	 */
	float intensity = 0.0f;

	public CustomIRSensorView(Context context) {
		super(context);
		initView();
	}

	public CustomIRSensorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		// If we don't do this, our onDraw won't be called
		setWillNotDraw(false);

		colsNeeded = 1;
		rowsNeeded = 1;

		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFFFF0000);

		samples = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		startTime = System.nanoTime();

		ImageView view = new ImageView(getContext());
		view.setImageResource(R.drawable.irsensor);
		view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(view);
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
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		canvas.drawARGB(200, 0, 0, 0);
		// Height divides by 100 in integers first: height 300 gives 3, so value 50 draws the bar
		// down to 150; heights under 100 give no bar.
		canvas.drawRect(0, 0, viewWidth, viewHeight / 100 * intensity, paint);

		// Invalidating each frame keeps redrawing so posted values appear.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		centerX = viewWidth / 2;
		// centerY is the bottom edge; a 200 by 150 view gives centerX 100, centerY 150 and
		// maxRadius 150, the larger.
		centerY = viewHeight;

		if (centerX > centerY) {
			maxRadius = centerX;
		} else {
			maxRadius = centerY;
		}
	}

	@Override
	public void onRangeChanged(final float degrees) {
		// Posting lets callers use any thread; the new value shows on the next frame.
		post(new Runnable() {
			@Override
			public void run() {
				intensity = degrees;
			}
		});
	}

	public void setCustomControlObjectId(String objectId) {
		this.widgetObjectId = objectId;
	}
}
