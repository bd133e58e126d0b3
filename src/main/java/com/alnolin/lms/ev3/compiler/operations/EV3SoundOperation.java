package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterSTRING;

/**
 * Builds sound instructions as element arrays, opcode first, then the subcode, then operands in
 * the order the elements will be written.
 */
public class EV3SoundOperation extends EV3Operation {
	
    // BREAK subcode
    
    public static EV3Operation breakSound(){
    	// BREAK takes no operands, only opcode and subcode.
    	return new EV3SoundOperation(new EV3OperationElement[]{EV3ByteCode.opSOUND, EV3SoundOperation$EV3SoundSubcode.BREAK});
    }

    
    // PLAY subcode
    
    public static EV3Operation play(int volume, EV3SoundOperation$EV3OnBrickSound sound){
    	// The enum path carries no extension, so it is passed on as is rather than through the
    	// extension-stripping overload.
    	return play(new EV3ConstantINT8(volume), new EV3ConstantSTRING(sound.getFilePath()));
    }

    /**
     * Only the text after the last dot is dropped, so "beep.rsf" becomes "beep" and "a.b.rsf"
     * becomes "a.b"; a null name throws.
     */
    public static EV3Operation play(int volume, String fileName){
    	return ( (fileName.contains("."))
    				? play(new EV3ConstantINT8(volume), new EV3ConstantSTRING(fileName.substring(0, fileName.lastIndexOf('.'))))
    				: play(new EV3ConstantINT8(volume), new EV3ConstantSTRING(fileName))
    			);
    }
    
    /**
     * Volume comes before the file name; PLAY and REPEAT share this operand layout.
     */
    public static EV3Operation play(EV3ParameterINT8 volume, EV3ParameterSTRING fileName){
    	return new EV3SoundOperation(new EV3OperationElement[]{EV3ByteCode.opSOUND, EV3SoundOperation$EV3SoundSubcode.PLAY, volume, fileName});
    }
    
    public static EV3Operation play(EV3ParameterINT8 volume, EV3SoundOperation$EV3OnBrickSound sound){
    	return play(volume, new EV3ConstantSTRING(sound.getFilePath()));
    }
    
    /**
     * Same extension rule as the int overload, but with the volume parameter left untouched.
     */
    public static EV3Operation play(EV3ParameterINT8 volume, String fileName){
    	return ( (fileName.contains("."))
    				? play(volume, new EV3ConstantSTRING(fileName.substring(0, fileName.lastIndexOf('.'))))
    				: play(volume, new EV3ConstantSTRING(fileName))
        		);
    }
    
    
    // SOUND_READY opcode
    
    public static EV3Operation ready(){
    	// SOUND_READY is its own opcode with no subcode and no operands.
    	return new EV3SoundOperation(new EV3OperationElement[]{EV3ByteCode.opSOUND_READY});
    }
    
    
    // REPEAT subcode

    public static EV3Operation repeat(int volume, EV3SoundOperation$EV3OnBrickSound sound){
    	return repeat(new EV3ConstantINT8(volume), new EV3ConstantSTRING(sound.getFilePath()));
    }
    
    /**
     * Strips the extension after the last dot, as play does.
     */
    public static EV3Operation repeat(int volume, String fileName){
    	return ( (fileName.contains("."))
    			? repeat(new EV3ConstantINT8(volume), new EV3ConstantSTRING(fileName.substring(0, fileName.lastIndexOf('.'))))
    			: repeat(new EV3ConstantINT8(volume), new EV3ConstantSTRING(fileName))
    			);
    }
    
    public static EV3Operation repeat(EV3ParameterINT8 volume, EV3ParameterSTRING fileName){
    	return new EV3SoundOperation(new EV3OperationElement[]{EV3ByteCode.opSOUND, EV3SoundOperation$EV3SoundSubcode.REPEAT, volume, fileName});
    }
    
    public static EV3Operation repeat(EV3ParameterINT8 volume, String fileName){
    	return ( (fileName.contains("."))
    			? repeat(volume, new EV3ConstantSTRING(fileName.substring(0, fileName.lastIndexOf('.'))))
    			: repeat(volume, new EV3ConstantSTRING(fileName))
    			);
    }
    
    
    // TONE subcode
    
    public static EV3Operation tone(int volume, int frequency, int duration){
    	// Volume is packed as INT8, while frequency and duration are INT16; the order is volume,
    	// frequency, duration.
    	return tone(new EV3ConstantINT8(volume), new EV3ConstantINT16(frequency), new EV3ConstantINT16(duration));
    }
    
    public static EV3Operation tone(EV3ParameterINT8 volume, EV3ParameterINT16 frequency, EV3ParameterINT16 duration){
    	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opSOUND, EV3SoundOperation$EV3SoundSubcode.TONE, volume, frequency, duration});
    }
	
	protected EV3SoundOperation(EV3OperationElement[] data) {
		super(data);
	}
}
