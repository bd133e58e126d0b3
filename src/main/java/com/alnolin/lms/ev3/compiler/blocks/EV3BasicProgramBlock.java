package com.alnolin.lms.ev3.compiler.blocks;

import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;

/**
 * A basic ev3 program block.
 */
public abstract class EV3BasicProgramBlock extends EV3OperationList
{	

}
