/*
 * Holds database connection settings read from weaver.properties, together with that file's
 * modification time at parse. Comparing the stored time with the file's current one shows whether
 * the file changed since.
 */
package weaver.monitor.robot.ecology.entity;

/**
 * WEB-INF/prop/weaver.properties 中的数据库连接信息，fileTime 为解析时该文件的修改时间
 */
public class EntityWeaverProp {

	/**
	 * Starts at 0, so any file with a real modification time compares as newer before the first
	 * parse.
	 */
	private long fileTime = 0;

	private String ecologyUrl;

	private String ecologyUser;

	private String ecologyPassword;

	public long getFileTime() {
		return fileTime;
	}

	public void setFileTime(long fileTime) {
		this.fileTime = fileTime;
	}

	public String getEcologyUrl() {
		return ecologyUrl;
	}

	public void setEcologyUrl(String ecologyUrl) {
		this.ecologyUrl = ecologyUrl;
	}

	public String getEcologyUser() {
		return ecologyUser;
	}

	public void setEcologyUser(String ecologyUser) {
		this.ecologyUser = ecologyUser;
	}

	public String getEcologyPassword() {
		return ecologyPassword;
	}

	public void setEcologyPassword(String ecologyPassword) {
		this.ecologyPassword = ecologyPassword;
	}
}
