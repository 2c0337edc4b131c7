package com.dalsanex.hideitprokey.objects;

import com.dalsanex.fileutils.FileUtils;

import java.io.File;

/** A hidden video or audio file as its list shows it. */
public class VideoFile {
	public String title, fileName, filePath, sizeStr, thumbnailPath;

	public VideoFile(File file) {
		reloadFile(file);
	}

	/** Points every field at file (after a rename). */
	public void reloadFile(File file) {
		fileName = file.getName();
		title = fileName;
		filePath = file.getAbsolutePath();
		sizeStr = FileUtils.Calculate.sizeToStr(file.length());
		thumbnailPath = getThumbnailPath(file);
	}

	/** <folder>/.thumbs/<name>.thumb */
	public static String getThumbnailPath(File file) {
		return file.getAbsoluteFile().getParent() + "/.thumbs/" + file.getName() + ".thumb";
	}
}
