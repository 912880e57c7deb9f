/*
 * Null-tolerant string checks and conversions. Input is trimmed first, and null or unparseable
 * text yields 0, 0L, 0.0, 0.0f or false instead of an exception.
 */
package weaver.monitor.robot.core.util;

/**
 * 字符串工具，转换失败返回 0 或 false
 */
public class UtilString {

	public static boolean isEmpty(String str) {
		// A string made only of whitespace counts as empty.
		return str == null || str.trim().isEmpty();
	}

	public static int toInt(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long toLong(String str) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	public static double toDouble(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return 0D;
		}
	}

	public static float toFloat(String str) {
		try {
			return Float.parseFloat(str.trim());
		} catch (Exception e) {
			return 0F;
		}
	}

	public static boolean toBoolean(String str) {
		return str != null && Boolean.parseBoolean(str.trim());
	}
}
