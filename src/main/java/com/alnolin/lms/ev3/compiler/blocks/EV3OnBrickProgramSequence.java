/*
 * Keeps program blocks in a list in the order they were added. add appends a block; get returns
 * one by zero-based position and throws, as ArrayList does, for an index outside the list.
 */
package com.alnolin.lms.ev3.compiler.blocks;

import java.util.ArrayList;

public class EV3OnBrickProgramSequence 
{	
	private ArrayList<EV3BasicProgramBlock> blockSequence;
	
	public EV3OnBrickProgramSequence()
	{
		blockSequence = new ArrayList<EV3BasicProgramBlock>();
	}

	public void add(EV3BasicProgramBlock block)
	{
		blockSequence.add(block);
	}
	
	public EV3BasicProgramBlock get(int position)
	{
		return blockSequence.get(position);
	}
}
