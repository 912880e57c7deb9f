/*
 * Holds the output text of a shell run and whether it succeeded; the fields start as null and
 * false.
 */
package weaver.monitor.robot.core.util;

/**
 * XcShellUtils 的执行结果
 */
public class XcShellResult {
	private String result;
	private boolean success;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
