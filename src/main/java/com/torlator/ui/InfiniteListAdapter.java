package com.torlator.ui;

import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/***
 * This class lets the user make an infinite list of items with a fixed index
 * for one item.
 */

public abstract class InfiniteListAdapter extends BaseAdapter implements ListAdapter{

	// Item interface
	public interface InfiniteAdapterItem{
		long getId();
	}

	// Lists
	protected ArrayList<InfiniteAdapterItem> mItems = new ArrayList<InfiniteListAdapter.InfiniteAdapterItem>();

	// Index in mItems of the item at iteratorPosition
	private int iterator = -1;

	// Stores the external position of the item that iterator points to.
	protected int iteratorPosition = -1;

	/**
	 * Add an item to the list.
	 *
	 */
	public void addItem(InfiniteAdapterItem item){
		mItems.add(item);
	}

	/**
	 * Add an item to the list.
	 */
	public void addItem(int position,InfiniteAdapterItem item) {
		mItems.add(position,item);
	}

	/**
	 * Reports an effectively infinite count while the list has items.
	 */
	@Override
	public int getCount() {
		// An empty list reports zero rows; otherwise it reports Integer.MAX_VALUE so the list
		// wraps around without end.
		return (mItems==null||mItems.size()==0)?0:Integer.MAX_VALUE;
	}

	/***
	 * Use This if you need to know the actual size of the list.
	 */
	public int getRawCount(){
		return mItems==null?0:mItems.size();
	}

	/***
	 * Returns the item at the given position in the list.
	 */
	@Override
	public Object getItem(int externalPosition) {
		Object item = null;
		if(mItems!=null&&mItems.size()!=0){
			// The first position asked for is tied to index 0. Every later position is worked out
			// from that anchor.
			if(iterator==-1){
				// First call with -1 as iterator
				iterator = 0;
				iteratorPosition = externalPosition;
				item = currentItem();
			}
			else if(iteratorPosition==externalPosition){
				// Same call as before, return the item that was set before
				item = currentItem();
			}
			else{
				// Different call than before, need to find new item and return it.
				moveTo(externalPosition);
				item = currentItem();
			}
		}
		return  item;
	}

	/***
	 * Returns the current InfiniteAdapterItem.
	 */
	private Object currentItem() {
		return mItems.get(iterator);
	}

	/***
	 * Steps the iterator, wrapping around the list, until iteratorPosition equals newPosition.
	 */
	private void moveTo(int newPosition){
		// If positions are the same nothing to change
		if(iteratorPosition!=newPosition){
			// Shortcuts
			final boolean forward = newPosition>iteratorPosition;
			final int move = forward?1:-1;
			final int numberofItems = mItems.size();

			// This walks one step at a time, so the cost grows with the distance between
			// positions, not with the list size. With 3 items, moving from 5 to 9 steps the index
			// 0→1→2→0→1.
			while(iteratorPosition!=newPosition){
				// Move to new position
				iteratorPosition += move;
				iterator += move;

				// Check if the new iterator is out of bunds on either side
				if(iterator<0){
					iterator=numberofItems-1; // Set to last position.
				}
				else if( iterator>=numberofItems){
					iterator=0; // Set to first position.
				}
			}
		}
	}

	public boolean hasItem(InfiniteAdapterItem item){
		boolean result = false;
		for(InfiniteAdapterItem itemCheck:mItems){
			if(itemCheck.getId()==item.getId()){
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean insertItem(InfiniteAdapterItem item,int staticPostion) {
		boolean result = false;
		if(iterator<0){
			// The anchor exists only after getItem has been called once, so inserting or removing
			// before that is rejected.
			throw new RuntimeException("Must get an item first");
		}
		else{
			if(!hasItem(item)){
				moveTo(staticPostion);
				// The new item goes directly after the item at staticPostion, so it appears one
				// position later.
				mItems.add(iterator+1, item);
				notifyDataSetChanged();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Removes an item specified by removePsition and calls notifyDataSetChanged()
	 */
	public void removeItem(int removePosition,int staticPostion) {
		if(iterator<0){
			throw new RuntimeException("Must get an item first");
		}
		else if (removePosition == staticPostion){
			throw new RuntimeException ("removePosition and staticPostion must be different");
		}
		else{
			moveTo(removePosition);
			mItems.remove(iterator);
			// If the last element was removed, the iterator wraps to index 0, matching the
			// circular order.
			if(iterator>=mItems.size()){
				iterator =0; // Let the iterator wrap around to the front of the list.
			}
			// Adjust iteratorPosition for the change if it changed
			if (staticPostion > removePosition) {
				iteratorPosition ++;
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public long getItemId(int position) {
		// This cast fails with a NullPointerException when the list is empty, because getItem
		// returns null.
		InfiniteAdapterItem item = (InfiniteAdapterItem) getItem(position);
		return item.getId();
	}

	/***
	 * returns the index of the item in it's new location (could've scrolled one way or the other).
	 */
	public int findNearstItem(long id, int staticPosition) {
		// Integer.MIN_VALUE means the id was not found; the caller gets this value back.
		int result = Integer.MIN_VALUE;

		// Operates on iteratorPosition change as well
		moveTo(staticPosition);

		// Setup the range of postiton to search both forwards and backwards.
		int forward = staticPosition;
		int backward = staticPosition;
		// The search covers one full cycle plus one in each direction, so every item is checked
		// before giving up.
		int range = mItems.size()+1;

		// Check forwards first, then backwards
		search:
		do{
			forward++;
			moveTo(forward);
			if(((InfiniteAdapterItem)currentItem()).getId() == id){
				result = forward;
				// Found
				break search;
			}
		}while(forward<staticPosition+range);

		if(result==Integer.MIN_VALUE){
			search2:
			do{
				backward--;
				moveTo(backward);
				if(((InfiniteAdapterItem)currentItem()).getId() == id){
					result = backward;
					// Found
					break search2;
				}
			}while(backward>staticPosition-range);
		}

		// Reset positions when nothing was found
		if(result==Integer.MIN_VALUE){
			moveTo(staticPosition);
		}
		return result;
	}
}
