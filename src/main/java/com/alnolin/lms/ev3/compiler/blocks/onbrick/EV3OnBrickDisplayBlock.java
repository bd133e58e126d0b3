/*
 * A block that shows an image on the brick screen. Each setImage call rebuilds the list: hide the
 * top line, fill the window with zero, draw the image's bitmap file when its code is positive,
 * then update the screen. The default is NORMAL_EYES.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantSTRING;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3UIOperation.EV3OnBrickImage;

public class EV3OnBrickDisplayBlock extends EV3BasicProgramBlock
{		
	private static final EV3OnBrickImage DEFAULT_IMAGE = EV3OnBrickImage.NORMAL_EYES;	
	private EV3OnBrickImage _image;
	
	public EV3OnBrickDisplayBlock()
	{
		this(DEFAULT_IMAGE);
	}	
	
	public EV3OnBrickDisplayBlock(EV3OnBrickImage image)
	{
		// The image must be non-null, because the rebuild calls getCode on it.
		setImage(image);
	}

	private void updateOperationList()
	{
		EV3ConstantINT16 zeroVar;
		
		// Removes the operations from the previous image before the new sequence is added.
		clear();
		
		// One zero constant object serves as every zero coordinate argument below.
		zeroVar = new EV3ConstantINT16(0);
		
		// Hide the top line
		add(EV3UIOperation.setToplineVisibility(false));
		
		// Probably clear screen
		add(EV3UIOperation.fillWindow(new EV3ConstantINT8(0), zeroVar, zeroVar));
		
		// Draw the image only if its code is positive
		if(_image.getCode() > 0)
			add(EV3UIOperation.drawBMP(new EV3ConstantINT8(true), zeroVar, zeroVar, 
								       new EV3ConstantSTRING(_image.getFilePath())));
	
		// Update the screen
		add(EV3UIOperation.updateScreen());
	}	
	
	public EV3OnBrickImage getImage()
	{
		return _image;
	}

	public void setImage(EV3OnBrickImage image)
	{
		_image = image;
		updateOperationList();
	}
}
