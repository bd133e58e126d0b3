/*
 * A block that holds the program until a chosen brick button is short pressed. The list is a
 * polling loop: a label, a buttonShortPress read into an INT8 variable, and a jumpFalse back to
 * the label. setButton rebuilds it, and the default button is ENTER.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation.EV3UIButton;

/**
 * A block that is stuck in the program until
 * the chosen button is short pressed.
 */
public class EV3OnBrickWaitBrickButtonBlock extends EV3BasicProgramBlock
{	
	private static final EV3UIButton DEFAULT_BUTTON = EV3UIButton.ENTER_BUTTON;
	private EV3UIButton button;
	
	public EV3OnBrickWaitBrickButtonBlock()
	{
		this(DEFAULT_BUTTON);
	}	
	
	public EV3OnBrickWaitBrickButtonBlock(EV3UIButton button)
	{
		setButton(button);
	}

	private void updateOperationList()
	{
		// Clearing first means a later setButton replaces the loop instead of adding a second one.
		clear();
		EV3JumpLabel label;
		EV3VariableINT8 buttonVar;
		
		
		label = new EV3JumpLabel();
		buttonVar = new EV3VariableINT8(false, false);
		
		// The label comes before the read so that each jump back checks the button again.
		add(label);
		add(EV3UIOperation.buttonShortPress(button, buttonVar));
		// While buttonVar reads false the jump returns to the label; the block ends only once a
		// short press is reported.
		add(EV3JumpOperation.jumpFalse(buttonVar, label));		
	}	
	
	public EV3UIButton getButton() {
		return button;
	}


	public void setButton(EV3UIButton button) {
		this.button = button;
		updateOperationList();
	}


}
