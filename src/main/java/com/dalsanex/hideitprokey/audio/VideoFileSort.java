/*
 * Sorts VideoFile entries with FileUtils.Sort by turning their paths into Files, then maps each
 * sorted File back to its entry by path.
 */
package com.dalsanex.hideitprokey.audio;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitprokey.objects.VideoFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoFileSort {

	/** Sorts files in place by their files, with FileUtils.Sort's codes, and returns them. */
	public static ArrayList<VideoFile> sort(ArrayList<VideoFile> files, int sortType) {
		HashMap<String, VideoFile> byPath = new HashMap<String, VideoFile>();
		File[] sorted = new File[files.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = new File(files.get(i).filePath);
			// Entries sharing one path collapse to a single map key, so that path's last entry
			// fills every one of its slots.
			byPath.put(files.get(i).filePath, files.get(i));
		}
		FileUtils.Sort.sort(sorted, sortType);
		files.clear();
		for (File f : sorted)
			files.add(byPath.get(f.getPath()));
		return files;
	}
}
