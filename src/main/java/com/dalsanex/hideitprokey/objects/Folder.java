package com.dalsanex.hideitprokey.objects;

import java.io.File;

/** An album or folder in a list: its name and the number of files it holds. */
public class Folder {
	public String title;
	public int count;

	/** Takes the folder's name; the caller sets count. */
	public Folder(File dir) {
		this(dir.getName(), 0);
	}

	public Folder(String title, int count) {
		this.title = title;
		this.count = count;
	}
}
