package weaver.monitor.robot.em7.entity;

import java.util.Date;

/**
 * Thread figures counted from the last jstack of the server.
 */
public class ConcurrentInfo {

	/** time printed at the top of the jstack output, else the time it was read */
	private Date infoTime;
	/** threads with a weaver.filter frame */
	private int userThreadCount;
	/** threads with a weaver. frame */
	private int weaverThreadCount;
	/** http threads counted before any weaver frame was seen in the thread before them */
	private int idleThreadCount;
	/** the count of "Found N deadlock(s)" */
	private int deadlockCount;
	/** all threads */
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

	@Override
	public String toString() {
		return "ConcurrentInfo [infoTime=" + infoTime + ", userThreadCount=" + userThreadCount + ", weaverThreadCount="
				+ weaverThreadCount + ", idleThreadCount=" + idleThreadCount + ", deadlockCount=" + deadlockCount
				+ ", threadCount=" + threadCount + "]";
	}
}
