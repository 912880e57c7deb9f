/*
 * Serves log requests for an em7 installation: it lists and deletes its log files, takes a jstack
 * thread dump of its application server process to derive thread statistics, and builds or locates
 * a downloadable log archive. One instance is reached through getInstance, which is backed by a
 * holder class. jstack writes into a shared static ConcurrentInfo that getConcurrentInfo returns,
 * so the reported figures come from the last dump, or from a fresh empty object after a failed
 * one. logs and logsDelete choose the log directory by the same rule: whether the root contains
 * the configured empdir value.
 */
package weaver.monitor.robot.em7.action.log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.task.Task;
import weaver.monitor.robot.core.task.impl.TaskNormalFactory;
import weaver.monitor.robot.em6.util.UtilDate;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilNet;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.em7.entity.ConcurrentInfo;
import weaver.monitor.robot.em7.entity.EntityEMP;
import weaver.monitor.robot.em7.entity.EntityFile;

public class ActionLog extends ActionBase {


	/**
	 * desc picks the order: "1" sorts by name ascending, "2" by name descending, "3" by size
	 * ascending and "4" by size descending; any other value keeps listing order. start and end are
	 * zero-based and half-open, and end is clamped to the list size. For example, with 7 files,
	 * start 5 and end 10, end becomes 7 and the page holds entries 5 and 6. With start 8, end
	 * becomes 7, which is not above 8, so data is null. Both record counts carry the full count.
	 */
	public Map<String, Object> logs(String desc, int start, int end, String em7Root) {
		logger.info("em7 log list");
		// The root is kept unchanged because em7Root is reassigned below, and the extra log
		// directories hang off the original root.
		String empRoot = em7Root;
		String empdir = (String) UtilProperties.getInstance().get("empdir");
		if(empdir!=null&&em7Root.contains(empdir)) {
			em7Root = em7Root + File.separator + "logs" + File.separator;
		}else {
			em7Root = em7Root + File.separator + "work"+ File.separator+"logs" + File.separator + "tomcatlog" + File.separator;
		}
		if (em7Root == null || !new File(em7Root).exists()) {
			logger.info("logs em7 error: em7Root not exists");
			return buildResult(0, "delete em7 logs error: em7Root not exists", null);
		}


		// An empty or inverted range is rejected with status 0 before any listing is done.
		if (start >= end) {
			logger.info("logs em7 error: start >= end");
			return buildResult(0, "logs em7 error: start >= end", null);
		}

		List<EntityFile> data = new ArrayList<>();
		File file = new File(em7Root);
		logger.info("em7 log list，file:"+file.getAbsolutePath());
		if(file!=null&&file.exists()) {
			// Entries are not filtered by type, so any subdirectory is listed along with the
			// files.
			File[] files = file.listFiles();
			try {
				// the other em7 logs, under the em7 root
				String applog =  empRoot + File.separator + "work"+ File.separator+"logs" + File.separator + "applog"   + File.separator;
				String mysqllog =  empRoot + File.separator + "work"+ File.separator+"logs" + File.separator + "mysqllog"   + File.separator;
				String openfirelog =  empRoot + File.separator + "work"+ File.separator+"logs" + File.separator + "openfirelog"   + File.separator;
				String redislog =  empRoot + File.separator + "work"+ File.separator+"logs" + File.separator + "redislog"   + File.separator;

				// addFiles returns a new array when the directory exists, so its result must be
				// reassigned. A missing directory leaves the array as it was. If an exception
				// occurs, files keeps whatever was merged before it.
				files = addFiles(files, applog);
				files = addFiles(files, mysqllog);
				files = addFiles(files, openfirelog);
				files = addFiles(files, redislog);

			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < files.length; i++) {
				EntityFile entityFile = new EntityFile();
				entityFile.setFileName(files[i].getName());
				entityFile.setFileCount(files[i].length());
				data.add(entityFile);
			}
		}

		if ("1".equals(desc)) {
			data.sort(Comparator.comparing(EntityFile::getFileName));
		} else if ("2".equals(desc)) {
			data.sort(Comparator.comparing(EntityFile::getFileName).reversed());
		} else if ("3".equals(desc)) {
			data.sort(Comparator.comparing(EntityFile::getFileCount));
		} else if ("4".equals(desc)) {
			data.sort(Comparator.comparing(EntityFile::getFileCount).reversed());
		}
		int dataSize = data.size();

		Map<String, Object> result = new HashMap<>();
		result.put("recordsTotal", dataSize);
		result.put("recordsFiltered", dataSize);
		if (end > dataSize) {
			end = dataSize;
		}
		if (end <= start) {
			result.put("data", null);
		} else {
			result.put("data", data.subList(start, end));
		}
		logger.info("em7 log list,result:"+result);
		return buildResult(1, "logs em7 success", result);
	}

