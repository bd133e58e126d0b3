package com.alnolin.lms.ev3.comm;

/**
 * Simple class representing a LEGO Mindstorms PBrick.
 *
 */
public class PBrick {

	/**
	 * All fields are set once in the constructor and have no setters.
	 */
	private PBrickType _type;
	private String _name;
	private String _address;
	
	/**
	 * Creates a new PBrick object using the given values. 
	 * 
	 * @param type Type of the device, see {@link PBrickType}
	 * @param name Name of the device
	 * @param address Bluetooth address of the device
	 */
	public PBrick(PBrickType type, String name, String address) {
		// Values are stored as given. Null is not rejected.
		this._type = type;
		this._name = name;
		this._address = address;
	}
	
	/**
	 * Gets the PBrickType of the device
	 * 
	 * @return The PBrickType of the device
	 */
	public PBrickType getType() {
		return this._type;
	}
	
	/**
	 * Gets the Bluetooth address of the device
	 * 
	 * @return The Bluetooth address of the device
	 */
	public String getAddress() {
		return this._address;
	}
	
	/**
	 * Gets the Bluetooth name of the device
	 * 
	 * @return The Bluetooth name of the device
	 */
	public String getName() {
		return this._name;
	}
}
