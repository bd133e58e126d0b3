/*
 * One grid cell: its owning grid and the widget it holds, if any.
 */
package com.alnolin.lms.ev3.retail.custom;

class GridSlot {
	GridWidget widget;
	final CustomControlGrid grid;

	GridSlot(CustomControlGrid grid) {
		this.grid = grid;
	}
}
