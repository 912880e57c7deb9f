package weaver.monitor.robot.server.entity;

/**
 * Number of threads on the machine, time in seconds.
 */
public class EntityThreads {

	private long time;
	private int threads;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getThreads() {
		return threads;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}

}
