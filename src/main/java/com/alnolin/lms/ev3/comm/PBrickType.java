package com.alnolin.lms.ev3.comm;

/**
 * Class representing the type of a Lego Mindstorms PBrick.
 *
 */
public class PBrickType {

	/**
	 * Filled lazily by the factory methods below. Callers can compare types with == only while
	 * each field is set once.
	 */
	private static PBrickType NXT = null;
	private static PBrickType EV3 = null;
	
	private int _type;
	private String _name;
	
	private PBrickType(int type, String name) {
		this._type = type;
		this._name = name;
	}
	
	/**
	 * Gets the type ID of the PBrick.
	 * @return The type ID of the PBrick
	 */
	public int getId() {
		return this._type;
	}
	
	/**
	 * @return The name of the PBrick
	 */
	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * Returns a NXT PBrick type. It is not possible to create a new instance of type NXT. 
	 * 
	 * @return An instance of the PBrick type NXT
	 */
	public static PBrickType NXT()
	{
		// Lazy creation without synchronization; two threads racing here could each build a
		// separate instance.
		if ( NXT == null )
		{
			NXT = new PBrickType(0x00000000, "NXT");
		}
		return NXT;
	}
	
	/**
	 * Returns an EV3 PBrick type. It is not possible to create a new instance of type EV3. 
	 * 
	 * @return An instance of the PBrick type EV3
	 */
	public static PBrickType EV3()
	{
		if ( EV3 == null )
		{
			EV3 = new PBrickType(0x00000001, "EV3");
		}
		return EV3;
	}
}
