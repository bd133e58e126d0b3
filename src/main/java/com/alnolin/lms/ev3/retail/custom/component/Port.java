/*
 * Keeps a port index in step with a radio group in both directions: a user check updates mPort
 * through onCheckedChanged, and populateViewValues checks the button that matches mPort. setGroup
 * must come before populateViewValues, which uses the stored group.
 */
package com.alnolin.lms.ev3.retail.custom.component;

import android.widget.RadioGroup;

public class Port implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Starts at port A's index until setPort or a user check changes it.
	 */
	private int mPort = PortButton.BUTTON_A.getIndex();
	private RadioGroup mRadioGroup;

	public void setGroup(RadioGroup radioGroup) {
		mRadioGroup = radioGroup;
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	public void populateViewValues(){
		mRadioGroup.check(PortButton.toViewId(mPort));
	}

	public int getPort() { return mPort; }
	public void setPort(int port) { mPort = port; }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mPort = PortButton.toPort(checkedId);
	}

}
