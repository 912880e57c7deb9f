/*
 * Returns the MD5 of the text's UTF-8 bytes as 32 lowercase hex characters, two per byte via %02x.
 */
package weaver.monitor.robot.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 摘要，小写十六进制
 */
public class UtilMD5 {

	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// A null text fails inside the try and is rethrown wrapped in IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
