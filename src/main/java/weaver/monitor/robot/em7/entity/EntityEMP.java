package weaver.monitor.robot.em7.entity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * em7 (EMobile 7) information found by ActionEMobile.setEMPinfo; returned as info() data.
 */
public class EntityEMP {

	/** whether the port taken from server.xml is the SSL connector's */
	public static boolean ishttps = false;

	private String rootDir;
	/** each entry is {pid, type}, type one of appsvr, cachesvr, msgsvr, dbsvr */
	private List<String[]> pids;
	private String port;
	private String httpCode;
	/** lastModified of the server.xml last parsed */
	private long fileTime;

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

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

	@Override
	public String toString() {
		String pidStr = pids == null ? null : pids.stream().map(Arrays::toString).collect(Collectors.joining(","));
		return "EntityEMP [rootDir=" + rootDir + ", pids=" + pidStr + ", port=" + port + ", httpCode=" + httpCode
				+ ", ishttps=" + ishttps + "]";
	}
}
