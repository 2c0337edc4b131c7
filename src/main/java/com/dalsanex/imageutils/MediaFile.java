/*
 * Maps lowercase file extensions to a type number and a MIME type; the table is filled once in the
 * static block. Each add call takes the next type number, but never less than its kind's first
 * number. That gives audio, video, image and document separate numeric ranges, and the is*FileType
 * checks test those ranges. getFileType reads the extension after the last dot of a path.
 */
package com.dalsanex.imageutils;

import java.util.HashMap;

/**
 * Media type of a file by its extension: audio, video, image or document, with its MIME type.
 */
public class MediaFile {

	public static class MediaFileType {
		public int fileType;
		public String mimeType;

		MediaFileType(int fileType, String mimeType) {
			this.fileType = fileType;
			this.mimeType = mimeType;
		}
	}

	// Each kind has its own range of file type numbers.
	private static final int FIRST_AUDIO = 1, FIRST_VIDEO = 101, FIRST_IMAGE = 201, FIRST_DOCUMENT = 301;

	/**
	 * Keys are extensions without the dot. Adding the same extension again would replace the
	 * earlier entry.
	 */
	private static final HashMap<String, MediaFileType> TYPES = new HashMap<String, MediaFileType>();
	private static int next;

	private static void add(int first, String mimeType, String... exts) {
		// The first audio add gives max(0+1, 1) = 1 and the next gives 2. The first video add
		// gives max(11, 101) = 101, so each kind starts at its own boundary. Extensions passed in
		// one call share a number, e.g. mp3 and mpga are both 1. A kind with more than 100 calls
		// would run into the next kind's range.
		next = Math.max(next + 1, first);
		for (String ext : exts)
			TYPES.put(ext, new MediaFileType(next, mimeType));
	}

	static {
		add(FIRST_AUDIO, "audio/mpeg", "mp3", "mpga");
		add(FIRST_AUDIO, "audio/mp4", "m4a", "aac");
		add(FIRST_AUDIO, "audio/x-wav", "wav");
		add(FIRST_AUDIO, "audio/amr", "amr");
		add(FIRST_AUDIO, "audio/amr-wb", "awb");
		add(FIRST_AUDIO, "audio/x-ms-wma", "wma");
		add(FIRST_AUDIO, "audio/ogg", "ogg", "oga");
		add(FIRST_AUDIO, "audio/midi", "mid", "midi", "xmf", "rtttl", "imy");
		add(FIRST_AUDIO, "audio/flac", "flac");
		add(FIRST_AUDIO, "audio/x-matroska", "mka");
		add(FIRST_VIDEO, "video/mpeg", "mpeg", "mpg");
		add(FIRST_VIDEO, "video/mp4", "mp4", "m4v");
		add(FIRST_VIDEO, "video/3gpp", "3gp", "3gpp");
		add(FIRST_VIDEO, "video/3gpp2", "3g2", "3gpp2");
		add(FIRST_VIDEO, "video/x-matroska", "mkv");
		add(FIRST_VIDEO, "video/webm", "webm");
		add(FIRST_VIDEO, "video/mp2ts", "ts");
		add(FIRST_VIDEO, "video/avi", "avi");
		add(FIRST_VIDEO, "video/x-ms-wmv", "wmv");
		add(FIRST_VIDEO, "video/x-ms-asf", "asf");
		add(FIRST_VIDEO, "video/x-flv", "flv");
		add(FIRST_VIDEO, "video/quicktime", "mov");
		add(FIRST_IMAGE, "image/jpeg", "jpg", "jpeg");
		add(FIRST_IMAGE, "image/gif", "gif");
		add(FIRST_IMAGE, "image/png", "png");
		add(FIRST_IMAGE, "image/x-ms-bmp", "bmp");
		add(FIRST_IMAGE, "image/vnd.wap.wbmp", "wbmp");
		add(FIRST_IMAGE, "image/webp", "webp");
		add(FIRST_DOCUMENT, "text/plain", "txt");
		add(FIRST_DOCUMENT, "text/html", "htm", "html");
		add(FIRST_DOCUMENT, "application/pdf", "pdf");
		add(FIRST_DOCUMENT, "text/xml", "xml");
		add(FIRST_DOCUMENT, "application/msword", "doc");
		add(FIRST_DOCUMENT, "application/vnd.ms-excel", "xls");
		add(FIRST_DOCUMENT, "application/mspowerpoint", "ppt");
		add(FIRST_DOCUMENT, "application/zip", "zip");
	}

	/** The type of path by its extension (any case), or null when it is not a known type. */
	public static MediaFileType getFileType(String path) {
		int dot = path.lastIndexOf('.');
		// With no dot the result is null. "clip.MP4" is lowercased to "mp4" and found; for
		// "a.tar.gz" only "gz" is looked up.
		return dot < 0 ? null : TYPES.get(path.substring(dot + 1).toLowerCase());
	}

	public static boolean isAudioFileType(int fileType) {
		// The upper bound is the next kind's first number, so audio is 1 to 100.
		return fileType >= FIRST_AUDIO && fileType < FIRST_VIDEO;
	}

	public static boolean isVideoFileType(int fileType) {
		return fileType >= FIRST_VIDEO && fileType < FIRST_IMAGE;
	}

	/**
	 * Document numbers (301 and up) pass none of the three checks.
	 */
	public static boolean isImageFileType(int fileType) {
		return fileType >= FIRST_IMAGE && fileType < FIRST_DOCUMENT;
	}
}
