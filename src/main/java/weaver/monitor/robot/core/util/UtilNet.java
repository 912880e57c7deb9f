/*
 * Returns this host's inner IP address, as given by IPUtil.getInnerIp().
 */
package weaver.monitor.robot.core.util;

/**
 * 网络工具
 */
public class UtilNet {

	/**
	 * 本机 IP，用作打包文件名前缀
	 */
	public static String getHostIp() {
		return IPUtil.getInnerIp();
	}
}
