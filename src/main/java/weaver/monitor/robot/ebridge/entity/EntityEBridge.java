/*
 * Carries a bridge's root directory, process list, port, last-parsed config time and health-check
 * HTTP code, and is returned as info data. Plain accessors hold the per-instance state.
 */
package weaver.monitor.robot.ebridge.entity;

import java.util.List;

/**
 * 便携桥信息：进程、根目录、端口及健康状态，作为 info 的返回数据
 */
public class EntityEBridge {

	/**
	 * 按 robot.properties 的 weaver.moniotr.robot.server.ebridge.https 决定健康检查用 https
	 */
	public static boolean ishttps = false;

	private String rootDir;

	/**
	 * 每项为 {pid, tomcat|mysqld|mysqld_safe}
	 */
	private List<String[]> pids;

	private String port;

	/**
	 * 上次解析的 server.xml 修改时间
	 */
	private long fileTime;

	private String httpCode;

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	/**
	 * Returns the stored list itself, so changes by a caller show up in this entity.
	 */
	public List<String[]> getPids() {
		return pids;
	}

	public void setPids(List<String[]> pids) {
		this.pids = pids;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public long getFileTime() {
		return fileTime;
	}

	public void setFileTime(long fileTime) {
		this.fileTime = fileTime;
	}

	public String getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(String httpCode) {
		this.httpCode = httpCode;
	}
}
