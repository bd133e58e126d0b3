/*
 * Lays out child views as tabs and draws one selector drawable under or over the selected tab.
 * updateTabs collects every child not tagged "notATab" and routes its clicks to selectTab.
 * selectTab marks the chosen tab, notifies a weakly held listener and animates selectorX through
 * SelectorOffsetTarget. onLayout sizes the selector to the selected tab and snaps it there.
 * dispatchDraw paints it at selectorX, shifted down by the top padding.
 */
package com.torlator.ui;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torlator.R;
import com.torlator.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CalvinTabs extends LinearLayout {
	private static final String TAG = CalvinTabs.class.getSimpleName();

	/**
	 * Holds only the children collected by updateTabs. selectedIndex indexes this list, not the
	 * child list.
	 */
	private ArrayList<View> tabs = new ArrayList<View>();
	private Drawable selectorDrawable;
	/**
	 * A value of -1 means no selectorDrawable attribute was given, and onFinishInflate then falls
	 * back to gray.
	 */
	private int selectorDrawableId;
	private OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectTab(v);
		}
	};

	private float selectorX;
	private int selectorWidth, selectorHeight;
	private int selectedIndex = 0;

	private boolean drawSelectorOnTop = false;
	private ObjectAnimator selectorAnimator;
	/**
	 * Held weakly, so the listener must be kept alive elsewhere to keep receiving callbacks.
	 */
	private WeakReference<TabListener> tabListener = new WeakReference<TabListener>(null);

	protected SelectorOffsetTarget selectorOffsetTarget = new SelectorOffsetTarget(this);

	private int animationDuration = 250;

	public CalvinTabs(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(attrs, 0);
	}

	public CalvinTabs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		readAttributes(attrs, defStyle);
	}

	private void drawSelector(Canvas canvas) {
		if (selectorDrawable != null) {
			canvas.save();
			final int yOffset = getPaddingTop();
			canvas.translate(selectorX, yOffset);
			selectorDrawable.draw(canvas);
			canvas.restore();
		}
	}

	private void readAttributes(AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalvinTabs);
			selectorDrawableId = a.getResourceId(R.styleable.CalvinTabs_selectorDrawable, -1);
			animationDuration = a.getInt(R.styleable.CalvinTabs_animationDuration, 250);
			drawSelectorOnTop = a.getBoolean(R.styleable.CalvinTabs_drawSelectorOnTop, false);
			a.recycle();
		}
	}

	private void checkTabLayout(View tab) {
		final LayoutParams params = (LayoutParams) tab.getLayoutParams();
		// Warns only when the width is non-zero and the weight is not 1. A zero width alone, or a
		// weight of 1 alone, passes.
		if (params.width != 0 && params.weight != 1) {
			Logger.warn(TAG, "all tabs should be equal size and weight");
		}
	}

	private void animateSelectorTo(View tab) {

		// Cancelling a running animation first makes the new one start from the current selectorX.
		if (selectorAnimator != null && selectorAnimator.isRunning()) {
			selectorAnimator.cancel();
			selectorAnimator = null;
		}

		// ObjectAnimator finds getSelectorOffset and setSelectorOffset by the name
		// "selectorOffset". With a single value it animates from the getter's current value to the
		// tab's x.
		selectorAnimator = ObjectAnimator.ofFloat(selectorOffsetTarget, "selectorOffset",
				new float[] { tab.getX() });
		selectorAnimator.setDuration(animationDuration);
		selectorAnimator.start();
	}

	public void updateTabs() {
		tabs.clear();
		View tab;
		for (int i = 0; i < getChildCount(); ++i) {
			tab = getChildAt(i);

			// Tagged children stay in the layout but get no click listener and no index.
			if ("notATab".equals(tab.getTag())) {
				continue;
			}
			else {
				tabs.add(tab);
				checkTabLayout(tab);
			}
		}

		for (View v : tabs) {
			v.setOnClickListener(tabClickListener);
		}
	}

	protected void selectTab(View tabToSelect) {
		for (int i = 0; i < tabs.size(); ++i) {
			View tab = tabs.get(i);
			if (tabToSelect == tab) {
				// If tabToSelect is not in the list, selectedIndex keeps its old value while every
				// tab is deselected.
				selectedIndex = i;
				tab.setSelected(true);
			}
			else {
				tab.setSelected(false);
			}
		}

		TabListener listener = tabListener.get();
		if (listener != null) {
			listener.onTabSelected(this, selectedIndex, tabToSelect);
		}

		animateSelectorTo(tabToSelect);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after the children puts the selector on top of them; drawing before puts it
		// behind.
		if (drawSelectorOnTop) {
			super.dispatchDraw(canvas);
			drawSelector(canvas);
		}
		else {
			drawSelector(canvas);
			super.dispatchDraw(canvas);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		updateTabs();

		if (this.selectorDrawableId == -1) {
			Logger.warn(TAG, "selectorDrawable wasn't set");
			selectorDrawable = new ColorDrawable(Color.GRAY);
		}
		else {
			selectorDrawable = getContext().getResources().getDrawable(selectorDrawableId);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (tabs.isEmpty()) {
			return;
		}
		View selectedView = tabs.get(selectedIndex);

		// Bounds are set only when the layout changes. They stay anchored at 0,0 because
		// drawSelector moves the canvas by translate instead.
		if (changed && tabs.size() != 0) {
			selectedView.setSelected(true);
			selectorWidth = selectedView.getMeasuredWidth();
			selectorHeight = selectedView.getMeasuredHeight();
			selectorDrawable.setBounds(0, 0, selectorWidth, selectorHeight);
		}

		// Keeps the selector on the selected tab after each layout, and requests a redraw only
		// when it actually moved.
		if (this.selectorX != selectedView.getX()) {
			selectorX = selectedView.getX();
			invalidate();
		}
	}

	public void setTabListener(TabListener l) {
		this.tabListener = new WeakReference<TabListener>(l);
	}

	public static class SelectorOffsetTarget {
		final CalvinTabs tabs;

		protected SelectorOffsetTarget(CalvinTabs tabs) {
			this.tabs = tabs;
		}

		public float getSelectorOffset() {
			return tabs.selectorX;
		}

		/**
		 * Each animation frame arrives here and redraws the whole strip.
		 */
		public void setSelectorOffset(float offset) {
			tabs.selectorX = offset;
			tabs.invalidate();
		}
	}

	public interface TabListener {
		void onTabSelected(CalvinTabs tabs, int index, View tab);
	}
}
