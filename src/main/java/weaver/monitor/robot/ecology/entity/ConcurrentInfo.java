/*
 * Plain mutable holder for thread counts taken from one thread dump, stamped with the time the
 * figures were taken. No setter checks its value.
 */
package weaver.monitor.robot.ecology.entity;

import java.util.Date;

/**
 * 最近一次 jstack 的线程统计
 */
public class ConcurrentInfo {

	/**
	 * Null until setInfoTime is called. The count fields default to 0, so a count that was never
	 * set cannot be told apart from a real zero.
	 */
	private Date infoTime;

	private int userThreadCount;

	private int weaverThreadCount;

	private int idleThreadCount;

	private int deadlockCount;

	private int threadCount;

	public Date getInfoTime() {
		return infoTime;
	}

	public void setInfoTime(Date infoTime) {
		this.infoTime = infoTime;
	}

	public int getUserThreadCount() {
		return userThreadCount;
	}

	public void setUserThreadCount(int userThreadCount) {
		this.userThreadCount = userThreadCount;
	}

	public int getWeaverThreadCount() {
		return weaverThreadCount;
	}

	public void setWeaverThreadCount(int weaverThreadCount) {
		this.weaverThreadCount = weaverThreadCount;
	}

	public int getIdleThreadCount() {
		return idleThreadCount;
	}

	public void setIdleThreadCount(int idleThreadCount) {
		this.idleThreadCount = idleThreadCount;
	}

	public int getDeadlockCount() {
		return deadlockCount;
	}

	public void setDeadlockCount(int deadlockCount) {
		this.deadlockCount = deadlockCount;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
}
