package com.alnolin.lms.ev3.retail.models;

/**
 * What a robot screen gives BaseRobotActivity to run its program on the EV3 brick.
 *
 */
public interface ProgramListener {
	/**
	 * The program and sound files to download; a .raf archive among them replaces the single
	 * files, and the .rbf file is started.
	 */
	public ProgramFile[] getToolFiles();

	/**
	 * The brick folder the program runs from, ending in "/".
	 */
	public String getProjectDirectory();

	/**
	 * The brick folder the archive is downloaded to and unpacked in, ending in "/".
	 */
	public String getRootDirectory();

	/**
	 * Called every 100 ms while the screen is shown and the brick connected.
	 */
	public void sendDriveCommand();
}
