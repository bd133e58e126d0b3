/*
 * Builds EV3 UI bytecode operations. Each static factory fills an array of operation elements: an
 * opcode from EV3ByteCode, then a subcode from one of the nested enums, then any parameters or
 * output variables. It passes that array to the operation constructor. Boolean, int and
 * Java-string overloads wrap their arguments in constants and delegate to the parameter-typed
 * overloads. The nested subcode, button and LED enums implement EV3OperationElement, so each
 * serializes as one byte and logs itself by code and name. EV3OnBrickImage separately maps
 * numbered on-brick images to display names and file paths.
 */
package com.alnolin.lms.ev3.compiler.operations;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ByteCode;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ConstantSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3Parameter;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT16;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT32;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3ParameterSTRING;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableFLOAT;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableINT8;
import com.alnolin.lms.ev3.compiler.datatypes.EV3VariableSTRING;

public class EV3UIOperation extends EV3Operation {
	
    public static final int LCD_WIDTH=178;
    public static final int LCD_HEIGHT=128;
    
    /**
     * Protected, so code outside the package and subclasses gets instances through the static
     * factories rather than by passing raw element arrays.
     */
    protected EV3UIOperation(EV3OperationElement[] uiOperationElements){
        super(uiOperationElements);
    }
    
    public static EV3UIOperation setToplineVisibility(boolean visible){
        // True becomes the INT8 constant 1 and false becomes 0, then the parameter overload builds
        // the operation.
        return setToplineVisibility(new EV3ConstantINT8(visible?1:0));
    }

