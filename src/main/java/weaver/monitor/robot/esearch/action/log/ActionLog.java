/*
 * Serves the ESearch log commands and the periodic thread sampling behind them. logs, logsDelete
 * and collect each find the Resin log directory through getLogDir from a caller-supplied root
 * directory. collect also packs the thread files written by jstack and the mem files written by
 * ActionMem.jstat, all under the robot's collect/monitor-robot-esearch directory, and collectLoad
 * hands back the path of an archive there. jstack runs under CommonLock.lock and parses the jstack
 * output line by line into a fresh ConcurrentInfo. It publishes that sample through a volatile
 * field, which getConcurrentInfo reads without locking; the class is a lazily created singleton
 * reached through getInstance.
 */
package weaver.monitor.robot.esearch.action.log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.task.Task;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilNet;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.core.watch.CommonLock;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.ebridge.entity.ConcurrentInfo;
import weaver.monitor.robot.ebridge.entity.EntityFile;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.em6.util.UtilDate;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.esearch.entity.EntityInfo;
import weaver.monitor.robot.esearch.entity.EntityPid;

/**
 * ESearch 日志：Resin 日志目录（rootDir 的上级目录下的 log，即 &lt;home&gt;/log）的列表、删除、打包，
 * 以及 jstack 线程统计；采集结果在 app/collect/monitor-robot-esearch 下
 */
public class ActionLog extends ActionBase {

	/**
	 * rootDir 为 &lt;home&gt;/webapps/，Resin 日志在 &lt;home&gt;/log/
	 */
	private static File getLogDir(String rootDir) {
		// Takes the parent of rootDir, so a rootDir of X/webapps/ gives X/log with or without the
		// trailing slash; a null rootDir gives null, which each of the three callers treats as a
		// failure.
		return rootDir == null ? null : new File(new File(rootDir).getParentFile(), "log");
	}

	/**
	 * desc：1 名称升序，2 名称降序，3 大小升序，4 大小降序；返回 [start,end) 一页
	 */
	public Map<String, Object> logs(String desc, int start, int end, String rootDir) {
		File logDir = getLogDir(rootDir);
		if (logDir == null || !logDir.exists()) {
			logger.info("logs esearch error: logDir not exists");
			return buildResult(0, "logs esearch error: logDir not exists", null);
		}
		// Only start is checked against end here; a start beyond the number of entries is not
		// rejected and yields a null page below.
		if (start >= end) {
			logger.info("logs esearch error: start >= end");
			return buildResult(0, "logs esearch error: start >= end", null);
		}
		List<EntityFile> data = new ArrayList<>();
		// Every entry is listed, directories included, with File.length as its size; listFiles
		// returns null on an I/O error, which leaves the list empty.
		File[] files = logDir.listFiles();
		if (files != null) {
			for (File f : files) {
				EntityFile entityFile = new EntityFile();
				entityFile.setFileName(f.getName());
				entityFile.setFileCount(f.length());
				data.add(entityFile);
			}
		}
		// Any desc other than 1 to 4 keeps the order in which listFiles returned the entries.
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
		// Both counts are the full directory size, since no filter is applied.
		result.put("recordsTotal", dataSize);
		result.put("recordsFiltered", dataSize);
		// end is clamped to the list size: with 25 entries, start 20 and end 30 give entries 20 to
		// 24, while start 30 and end 40 clamp end to 25, which is not above start, so data is
		// null.
		if (end > dataSize) {
			end = dataSize;
		}
		result.put("data", end <= start ? null : data.subList(start, end));
		return buildResult(1, "logs esearch success", result);
	}

	/**
	 * 逗号分隔的文件名，只删除日志目录下的普通文件
	 */
	public Map<String, Object> logsDelete(String logNameStr, String rootDir) {
		File logDir = getLogDir(rootDir);
		if (logDir == null || !logDir.exists()) {
			logger.info("delete esearch logs error: logDir not exists");
			return buildResult(0, "delete esearch logs error: logDir not exists", null);
		}
		// Names are used exactly as split, without trimming, so "a.log, b.log" looks for " b.log".
		// Missing names, directories and rejected names are skipped silently, and the result is
		// success whatever was actually deleted.
		for (String logName : logNameStr.split(",")) {
			// only plain file names inside the log directory
			if (logName.contains("..") || logName.contains("/") || logName.contains("\\")) {
				continue;
			}
			File file = new File(logDir, logName);
			if (file.isFile()) {
				file.delete();
			}
		}
		return buildResult(1, "delete esearch logs success", null);
	}

