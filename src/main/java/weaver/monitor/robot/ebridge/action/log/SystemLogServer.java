/*
 * Builds a zip of log files for the requested log kinds and date range. createLog turns the page's
 * comma-separated kind string into source paths through the two getLogType overloads, expands the
 * inclusive day range with getDateList, asks transition for each kind's files or directories per
 * day, and has compress write them under date/kind/ entries. The output path depends only on ip,
 * so each call deletes and rewrites the same zip. The single shared instance is created lazily by
 * the holder class on the first getInstance call.
 */
package weaver.monitor.robot.ebridge.action.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilFile;

/**
 * 便携桥日志打包：按日志类型和日期范围把机器人采集的线程、内存日志及 Tomcat 日志压缩到
 * app/collect/monitor-robot-ebridge/downloadlog/&lt;ip&gt;downLog.zip
 */
public class SystemLogServer {

	/**
	 * 页面提交的类型：monitorebridge 为机器人采集的线程、内存及系统日志，tomcat 为便携桥的 logs 目录
	 */
	private Map<String, String> getLogType(String logTypeStr, Map<String, String> logtype) {
		Map<String, String> resultmap = new HashMap<String, String>();
		// Tokens are not trimmed, so " tomcat" matches nothing; unknown tokens are ignored, and a
		// repeated token only overwrites the same keys.
		for (String str : logTypeStr.split(",")) {
			if (str.equals("monitorebridge")) {
				resultmap.put("thread", logtype.get("thread"));
				resultmap.put("mem", logtype.get("mem"));
				resultmap.put("systemLog", logtype.get("systemLog"));
			}
			if (str.equals("tomcat")) {
				resultmap.put("tomcat", logtype.get("tomcat"));
			}
		}
		return resultmap;
	}

	/**
	 * The systemLog path is absolute and not under either root; the others are built from the
	 * robot root or the ebridge root passed in.
	 */
	private Map<String, String> getLogType(String ebridgeRoot) {
		String robotRoot = helperRobot.getRobotRootPath();
		Map<String, String> logtype = new HashMap<String, String>();
		logtype.put("thread", robotRoot + "/collect/monitor-robot-ebridge/thread");
		logtype.put("mem", robotRoot + "/collect/monitor-robot-ebridge/mem");
		logtype.put("tomcat", ebridgeRoot + "/logs");
		logtype.put("systemLog", "/var/log/messages");
		return logtype;
	}

	/**
	 * 起止日期（yyyy-MM-dd）均包含在内；解析失败为空
	 */
	private List<String> getDateList(String startDate, String endDate) {
		List<String> list = new ArrayList<String>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar day = Calendar.getInstance();
			day.setTime(sdf.parse(startDate));
			Date end = sdf.parse(endDate);
			// Both dates are parsed before the loop, so a failure in either leaves the list empty.
			// A start after the end also gives an empty list, and equal dates give one entry.
			while (!day.getTime().after(end)) {
				list.add(sdf.format(day.getTime()));
				// Calendar.add normalizes, so stepping past the end of a month or year moves to
				// the next one.
				day.add(Calendar.DAY_OF_YEAR, 1);
			}
		} catch (Exception e) {
			logger.error("getDateList error", e);
		}
		return list;
	}

	/**
	 * 某类型某一天要打包的文件或目录
	 */
	private List<String> transition(String key, String path, String date) {
		List<String> list = new ArrayList<String>();
		// The compact form without dashes names the thread directories and is the second pattern
		// tried on tomcat file names.
		String dateStr = date.replaceAll("-", "");
		if ("mem".equals(key)) {
			list.add(path + File.separator + "memory" + date + ".log");
		} else if ("thread".equals(key)) {
			list.add(path + File.separator + dateStr);
		} else if ("tomcat".equals(key)) {
			// Only top-level files of the logs directory are matched; a missing or unreadable
			// directory gives null and so contributes nothing.
			File[] files = new File(path).listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && (file.getName().contains(date) || file.getName().contains(dateStr))) {
						list.add(file.getAbsolutePath());
					}
				}
			}
			// 当天的日志还在 catalina.out 中
			if (date.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
				list.add(path + File.separator + "catalina.out");
			}
		} else if ("systemLog".equals(key)) {
			// The same file is returned for every date, so a range of three days stores it three
			// times, once under each date folder.
			list.add(path);
		}
		return list;
	}

	public String createLog(Map<String, Object> req, String ebridgeRoot, String ip) {
		Map<String, String> logtype = getLogType(ebridgeRoot);
		// A missing key becomes the text "null", which matches no kind and parses as no date, so
		// the zip ends up with no entries.
		String logTypeStr = req.get("loytype") + "";//日志类型，多选
		String startStr = req.get("startDate") + "";//开始时间
		String endStr = req.get("endDate") + "";//结束时间

		String outLogPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ebridge/downloadlog/";
		UtilFile.createDirs(outLogPath);
		outLogPath += ip + "downLog.zip";//压缩包地址
		// Deleting first means a failed stream open leaves no file, and the method then reports
		// "0KB" rather than the size of an older zip.
		UtilFile.delete(outLogPath);

		Map<String, String> logMap = getLogType(logTypeStr, logtype);
		List<String> dates = getDateList(startStr, endStr);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outLogPath))) {
			// Level 1 trades compression ratio for speed.
			zos.setLevel(1);
			// HashMap iteration order is not defined, so entry order in the zip can vary between
			// runs.
			for (String key : logMap.keySet()) {
				for (String date : dates) {
					for (String fileName : transition(key, logMap.get(key), date)) {
						// 压缩包内目录为 日期/类型/
						compress(new File(fileName), zos, date + "/" + key + "/");
					}
				}
			}
		} catch (Exception e) {
			logger.error("createLog", e);
		}
		File outLog = new File(outLogPath);
		// Once the stream was opened, the zip exists even with no entries, so the result is its
		// small size rather than "0KB".
		return outLog.exists() ? UtilFile.calculateSize(outLog.length()) : "0KB";
	}

	/**
	 * 文件直接打包，目录打包其下一层文件；不存在或不可读的跳过
	 */
	private void compress(File file, ZipOutputStream zos, String baseDir) {
		// Directories recurse to any depth, each level adding its name to the entry prefix: a
		// thread directory D holding file f becomes date/thread/D/f.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					compress(child, zos, baseDir + file.getName() + "/");
				}
			}
			return;
		}
		// Paths that do not exist, such as a missing catalina.out, fall through here and are
		// skipped without logging.
		if (!file.isFile() || !file.canRead()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			// A second entry with the same name throws ZipException; it is caught below, so only
			// that file is lost and packing goes on.
			zos.putNextEntry(new ZipEntry(baseDir + file.getName()));
			in.transferTo(zos);
			zos.closeEntry();
		} catch (Exception e) {
			logger.error("compress " + file + " error", e);
		}
	}

	/**
	 * Looked up once per instance; createLog uses it for both the output directory and the source
	 * roots.
	 */
	private HelperRobot helperRobot = HelperRobot.getInstance();

	private static Logger logger = LogManager.getLogger(SystemLogServer.class.getName());

	/**
	 * Class initialization of the holder makes creation lazy and done once, even with concurrent
	 * callers.
	 */
	private static class SystemLogServerHolder {
		private static final SystemLogServer instance = new SystemLogServer();
	}

	public static SystemLogServer getInstance() {
		return SystemLogServerHolder.instance;
	}
}
