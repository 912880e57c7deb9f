/*
 * Builds a fresh OSHI SystemInfo on every call and returns its operating-system view.
 */
package weaver.monitor.robot.core.util;

import oshi.SystemInfo;
import oshi.software.os.OperatingSystem;

/**
 * 通过 OSHI 获取操作系统及其进程
 */
public class OshiProcessUtils {

	public static OperatingSystem getRealOperatingSystem() {
		return new SystemInfo().getOperatingSystem();
	}
}