	/**
	 * Appends the entries of logDir to files. The original array is returned when listFiles gives
	 * null, as it does for a path that is absent or not a directory.
	 */
	private File[] addFiles(File[] files,String logDir) throws Exception {
		File[] dirFiles = new File(logDir).listFiles();
		if(dirFiles!=null) {
			// a modifiable copy, Arrays.asList alone is fixed-size
			List<File> fileList = new ArrayList<>(Arrays.asList(files));
			List<File> dirFileList = Arrays.asList(dirFiles);
			if(fileList!=null&&dirFileList!=null) {
				fileList.addAll(dirFileList);
				files= fileList.toArray(new File[fileList.size()]);
			}
		}
		return files;
	}

	/**
	 * Only names inside the resolved directory are looked up, so entries that logs lists from the
	 * applog, mysqllog, openfirelog and redislog directories are not reached here. The result
	 * reports success whatever was deleted, and the return value of delete is not checked.
	 */
	public Map<String, Object> logsDelete(String logNameStr, String em7Root) {

		String empdir = (String) UtilProperties.getInstance().get("empdir");
		if(empdir!=null&&em7Root.contains(empdir)) {
			em7Root = em7Root + File.separator + "logs" + File.separator;
		}else {
			em7Root = em7Root + File.separator + "work"+ File.separator+"logs" + File.separator + "tomcatlog" + File.separator;
		}

		if (em7Root == null || !new File(em7Root).exists()) {
			logger.info("delete em7 logs error: em7Root not exists");
			return buildResult(0, "delete em7 logs error: em7Root not exists", null);
		}
		// An input such as "a,,b" yields an empty name, which resolves to the directory itself;
		// isFile is false for it, so it is skipped.
		String[] logNames = logNameStr.split(",");
		for (String logName : logNames) {
			// only plain file names inside the log directory
			if (logName.contains("..") || logName.contains("/") || logName.contains("\\")) {
				continue;
			}
			File file = new File(em7Root + logName);
			if (file.isFile()) {
				file.delete();
			}
		}

		return buildResult(1, "delete em7 logs success", null);
	}

	/**
	 * The field is volatile because the error path in jstack replaces the object, and callers of
	 * getConcurrentInfo must see the new reference. Normal runs update the same object through its
	 * setters.
	 */
	private static volatile ConcurrentInfo concurrentInfo = new ConcurrentInfo();

	public Map<String, Object> getConcurrentInfo() {
		logger.info("========em7Thread========="+concurrentInfo.toString());
		return buildResult(1, "conn em7 success", concurrentInfo);
	}

