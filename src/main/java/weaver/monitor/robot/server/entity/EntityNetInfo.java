/*
 * Plain mutable holder for one network-interface sample; getters return the stored values
 * unchanged.
 */
package weaver.monitor.robot.server.entity;

/**
 * One network interface: kB received and sent per second, time in seconds.
 */
public class EntityNetInfo {

	private long time;
	/**
	 * Names the interface that the two rates belong to; each instance holds one interface.
	 */
	private String ifFace;
	private double rxkB;
	private double txkB;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getIfFace() {
		return ifFace;
	}

	public void setIfFace(String ifFace) {
		this.ifFace = ifFace;
	}

	public double getRxkB() {
		return rxkB;
	}

	public void setRxkB(double rxkB) {
		this.rxkB = rxkB;
	}

	public double getTxkB() {
		return txkB;
	}

	public void setTxkB(double txkB) {
		this.txkB = txkB;
	}

}
