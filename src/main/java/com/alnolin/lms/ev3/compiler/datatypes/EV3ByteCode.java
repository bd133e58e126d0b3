/*
 * Lists the opcode bytes the compiler can emit, each as a one-byte element of an operation
 * sequence. Each constant holds its byte value and a second number kept as parameterCount, and
 * every entry passes -1 there except opFAIL, which passes 1. Through the EV3OperationElement
 * methods, a constant writes its byte into a caller's buffer with copyBytesInto, reports a size of
 * one with getByteSize, and logs that byte beside its enum name with writeTextProgramLines. The
 * size from getByteSize and the count copyBytesInto returns are both 1, so a caller that sizes a
 * buffer from one and advances by the other stays in step.
 */
package com.alnolin.lms.ev3.compiler.datatypes;

import com.alnolin.lms.ev3.compiler.CompilerLogger;
import com.alnolin.lms.ev3.compiler.operations.EV3OperationElement;

public enum EV3ByteCode implements EV3OperationElement {
	//Common Commands:
	opERROR			(0x00, -1),
	opNOP			(0x01, -1),
	opPROGRAM_STOP	(0x02, -1),
	opPROGRAM_START	(0x03, -1),
	opOBJECT_STOP	(0x04, -1),
	opOBJECT_START	(0x05, -1),
	opOBJECT_TRIG	(0x06, -1),
	opOBJECT_WAIT	(0x07, -1),
	opRETURN		(0x08, -1),
	opCALL			(0x09, -1),
	opOBJECT_END	(0x0A, -1),
	opSLEEP			(0x0B, -1),
    opPROGRAM_INFO  (0x0C, -1),
    opLABEL         (0x0D, -1),
    opPROBE         (0x0E, -1),
    
	//Mathematics:
	opDO			(0x0F, -1),
	opADD8			(0x10, -1),
	opADD16			(0x11, -1),
	opADD32			(0x12, -1),
	opADDF			(0x13, -1),
    
	opSUB8			(0x14, -1),
	opSUB16			(0x15, -1),
	opSUB32			(0x16, -1),
	opSUBF			(0x17, -1),
    
	opMUL8			(0x18, -1),
	opMUL16			(0x19, -1),
	opMUL32			(0x1A, -1),
	opMULF			(0x1B, -1),
    
	opDIV8			(0x1C, -1),
	opDIV16			(0x1D, -1),
	opDIV32			(0x1E, -1),
	opDIVF			(0x1F, -1),
    
	/**
	 * The OR, AND, XOR and RL runs have only three entries each, so no constant uses 0x23, 0x27 or
	 * 0x2B.
	 */
	opOR8			(0x20, -1),
	opOR16			(0x21, -1),
	opOR32			(0x22, -1),
    
	opAND8			(0x24, -1),
	opAND16			(0x25, -1),
	opAND32			(0x26, -1),
    
	opXOR8			(0x28, -1),
	opXOR16			(0x29, -1),
	opXOR32			(0x2A, -1),
	
	opRL8			(0x2C, -1),
	opRL16			(0x2D, -1),
	opRL32			(0x2E, -1),
	    
	opINIT_BYTES	(0x2F, -1),
	opMOVE8_8		(0x30, -1),
	opMOVE8_16		(0x31, -1),
	opMOVE8_32		(0x32, -1),
	opMOVE8_F		(0x33, -1),
    
	opMOVE16_8		(0x34, -1),
	opMOVE16_16		(0x35, -1),
	opMOVE16_32		(0x36, -1),
	opMOVE16_F		(0x37, -1),
   
	opMOVE32_8		(0x38, -1), 
	opMOVE32_16		(0x39, -1), 
	opMOVE32_32		(0x3A, -1), 
	opMOVE32_F		(0x3B, -1), 
    
	opMOVEF_8		(0x3C, -1), 
	opMOVEF_16		(0x3D, -1), 
	opMOVEF_32		(0x3E, -1), 
	opMOVEF_F		(0x3F, -1), 
    
	//Comparison Branches:
	opJR			(0x40, -1), 
	opJR_FALSE		(0x41, -1), 
	opJR_TRUE		(0x42, -1), 
	opJR_NAN		(0x43, -1), 
	    
	opCP_LT8		(0x44, -1), 
	opCP_LT16		(0x45, -1), 
	opCP_LT32		(0x46, -1), 
	opCP_LTF		(0x47, -1), 
    
