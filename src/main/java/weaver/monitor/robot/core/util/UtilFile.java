/*
 * Wraps file creation, copying, deletion, execute permission and size formatting, creating missing
 * parent directories before writing.
 */
package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具
 */
public class UtilFile {

	/**
	 * 文件不存在时创建（含父目录）
	 */
	public static void createFile(String path) {
		createFile(new File(path));
	}

	public static void createFile(File file) {
		try {
			if (!file.exists()) {
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				// IOException is printed and swallowed, so callers get no signal that creation
				// failed.
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void createDirs(String path) {
		new File(path).mkdirs();
	}

	/**
	 * 复制文件，目标为目录时复制到该目录下
	 */
	public static void copyFile(String src, String dst) throws IOException {
		File target = new File(dst);
		if (target.isDirectory()) {
			// For example, copyFile("/a/b.log", "/tmp") writes /tmp/b.log, replacing any existing
			// file.
			target = new File(target, new File(src).getName());
		}
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void delete(String path) {
		FileUtils.deleteQuietly(new File(path));
	}

	/**
	 * 字节数转为可读大小，如 12.5M
	 */
	public static String calculateSize(long bytes) {
		DecimalFormat format = new DecimalFormat("0.0");
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024L * 1024) {
			// For example, 1536 gives 1.5K and 12800000 gives 12.2M; DecimalFormat rounds
			// half-even to one decimal.
			return format.format(bytes / 1024.0) + "K";
		} else if (bytes < 1024L * 1024 * 1024) {
			return format.format(bytes / 1024.0 / 1024) + "M";
		}
		return format.format(bytes / 1024.0 / 1024 / 1024) + "G";
	}

	/**
	 * 赋予执行权限
	 */
	public static void power(File file) throws IOException {
		// Grants execute to all users, not only the owner; a false return becomes an IOException.
		if (!file.setExecutable(true, false)) {
			throw new IOException("can not set executable: " + file);
		}
	}

	/**
	 * 去掉 jar 路径的 file:/ 前缀；非 Windows 保留开头的 /
	 */
	public static String removePathPrefix(String path, String prefix) throws Exception {
		if (path.startsWith(prefix)) {
			path = path.substring(prefix.length());
			if (File.separatorChar == '/') {
				// For example, "file:/opt/robot/app.jar" with prefix "file:/" becomes
				// "/opt/robot/app.jar" on Unix, while "file:/C:/robot/app.jar" becomes
				// "C:/robot/app.jar" on Windows.
				path = "/" + path;
			}
		}
		// Percent escapes such as %20 are decoded even when the prefix is absent, and '+' also
		// becomes a space.
		return java.net.URLDecoder.decode(path, "UTF-8");
	}
}
