/*
 * Holds three strings that the constructor sets once and the getters return unchanged. No setter
 * exists, so the values never change after construction. Nothing checks them, so a null or empty
 * value is handed on as it is.
 */
package com.alnolin.android.api.core;

/**
 * One file to upload with a project: its file name, its content type (e.g. image/jpeg) and the
 * path of the file that holds its data
 *
 */
public class ProjectFile {
	
	private String filename;
	private String contenttype;
	private String filedata;
	
	public ProjectFile(String filename, String contenttype, String filedata) {
		this.filename = filename;
		this.contenttype = contenttype;
		this.filedata = filedata;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public String getContenttype() {
		return contenttype;
	}
	
	public String getFiledata() {
		return filedata;
	}
	
}
