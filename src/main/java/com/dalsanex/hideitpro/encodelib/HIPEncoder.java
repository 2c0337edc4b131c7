package com.dalsanex.hideitpro.encodelib;

import com.dalsanex.fileutils.FileUtils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * On-disk names of hidden pictures: the UTF-8 bytes of the real name as lower-case hex digits,
 * followed by ".hip" ("a.jpg" is stored as "612e6a7067.hip"). Such a name suits every file system
 * (even case-insensitive ones), never starts with "." and carries no picture extension, while
 * decoding gives back the real name with its extension. Text after the digits, such as the "-1"
 * of FileUtils.IO.newFileName, is kept before the decoded extension ("a-1.jpg"). A name not of
 * this form (never encoded) decodes to itself.
 */
public class HIPEncoder {

	private static final String SUFFIX = ".hip";
	private static final String HEX = "0123456789abcdef";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encodeName(String name) {
		StringBuilder sb = new StringBuilder();
		for (byte b : name.getBytes(UTF8))
			sb.append(HEX.charAt((b >> 4) & 15)).append(HEX.charAt(b & 15));
		return sb.append(SUFFIX).toString();
	}

	public static String decodeName(String name) {
		if (!name.endsWith(SUFFIX))
			return name;
		int end = name.length() - SUFFIX.length(), n = 0;
		while (n + 1 < end && HEX.indexOf(name.charAt(n)) >= 0
				&& HEX.indexOf(name.charAt(n + 1)) >= 0)
			n += 2;
		if (n == 0)
			return name;
		byte[] bytes = new byte[n / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (HEX.indexOf(name.charAt(2 * i)) * 16 + HEX
					.indexOf(name.charAt(2 * i + 1)));
		try {
			String decoded = UTF8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
			String[] parts = FileUtils.IO.splitName(decoded);
			return parts[0] + name.substring(n, end) + parts[1];
		} catch (CharacterCodingException e) {
			return name;
		}
	}
}