	/**
	 * Replaced as a whole by jstack, with a new sample on success or an empty ConcurrentInfo on
	 * error, so readers without the lock see one complete sample. The early returns in jstack
	 * leave the previous sample in place.
	 */
	private volatile ConcurrentInfo concurrentInfo = new ConcurrentInfo();

	public Map<String, Object> getConcurrentInfo() {
		return buildResult(1, "conn esearch success", concurrentInfo);
	}

	/**
	 * jstack -l 服务进程，输出存为 thread/yyyyMMdd/threadHHmmss.log（后台压缩为 zip）并统计线程；
	 * jstackOpen 为 "0" 时不执行
	 */
	public void jstack(EntityPid entityPid) {
		// The lock is released only in the outer finally, so the jstackOpen check and both early
		// returns also run while holding it.
		CommonLock.lock.lock();
		try {
			if ("0".equals(UtilProperties.getInstance().get("jstackOpen"))) {
				return;
			}
			int pid = entityPid == null ? 0 : entityPid.getPid();
			if (pid <= 0) {
				logger.info("jstack failed : pid == 0");
				return;
			}
			long currentTime = System.currentTimeMillis();
			// One file per run in a directory per day; this day directory is what collect packs
			// for the thread type.
			String jstackFileDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-esearch/thread/" + UtilDate.formateDate(currentTime, "yyyyMMdd");
			UtilFile.createDirs(jstackFileDir);
			String jstackFile = jstackFileDir + "/thread" + UtilDate.formateDate(currentTime, "HHmmss") + ".log";
			List<String> cmds = new ArrayList<>();
			cmds.add(helperRobot.getRobotJDKPath() + "/bin/jstack");
			cmds.add("-l");
			cmds.add(pid + "");
			ProcessBuilder builder = new ProcessBuilder(cmds);
			// stderr is merged into the same stream, so any error text jstack prints is written to
			// the log file and passes through the counters too.
			builder.redirectErrorStream(true);

			// threadCount counts headers, and userThreadCount and weaverThreadCount count threads
			// whose stack holds a weaver.filter or a weaver. frame. idleThreadCount counts http
			// threads with neither. The two alreadyCount flags make each thread count at most once
			// per counter.
			int userThreadCount = 0;
			int weaverThreadCount = 0;
			int threadCount = 0;
			int deadlockCount = 0;
			int idleThreadCount = 0;
			boolean alreadyCountUser = false;
			boolean alreadyCountWeaver = false;
			boolean isHttpThread = false;
			String lastLine = null;
			Date cur = null;
			Process p = null;
			try {
				p = builder.start();
				// WatchProcessThread gets the process with a 10000 ms limit while this thread
				// reads its output to the end.
				WatchProcessThread.watch(p, 10000L, "jstack");
				try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
						BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jstackFile, false)))) {
					String line;
					while ((line = br.readLine()) != null) {
						bw.write(line);
						bw.newLine();
						// the first line of jstack output is its time stamp
						if (cur == null) {
							try {
								// cur is set only on the first line read; if that line does not
								// parse, the current time is used, so infoTime stays null only
								// when jstack printed nothing.
								cur = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(line.trim());
							} catch (Exception e) {
								cur = new Date();
							}
						}
						// thread headers start with a quote; the lines after it are its stack, so an
						// http thread is idle when its stack, ended by the next header, has no weaver frame
						if (line.startsWith("\"")) {
							// Closes out the previous thread before the new header resets the
							// flags. For example, an "http-..." header followed only by java
							// frames adds one idle thread when the next header arrives, while one
							// with a weaver.filter frame does not.
							if (isHttpThread && !alreadyCountUser && !alreadyCountWeaver) {
								idleThreadCount++;
							}
							isHttpThread = line.startsWith("\"http");
							alreadyCountUser = false;
							alreadyCountWeaver = false;
							threadCount++;
						} else {
							// A weaver.filter line also matches weaver., so such a thread is
							// counted in both userThreadCount and weaverThreadCount.
							if (!alreadyCountUser && line.indexOf("weaver.filter") != -1) {
								userThreadCount++;
								alreadyCountUser = true;
							}
							if (!alreadyCountWeaver && line.indexOf("weaver.") != -1) {
								weaverThreadCount++;
								alreadyCountWeaver = true;
							}
						}
						// Blank lines are skipped, so lastLine is the last line with text, which
						// is where the deadlock summary is read from.
						if (!UtilString.isEmpty(line)) {
							lastLine = line;
						}
					}
				}
				// The last thread has no following header, so it is closed out here after the
				// stream ends.
				if (isHttpThread && !alreadyCountUser && !alreadyCountWeaver) {
					idleThreadCount++;
				}
				p.waitFor();
				// The zip task is queued only after the writer is closed and the process has
				// ended, so the archive gets the complete file.
				zip(jstackFile);
				// the last line reads like "Found 2 deadlocks."
				if (lastLine != null && lastLine.indexOf("deadlock") != -1 && lastLine.indexOf("ound") != -1) {
					// Takes the text between "ound" and "deadlock". For "Found 2 deadlocks.",
					// indexOf("ound") is 1 and indexOf("deadlock") is 8, so substring(5, 8) is " 2
					// ", which goes to UtilString.toInt.
					deadlockCount = UtilString.toInt(lastLine.substring(lastLine.indexOf("ound") + 4, lastLine.indexOf("deadlock")));
				}
				ConcurrentInfo info = new ConcurrentInfo();
				info.setInfoTime(cur);
				info.setUserThreadCount(userThreadCount);
				info.setWeaverThreadCount(weaverThreadCount);
				info.setIdleThreadCount(idleThreadCount);
				info.setDeadlockCount(deadlockCount);
				info.setThreadCount(threadCount);
				concurrentInfo = info;
				logger.info("get esearch ConcurrentInfo threadCount : {} ,weaverThreadCount : {}", threadCount, weaverThreadCount);
			} catch (Exception e) {
				logger.error("esearch jstack error : ", e);
				concurrentInfo = new ConcurrentInfo();
			} finally {
				if (p != null) {
					// Whenever the process was started it is destroyed here, including after an
					// exception while it may still be running.
					p.destroy();
				}
			}
		} finally {
			CommonLock.lock.unlock();
		}
	}

	/**
	 * 后台压缩线程日志，压缩成功后删除原文件
	 */
	private void zip(final String filePath) {
		// Missing files are not queued; this check runs on the caller's thread and the compression
		// runs as a task from the robot's normal task factory.
		if (!new File(filePath).exists()) {
			return;
		}
		ContextRobot.getInstance().getTaskNormalFactory().submitTask(new Task() {
			public void run() {
				// Turns threadHHmmss.log into threadHHmmss.zip; the .log file is removed only if
				// the zip then exists, so a failed compression keeps the text log.
				String targetFilePath = filePath.replace(".log", ".zip");
				UtilZip.toZip(filePath, targetFilePath, true);
				if (new File(targetFilePath).exists()) {
					UtilFile.delete(filePath);
				}
			}
		});
	}

	/**
	 * 按类型（monitoresearch：线程、内存日志；resin：Resin 日志）和日期范围（yyyy-MM-dd，含两端）
	 * 打包为 downloadlog/&lt;ip&gt;downLog.zip
	 */
	public synchronized Map<String, Object> collect(String loytype, String startDate, String endDate, EntityInfo entityInfo, String ip) {
		// A null rootDir fails here, before any file is touched.
		File logDir = getLogDir(entityInfo.getRootDir());
		if (logDir == null) {
			return buildResult(0, "collect esearch log failed : rootDir is empty", null);
		}
		// An empty ip falls back to this host's address. The ip is the archive name prefix, so
		// there is one archive per ip and each collect for it replaces the last.
		if (ip.isEmpty()) {
			ip = UtilNet.getHostIp();
		}
		ip = ip.trim();
		// the ip is part of a plain file name inside the download directory
		if (ip.contains("..") || ip.contains("/") || ip.contains("\\")) {
			return buildResult(0, "collect esearch log failed : ip is invalid", null);
		}
		String robotDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-esearch/";
		Map<String, String> logtype = new HashMap<>();
		// Types are comma separated and unknown ones are ignored. The map keys thread, mem and
		// resin decide below how each directory is searched, and a repeated type collapses into
		// one entry.
		for (String type : loytype.split(",")) {
			if ("monitoresearch".equals(type)) {
				logtype.put("thread", robotDir + "thread");
				logtype.put("mem", robotDir + "mem");
			} else if ("resin".equals(type)) {
				logtype.put("resin", logDir.getPath());
			}
		}
		String downloadDir = robotDir + "downloadlog/";
		UtilFile.createDirs(downloadDir);
		File zipFile = new File(downloadDir + ip + "downLog.zip");
		// The old archive is deleted first and the stream below creates a new one; the method is
		// synchronized so two collects never write the same archive at once.
		UtilFile.delete(zipFile.getPath());
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// Level 1 is the fastest deflate setting, trading archive size for speed.
			zos.setLevel(1);
			// Entries are laid out as yyyy-MM-dd/type/... . thread takes the whole yyyyMMdd
			// directory that jstack fills, and mem takes the single memory log named with
			// yyyy-MM-dd that ActionMem.jstat appends to. resin takes every file whose name
			// contains the date in either form.
			for (String date : getDateList(startDate, endDate)) {
				String dateStr = date.replaceAll("-", "");
				for (Map.Entry<String, String> type : logtype.entrySet()) {
					String base = date + "/" + type.getKey() + "/";
					if ("thread".equals(type.getKey())) {
						compress(new File(type.getValue(), dateStr), zos, base);
					} else if ("mem".equals(type.getKey())) {
						compress(new File(type.getValue(), "memory" + date + ".log"), zos, base);
					} else {
						File[] files = new File(type.getValue()).listFiles();
						for (int i = 0; files != null && i < files.length; i++) {
							if (files[i].getName().contains(date) || files[i].getName().contains(dateStr)) {
								compress(files[i], zos, base);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are only logged; the outcome is then decided by whether the archive file
			// exists.
			logger.error("collect esearch log error", e);
		}
		if (!zipFile.exists()) {
			return buildResult(0, "collect esearch log failed : downLog is not exists", null);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("fileName", zipFile.getName());
		result.put("fileSize", UtilFile.calculateSize(zipFile.length()));
		return buildResult(1, "collect log success", result);
	}

	/**
	 * Returns each day from startDate to endDate inclusive in yyyy-MM-dd. A start after the end
	 * gives an empty list, and so does an unparsable date, since both dates are parsed before the
	 * loop.
	 */
	private static List<String> getDateList(String startDate, String endDate) {
		List<String> list = new ArrayList<>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar day = Calendar.getInstance();
			day.setTime(sdf.parse(startDate));
			Date end = sdf.parse(endDate);
			while (!day.getTime().after(end)) {
				list.add(sdf.format(day.getTime()));
				day.add(Calendar.DAY_OF_YEAR, 1);
			}
		} catch (Exception e) {
			logger.error("getDateList error", e);
		}
		return list;
	}

	/**
	 * 文件直接打包，目录打包其下的文件；不存在的跳过
	 */
	private static void compress(File file, ZipOutputStream zos, String baseDir) {
		// A directory recurses with its own name appended, so the thread day directory yyyyMMdd
		// becomes base + yyyyMMdd/ + file. A path that is neither a directory nor a file, such as
		// a missing memory log, adds nothing.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				compress(files[i], zos, baseDir + file.getName() + "/");
			}
			return;
		}
		if (!file.isFile()) {
			return;
		}
		// A failure on one file is logged, and the remaining files are still packed.
		try (InputStream in = new FileInputStream(file)) {
			zos.putNextEntry(new ZipEntry(baseDir + file.getName()));
			in.transferTo(zos);
			zos.closeEntry();
		} catch (Exception e) {
			logger.error("compress " + file + " error", e);
		}
	}

	/**
	 * Builds its own map instead of using buildResult, so it can carry isDownload and the file
	 * path rather than data.
	 */
	public Map<String, Object> collectLoad(String fileName) {
		// only plain file names inside the download directory
		if (fileName != null && (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\"))) {
			return buildResult(0, "download esearch log failed : downLog is not exists", null);
		}
		String path = helperRobot.getRobotRootPath() + "/collect/monitor-robot-esearch/downloadlog/" + fileName;
		if (!new File(path).exists()) {
			return buildResult(0, "download esearch log failed : downLog is not exists", null);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("isDownload", "true");
		result.put("status", 1);
		result.put("msg", "dumpload success");
		result.put("path", path);
		return result;
	}

	private ActionLog() {}

	private HelperRobot helperRobot = HelperRobot.getInstance();

	public static ActionLog getInstance() {
		return ActionLogHolder.instance;
	}

	/**
	 * The singleton is created when this holder class is first loaded, on the first getInstance
	 * call.
	 */
	private static class ActionLogHolder {
		private static ActionLog instance = new ActionLog();
	}

	private static Logger logger = LogManager.getLogger(ActionLog.class.getName());
}
