/*
 * Pairs a file name with a long fileCount, which the class comment gives as the size in bytes.
 * Both start unset, as null and 0.
 */
package weaver.monitor.robot.ecology.entity;

/**
 * 日志文件：文件名及大小（字节）
 */
public class EntityFile {

	private String fileName;

	private long fileCount;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileCount() {
		return fileCount;
	}

	public void setFileCount(long fileCount) {
		this.fileCount = fileCount;
	}
}
