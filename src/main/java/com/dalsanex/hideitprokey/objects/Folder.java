package com.dalsanex.hideitprokey.objects;

import java.io.File;

/** An album or folder in a list: its name, the number of files it holds and when it last changed. */
public class Folder {
	public String title;
	public int count;
	public long lastModified;

	/** Takes the folder's name and last-modified time; the caller sets count. */
	public Folder(File dir) {
		this(dir.getName(), 0);
		lastModified = dir.lastModified();
	}

	public Folder(String title, int count) {
		this.title = title;
		this.count = count;
	}
}
