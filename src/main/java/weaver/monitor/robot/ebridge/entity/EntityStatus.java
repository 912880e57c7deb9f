/*
 * Result pair of status code and message; unset fields stay 0 and null.
 */
package weaver.monitor.robot.ebridge.entity;

/**
 * 操作结果状态：1 成功，0 失败
 */
public class EntityStatus {

	private int status;

	private String msg;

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
}
