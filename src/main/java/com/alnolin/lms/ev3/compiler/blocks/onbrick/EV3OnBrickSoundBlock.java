/*
 * A block that plays one of the brick's sound files at the brick's current volume. Each setSound
 * call rebuilds the list: read the volume into a variable, play the sound's file path at that
 * volume, then a ready operation. The default sound is HELLO.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.operations.EV3SoundOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3SoundOperation.EV3OnBrickSound;
import com.alnolin.lms.ev3.compiler.operations.EV3VMOperation;

public class EV3OnBrickSoundBlock extends EV3BasicProgramBlock
{	
	private static final EV3OnBrickSound DEFAULT_SOUND = EV3OnBrickSound.HELLO;
	
	private EV3OnBrickSound sound;
	
	public EV3OnBrickSoundBlock()
	{
		this(DEFAULT_SOUND);
	}	
	
	public EV3OnBrickSoundBlock(EV3OnBrickSound sound)
	{
		setSound(sound);
	}

	private void updateOperationList()
	{
		clear();
		
		// A null sound leaves the list empty, so the block emits no operations.
		if(sound != null)
		{
			EV3VariableINT8 volumeVar;
			
			// Each rebuild creates a fresh volume variable instead of reusing the previous one.
			volumeVar = new EV3VariableINT8(false, false);
			
			// The volume must be read before play, because play takes volumeVar as its volume.
			add(EV3VMOperation.getVolume(volumeVar));
			add(EV3SoundOperation.play(volumeVar, new EV3ConstantSTRING(sound.getFilePath())));
			add(EV3SoundOperation.ready());
		}
	}
	
	public EV3OnBrickSound getSound() {
		return sound;
	}

	public void setSound(EV3OnBrickSound sound) {
		this.sound = sound;
		updateOperationList();
	}

	
	
}
