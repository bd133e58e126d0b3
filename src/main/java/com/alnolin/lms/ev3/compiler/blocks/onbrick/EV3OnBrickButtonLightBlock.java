/*
 * A block whose operation list is one writeLed operation for the stored LED pattern. The
 * constructors and setLedPattern all rebuild that list, and the default pattern is RED_FLASH.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation.EV3UILedPatterns;

/**
 * Block that sets the LED pattern of the brick buttons.
 */
public class EV3OnBrickButtonLightBlock extends EV3BasicProgramBlock
{
	private static final EV3UILedPatterns DEFAULT_LED_PATTERN = EV3UILedPatterns.RED_FLASH;		
	private EV3UILedPatterns _ledPattern;
	
	public EV3OnBrickButtonLightBlock()
	{
		this(DEFAULT_LED_PATTERN);
	}	
	
	public EV3OnBrickButtonLightBlock(EV3UILedPatterns ledPattern)
	{
		setLedPattern(ledPattern);
	}

	private void updateOperationList()
	{
		// Clearing first means repeated setLedPattern calls leave exactly one operation instead of
		// adding to the old ones.
		clear();
	
		add(EV3UIOperation.writeLed(_ledPattern));			
	}	
	
	public EV3UILedPatterns getLedPattern()
	{
		return _ledPattern;
	}

	public void setLedPattern(EV3UILedPatterns ledPattern)
	{
		_ledPattern = ledPattern;
		updateOperationList();
	}
}
