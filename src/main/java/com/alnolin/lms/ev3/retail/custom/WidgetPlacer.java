/*
 * Callbacks to place a new widget at a grid position, or move one there.
 */
package com.alnolin.lms.ev3.retail.custom;

public interface WidgetPlacer {
	public void placeWidget(CustomControlGrid parent,
			GridPosition position, GridWidget widget);

	public void moveWidget(CustomControlGrid parent,
			GridPosition position);
}
