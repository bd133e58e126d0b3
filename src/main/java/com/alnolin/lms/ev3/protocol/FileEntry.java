/*
 * Holds one listing entry produced by the client. A size of 0 or less marks a directory, which
 * listFiles writes as -1. Sorting places directories before files and orders names within each
 * group.
 */
package com.alnolin.lms.ev3.protocol;

public class FileEntry implements Comparable {
	final Ev3Client owner;	
	private String name;
	private int size;
	private String modified;
	
	public FileEntry(Ev3Client owner, String name, int size, String modified) {
		this.owner = owner;
		this.name = name;
		this.size = size;
		this.modified = modified;
	}
	
	
	public int compareEntries(FileEntry o) {
		// Entries of the same kind compare by name. Otherwise the directory sorts first.
		if (this.isDirectory() == o.isDirectory()) {
			return this.getName().compareTo(o.getName());
		} else if (this.isFile() && o.isDirectory()) {
			return 1;
		} else {
			return -1;
		}
	}


	public String getName() {
		return name;
	}
	
	
	public boolean isDirectory() {
		return size <= 0;
	}
	
	public boolean isFile() {
		return size > 0;
	}


	@Override
	public int compareTo(Object o) {
		// Any argument that is not a FileEntry fails the cast.
		return compareEntries((FileEntry)o);
	}


	public String getModified() {
		return modified;
	}

	public int getSize() {
		return size;
	}
	
	@Override
	public String toString() {
		return isDirectory() ? "dir  " + getName() : "file " + getName() + " " + getSize() + "bytes " + getModified();
	}
}
