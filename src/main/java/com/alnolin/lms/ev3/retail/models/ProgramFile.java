/*
 * Holds three values that the constructor sets once and the getters return; no setter changes them
 * afterwards.
 */
package com.alnolin.lms.ev3.retail.models;

import android.content.Context;

/**
 * A file of a robot's program that is downloaded to the EV3 brick: the raw resource holding it,
 * its name on the brick and its MD5 as the brick lists it (upper-case hex; empty for the .raf
 * archive, which the brick keeps unpacked only).
 */
public class ProgramFile {

	private int resourceId;
	private String fileName;
	private String modified;

	public ProgramFile(Context context, int resourceId, String fileName, String modified) {
		this.resourceId = resourceId;
		this.fileName = fileName;
		this.modified = modified;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The MD5 compared with FileEntry.getModified() of the brick's listing.
	 */
	public String getModified() {
		return modified;
	}
}
