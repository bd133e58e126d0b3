/*
 * A transparent-themed dialog that shows the help hints in a ViewPager, with a page indicator
 * linked to it.
 */
package com.alnolin.lms.ev3.retail.models;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.alnolin.lms.ev3.retail.dialog.BaseDialog;
import com.alnolin.mindstorms.robotcommander.R;

class ReptarHelpDialog extends BaseDialog {

	private ViewPager hintsPager;
	private com.viewpagerindicator.a_2 pageIndicator;
	final ReptarHelpDialogFragment fragment;

	public ReptarHelpDialog(ReptarHelpDialogFragment reptarHelpDialogFragment, Context context, FragmentManager fragManager) {
		super(context, R.style.Theme_Trans);
		fragment = reptarHelpDialogFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.frag_reptar_help_dialog);

		// Both views are looked up after setContentView. onStart depends on them, so this must run
		// first.
		hintsPager = (ViewPager) findViewById(R.id.hints);
		pageIndicator = (com.viewpagerindicator.a_2) findViewById(R.id.page_indicator);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new HintPagerAdapter is attached each time the dialog starts, before the indicator is
		// linked to the pager.
		hintsPager.setAdapter(new HintPagerAdapter(this, getLayoutInflater()));
		pageIndicator.setViewPager(hintsPager);
	}
}
