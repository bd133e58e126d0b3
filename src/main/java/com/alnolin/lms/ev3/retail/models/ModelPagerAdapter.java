/*
 * Turns the ModelItem list into pager pages, casting each item by its getType value: 0 for catalog
 * items, 1 for custom items. Custom pages read their preview image and row id from the activity's
 * modelCursor. The cursor is moved to the item's position before each read, so the cursor's
 * position is shared with the activity. After setItems, every page is rebuilt.
 */
package com.alnolin.lms.ev3.retail.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolin.lms.ev3.retail.custom.CustomControlActivity;
import com.alnolin.mindstorms.robotcommander.R;

import java.util.ArrayList;

class ModelPagerAdapter extends PagerAdapter  {
	private LayoutInflater inflater;
	private ArrayList<ModelItem> items;
	private View.OnClickListener clickListener;
	/**
	 * Maps a pager position to the cursor's _id. It is filled only when a custom page is created.
	 */
	private SparseArray<Long> idMap = new SparseArray<Long>();
	final SelectModelActivity activity;

	public ModelPagerAdapter(SelectModelActivity selectModelActivity,
			LayoutInflater inflater, ArrayList<ModelItem> items, View.OnClickListener clickListener) {
		super();
		this.activity = selectModelActivity;
		this.inflater = inflater;
		this.items = items;
		this.clickListener = clickListener;
	}
	
	/**
	 * Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, not keep
	 * pages that were already built.
	 */
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}

	public ModelItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = createPage(container, position);
		return view;
	}
	
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    	container.removeView((View)object);
    }

	public void setItems(ArrayList<ModelItem> items2) {
		items.clear();
		items.addAll(items2);
		notifyDataSetChanged();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	public View createPage(ViewGroup container, int position) {
		View view = null;
		ModelItem item = items.get(position);
		switch (item.getType()) {
		case 0:
			CatalogModelItem catalogItem = (CatalogModelItem)item;
			RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.frag_retail_model, container, false);
			view = layout;
			ImageView modelPreview = (ImageView) layout.findViewById(R.id.model_image);
			// Only the CustomControlActivity entry uses CENTER_INSIDE, so that image is never
			// scaled up. Every other catalog image is scaled to fit.
			if (catalogItem.activityClass == CustomControlActivity.class) {
				modelPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				modelPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			modelPreview.setImageResource(catalogItem.imageRes);
			modelPreview.setOnClickListener(clickListener);
			container.addView(view);
			break;
			
		case 1:
			CustomModelItem customItem = (CustomModelItem)item;
			view = inflater.inflate(R.layout.item_custom_model, container, false);
			container.addView(view);
			// The cursor must be moved first, because the blob and _id reads below both use its
			// current row.
			activity.modelCursor.moveToPosition(customItem.position);
			byte[] imageBytes = activity.modelCursor.getBlob(activity.modelCursor.getColumnIndex("previewImage"));
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			ImageView imageView = (ImageView) view.findViewById(R.id.model_preview);
			imageView.setImageBitmap(bitmap);
			imageView.setOnClickListener(clickListener);
			view.setTag(customItem.id);
			
			// The view tag holds customItem.id, while idMap holds the _id read from the cursor
			// row.
			long id = activity.modelCursor.getLong(activity.modelCursor.getColumnIndex("_id"));
			idMap.put(position, id);
			
			break;
		}
		
		// A type other than 0 or 1 yields a null view.
		return view;
	}
    
    @Override
    public CharSequence getPageTitle(int position) {
    	return getTitle(position);
    }
    
    /**
     * This returns null when there is no cursor, or when no custom page has been created at that
     * position yet.
     */
    public Long getItemId(int position) {
        return activity.modelCursor == null ? null : idMap.get(position);
    }

    /**
     * Catalog items give their stored title, custom items give an empty string, and any other type
     * gives null.
     */
    public String getTitle(int position) {
		ModelItem item = items.get(position);
		String title = null;
		switch (item.getType()) {
		case 0:
			CatalogModelItem catalogItem = (CatalogModelItem)item;
			title = catalogItem.title;
			break;

		case 1:
			title = "";
			break;
		}
		return title;
    }
}
