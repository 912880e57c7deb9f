package weaver.monitor.robot.em6.entity;

/**
 * em6 (EMobile 6 under Resin) information found by ActionEMobile.setEMPinfo; returned as info() data.
 */
public class EntityEMP {

	/** Windows service name of the EMobile server, persisted in robot-em6.properties */
	public static String serverName;
	/** whether the port found in resin.conf is an https one */
	public static boolean ishttps = false;
	/** server kind seen in the process scan (only "Resin") */
	public static String serverType;

	private String port;
	private String rootDir;
	private int pid;
	private int watchdogPid;
	private String httpCode;
	/** lastModified of the resin.conf / resin.properties last parsed */
	private long fileTime;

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

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getWatchdogPid() {
		return watchdogPid;
	}

	public void setWatchdogPid(int watchdogPid) {
		this.watchdogPid = watchdogPid;
	}

	public String getHttpCode() {
		return httpCode;
	}

	public void setHttpCode(String httpCode) {
		this.httpCode = httpCode;
	}

	public long getFileTime() {
		return fileTime;
	}

	public void setFileTime(long fileTime) {
		this.fileTime = fileTime;
	}
}