    public static EV3UIOperation setToplineVisibility(EV3ParameterINT8 visibility){
        // The elements are the draw opcode, the TOPLINE subcode and the visibility flag, in that
        // order.
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_DRAW,EV3UIDrawCommands.TOPLINE,visibility});
    }
    
    public static EV3UIOperation batteryVoltage(EV3VariableFLOAT out){
        // GET_VBATT takes no input and writes its result into the given float variable.
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_READ,EV3UIReadSubcodes.GET_VBATT,out});
    }
    
    public static EV3UIOperation firmwareBuild(EV3ParameterINT8 Layer, EV3VariableSTRING out){
        // The Layer parameter comes before the output string variable; the other version and build
        // reads below use the same layout with a different subcode.
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_READ,EV3UIReadSubcodes.GET_FW_BUILD,Layer,out});
    }
    
    public static EV3UIOperation firmwareVersion(EV3ParameterINT8 Layer, EV3VariableSTRING out){
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_READ,EV3UIReadSubcodes.GET_FW_VERS,Layer,out});
    }
    
    public static EV3UIOperation hardwareVersion(EV3ParameterINT8 Layer, EV3VariableSTRING out){
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_READ,EV3UIReadSubcodes.GET_HW_VERS,Layer,out});
    }
    
    public static EV3UIOperation osBuild(EV3ParameterINT8 Layer, EV3VariableSTRING out){
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_READ,EV3UIReadSubcodes.GET_OS_BUILD,Layer,out});
    }
    
    public static EV3UIOperation osVersion(EV3ParameterINT8 Layer, EV3VariableSTRING out){
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_READ,EV3UIReadSubcodes.GET_OS_VERS,Layer,out});
    }
    
    public static EV3UIOperation updateScreen(){
        // UPDATE carries only the opcode and the subcode, with no parameters.
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_DRAW,EV3UIDrawCommands.UPDATE});
    }
    
    public static EV3UIOperation buttonPressed(EV3UIButton button,EV3VariableINT8 out){
        // The button's one-byte code follows the PRESSED subcode, and the INT8 variable receives
        // the result.
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_BUTTON,EV3UIButtonSubcodes.PRESSED,button,out});
    }
    
    public static EV3UIOperation buttonShortPress(EV3UIButton button,EV3VariableINT8 out){
        return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_BUTTON,EV3UIButtonSubcodes.SHORTPRESS,button,out});
    }
    
	/**
	 * One zero constant is shared for both the height and width slots. The boolean goes through
	 * the EV3ConstantINT8 boolean constructor.
	 */
	public static EV3Operation fillWindow(boolean backgroundColor){
	    EV3ConstantINT16 pixels = new EV3ConstantINT16(0);
        return fillWindow(new EV3ConstantINT8(backgroundColor),pixels,pixels);
    }

    public static EV3Operation fillWindow(EV3ParameterINT8 backgroundColor, EV3ParameterINT16 heightPixels, EV3ParameterINT16 widthPixels){
        // This returns a plain EV3Operation, not an EV3UIOperation, so a caller that checks for
        // EV3UIOperation will not match it. The same holds for drawBMP.
        return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opUI_DRAW,EV3UIDrawCommands.FILLWINDOW,backgroundColor,heightPixels,widthPixels});
    }
    
    public static EV3Operation drawBMP(EV3ParameterSTRING localFilePath) {
    	// Uses color true and places the image at 0, 0.
    	return drawBMP(true,0,0,localFilePath);
    }
    
    public static EV3Operation drawBMP(boolean color, int heightPixels, int widthPixels, EV3ParameterSTRING localFilePath) {
    	// The values named heightPixels and widthPixels fill the x and y slots of the parameter
    	// overload.
    	return drawBMP(new EV3ConstantINT8(color), new EV3ConstantINT16(heightPixels), new EV3ConstantINT16(widthPixels), localFilePath);
    }
    
    public static EV3Operation drawBMP(EV3ParameterINT8 color, EV3ParameterINT16 x, EV3ParameterINT16 y, EV3ParameterSTRING localFilePath) {
        return new EV3Operation(new EV3OperationElement[]{EV3ByteCode.opUI_DRAW,EV3UIDrawCommands.BMPFILE, color,x,y,localFilePath});
    }

    public static EV3Operation writeDownloadComplete() {
    	// DOWNLOAD_END is emitted with no arguments.
    	return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_WRITE,EV3UIWriteSubcodes.DOWNLOAD_END});
	}

	public static EV3Operation enableTerminal(boolean enable) {
		// The enable flag becomes a single INT8 constant after the TERMINAL subcode.
		return new EV3UIOperation(new EV3OperationElement[]{
				EV3ByteCode.opUI_WRITE, EV3UIWriteSubcodes.TERMINAL, new EV3ConstantINT8(enable)
				});
	}

	public static EV3Operation writeString(String string) {
		// Wraps the Java string in a string constant and reuses the PUT_STRING overload.
		return writeString(new EV3ConstantSTRING(string));
	}
	
	public static EV3Operation writeINT8(EV3ParameterINT8 param) {
		// Each typed write pairs opUI_WRITE with the subcode for its parameter width: VALUE8,
		// VALUE16, VALUE32, VALUEF or PUT_STRING.
		return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_WRITE,EV3UIWriteSubcodes.VALUE8,param});
	}
	
	public static EV3Operation writeINT16(EV3ParameterINT16 param) {
		return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_WRITE,EV3UIWriteSubcodes.VALUE16,param});
	}
	
	public static EV3Operation writeINT32(EV3ParameterINT32 param) {
		return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_WRITE,EV3UIWriteSubcodes.VALUE32,param});
	}
	public static EV3Operation writeFLOAT(EV3ParameterFLOAT param) {
		return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_WRITE,EV3UIWriteSubcodes.VALUEF,param});
	}
	
	public static EV3Operation writeString(EV3ParameterSTRING param) {
		return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_WRITE,EV3UIWriteSubcodes.PUT_STRING,param});
	}
	
	public static EV3Operation writeFlush() {
		return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_WRITE,EV3UIWriteSubcodes.WRITE_FLUSH});
	}
	
	/**
	 * The LED pattern enum is itself the single argument, serialized as one byte.
	 */
	public static EV3Operation writeLed(EV3UILedPatterns param) {
		return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_WRITE,EV3UIWriteSubcodes.LED,param});
	}
	
	public static EV3Operation writeParam(EV3Parameter param) {
		EV3UIWriteSubcodes subCode = null;
		// Chooses the write subcode from the parameter's runtime value type. For example, an INT16
		// parameter selects VALUE16 and yields {opUI_WRITE, VALUE16, param}.
		switch(param.getValueType()) {
			case INT8:
				subCode = EV3UIWriteSubcodes.VALUE8;
				break;
			case INT16:
				subCode = EV3UIWriteSubcodes.VALUE16;
				break;
			case INT32:
				subCode = EV3UIWriteSubcodes.VALUE32;
				break;
			case STRING:
				subCode = EV3UIWriteSubcodes.PUT_STRING;
				break;
			case FLOAT:
				subCode = EV3UIWriteSubcodes.VALUEF;
				break;
		}
		// Any value type without a case above leaves subCode null and is rejected here instead of
		// producing an operation without a subcode.
		if(subCode == null) throw new IllegalArgumentException("The parameter type " + param.getValueType() + " is not implemented in writeParam!");
		return new EV3UIOperation(new EV3OperationElement[]{EV3ByteCode.opUI_WRITE, subCode, param});
	}

	/**
	 * Pre-defined on brick image files in EV3
	 */
	public enum EV3OnBrickImage {
		/**
		 * Ids start at 1, and getName indexes imageNames with id minus 1, so the declaration order
		 * here must match the order of that array.
		 */
		NORMAL_EYES(1),
		FOCUSED_EYES(2),
		ANGRY_EYES(3),
		SAD_EYES(4),
		RIGHT(5),
		WRONG(6),
		QUESTION(7),
		WARNING(8),
		STOP(9),
		SKULL(10),
		EXPLOTION(11),
		EV3_LOGO(12);
		
		/**
		 * Names of images
		 */
		public static final String[] imageNames={
			"Normal eyes",		
			"Focused eyes",
			"Angry eyes",
			"Sad eyes",
			"Right",
			"Wrong",
			"Question",
			"Warning",
			"Stop",
			"Skull",
			"Explotion",	
			"EV3 logo",
		};
		
		/**
		 * The shared path prefix; getFilePath appends the image number to it.
		 */
		private static final String imageFileNameHeader="../apps/Brick Program/OnBrickImage";
		/**
		 * Returns the bare prefix, for callers that append the number themselves.
		 */
		public static String getPathNoNumber(){
			return imageFileNameHeader;
		}
		
		/**
		 * The id is stored narrowed to a byte; ids 1 to 12 fit without change.
		 */
		private byte id;

		/**
		 * construct image information
		 * @param id code that decides the image
		 */
		EV3OnBrickImage(int id) {
			this.id=(byte) id;
		}
		
		/**
		 * Get code of the image
		 * @return code
		 */
		public int getCode(){
			return id;
		}
		
		/**
		 * Get path for images
		 * @return path
		 */
		public String getFilePath(){
			// Pads ids below 10 to two digits. RIGHT, with id 5, gives the prefix plus "05";
			// SKULL, with id 10, gives the prefix plus "10".
			return imageFileNameHeader+(id<10?"0"+id:""+id);
		}
		
		/**
		 * Get name of the image
		 * @return image name
		 */
		public String getName(){
			// NORMAL_EYES, with code 1, reads index 0, "Normal eyes"; EV3_LOGO, with code 12,
			// reads index 11, "EV3 logo".
			return imageNames[getCode()-1];
		}

	}

	/**
	 * The emitted byte is the explicit code, not the ordinal. This matters because BUTTONTYPES(8)
	 * is declared before ANY_BUTTON(7), so their ordinals and codes differ.
	 */
	public enum EV3UIButton implements EV3OperationElement{
	    NO_BUTTON(0),
	    UP_BUTTON(1),
	    ENTER_BUTTON(2),
	    DOWN_BUTTON(3),
	    RIGHT_BUTTON(4),
	    LEFT_BUTTON(5),
	    BACK_BUTTON(6),
	    /**
	     * This code follows ANY_BUTTON and gives the count of button types.
	     */
	    BUTTONTYPES(8),
	    ANY_BUTTON(7);
	    
	    private byte code;

	    private EV3UIButton(int i) {
	        code=(byte) i;
	    }

	    @Override
	    public int copyBytesInto(byte[] bytes, int startIndex) {
	        // Writes exactly one byte at startIndex; the caller must size the array so the index
	        // is in range. The return value is the number of bytes written.
	        bytes[startIndex]=code;
	        return 1;
	    }

	    @Override
	    public int getByteSize() {
	        // Must stay equal to the byte count that copyBytesInto writes.
	        return 1;
	    }

	    @Override
	    public void writeTextProgramLines(CompilerLogger logger) {
	        // Logs the numeric code next to the constant's name.
	        logger.logInstruction(code, toString());
	    }
	}

	/**
	 * buttonPressed uses PRESSED and buttonShortPress uses SHORTPRESS; the other subcodes are not
	 * used by the factories in this class.
	 */
	public enum EV3UIButtonSubcodes implements EV3OperationElement{
	    SHORTPRESS(1),
	    LONGPRESS(2),
	    WAIT_FOR_PRESS(3),
	    FLUSH(4),
	    PRESS(5),
	    RELEASE(6),
	    GET_HORZ(7),
	    GET_VERT(8),
	    PRESSED(9),
	    SET_BACK_BLOCK(10),
	    GET_BACK_BLOCK(11),
	    TESTSHORTPRESS(12),
	    TESTLONGPRESS(13);
	    
	    private byte code;

	    private EV3UIButtonSubcodes(int i) {
	        code=(byte) i;
	    }

	    @Override
	    public int copyBytesInto(byte[] bytes, int startIndex) {
	        bytes[startIndex]=code;
	        return 1;
	    }

	    @Override
	    public int getByteSize() {
	        return 1;
	    }

	    @Override
	    public void writeTextProgramLines(CompilerLogger logger) {
	        logger.logInstruction(code, toString());
	    }
	    
	}

	/**
	 * Commands for setting up LCD
	 */
	public enum EV3UIDrawCommands implements EV3OperationElement{
	    /**
	     * Of these subcodes, the factories in this class use only UPDATE, TOPLINE, FILLWINDOW and
	     * BMPFILE.
	     */
	    UPDATE(0),
	    CLEAN(1),
	    PIXEL(2),
	    LINE(3),
	    CIRCLE(4),
	    TEXT(5),
	    ICON(6),
	    PICTURE(7),
	    VALUE(8),
	    FILLRECT(9),
	    RECT(10),
	    NOTIFICATION(11),
	    QUESTION(12),
	    KEYBOARD(13),
	    BROWSE(14),
	    VERTBAR(15),
	    INVERSERECT(16),
	    SELECT_FONT(17),
	    TOPLINE(18),
	    FILLWINDOW(19),
	    SCROLL(20),
	    DOTLINE(21),
	    VIEW_VALUE(22),
	    VIEW_UNIT(23),
	    FILLCIRCLE(24),
	    STORE(25),
	    RESTORE(26),
	    ICON_QUESTION(27),
	    BMPFILE(28),
	    POPUP(29),
	    GRAPH_SETUP(30),
	    GRAPH_DRAW(31),
	    TEXTBOX(32);
	    
	    private byte code;

	    private EV3UIDrawCommands(int i) {
	        code=(byte) i;
	    }

	    @Override
	    public int copyBytesInto(byte[] bytes, int startIndex) {
	        bytes[startIndex]=code;
	        return 1;
	    }

	    @Override
	    public int getByteSize() {
	        return 1;
	    }

	    @Override
	    public void writeTextProgramLines(CompilerLogger logger) {
	        logger.logInstruction(code, toString());
	    }
	    
	}

	public enum EV3UILedPatterns implements EV3OperationElement {
		BLACK(0),
		GREEN(1),
		RED(2),
		ORANGE(3),
		GREEN_FLASH(4),
		RED_FLASH(5),
		ORANGE_FLASH(6),
		GREEN_PULSE(7),
		RED_PULSE(8),
		ORANGE_PULSE(9);
		
		/**
		 * The constructor sits above the field declaration, which Java allows because the
		 * assignment happens when the constant is created.
		 */
		private EV3UILedPatterns(int pattern) {
			code = (byte) pattern;
		}
		
		private byte code;
		
		public int copyBytesInto(byte[] bytes, int startIndex) {
	        bytes[startIndex]=code;
	        return 1;
	    }

	    @Override
	    public int getByteSize() {
	        return 1;
	    }

	    @Override
	    public void writeTextProgramLines(CompilerLogger logger) {
	        logger.logInstruction(code, toString());
	    }
	}

	/**
	 * The codes are not contiguous (there are gaps after 17, 21, 26 and before 29), so each
	 * constant carries its explicit code and that value, not the ordinal, is serialized.
	 */
	public enum EV3UIReadSubcodes implements EV3OperationElement{
	    GET_VBATT(1),
	    GET_IBATT(2),
	    GET_OS_VERS(3),
	    GET_EVENT(4),
	    GET_TBATT(5),
	    GET_IINT(6),
	    GET_IMOTOR(7),
	    GET_STRING(8),
	    GET_HW_VERS(9),
	    GET_FW_VERS(10),
	    GET_FW_BUILD(11),
	    GET_OS_BUILD(12),
	    GET_ADDRESS(13),
	    GET_CODE(14),
	    KEY(15),
	    GET_SHUTDOWN(16),
	    GET_WARNING(17),
	    TEXTBOX_READ(21),
	    GET_VERSION(26),
	    GET_POWER(29),
	    GET_SDCARD(30),
	    GET_USBSTICK(31);
	    
	    private byte code;

	    private EV3UIReadSubcodes(int i) {
	        code=(byte) i;
	    }

	    @Override
	    public int copyBytesInto(byte[] bytes, int startIndex) {
	        // The single byte written here is the read subcode that follows opUI_READ in the
	        // factories.
	        bytes[startIndex]=code;
	        return 1;
	    }

	    @Override
	    public int getByteSize() {
	        return 1;
	    }

	    @Override
	    public void writeTextProgramLines(CompilerLogger logger) {
	        logger.logInstruction(code, toString());
	    }
	}

	/**
	 * This enum is also non-contiguous; for example, PUT_STRING is 8 and nothing is declared for 4
	 * to 7. The explicit code is what gets written.
	 */
	public enum EV3UIWriteSubcodes implements EV3OperationElement{
		WRITE_FLUSH(1),
		FLOATVALUE(2),
		STAMP(3),
		PUT_STRING(8),
		VALUE8(9),
		VALUE16(10),
		VALUE32(11),
		VALUEF(12),
		ADDRESS(13),
		CODE(14),
		DOWNLOAD_END(15),
		SCREEN_BLOCK(16),
		TEXTBOX_APPEND(21),
		SET_BUSY(22),
		SET_TESTPIN(24),
		INIT_RUN(25),
		UPDATE_RUN(26),
		LED(27),
		POWER(29),
		GRAPH_SAMPLE(30),
		TERMINAL(31);
	    
	    private byte code;

	    private EV3UIWriteSubcodes(int i) {
	        code=(byte) i;
	    }

	    @Override
	    public int copyBytesInto(byte[] bytes, int startIndex) {
	        // Writes the subcode as the byte right after opUI_WRITE in the operations built above.
	        bytes[startIndex]=code;
	        return 1;
	    }

	    @Override
	    public int getByteSize() {
	        return 1;
	    }

	    @Override
	    public void writeTextProgramLines(CompilerLogger logger) {
	        // Logs the subcode in the same code-and-name form as the other element enums.
	        logger.logInstruction(code, toString());
	    }
	}
	
}
