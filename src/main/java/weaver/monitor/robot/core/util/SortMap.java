/*
 * Copies the entries into a TreeMap, so iteration follows natural key order.
 */
package weaver.monitor.robot.core.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * 按 key 排序的 Map，用于签名
 */
public class SortMap {

	public static Map<String, Object> getSortMap(Map<String, Object> map) {
		return new TreeMap<String, Object>(map);
	}
}
