/*
 * Holds the Resin service settings: per-instance paths, port, heap size and config timestamp with
 * plain getters and setters, plus three static fields shared by every instance.
 */
package weaver.monitor.robot.esearch.entity;

/**
 * ESearch（Resin）信息，作为 info 的返回数据并持久化到 robot-esearch.properties
 */
public class EntityInfo {

	/**
	 * Windows 服务名
	 */
	public static String serverName;

	/**
	 * 应用服务器类型，Windows 扫描时为 Resin
	 */
	public static String serverType;

	/**
	 * resin.conf 中启用了 jsse-ssl 的 http 时为 true
	 */
	public static boolean ishttps = false;

	private String javaExe;

	private String oriResinConf;

	private String oriResinHome;

	private String port;

	/**
	 * ActionLog takes the parent of this directory and appends log to find the Resin logs, and
	 * collect fails when it is null.
	 */
	private String rootDir;

	private String xmx;

	private long resinConfLastModify;

	public String getJavaExe() {
		return javaExe;
	}

	public void setJavaExe(String javaExe) {
		this.javaExe = javaExe;
	}

	public String getOriResinConf() {
		return oriResinConf;
	}

	public void setOriResinConf(String oriResinConf) {
		this.oriResinConf = oriResinConf;
	}

	public String getOriResinHome() {
		return oriResinHome;
	}

	public void setOriResinHome(String oriResinHome) {
		this.oriResinHome = oriResinHome;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public String getXmx() {
		return xmx;
	}

	public void setXmx(String xmx) {
		this.xmx = xmx;
	}

	public long getResinConfLastModify() {
		return resinConfLastModify;
	}

	public void setResinConfLastModify(long resinConfLastModify) {
		this.resinConfLastModify = resinConfLastModify;
	}
}
