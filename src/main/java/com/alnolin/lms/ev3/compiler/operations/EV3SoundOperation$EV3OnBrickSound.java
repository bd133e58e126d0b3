package com.alnolin.lms.ev3.compiler.operations;

/**
 * Built-in brick sounds; each id selects a numbered file under a shared path prefix.
 */
public enum EV3SoundOperation$EV3OnBrickSound {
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

	/**
	 * The path has no extension; callers append none.
	 */
	private static final String soundFileNameHeader = "../apps/Brick Program/OnBrickSound";

	// a textual description of the sounds...
	public static final String [] soundNames = {"Stop sound", "Hello", "Goodbye", "Fanfare", "Robotic buzz", "Start", "Stop", "Object", "Outch..", "Robotic greating", "Robotic servo", "Door closes", "Laser"};
	
	private int id;
	
	private EV3SoundOperation$EV3OnBrickSound(int id){
		this.id = id;
	}
	
	public static String getPathNoNumber(){
		return soundFileNameHeader;
	}
	
	
	public String getFilePath(){
		// The id is padded to two digits, so HELLO gives "...OnBrickSound01" and LASER gives
		// "...OnBrickSound12".
		return soundFileNameHeader+( (id < 10) ? "0"+id : ""+id);
	}
	
	public int getID(){
		return id;
	}
}
