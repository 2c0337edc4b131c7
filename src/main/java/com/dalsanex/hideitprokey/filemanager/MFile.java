/*
 * Gathers a File's name, absolute path, file-or-not flag, length and an icon id for one file
 * manager row. The icon is chosen by iconOf: MediaFile's image, video and audio ranges are checked
 * first, then the space-delimited extension table, and anything left over gets the generic icon.
 */
package com.dalsanex.hideitprokey.filemanager;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.imageutils.MediaFile;

import java.io.File;

/** A file row of the file manager, with the icon of its type. */
public class MFile {
	public String title, fullPath;
	public boolean isFile;
	public long length;
	public int icon;

	/**
	 * EXTS[i] pairs with ICONS[i], so both arrays must keep the same order and length. Each entry
	 * is padded with spaces so that only whole extensions match: " doc " is found in " doc docx
	 * odt rtf ", but " do " is not.
	 */
	private static final String[] EXTS = { " apk ", " doc docx odt rtf ", " exe msi bat com ",
			" ttf otf ", " htm html xhtml ", " pdf ", " ppt pptx pps odp ",
			" txt log ini xml ", " xls xlsx ods csv " };
	private static final int[] ICONS = { R.drawable.icon_apk, R.drawable.icon_doc,
			R.drawable.icon_exe, R.drawable.icon_font, R.drawable.icon_html, R.drawable.icon_pdf,
			R.drawable.icon_ppt, R.drawable.icon_text, R.drawable.icon_xls };

	public MFile(File f) {
		title = f.getName();
		fullPath = f.getAbsolutePath();
		isFile = f.isFile();
		length = f.length();
		icon = iconOf(title);
	}

	private static int iconOf(String name) {
		MediaFile.MediaFileType type = MediaFile.getFileType(name);
		// MediaFile also knows document types such as pdf and txt; they pass none of the three
		// range checks and fall through to the table below.
		if (type != null) {
			if (MediaFile.isImageFileType(type.fileType))
				return R.drawable.icon_picture;
			if (MediaFile.isVideoFileType(type.fileType))
				return R.drawable.icon_vid;
			if (MediaFile.isAudioFileType(type.fileType))
				return R.drawable.icon_audio;
		}
		// For "report.xlsx" the key is " xlsx ", which first matches the ninth entry and returns
		// the xls icon; an extension in no entry reaches the generic icon.
		String ext = " " + FileUtils.IO.getExt(name) + " ";
		for (int i = 0; i < EXTS.length; i++) {
			if (EXTS[i].contains(ext))
				return ICONS[i];
		}
		return R.drawable.icon_generic;
	}
}
