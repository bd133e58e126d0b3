/*
 * Binds a seek bar and label to a time in seconds at tenth-second steps. User drags set the
 * seconds and refresh both views; setSeconds alone changes nothing on screen until updateDisplay
 * runs.
 */
package com.alnolin.lms.ev3.retail.custom.component;

import android.widget.SeekBar;
import android.widget.TextView;

import com.alnolin.mindstorms.robotcommander.R;

import java.text.NumberFormat;

public class TimeSliderController implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView label;
    private double seconds = 0;

    /**
     * Shared default-locale formatter that always shows exactly one decimal.
     */
    public static final NumberFormat FORMATTER = NumberFormat.getInstance();
    static {
        FORMATTER.setMinimumFractionDigits(1);
        FORMATTER.setMaximumFractionDigits(1);
    }

    public double getSeconds() {
        return seconds;
    }

    public void setSeconds(double seconds) {
        this.seconds = seconds;
    }

    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
        // Fifty steps at a tenth each give 0.0 to 5.0 seconds.
        this.seekBar.setMax(50);
        this.seekBar.setOnSeekBarChangeListener(this);
    }

    public void setLabel(TextView label) {
        this.label = label;
    }

    public void updateDisplay() {
        // Truncates to tenths: 1.57 seconds becomes progress 15.
        seekBar.setProgress((int)(seconds * 10));

        String strTime = FORMATTER.format(seconds);
        String formatted = label.getContext().getResources().getString(R.string.slider_time, strTime);
        label.setText(formatted);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress in updateDisplay calls back here with fromUser false, so this check stops a
        // loop.
        if (fromUser) {
            setSeconds(progress / 10.0);
            updateDisplay();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