	opCP_GT8		(0x48, -1), 
	opCP_GT16		(0x49, -1), 
	opCP_GT32		(0x4A, -1), 
	opCP_GTF		(0x4B, -1), 
    
	opCP_EQ8		(0x4C, -1), 
	opCP_EQ16		(0x4D, -1), 
	opCP_EQ32		(0x4E, -1), 
	opCP_EQF		(0x4F, -1), 
    
	opCP_NEQ8		(0x50, -1), 
	opCP_NEQ16		(0x51, -1), 
	opCP_NEQ32		(0x52, -1), 
	opCP_NEQF		(0x53, -1), 
    
	opCP_LTEQ8		(0x54, -1), 
	opCP_LTEQ16		(0x55, -1), 
	opCP_LTEQ32		(0x56, -1), 
	opCP_LTEQF		(0x57, -1), 
	    
	opCP_GTEQ8		(0x58, -1), 
	opCP_GTEQ16		(0x59, -1), 
	opCP_GTEQ32		(0x5A, -1), 
	opCP_GTEQF		(0x5B, -1), 
    
	opSELECT8		(0x5C, -1), 
	opSELECT16		(0x5D, -1), 
	opSELECT32		(0x5E, -1), 
	opSELECTF		(0x5F, -1), 
	
	opGET_ADDR		(0x60, -1), 
	
	/**
	 * No constant uses the values 0x61 to 0x63 between opGET_ADDR and this run.
	 */
	opJR_LT8		(0x64, -1), 
	opJR_LT16		(0x65, -1), 
	opJR_LT32		(0x66, -1), 
	opJR_LTF		(0x67, -1), 
    
	opJR_GT8		(0x68, -1),  
	opJR_GT16		(0x69, -1), 
	opJR_GT32		(0x6A, -1), 
	opJR_GTF		(0x6B, -1), 
    
	opJR_EQ8		(0x6C, -1), 
	opJR_EQ16		(0x6D, -1), 
	opJR_EQ32		(0x6E, -1), 
	opJR_EQF		(0x6F, -1), 
    
	opJR_NEQ8		(0x70, -1), 
	opJR_NEQ16		(0x71, -1), 
	opJR_NEQ32		(0x72, -1), 
	opJR_NEQF		(0x73, -1), 
    
	opJR_LTEQ8		(0x74, -1), 
	opJR_LTEQ16		(0x75, -1), 
	opJR_LTEQ32		(0x76, -1), 
	opJR_LTEQF		(0x77, -1), 
    
	opJR_GTEQ8		(0x78, -1), 
	opJR_GTEQ16		(0x79, -1), 
	opJR_GTEQ32		(0x7A, -1), 
	opJR_GTEQF		(0x7B, -1), 

	opINFO			(0x7C, -1),
	
	opSTRINGS		(0x7D, -1), 
	opMEMORY_WRITE	(0x7E, -1), 
	opMEMORY_READ	(0x7F, -1), 
    
	/**
	 * From here on the values are 0x80 or higher, which the constructor's (byte) cast stores as
	 * negative bytes, e.g. 0x80 becomes -128, while copyBytesInto still writes the same bit
	 * pattern.
	 */
	opUI_FLUSH		(0x80, -1), 
	opUI_READ		(0x81, -1), 
	opUI_WRITE		(0x82, -1), 
	opUI_BUTTON		(0x83, -1), 
	opUI_DRAW		(0x84, -1), 
    
	opTIMER_WAIT	(0x85, -1), 
	opTIMER_READY	(0x86, -1), 
	opTIMER_READ	(0x87, -1), 
    
	opBP0			(0x88, -1), 
	opBP1			(0x89, -1), 
	opBP2			(0x8A, -1), 
	opBP3			(0x8B, -1), 
	opBP_SET		(0x8C, -1), 
    
	opMATH			(0x8D, -1), 
	opRANDOM		(0x8E, -1), 
	
	opTIMER_READ_US	(0x8F, -1), 
	
	opCOM_READ		(0x91, -1), 
	opCOM_WRITE		(0x92, -1), 
	
	opSOUND			(0x94, -1), 
	opSOUND_TEST	(0x95, -1), 
	opSOUND_READY	(0x96, -1), 
	
