/*
 * Draws a color sensor picture filling a one-cell grid widget, then darkens it and paints a red
 * circle at the centre whose radius follows intensity. Intensity arrives through
 * onIntensityChanged and is posted to the UI thread; dispatchDraw invalidates after each frame, so
 * the view redraws without stop and picks up new values on the next frame.
 */
package com.alnolin.lms.ev3.retail.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.GridWidget;
import com.alnolin.lms.ev3.retail.custom.widget.CustomColorSensorWidget;
import com.alnolin.mindstorms.robotcommander.R;

public class CustomColorSensorView extends FrameLayout implements GridWidget, CustomColorSensorWidget.OnIntensityChangedListener {
	public int colsNeeded, rowsNeeded;

	private String widgetObjectId;

	@SuppressWarnings("unused")
	private long startTime;

	private Paint paint;

	private int[] samples;

	private int centerX;

	private int centerY;

	private int viewWidth;

	private int viewHeight;

	float intensity = 0.0f;

	public CustomColorSensorView(Context context) {
		super(context);
		initView();
	}

	public CustomColorSensorView(Context context, AttributeSet attrs, int defStyle) {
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

		// The child image is drawn by super.dispatchDraw, under the overlay painted afterwards.
		ImageView view = new ImageView(getContext());
		view.setImageResource(R.drawable.colorsensor);
		view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(view);
	}

	private static void setIntrinsicBounds(Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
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

		double secsFromStart = (System.nanoTime() - startTime) / 1e9;



		// Black at alpha 200 of 255 dims the picture without hiding it.
		canvas.drawARGB(200, 0, 0, 0);
		// Width divides by 100 in integers before scaling: width 250 gives 2, so intensity 40
		// draws radius 80; widths under 100 give radius 0.
		canvas.drawCircle(centerX, centerY, viewWidth / 100 * intensity, paint);

		invalidate();
	}

	@Override
	public void onIntensityChanged(final float f) {
		post(new Runnable() {
			@Override
			public void run() {
				intensity = f;
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Size and centre are cached here for dispatchDraw; before measuring they are 0.
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
	}

	public void setCustomControlObjectId(String objectId) {
		this.widgetObjectId = objectId;
	}
}
