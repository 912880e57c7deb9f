package weaver.monitor.robot.server.entity;

/**
 * Number of ports in use, time in seconds.
 */
public class EntityUsePorts {

	private long time;
	private int usePorts;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getUsePorts() {
		return usePorts;
	}

	public void setUsePorts(int usePorts) {
		this.usePorts = usePorts;
	}

}
