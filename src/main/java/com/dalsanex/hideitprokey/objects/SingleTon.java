package com.dalsanex.hideitprokey.objects;

import java.util.ArrayList;

/** State handed between screens. */
public class SingleTon {
	/** Disguise was started to open the SMS plugin. */
	public static boolean isSMS;
	/** The vault was opened with the escape code. */
	public static boolean isCaught;
	/** The album's file names for the gallery. */
	public static String[] filesList;
	/** The video list for the player. */
	public static ArrayList<VideoFile> videoFiles;
}
