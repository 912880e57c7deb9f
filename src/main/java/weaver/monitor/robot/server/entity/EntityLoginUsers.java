/*
 * Plain mutable holder that pairs a sample time with a login-user count; setters store values
 * without checks.
 */
package weaver.monitor.robot.server.entity;

/**
 * Number of logged-in users, time in seconds.
 */
public class EntityLoginUsers {

	private long time;
	private int loginUsers;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getLoginUsers() {
		return loginUsers;
	}

	public void setLoginUsers(int loginUsers) {
		this.loginUsers = loginUsers;
	}

}
