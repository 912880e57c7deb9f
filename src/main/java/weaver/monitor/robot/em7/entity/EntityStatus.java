package weaver.monitor.robot.em7.entity;

/**
 * Outcome of an em7 start/stop: status 0 unknown, 1 started, 2 stopped, and a message.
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
