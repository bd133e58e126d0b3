/*
 * A PagerAdapter whose page objects are the ImageViews themselves, so isViewFromObject is an
 * identity check. Pages are inflated when the pager asks for them and removed when it drops them.
 * The list is kept as passed, so its size at each getCount call is the page count.
 */
package com.alnolin.lms.ev3.retail.models;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnolin.mindstorms.robotcommander.R;

import java.util.List;

/**
 * One page per tool image, in the order of the list.
 */
class ToolPagerAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private List<Integer> toolImages;

	public ToolPagerAdapter(LayoutInflater inflater, List<Integer> toolImages) {
		super();
		this.inflater = inflater;
		this.toolImages = toolImages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching; the view is added by hand so that destroyItem can remove
		// that same view later.
		ImageView tool = (ImageView) inflater.inflate(R.layout.item_tool, container, false);
		tool.setImageResource(toolImages.get(position));
		container.addView(tool);
		return tool;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return toolImages.size();
	}
}
