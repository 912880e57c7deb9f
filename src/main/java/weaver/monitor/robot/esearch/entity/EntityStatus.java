/*
 * Plain holder for a result code, a message and a time, set and read through its getters and
 * setters with no checks.
 */
package weaver.monitor.robot.esearch.entity;

/**
 * 操作或状态结果：1 成功/已启动，0 失败/未启动；time 为秒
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
