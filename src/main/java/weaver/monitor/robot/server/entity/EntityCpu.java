/*
 * Plain mutable holder for one CPU sample: each setter stores its value as given and each getter
 * returns it unchanged, with no range or unit checks, so any limits depend on the code that fills
 * it.
 */
package weaver.monitor.robot.server.entity;

/**
 * CPU figures: usage and idle as 0-1 fractions, the busiest process, time in seconds.
 */
public class EntityCpu {

	private long time;
	/**
	 * Kept as float, where EntityMemory uses double, so a fraction stored here keeps only about
	 * seven significant digits.
	 */
	private float cpuUsage;
	private float idleUsage;
	private int isOA;
	private String maxUsePid;
	private String maxUseName;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public float getCpuUsage() {
		return cpuUsage;
	}

	public void setCpuUsage(float cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public float getIdleUsage() {
		return idleUsage;
	}

	public void setIdleUsage(float idleUsage) {
		this.idleUsage = idleUsage;
	}

	public int getIsOA() {
		return isOA;
	}

	public void setIsOA(int isOA) {
		this.isOA = isOA;
	}

	public String getMaxUsePid() {
		return maxUsePid;
	}

	public void setMaxUsePid(String maxUsePid) {
		this.maxUsePid = maxUsePid;
	}

	public String getMaxUseName() {
		return maxUseName;
	}

	public void setMaxUseName(String maxUseName) {
		this.maxUseName = maxUseName;
	}

}
