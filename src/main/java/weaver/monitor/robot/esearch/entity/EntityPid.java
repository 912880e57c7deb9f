/*
 * Carries the two process ids from a scan; ActionLog and ActionMem treat a pid of zero or below as
 * no process.
 */
package weaver.monitor.robot.esearch.entity;

/**
 * 扫描到的服务进程与 watchdog 进程号，0 为未找到
 */
public class EntityPid {

	private int pid;

	private int watchDogPid;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getWatchDogPid() {
		return watchDogPid;
	}

	public void setWatchDogPid(int watchDogPid) {
		this.watchDogPid = watchDogPid;
	}
}
