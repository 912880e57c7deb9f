/*
 * Carries an outcome code, a message and a time. status defaults to 0, the failure value, so a
 * status never set reads as failure.
 */
package weaver.monitor.robot.ecology.entity;

/**
 * ecology 状态：1 正常 / 0 异常，说明，时间（秒）
 */
public class EntityStatus {

	private int status;

	private String msg;

	private long time;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