	/**
	 * Does nothing when jstackOpen is "0". The pid comes from the first entry whose second element
	 * is "appsvr", and that entry's first element is converted to int. A pid of 0 means no usable
	 * entry was found.
	 */
	public void jstack(EntityEMP entityEMP) {

		if("0".equals(UtilProperties.getInstance().get("jstackOpen"))) {
			return;
		}

		List<String[]> pids = entityEMP.getPids();
		if (pids == null || pids.isEmpty()) {
			logger.info("jstack failed : pid == 0");
			return;
		}
		int pid = 0;
		for (String[] pidArr : pids) {
			if ("appsvr".equals(pidArr[1])) {
				pid = UtilString.toInt(pidArr[0]);
				break;
			}
		}

		if (pid == 0) {
			logger.info("jstack failed : pid == 0");
			return;
		}

		long currentTime = System.currentTimeMillis();
		// Dumps are kept in one directory per day and one file per time of day, as
		// thread/<yyyyMMdd>/thread<HHmmss>.log under the robot root.
		String jstackFileDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em7/thread/" + UtilDate.formateDate(currentTime, "yyyyMMdd");
		UtilFile.createDirs(jstackFileDir);
		String jstackFile = jstackFileDir + "/thread" + UtilDate.formateDate(currentTime, "HHmmss") + ".log";

		String jstack = helperRobot.getRobotJDKPath() + "/bin/jstack";
		List<String> cmds = new ArrayList<>();
		cmds.add(jstack);
		cmds.add("-l");
		cmds.add(pid + "");

		ProcessBuilder builder = new ProcessBuilder();
		builder.command(cmds);
		builder.environment().putAll(System.getenv());
		// With stderr merged into stdout, any error text from jstack is written to the dump file
		// and scanned like the other lines.
		builder.redirectErrorStream(true);

		int userThreadCount = 0;
		int weaverThreadCount = 0;
		int threadCount = 0;
		int deadlockCount = 0;
		int idleThreadCount = 0;
		boolean newThread = false;
		boolean isHttpThread = false;
		boolean alreadyCountUser = false;
		boolean alreadyCountWeaver = false;
		String line;
		String lastLine = null;
		Date cur = null;
		Process p = null;
		InputStream in = null;
		BufferedReader br = null;
		BufferedWriter bw = null;

		try {
			p = builder.start();
			WatchProcessThread.watch(p, 10000L, "jstack");
			in = p.getInputStream();
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(jstackFile), false)));
			br = new BufferedReader(new InputStreamReader(in));

			line = "";
			while ((line = br.readLine()) != null) {
				bw.write(line);
				bw.newLine();

				// The first line read is tried as a "yyyy-MM-dd HH:mm:ss" timestamp. If parsing
				// fails, the current time is used instead. After that, cur stays fixed for the
				// rest of the loop.
				if (cur == null) {
					try {
						cur = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(line.trim());
					} catch (Exception ex) {}
					if (cur == null) {
						cur = new Date();
					}
				}
				// Thread header lines start with a double quote. Each header raises threadCount
				// and resets both per-thread flags.
				if (line.startsWith("\"")) {
					// A new header ends the previous thread: an http thread without weaver frames is idle.
					if (isHttpThread) {
						if (!alreadyCountUser && !alreadyCountWeaver) {
							idleThreadCount++;
						}
					}
					// Threads whose name starts with "http" are the only ones that can be counted
					// as idle.
					isHttpThread = line.startsWith("\"http");
					newThread = true;

					alreadyCountUser = false;
					alreadyCountWeaver = false;
					threadCount++;
				} else {
					newThread = false;
				}

				// Frame lines are counted at most once per thread. A line with "weaver.filter"
				// also contains "weaver.", so every thread that raises userThreadCount also raises
				// weaverThreadCount on the same line.
				if (!newThread) {
					if (!alreadyCountUser) {
						if (line.indexOf("weaver.filter") != -1) {
							userThreadCount++;
							alreadyCountUser = true;
						}
					}
					if (!alreadyCountWeaver) {
						if (line.indexOf("weaver.") != -1) {
							weaverThreadCount++;
							alreadyCountWeaver = true;
						}
					}
				}

				// The last non-empty line is kept because the deadlock summary is read from it
				// after the loop.
				if (!UtilString.isEmpty(line)) {
					lastLine = line;
				}
			}
			bw.flush();

			// The process is waited on only after its output is fully read. The file is handed to
			// zip only after the writer has been flushed.
			p.waitFor();
			zip(jstackFile);

			// The count is the text between "ound" and "deadlock". For "Found 2 deadlocks.", f is
			// 1 and d is 8, so substring(5, 8) is " 2 ", which trims to 2. If parsing fails, the
			// count stays 0.
			if (lastLine != null) {
				int d = lastLine.indexOf("deadlock");
				if (d != -1) {
					int f = lastLine.indexOf("ound");
					String numStr = lastLine.substring((f + 4), d);
					try {
						deadlockCount = Integer.parseInt(numStr.trim());
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("====em7Thread================:"+e.getMessage());
					}
				}
			}
			// All six figures are written only after the whole dump has been read. On any
			// exception, the catch below replaces the shared object with an empty one.
			concurrentInfo.setInfoTime(cur);
			concurrentInfo.setUserThreadCount(userThreadCount);
			concurrentInfo.setWeaverThreadCount(weaverThreadCount);
			concurrentInfo.setIdleThreadCount(idleThreadCount);
			concurrentInfo.setDeadlockCount(deadlockCount);
			concurrentInfo.setThreadCount(threadCount);
			logger.info("get em7 ConcurrentInfo info userThreadCount : {} ,weaverThreadCount :{}" + concurrentInfo.toString(), userThreadCount,weaverThreadCount);
		} catch (Exception e) {
			logger.error("em7 jstack error : ", e);
			concurrentInfo = new ConcurrentInfo();
		} finally {
			try {
				if (br != null)
					br.close();
				if (bw != null)
					bw.close();
				if (in != null)
					in.close();
				// destroy ends the jstack process if it is still running.
				if (p != null)
					p.destroy();
			} catch (Exception e) {}
		}
	}

	/**
	 * Compression runs as a task on the robot's task factory, so jstack does not wait for it. The
	 * target name replaces ".log" with ".zip", so thread101530.log becomes thread101530.zip. The
	 * dump is deleted only once the archive exists.
	 */
	private void zip(final String filePath) {
		if (UtilString.isEmpty(filePath))
			return;
		File file = new File(filePath);
		if (!file.exists())
			return;
		TaskNormalFactory taskNormalFactory = ContextRobot.getInstance().getTaskNormalFactory();
		taskNormalFactory.submitTask(new Task() {
			public void run() {
				String targetFilePath = filePath.replace(".log", ".zip");
				UtilZip.toZip(filePath, targetFilePath, true);
				if (new File(targetFilePath).exists()) {
					UtilFile.delete(filePath);
				}
			}
		});
	}


	/**
	 * The method is synchronized so only one archive is built at a time; the archive for a given
	 * ip always has the same file name. ip must not be null, because isEmpty is called on it, and
	 * an empty ip is replaced by the host address. For ip "host1", the archive expected is
	 * host1downLog.zip. The value that createLog returns is reported as fileSize, and the method
	 * succeeds only if that archive exists afterwards.
	 */
	public synchronized Map<String, Object> collect(String loytype, String startDate, String endDate, EntityEMP entityEMP, String ip) {
		Map<String, Object> req = new HashMap<>();
		req.put("loytype", loytype);
		req.put("startDate", startDate);
		req.put("endDate", endDate);
		String empRoot = entityEMP.getRootDir() ;
		if (UtilString.isEmpty(empRoot)) {
			return buildResult(0, "collect em7 log failed : empRoot is empty or resinHome is empty", null);
		}
		logger.info("collect em7 log req {} ", req);
		if(ip.isEmpty()) {
			ip = UtilNet.getHostIp();
		}
		// the ip is part of a plain file name inside the download directory
		if (ip.contains("..") || ip.contains("/") || ip.contains("\\")) {
			return buildResult(0, "collect em7 log failed : ip is invalid", null);
		}
		String logFileSize = SystemLogServer.getInstance().createLog(req, empRoot, ip.trim());
		logger.debug("collect em7 log {} ", logFileSize);
		String path = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em7/downloadlog/" + ip.trim() + "downLog.zip";
		if (!new File(path).exists()) {
			return buildResult(0, "collect em7 log failed : downLog is not exists", null);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("fileName", ip.trim() + "downLog.zip");
		result.put("fileSize", logFileSize);

		return buildResult(1, "collect log success", result);
	}

	/**
	 * The constructor is private, so instances come only from the holder class.
	 */
	private ActionLog() {}

	private HelperRobot helperRobot = HelperRobot.getInstance();

	public static ActionLog getInstance() {
		return ActionLogHolder.instance;
	}

	/**
	 * The JVM initializes this holder class once, on the first call to getInstance.
	 */
	private static class ActionLogHolder {
		private static ActionLog instance = new ActionLog();
	}

	private static Logger logger = LogManager.getLogger(ActionLog.class.getName());

	/**
	 * The map is built here directly, without buildResult. It returns status 1 and the full path
	 * of an existing archive in the download directory.
	 */
	public Map<String, Object> collectLoad(String fileName) {
		// only plain file names inside the download directory
		if (fileName != null && (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\"))) {
			return buildResult(0, "download em7 log failed : downLog is not exists", null);
		}
		String path = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em7/downloadlog/" + fileName;
		if (!new File(path).exists()) {
			return buildResult(0, "download em7 log failed : downLog is not exists", null);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("isDownload", "true");
		result.put("status", 1);
		result.put("msg", "dumpload success");
		result.put("path", path);
		return result;
	}

}
