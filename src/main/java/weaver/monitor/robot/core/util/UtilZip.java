/*
 * Writes a file or directory tree into a zip archive. The add method walks the tree recursively
 * and creates one entry per file, plus one per directory when the structure is kept. The File
 * overload always keeps the structure and passes IOException on, while the String overload prints
 * the exception and returns.
 */
package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩文件或目录为 zip
 */
public class UtilZip {

	public static void toZip(File src, File zip) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			add(out, src, src.getName(), true);
		}
	}

	/**
	 * keepDirStructure 为 false 时，目录下的文件都放在 zip 的根下
	 */
	public static void toZip(String src, String zip, boolean keepDirStructure) {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			add(out, new File(src), new File(src).getName(), keepDirStructure);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void add(ZipOutputStream out, File file, String name, boolean keepDirStructure) throws IOException {
		if (file.isDirectory()) {
			// listFiles() gives null on an I/O error, and the null check below then skips the
			// children.
			File[] children = file.listFiles();
			if (keepDirStructure) {
				// A trailing "/" marks a directory entry, and it is the only way an empty
				// directory ends up in the archive.
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
			}
			if (children != null) {
				for (File child : children) {
					// When flattening, only bare names are used, so two files with the same name
					// in different subdirectories give the same entry name.
					add(out, child, keepDirStructure ? name + "/" + child.getName() : child.getName(), keepDirStructure);
				}
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		try (InputStream in = new FileInputStream(file)) {
			in.transferTo(out);
		}
		out.closeEntry();
	}
}