	opINPUT_DEVICE_LIST (0x98, -1), 
	opINPUT_DEVICE	(0x99, -1), 
	opINPUT_READ	(0x9A, -1), 
	opINPUT_TEST	(0x9B, -1), 
	opINPUT_READY	(0x9C, -1), 
	opINPUT_READSI	(0x9D, -1), 
	opINPUT_READEXT (0x9E, -1), 
	opINPUT_WRITE	(0x9F, -1), 
    
	opOUTPUT_GET_TYPE (0xA0, -1), 
	opOUTPUT_SET_TYPE (0xA1, -1), 
	opOUTPUT_RESET	(0xA2, -1), 
	opOUTPUT_STOP	(0xA3, -1), 
	opOUTPUT_POWER	(0xA4, -1), 
	opOUTPUT_SPEED	(0xA5, -1), 
	opOUTPUT_START	(0xA6, -1), 
	opOUTPUT_POLARITY (0xA7, -1), 
	opOUTPUT_READ	(0xA8, -1), 
	opOUTPUT_TEST	(0xA9, -1), 
	opOUTPUT_READY	(0xAA, -1), 
	opOUTPUT_POSITION (0xAB, -1), 
	opOUTPUT_STEP_POWER (0xAC, -1), 
	opOUTPUT_TIME_POWER (0xAD, -1), 
	opOUTPUT_STEP_SPEED (0xAE, -1), 
	opOUTPUT_TIME_SPEED (0xAF, -1), 
    
	opOUTPUT_STEP_SYNC (0xB0, -1), 
	opOUTPUT_TIME_SYNC (0xB1, -1), 
	opOUTPUT_CLR_COUNT (0xB2, -1), 
	opOUTPUT_GET_COUNT (0xB3, -1), 
	
	opFILE			(0xC0, -1), 
	opARRAY			(0xC1, -1), 
	opARRAY_WRITE	(0xC2, -1), 
	opARRAY_READ	(0xC3, -1), 
	opARRAY_APPEND	(0xC4, -1), 
	opMEMORY_USAGE	(0xC5, -1), 
	opFILENAME		(0xC6, -1), 
	
	opREAD8			(0xC8, -1), 
	opREAD16		(0xC9, -1), 
	opREAD32		(0xCA, -1), 
	opREADF			(0xCB, -1), 
    
	opWRITE8		(0xCC, -1), 
	opWRITE16		(0xCD, -1), 
	opWRITE32		(0xCE, -1), 
	opWRITEF		(0xCF, -1), 
	
	opCOM_READY		(0xD0, -1), 
	opCOM_READDATA	(0xD1, -1), 
	opCOM_WRITEDATA	(0xD2, -1), 
	opCOM_GET		(0xD3, -1), 
	opCOM_SET		(0xD4, -1), 
    
	opCOM_TEST		(0xD5, -1), 
	opCOM_REMOVE	(0xD6, -1), 
	opCOM_WRITEFILE	(0xD7, -1), 
    
	opMAILBOX_OPEN	(0xD8, -1), 
	opMAILBOX_WRITE	(0xD9, -1), 
	opMAILBOX_READ	(0xDA, -1), 
	opMAILBOX_TEST	(0xDB, -1), 
	opMAILBOX_READY	(0xDC, -1), 
	opMAILBOX_CLOSE	(0xDD, -1), 
	
	/**
	 * opFAIL at 0xFF is stored as the byte -1, and it is the only entry whose second argument is
	 * not -1.
	 */
	opFAIL			(0xFF, 1),
    ;
    
    /**
     * Opcode byte written by copyBytesInto; it is set only in the constructor.
     */
    private byte code;
    /**
     * Second constructor argument narrowed to a byte; only getFields reads it.
     */
    private byte parameterCount;

    /**
     * Both ints are narrowed by a (byte) cast, so only their low eight bits are kept, and -1 stays
     * -1.
     */
    private EV3ByteCode(int code, int fields) {
        this.code = (byte) code;
        this.parameterCount = (byte) fields;
    }
 
    @Override
	public int copyBytesInto(byte[] bytes, int index) {
		bytes[index] = getByte();
		return +1;
	}
    
	public byte getByte() {
		return code;
	}

	@Override
	public int getByteSize() {
		return 1;
	}

	/**
	 * Returns the stored second argument, which is -1 for every entry but opFAIL.
	 */
	public byte getFields() {
		return parameterCount;
	}
	
	@Override
	public void writeTextProgramLines(CompilerLogger logger) {
		logger.logInstruction(getByte(), this.toString());
	}
}
