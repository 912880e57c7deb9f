/*
 * Reads and writes the ecology SQL cache settings file, located through the EcologyLogManager
 * singleton's web-inf path. getCommCache returns every key as a string inside a status/msg/data
 * map. changeCommCache loads the file if present, sets isOpen, rewrites the whole file and returns
 * a flat isOpen/succeed map instead.
 */
package weaver.monitor.robot.ecology.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.ecology.action.EcologyLogManager;

/**
 * ecology 的 SQL 缓存配置：WEB-INF/prop/initCache.properties（isOpen 为缓存开关）
 */
public class CommCacheService {

	private static Logger logger = LogManager.getLogger(CommCacheService.class.getName());

	private static File initCacheFile() {
		// No separator is inserted before "prop", so the web-inf path must already end with one.
		return new File(EcologyLogManager.getInstance().getEcologyWebInfPath() + "prop" + File.separator + "initCache.properties");
	}

	/**
	 * 当前的 SQL 缓存配置（initCache.properties 的各项）
	 */
	public static Map<String, Object> getCommCache() {
		File file = initCacheFile();
		// isFile is false both for a missing path and for a directory, and either case gives
		// status 0 with null data.
		if (!file.isFile()) {
			return buildResult(0, "initCache.properties not exists", null);
		}
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			prop.load(in);
		} catch (Exception e) {
			logger.error("read initCache.properties error", e);
			return buildResult(0, "read initCache.properties error", null);
		}
		Map<String, Object> data = new HashMap<>();
		for (String key : prop.stringPropertyNames()) {
			data.put(key, prop.getProperty(key));
		}
		return buildResult(1, "getCommCache success", data);
	}

	/**
	 * 设置 SQL 缓存开关 isOpen 并写回 initCache.properties
	 */
	public static Map<String, Object> changeCommCache(String isOpen) {
		File file = initCacheFile();
		Properties prop = new Properties();
		boolean succeed = true;
		try {
			// A missing file is not an error here, because the store below creates it holding only
			// isOpen.
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					prop.load(in);
				}
			}
			// A null isOpen makes setProperty throw, which is caught and reported as succeed
			// false.
			prop.setProperty("isOpen", isOpen);
			try (OutputStream out = new FileOutputStream(file)) {
				prop.store(out, "");
			}
		} catch (Exception e) {
			logger.error("write initCache.properties error", e);
			succeed = false;
		}
		Map<String, Object> data = new HashMap<>();
		// Read back from memory, so after a failed store this still shows the requested value,
		// whatever the file holds.
		data.put("isOpen", prop.getProperty("isOpen"));
		data.put("succeed", succeed);
		return data;
	}

	private static Map<String, Object> buildResult(int status, String msg, Object data) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", status);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}
}
