package com.alnolin.lms.ev3.compiler.blocks;

import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;

/**
 * A way to collect and store EV3BasicProgramBlocks
 * as a named sequence.
 */
public class EV3BlockSequence extends EV3OperationList
{	
	private String _name;
	
	/**
	 * With no arguments the name is null.
	 */
	public EV3BlockSequence()
	{
		this(null);
	}
	
	/**
	 * Constructor 
	 * @param name Instance data
	 */
	public EV3BlockSequence(String name)
	{
		_name = name;
	}
	
	/**
	 * Constructor with EV3BasicProgramBlocks
	 * @param blocks EV3BasicProgramBlocks of the sequence
	 */
	public EV3BlockSequence(String name, EV3BasicProgramBlock[] blocks)
	{
		// The blocks become the sequence's elements in array order.
		super(blocks);
		_name = name;				
	}
	
	/**
	 * Getter for Instance Data
	 * @return Instance Data
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Integer describing number of known blocks
	 * @return nr of program blocks
	 */
	public int nrOfBlocks()
	{
		// Each element counts as one, including nested lists.
		return size();
	}

	/**
	 * Setter for Instance Data
	 * @param name Name string
	 */
	public void setName(String name)
	{
		_name = name;
	}
}
