/*
 * Serves the em6 server's log folder and the robot's own thread and memory records. logs and
 * logsDelete page through and remove files in <root>/log. jstack runs the JDK's jstack on the
 * server pid, saves the dump in a dated folder, has it zipped in a background task, and counts
 * threads into one static ConcurrentInfo that getConcurrentInfo returns. collect gathers thread
 * dumps, the memory rows written by ActionMem, the system messages file and dated server logs for
 * a range of days into one zip per ip. Only one instance exists, created lazily by the holder
 * class.
 */
package weaver.monitor.robot.em6.action.log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.task.Task;
import weaver.monitor.robot.core.task.impl.TaskNormalFactory;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilNet;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.core.watch.CommonLock;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.em6.entity.EntityEMP;
import weaver.monitor.robot.em6.util.UtilDate;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.em7.entity.ConcurrentInfo;
import weaver.monitor.robot.em7.entity.EntityFile;

/**
 * em6监测机器人-日志
 * <p>em7's ActionLog for the em6 Resin layout: the server logs are in &lt;root&gt;/log, the robot's thread dumps,
 * memory rows and collected zips in collect/monitor-robot-em6.</p>
 */
public class ActionLog extends ActionBase {

	/**
	 * Lists &lt;root&gt;/log. desc: "1" name ascending, "2" name descending, "3" size ascending, "4" size
	 * descending; start..end (end exclusive) is the page.
	 */
	public Map<String, Object> logs(String desc, int start, int end, String em6Root) {
		File logDir = new File(em6Root + File.separator + "log");
		if (em6Root == null || !logDir.exists()) {
			logger.info("logs em6 error: em6Root not exists");
			return buildResult(0, "logs em6 error: em6Root not exists", null);
		}
		// Equal bounds are refused too: start 10 and end 10 fail here rather than giving an empty
		// page.
		if (start >= end) {
			logger.info("logs em6 error: start >= end");
			return buildResult(0, "logs em6 error: start >= end", null);
		}
		List<EntityFile> data = new ArrayList<>();
		// Every entry becomes one row of its name and its length in bytes.
		for (File file : logDir.listFiles()) {
			EntityFile entityFile = new EntityFile();
			entityFile.setFileName(file.getName());
			entityFile.setFileCount(file.length());
			data.add(entityFile);
		}
		// Any other desc leaves the rows in the order listFiles returned, which File does not
		// guarantee.
		if ("1".equals(desc)) {
			data.sort(Comparator.comparing(EntityFile::getFileName));
		} else if ("2".equals(desc)) {
			data.sort(Comparator.comparing(EntityFile::getFileName).reversed());
		} else if ("3".equals(desc)) {
			data.sort(Comparator.comparing(EntityFile::getFileCount));
		} else if ("4".equals(desc)) {
			data.sort(Comparator.comparing(EntityFile::getFileCount).reversed());
		}
		// Both totals are the full count, because no filter is applied.
		int dataSize = data.size();
		Map<String, Object> result = new HashMap<>();
		result.put("recordsTotal", dataSize);
		result.put("recordsFiltered", dataSize);
		// The page is clamped to the list: with 25 files, start 20 and end 30 give rows 20 to 24,
		// while start 30 makes end 25, so data is null.
		if (end > dataSize) {
			end = dataSize;
		}
		// subList is a view backed by the sorted list, not a copy.
		result.put("data", end <= start ? null : data.subList(start, end));
		return buildResult(1, "logs em6 success", result);
	}

	/**
	 * Deletes the named files (comma separated, plain names only) in &lt;root&gt;/log.
	 */
	public Map<String, Object> logsDelete(String logNameStr, String em6Root) {
		String logDir = em6Root + File.separator + "log" + File.separator;
		if (em6Root == null || !new File(logDir).exists()) {
			logger.info("delete em6 logs error: em6Root not exists");
			return buildResult(0, "delete em6 logs error: em6Root not exists", null);
		}
		// An empty name, as in "a.log,,b.log", points at the directory itself; isFile is false
		// there, so nothing is deleted for it.
		for (String logName : logNameStr.split(",")) {
			// only plain file names inside the log directory
			if (logName.contains("..") || logName.contains("/") || logName.contains("\\")) {
				// Rejected names are skipped without notice, and the reply is still success.
				continue;
			}
			File file = new File(logDir + logName);
			if (file.isFile()) {
				// The result of delete is not checked, so a file that cannot be removed also ends
				// in success.
				file.delete();
			}
		}
		return buildResult(1, "delete em6 logs success", null);
	}

