/*
 * Mutable column-and-row pair naming a cell of the control grid; Serializable.
 */
package com.alnolin.lms.ev3.retail.custom;

import java.io.Serializable;

public class GridPosition implements Serializable {

	public int col;
	public int row;

	public GridPosition(int col, int row) {
		this.col = col;
		this.row = row;
	}

}
