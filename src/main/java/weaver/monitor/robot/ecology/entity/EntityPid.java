/*
 * Holds the application and watchdog process ids. Both start at 0, which the class comment defines
 * as not found, so only a positive value shows a process.
 */
package weaver.monitor.robot.ecology.entity;

/**
 * ecology 进程号：应用进程与 Resin 看门狗进程，0 为未找到
 */
public class EntityPid {

	private int pid = 0;

	private int watchDogPid = 0;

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