	/**
	 * jstack writes it and getConcurrentInfo reads it. A failed run replaces it with a new, empty
	 * ConcurrentInfo.
	 */
	private static volatile ConcurrentInfo concurrentInfo = new ConcurrentInfo();

	public Map<String, Object> getConcurrentInfo() {
		return buildResult(1, "conn em6 success", concurrentInfo);
	}

	/**
	 * Runs jstack -l on the em6 pid (skipped when jstackOpen is "0"), writes the output to
	 * collect/monitor-robot-em6/thread/&lt;yyyyMMdd&gt;/thread&lt;HHmmss&gt;.log (zipped afterwards) and counts the threads
	 * into the ConcurrentInfo.
	 */
	public void jstack(EntityEMP entityEMP) {
		// Only the exact value "0" turns this off. A missing property or any other value runs
		// jstack.
		if ("0".equals(UtilProperties.getInstance().get("jstackOpen"))) {
			return;
		}
		int pid = entityEMP.getPid();
		if (pid == 0) {
			logger.info("jstack failed : pid == 0");
			return;
		}
		// The shared lock is held for the whole run and released in the finally block below.
		CommonLock.lock.lock();
		long currentTime = System.currentTimeMillis();
		// One timestamp names both the day folder and the file, so the two always match. A run at
		// 14:05:09 writes thread140509.log.
		String jstackFileDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em6/thread/" + UtilDate.formateDate(currentTime, "yyyyMMdd");
		UtilFile.createDirs(jstackFileDir);
		String jstackFile = jstackFileDir + "/thread" + UtilDate.formateDate(currentTime, "HHmmss") + ".log";

		List<String> cmds = new ArrayList<>();
		cmds.add(helperRobot.getRobotJDKPath() + "/bin/jstack");
		cmds.add("-l");
		cmds.add(pid + "");
		ProcessBuilder builder = new ProcessBuilder();
		builder.command(cmds);
		// stderr is merged into stdout, so jstack's error text also goes into the file and is
		// scanned like a thread line.
		builder.redirectErrorStream(true);

		int userThreadCount = 0;
		int weaverThreadCount = 0;
		int threadCount = 0;
		int deadlockCount = 0;
		int idleThreadCount = 0;
		boolean alreadyCountUser = false;
		boolean alreadyCountWeaver = false;
		boolean httpThread = false;
		String line;
		String lastLine = null;
		Date cur = null;
		Process p = null;
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			p = builder.start();
			WatchProcessThread.watch(p, 10000L, "jstack");
			// false overwrites any file of the same second rather than appending to it.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(jstackFile), false)));
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = br.readLine()) != null) {
				bw.write(line);
				bw.newLine();
				// the first line is the dump time "yyyy-MM-dd HH:mm:ss", else now
				if (cur == null) {
					try {
						cur = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(line.trim());
					} catch (Exception ex) {
						cur = new Date();
					}
				}
				// a thread header starts with a quote; the lines after it are its stack, so the header
				// ends the stack of the thread before it: an http thread with no weaver frame is idle
				if (line.startsWith("\"")) {
					if (httpThread && !alreadyCountUser && !alreadyCountWeaver) {
						idleThreadCount++;
					}
					httpThread = line.startsWith("\"http");
					alreadyCountUser = false;
					alreadyCountWeaver = false;
					// threadCount counts header lines, one per thread in the dump.
					threadCount++;
				} else {
					// Each flag makes a stack count at most once per counter. A stack with a
					// weaver.filter frame also contains "weaver.", so it adds one to both
					// userThreadCount and weaverThreadCount.
					if (!alreadyCountUser && line.indexOf("weaver.filter") != -1) {
						userThreadCount++;
						alreadyCountUser = true;
					}
					if (!alreadyCountWeaver && line.indexOf("weaver.") != -1) {
						weaverThreadCount++;
						alreadyCountWeaver = true;
					}
				}
				// Blank lines are passed over, so lastLine ends as the last line that has text.
				if (!UtilString.isEmpty(line)) {
					lastLine = line;
				}
			}
			// The last thread has no header after it, so its idle check is made here, once the
			// stream has ended.
			if (httpThread && !alreadyCountUser && !alreadyCountWeaver) {
				idleThreadCount++;
			}
			bw.flush();
			p.waitFor();
			zip(jstackFile);
			// the last line reads "Found 2 deadlocks." when there are any
			if (lastLine != null && lastLine.indexOf("deadlock") != -1) {
				try {
					// For "Found 2 deadlocks." the text between "ound" and "deadlock" is " 2 ",
					// which trims to 2. Text that is not a number throws, is logged, and leaves
					// the count at 0.
					deadlockCount = Integer.parseInt(lastLine.substring(lastLine.indexOf("ound") + 4, lastLine.indexOf("deadlock")).trim());
				} catch (Exception e) {
					logger.error("em6 deadlock count error : " + lastLine);
				}
			}
			// cur stays null when jstack printed nothing, and infoTime is then null.
			concurrentInfo.setInfoTime(cur);
			concurrentInfo.setUserThreadCount(userThreadCount);
			concurrentInfo.setWeaverThreadCount(weaverThreadCount);
			concurrentInfo.setIdleThreadCount(idleThreadCount);
			concurrentInfo.setDeadlockCount(deadlockCount);
			concurrentInfo.setThreadCount(threadCount);
			logger.info("get em6 ConcurrentInfo " + concurrentInfo);
		} catch (Exception e) {
			logger.error("em6 jstack error : ", e);
			concurrentInfo = new ConcurrentInfo();
		} finally {
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(bw);
			if (p != null) {
				p.destroy();
			}
			CommonLock.lock.unlock();
		}
	}

	/**
	 * Zipping runs as a task on the robot's normal task factory, so the .log may still be on disk
	 * when jstack returns.
	 */
	private void zip(final String filePath) {
		if (!new File(filePath).exists()) {
			return;
		}
		TaskNormalFactory taskNormalFactory = ContextRobot.getInstance().getTaskNormalFactory();
		taskNormalFactory.submitTask(new Task() {
			public void run() {
				// Every ".log" in the path becomes ".zip". The source is deleted only after the
				// zip file exists.
				String targetFilePath = filePath.replace(".log", ".zip");
				UtilZip.toZip(filePath, targetFilePath, true);
				if (new File(targetFilePath).exists()) {
					UtilFile.delete(filePath);
				}
			}
		});
	}

	/**
	 * Zips the logs of the asked types (comma separated: "monitorem6" = the robot's thread and mem files and
	 * /var/log/messages, "resin" = the em6 Resin logs) for each day from startDate to endDate (yyyy-MM-dd) into
	 * collect/monitor-robot-em6/downloadlog/&lt;ip&gt;downLog.zip, entries date/type/file.
	 */
	public synchronized Map<String, Object> collect(String loytype, String startDate, String endDate, EntityEMP entityEMP, String ip) {
		String em6Root = entityEMP.getRootDir();
		if (UtilString.isEmpty(em6Root)) {
			return buildResult(0, "collect em6 log failed : em6Root is empty", null);
		}
		// An empty ip is replaced by this host's address before it is checked and used as a file
		// name.
		if (ip.isEmpty()) {
			ip = UtilNet.getHostIp();
		}
		ip = ip.trim();
		// the ip is part of a plain file name inside the download directory
		if (ip.contains("..") || ip.contains("/") || ip.contains("\\")) {
			return buildResult(0, "collect em6 log failed : ip is invalid", null);
		}
		String collectDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em6/";
		String outDir = collectDir + "downloadlog/";
		UtilFile.createDirs(outDir);
		File out = new File(outDir + ip + "downLog.zip");
		// Removing the previous zip lets the exists check below tell whether this run produced
		// one.
		out.delete();

		List<String> types = Arrays.asList(loytype.split(","));
		// Keys are the zip entry paths in insertion order. A later file with the same path
		// replaces the earlier one rather than making a duplicate entry.
		Map<String, File> entries = new LinkedHashMap<>();
		for (String date : getDateList(startDate, endDate)) {
			// The compact day form matches the folder names jstack creates. The memory file keeps
			// the dashed form that ActionMem writes.
			String day = date.replaceAll("-", "");
			if (types.contains("monitorem6")) {
				addFiles(entries, date + "/thread/", new File(collectDir + "thread/" + day).listFiles());
				addFiles(entries, date + "/mem/", new File(collectDir + "mem/memory" + date + ".log"));
				// The same system messages file is added again under each day of the range.
				addFiles(entries, date + "/system/systemLog/", new File("/var/log/messages"));
			}
			if (types.contains("resin")) {
				File[] logs = new File(em6Root + File.separator + "log").listFiles();
				boolean today = date.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				for (File log : logs == null ? new File[0] : logs) {
					String name = log.getName();
					// dated files of that day; on today also the live files, whose names carry no date
					if (name.contains(date) || name.contains(day) || (today && !name.matches(".*\\d{4}-?\\d{2}-?\\d{2}.*"))) {
						addFiles(entries, date + "/resin/", log);
					}
				}
			}
		}
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(out));
			// Level 1 is the fastest deflate setting and compresses the least.
			zos.setLevel(1);
			for (Map.Entry<String, File> entry : entries.entrySet()) {
				zos.putNextEntry(new ZipEntry(entry.getKey()));
				// The entry is already open, so a file that cannot be read leaves an empty entry
				// in the zip.
				try (InputStream in = new FileInputStream(entry.getValue())) {
					IOUtils.copy(in, zos);
				} catch (IOException e) {
					logger.error("collect em6 log : cannot read " + entry.getValue());
				}
				zos.closeEntry();
			}
		} catch (Exception e) {
			logger.error("collect em6 log error ", e);
		} finally {
			IOUtils.closeQuietly(zos);
		}
		if (!out.exists()) {
			return buildResult(0, "collect em6 log failed : downLog is not exists", null);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("fileName", out.getName());
		result.put("fileSize", UtilFile.calculateSize(out.length()));
		return buildResult(1, "collect log success", result);
	}

	/**
	 * A null array, such as listFiles of a missing folder, adds nothing. Null items and non-files
	 * are skipped.
	 */
	private void addFiles(Map<String, File> entries, String base, File... files) {
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file != null && file.isFile()) {
				entries.put(base + file.getName(), file);
			}
		}
	}

	/**
	 * Every day from start to end, both included, as yyyy-MM-dd; empty when a date does not parse.
	 */
	private List<String> getDateList(String startDate, String endDate) {
		// Both dates are parsed before the loop, so a bad date gives an empty list. A start after
		// the end also gives an empty list, and adding DAY_OF_YEAR crosses month and year ends.
		List<String> list = new ArrayList<String>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date end = sdf.parse(endDate);
			Calendar day = Calendar.getInstance();
			day.setTime(sdf.parse(startDate));
			while (!day.getTime().after(end)) {
				list.add(sdf.format(day.getTime()));
				day.add(Calendar.DAY_OF_YEAR, 1);
			}
		} catch (Exception e) {
			logger.error("collect em6 log : bad date " + startDate + " " + endDate);
		}
		return list;
	}

	private ActionLog() {}

	private HelperRobot helperRobot = HelperRobot.getInstance();

	public static ActionLog getInstance() {
		return ActionLogHolder.instance;
	}

	private static class ActionLogHolder {
		private static ActionLog instance = new ActionLog();
	}

	private static Logger logger = LogManager.getLogger(ActionLog.class.getName());
}
