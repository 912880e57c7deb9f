/*
 * Answers two local-address questions: which private IPv4 address this host has, and whether a
 * given address belongs to this host.
 */
package weaver.monitor.robot.core.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机 IP 相关工具
 */
public class IPUtil {

	/**
	 * 本机的内网 IPv4 地址，没有则为 127.0.0.1
	 */
	public static String getInnerIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Takes the first site-local IPv4 (10.x, 172.16–31.x, 192.168.x) on the first
					// interface that is up and not loopback, in enumeration order.
					if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	/**
	 * 判断地址是否为本机的地址
	 */
	public static boolean decideIp(String addr) {
		if (UtilString.isEmpty(addr)) {
			return false;
		}
		try {
			InetAddress target = InetAddress.getByName(addr.trim());
			return target.isLoopbackAddress() || target.isAnyLocalAddress() || NetworkInterface.getByInetAddress(target) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
