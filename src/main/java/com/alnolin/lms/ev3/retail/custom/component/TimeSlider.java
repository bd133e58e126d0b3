/*
 * Binds a time in seconds, in tenths, to a seek bar and a text label. The bar runs from 0 to 50
 * steps, each worth 0.1 s. User drags set mValue and refresh both views, and populateViewValues
 * writes mValue back out. setSeekBar and setTextView must be called before populateViewValues or
 * any drag.
 */
package com.alnolin.lms.ev3.retail.custom.component;

import android.widget.SeekBar;
import android.widget.TextView;

import com.alnolin.mindstorms.robotcommander.R;

import java.text.NumberFormat;

public class TimeSlider implements SeekBar.OnSeekBarChangeListener {

	private static final int MAX_SECONDS = 5;
	/**
	 * A shared formatter that always shows exactly one decimal, so 2 becomes 2.0; the decimal
	 * separator follows the default locale.
	 */
	public static final NumberFormat sSecondFormatter = NumberFormat.getInstance();
	static {
		sSecondFormatter.setMinimumFractionDigits(1);
		sSecondFormatter.setMaximumFractionDigits(1);
	}

	private double mValue = 0.0;

	public double getValue() { return mValue; }
	public void setValue(double val) { mValue = val; }

	private TextView mTextView;
	public void setTextView(TextView textView) { mTextView = textView; }

	private SeekBar mSeekBar;
	public void setSeekBar(SeekBar seekBar) {
		mSeekBar = seekBar; 
		mSeekBar.setMax(MAX_SECONDS * 10); // for sub-second increments
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Handles user drags only; setProgress inside populateViewValues reports fromUser false,
		// so it does not loop back here.
		if (fromUser) {
			// Example: progress 37 gives 3.7 seconds.
			setValue(progress / 10.0);
			populateViewValues();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	public void populateViewValues(){
		// The cast truncates, so 1.25 becomes progress 12.
		mSeekBar.setProgress((int)(mValue * 10.0));

		String secondsString = sSecondFormatter.format(mValue);
		mTextView.setText(mTextView.getContext().getResources()
				.getString(R.string.slider_time, secondsString));
	}

}
