/*
 * Plain mutable holder for one disk-device sample; getters return exactly what the setters stored,
 * with no validation or unit conversion.
 */
package weaver.monitor.robot.server.entity;

/**
 * One disk device: kB read and written per second, time in seconds.
 */
public class EntityIOInfo {

	private long time;
	/**
	 * Names the device that the read and write rates belong to; one instance holds a single
	 * device.
	 */
	private String device;
	private double read;
	private double write;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public double getRead() {
		return read;
	}

	public void setRead(double read) {
		this.read = read;
	}

	public double getWrite() {
		return write;
	}

	public void setWrite(double write) {
		this.write = write;
	}

}
