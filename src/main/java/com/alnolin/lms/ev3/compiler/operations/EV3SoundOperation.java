/*
 * Builds EV3 sound instructions as element arrays. Each array starts with the opSOUND or
 * opSOUND_READY opcode. For opSOUND, a one-byte subcode follows, then the operands. Overloads that
 * take plain ints, file names or on-brick sounds wrap them as constants and delegate to the
 * parameter-typed forms. The subcode enum writes itself as one byte, and the sound enum turns its
 * id into a two-digit file path.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterSTRING;

public class EV3SoundOperation extends EV3Operation {
	
    // BREAK subcode
    
    public static EV3Operation breakSound(){
    	// BREAK takes no operands, so the array holds only the opcode and the subcode.
    	return new EV3SoundOperation(new EV3OperationElement[]{EV3ByteCode.opSOUND, EV3SoundOperation.EV3SoundSubcode.BREAK});
    }

    
    // PLAY subcode
    
    public static EV3Operation play(int volume, EV3SoundOperation.EV3OnBrickSound sound){
    	return play(new EV3ConstantINT8(volume), new EV3ConstantSTRING(sound.getFilePath()));
    }

    public static EV3Operation play(int volume, String fileName){
    	// Anything from the last dot on is dropped, so "beep.rsf" becomes "beep" and "a.b.rsf"
    	// becomes "a.b"; a name without a dot passes unchanged.
    	return ( (fileName.contains("."))
    				? play(new EV3ConstantINT8(volume), new EV3ConstantSTRING(fileName.substring(0, fileName.lastIndexOf('.'))))
    				: play(new EV3ConstantINT8(volume), new EV3ConstantSTRING(fileName))
    			);
    }
    
    public static EV3Operation play(EV3ParameterINT8 volume, EV3ParameterSTRING fileName){
    	// Operands follow the subcode in the order volume, file name.
    	return new EV3SoundOperation(new EV3OperationElement[]{EV3ByteCode.opSOUND, EV3SoundOperation.EV3SoundSubcode.PLAY, volume, fileName});
    }
    
    public static EV3Operation play(EV3ParameterINT8 volume, EV3SoundOperation.EV3OnBrickSound sound){
    	return play(volume, new EV3ConstantSTRING(sound.getFilePath()));
    }
    
    public static EV3Operation play(EV3ParameterINT8 volume, String fileName){
    	return ( (fileName.contains("."))
    				? play(volume, new EV3ConstantSTRING(fileName.substring(0, fileName.lastIndexOf('.'))))
    				: play(volume, new EV3ConstantSTRING(fileName))
        		);
    }
    
    
    // SOUND_READY opcode
    
    public static EV3Operation ready(){
    	// opSOUND_READY is its own opcode, so no subcode element follows it.
    	return new EV3SoundOperation(new EV3OperationElement[]{EV3ByteCode.opSOUND_READY});
    }
    
    
    // REPEAT subcode

    public static EV3Operation repeat(int volume, EV3SoundOperation.EV3OnBrickSound sound){
    	return repeat(new EV3ConstantINT8(volume), new EV3ConstantSTRING(sound.getFilePath()));
    }
    
    public static EV3Operation repeat(int volume, String fileName){
    	return ( (fileName.contains("."))
    			? repeat(new EV3ConstantINT8(volume), new EV3ConstantSTRING(fileName.substring(0, fileName.lastIndexOf('.'))))
    			: repeat(new EV3ConstantINT8(volume), new EV3ConstantSTRING(fileName))
    			);
    }
    
    public static EV3Operation repeat(EV3ParameterINT8 volume, EV3ParameterSTRING fileName){
    	return new EV3SoundOperation(new EV3OperationElement[]{EV3ByteCode.opSOUND, EV3SoundOperation.EV3SoundSubcode.REPEAT, volume, fileName});
    }
    
    public static EV3Operation repeat(EV3ParameterINT8 volume, String fileName){
    	// Strips the extension the same way as play before the REPEAT form is built.
    	return ( (fileName.contains("."))
    			? repeat(volume, new EV3ConstantSTRING(fileName.substring(0, fileName.lastIndexOf('.'))))
    			: repeat(volume, new EV3ConstantSTRING(fileName))
    			);
    }
    
    
    // TONE subcode
    
    public static EV3Operation tone(int volume, int frequency, int duration){
    	return tone(new EV3ConstantINT8(volume), new EV3ConstantINT16(frequency), new EV3ConstantINT16(duration));
    }
    
    public static EV3Operation tone(EV3ParameterINT8 volume, EV3ParameterINT16 frequency, EV3ParameterINT16 duration){
    	// Volume is a one-byte operand, while frequency and duration are two-byte operands,
    	// matching the INT8 and INT16 constants the int overload builds.
    	return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opSOUND, EV3SoundOperation.EV3SoundSubcode.TONE, volume, frequency, duration});
    }
	
	protected EV3SoundOperation(EV3OperationElement[] data) {
		super(data);
	}

	public enum EV3SoundSubcode implements EV3OperationElement {
		BREAK  (0), 
		TONE   (1),
		PLAY   (2),
		REPEAT (3),
		SERVICE(4);

	
		/**
		 * Narrowed from the constructor's int; the declared codes 0 to 4 all fit in a byte.
		 */
		private byte _code;
	
		private EV3SoundSubcode(int code){
			_code = (byte)code;
		}
	
		@Override
		public int copyBytesInto(byte[] bytes, int pos) {
			// Writes exactly one byte at pos and reports 1 consumed, agreeing with getByteSize.
			bytes[pos] = getCode();
			return 1;
		}

		@Override
		public int getByteSize() {
			return 1;
		}
	
		public byte getCode(){
			return _code;
		}
	
		@Override
		public void writeTextProgramLines(CompilerLogger log) {
			// Logs the numeric code beside the constant name, for example 2 with PLAY.
			log.logInstruction(_code, toString());
		}

	}

	public enum EV3OnBrickSound {
		HELLO     (1 ), 
		GOODBYE   (2 ),
		FANFARE   (3 ),
		BUZZ      (4 ),
		START     (5 ),
		STOP      (6 ),
		OBJECT    (7 ),
		OUTCH     (8 ),
		GREATING  (9 ),
		SERVO     (10),
		AIR       (11),
		LASER     (12);

		private static final String soundFileNameHeader = "../apps/Brick Program/OnBrickSound";

		// a textual description of the sounds...
		public static final String [] soundNames = {"Stop sound", "Hello", "Goodbye", "Fanfare", "Robotic buzz", "Start", "Stop", "Object", "Outch..", "Robotic greating", "Robotic servo", "Door closes", "Laser"};
	
		/**
		 * Ids run 1 to 12 in declaration order, and soundNames at index id describes the sound
		 * with that id.
		 */
		private int id;
	
		private EV3OnBrickSound(int id){
			this.id = id;
		}
	
		/**
		 * Returns the shared prefix without the two-digit suffix that getFilePath adds.
		 */
		public static String getPathNoNumber(){
			return soundFileNameHeader;
		}
	
	
		public String getFilePath(){
			// Pads ids below 10 with a zero, so HELLO (1) gives the prefix plus "01" and LASER
			// (12) gives the prefix plus "12".
			return soundFileNameHeader+( (id < 10) ? "0"+id : ""+id);
		}
	
		public int getID(){
			return id;
		}
	}
}
