package weaver.monitor.robot.em7.entity;

/**
 * One entry of a logs() listing: file name and size in bytes.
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
