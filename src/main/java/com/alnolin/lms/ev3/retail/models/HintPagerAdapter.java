/*
 * Supplies the help pager with one page for each of the four hint drawables. Each page is an
 * inflated frag_reptar_help layout that shows one image.
 */
package com.alnolin.lms.ev3.retail.models;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolin.mindstorms.robotcommander.R;

class HintPagerAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private int[] hintImages = {
			R.drawable.hint_frwrd_bck,
			R.drawable.hint_lft_rt,
			R.drawable.hint_strike,
			R.drawable.hint_rattle
	};
	final ReptarHelpDialog dialog;

	public HintPagerAdapter(ReptarHelpDialog reptarHelpDialog, LayoutInflater inflater) {
		super();
		this.dialog = reptarHelpDialog;
		this.inflater = inflater;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = createHintPage(container, position);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the view itself, so identity is the right
		// test.
		return view == object;
	}

	@Override
	public int getCount() {
		return hintImages.length;
	}

	/**
	 * The position must be from 0 to 3, or the array lookup throws. The page is added to the
	 * container here, and destroyItem removes it again.
	 */
	public View createHintPage(ViewGroup container, int position) {
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.frag_reptar_help, container, false);
		ImageView hint = (ImageView) layout.findViewById(R.id.image);
		hint.setImageResource(hintImages[position]);
		container.addView(layout);
		return layout;
	}

}
