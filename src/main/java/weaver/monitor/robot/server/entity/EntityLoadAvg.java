/*
 * Plain mutable holder for one load-average sample; every field is stored and returned unchanged,
 * with no parsing or checks of its own.
 */
package weaver.monitor.robot.server.entity;

/**
 * /proc/loadavg: the three load averages, running/total scheduling entities and the last pid.
 */
public class EntityLoadAvg {

	/**
	 * Named currentTime, where the other entities use time; this class does not fix its unit.
	 */
	private long currentTime;
	private double loadAvg1;
	private double loadAvg5;
	private double loadAvg15;
	/**
	 * Together with total, holds the two halves of the running/total field; nothing here keeps
	 * active at or below total.
	 */
	private int active;
	private int total;
	private int lastPid;

	public long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	public double getLoadAvg1() {
		return loadAvg1;
	}

	public void setLoadAvg1(double loadAvg1) {
		this.loadAvg1 = loadAvg1;
	}

	public double getLoadAvg5() {
		return loadAvg5;
	}

	public void setLoadAvg5(double loadAvg5) {
		this.loadAvg5 = loadAvg5;
	}

	public double getLoadAvg15() {
		return loadAvg15;
	}

	public void setLoadAvg15(double loadAvg15) {
		this.loadAvg15 = loadAvg15;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getLastPid() {
		return lastPid;
	}

	public void setLastPid(int lastPid) {
		this.lastPid = lastPid;
	}

}
