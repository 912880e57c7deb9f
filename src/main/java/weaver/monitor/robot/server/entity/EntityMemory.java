/*
 * Plain mutable holder for one memory sample; both usage doubles are stored as given, so nothing
 * here keeps them inside the 0-1 range.
 */
package weaver.monitor.robot.server.entity;

/**
 * Memory and swap usage as 0-1 fractions, time in seconds.
 */
public class EntityMemory {

	private long time;
	private double memUsage;
	private double swapUsage;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getMemUsage() {
		return memUsage;
	}

	public void setMemUsage(double memUsage) {
		this.memUsage = memUsage;
	}

	public double getSwapUsage() {
		return swapUsage;
	}

	public void setSwapUsage(double swapUsage) {
		this.swapUsage = swapUsage;
	}

}
