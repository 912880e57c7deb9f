/*
 * Lists, deletes and zips log files kept under several log directories, and hands callers the path
 * of the resulting archive. logs builds a name and size entry for each file or folder of one log
 * type, then sorts and pages the list. logsDelete resolves comma-separated names under the same
 * kinds of base directory and checks each with isInsideDir before deleting. collect hands archive
 * building to SystemLogServer, while createUrgencyLog picks files from today's thread folder and
 * zips them through compressbyType, compressDir and compressFile. Truncated file names are
 * gathered in the shared messageStr field, and collectLoad then returns the archive path.
 */
package weaver.monitor.robot.ecology.action.log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilNet;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.ecology.action.EcologyLogManager;
import weaver.monitor.robot.ecology.entity.EntityFile;
import weaver.monitor.robot.ecology.entity.EntityInfo;

/**
 * 日志信息收集处理
 */
public class ActionLog extends ActionBase {

	/**
	 * 日志列表
	 */
	public Map<String, Object> logs(String desc, int start, int end, String type, String ecologyRoot, String resinRoot) {
		// Rejects empty or inverted page bounds before any disk access, so start < end holds for
		// the paging below.
		if (start >= end) {
			return buildResult(0, "logs ecology error: start >= end", null);
		}
		// These zero placeholders are overwritten only when at least one entry is found; an empty
		// listing returns through the failure branch instead.
		Map<String, Object> result = new HashMap<>();
		result.put("recordsTotal", 0);
		result.put("recordsFiltered", 0);
		result.put("data", 0);
		List<EntityFile> data = new ArrayList<EntityFile>();
		if ("ecology".equals(type)) {
			File logDir = new File(EcologyLogManager.getInstance().getOnlyEcologyLogPath());
			if (logDir == null || !logDir.exists()) {
				return buildResult(0, "logs ecology error: " + logDir.getAbsolutePath() + " not exits ", null);
			}
			// Only regular files whose names start with "ecology" are listed, so subfolders and
			// other files in that directory are skipped.
			File[] filerFiles = logDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isFile() && pathname.getName().startsWith("ecology")) {
						return true;
					}
					return false;
				}
			});
			if (filerFiles != null && filerFiles.length > 0) {
				int len = filerFiles.length;
				for (int i = 0; i < len; i++) {
					File filerFile = filerFiles[i];
					EntityFile entityFile = new EntityFile();
					entityFile.setFileName(filerFile.getName());
					entityFile.setFileCount(filerFile.length());
					data.add(entityFile);
				}
			}
		} else if ("sqllog".equals(type)) {
			// SQL logs are stored as year/month/day folders, and each day folder becomes one
			// entry.
			String sqlDisk = ecologyRoot + "/WEB-INF/sqllog";
			File sqlYear = new File(sqlDisk);
			if (sqlYear == null || !sqlYear.exists()) {
				return buildResult(0, "logs sqllog error: " + sqlYear.getAbsolutePath() + " not exists", null);
			}
			if (sqlYear.isDirectory()) {
				File[] sqlYears = sqlYear.listFiles();
				for (File sy : sqlYears) {
					if (sy.isDirectory()) {
						File[] sqlMon = sy.listFiles();
						for (File sm : sqlMon) {
							File[] sqlDay = sm.listFiles();
							for (File sd : sqlDay) {
								EntityFile entityFile = new EntityFile();
								// A day folder at sqllog/a/b/c is listed as "a-b-c", which is the
								// form logsDelete splits back into a path.
								entityFile.setFileName(sy.getName() + "-" + sm.getName() + "-" + sd.getName());
								// FileUtils.sizeOfDirectory totals the sizes of all files in the
								// day folder recursively, so the count is bytes for the whole day.
								entityFile.setFileCount(FileUtils.sizeOfDirectory(sd));
								data.add(entityFile);
							}
						}
					}
				}
			}
		} else if ("integration".equals(type)) {
			File logDir = new File(ecologyRoot + "/log/integration");
			if (logDir == null || !logDir.exists()) {
				return buildResult(0, "logs integration error: " + logDir.getAbsolutePath() + " not exits ", null);
			}
			File[] filerFiles = logDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isFile() && pathname.getName().startsWith("integration")) {
						return true;
					}
					return false;
				}
			});
			if (filerFiles != null && filerFiles.length > 0) {
				int len = filerFiles.length;
				for (int i = 0; i < len; i++) {
					File filerFile = filerFiles[i];
					EntityFile entityFile = new EntityFile();
					entityFile.setFileName(filerFile.getName());
					entityFile.setFileCount(filerFile.length());
					data.add(entityFile);
				}
			}
		} else if ("resinlog".equals(type)) {
			// resinRoot is joined without a separator, so it must already end with one.
			String logDisk = resinRoot + "log";
			// When the tong.home system property is set, the plain log folder becomes "logs" and
			// the access folder becomes "logs/access"; otherwise they are "log" and "logs".
			if (System.getProperties().getProperty("tong.home") != null) {
				logDisk = resinRoot + "logs";
			}
			File file = new File(logDisk);
			if (file != null && file.exists()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					EntityFile entityFile = new EntityFile();
					entityFile.setFileName(files[i].getName());
					entityFile.setFileCount(files[i].length());
					data.add(entityFile);
				}
			}
			// Entries from this second folder are appended to the same list, so a name that exists
			// in both folders appears twice.
			String accesslogDisk = resinRoot + "logs";
			if (System.getProperties().getProperty("tong.home") != null) {
				accesslogDisk = resinRoot + "logs" + File.separator + "access";
			}
			File accessFile = new File(accesslogDisk);
			if (accessFile != null && accessFile.exists()) {
				File[] accesss = accessFile.listFiles();
				for (int i = 0; i < accesss.length; i++) {
					EntityFile entityFile = new EntityFile();
					entityFile.setFileName(accesss[i].getName());
					entityFile.setFileCount(accesss[i].length());
					data.add(entityFile);
				}
			}
		}
		if (data != null && !data.isEmpty()) {
			// Sort codes: "1" is name ascending, "2" name descending, "3" size ascending and "4"
			// size descending; any other value keeps the order that listFiles returned.
			if ("1".equals(desc)) {
				data.sort(Comparator.comparing(EntityFile::getFileName));
			} else if ("2".equals(desc)) {
				data.sort(Comparator.comparing(EntityFile::getFileName).reversed());
			} else if ("3".equals(desc)) {
				data.sort(Comparator.comparing(EntityFile::getFileCount));
			} else if ("4".equals(desc)) {
				data.sort(Comparator.comparing(EntityFile::getFileCount).reversed());
			}
			// Both totals are the full list size, because no filtering happens here.
			result.put("recordsTotal", data.size());
			result.put("recordsFiltered",data.size());
			// the last page may reach past the end of the list
			result.put("data", data.subList(Math.min(start, data.size()), Math.min(end, data.size())));
			return buildResult(1, "logs ecology success", result);
		} else {
			return buildResult(0, "logs ecology error: data == null ", null);
		}
	}

	/**
	 * 日志删除
	 */
	public Map<String, Object> logsDelete(String logNameStr, String type, String ecologyRoot, String resinRoot) {
		// Names come as one comma-separated string, and a name that does not match an existing
		// file is skipped without error.
		String[] logNames = logNameStr.split(",");
		if ("ecology".equals(type)) {
			for (String logName : logNames) {
				String logBase = EcologyLogManager.getInstance().getOnlyEcologyLogPath();
				String logDisk = logBase + logName;
				File file = new File(logDisk);
				// The containment check rejects names such as "../x" that resolve outside the log
				// directory, and the isFile test keeps folders from being deleted here.
				if (isInsideDir(logBase, file) && file.isFile()) {
					file.delete();
				}
			}
			// Success is reported whatever the individual delete calls returned.
			return buildResult(1, "delete ecology logs success", null);
		} else if ("sqllog".equals(type)) {
			for (String logName : logNames) {
				// The base comes from EcologyLogManager rather than from the ecologyRoot parameter
				// that logs uses for the same folder.
				String sqlBase = EcologyLogManager.getInstance().getEcologyWebInfPath() + "sqllog";
				String sqlDisk = sqlBase;
				// Reverses the listing name: "a-b-c" becomes sqllog/a/b/c, and any part equal to
				// "sqllog" is dropped.
				String[] diss = logName.split("-");
				for (String dis : diss) {
					if (!"sqllog".equals(dis)) {
						sqlDisk = sqlDisk + File.separator + dis;
					}
				}
				File file = new File(sqlDisk);
				// A whole day folder is removed recursively, but only if it resolves inside the
				// sqllog base.
				if (isInsideDir(sqlBase, file) && file.isDirectory()) {
					try {
						FileUtils.deleteDirectory(file);
					} catch (IOException e) {
						logger.error("logsDelete sqllog error : ", e);
					}
				}
			}
			return buildResult(1, "delete sqllog logs success", null);
		} else if ("integration".equals(type)) {
			for (String logName : logNames) {
				String integrationBase = EcologyLogManager.getInstance().getEcologyLogPath() + "integration";
				String logDisk = integrationBase + File.separator + logName;
				File file = new File(logDisk);
				if (isInsideDir(integrationBase, file) && file.isFile()) {
					file.delete();
				}
			}
			return buildResult(1, "delete integration logs success", null);
		} else if ("resinlog".equals(type)) {
			for (String logName : logNames) {
				// Each name is tried in both the "log" and the "logs" folder under resinRoot,
				// since the listing may have taken it from either.
				File file = new File(resinRoot + "log" + File.separator + logName);
				if (isInsideDir(resinRoot + "log", file) && file.isFile()) {
					file.delete();
				}
				File file2 = new File(resinRoot + "logs" + File.separator + logName);
				if (isInsideDir(resinRoot + "logs", file2) && file2.isFile()) {
					file2.delete();
				}
			}
			return buildResult(1, "delete resinlog logs success", null);
		}
		// An unrecognised type ends here with status 0.
		return buildResult(0, "delete resinlog logs failed", null);
	}

	/**
	 * Synchronized on the shared instance, so two collections cannot write the same download
	 * archive at once.
	 */
	public synchronized Map<String, Object> collect(String loytype, String startDate, String endDate, EntityInfo entityInfo, String ip) {
		Map<String, Object> req = new HashMap<>();
		req.put("loytype", loytype);
		req.put("startDate", startDate);
		req.put("endDate", endDate);
		String ecologyRoot = entityInfo.getEcologyRootDirectory() + File.separator;
		String resinHome = entityInfo.getOriResinHome();
		if (UtilString.isEmpty(ecologyRoot) || UtilString.isEmpty(resinHome)) {
			return buildResult(0, "collect ecology log failed : ecologyRoot is empty or resinHome is empty", null);
		}
		logger.debug("collect ecology log ecologyRoot {} , ecologyRoot {} ", ecologyRoot, resinHome);
		// A blank ip is replaced by this host's address, which also sets the archive file name
		// below.
		if (ip.isEmpty()) {
			ip = UtilNet.getHostIp();
		}
		// SystemLogServer builds the archive and returns a size text that is passed back
		// unchanged.
		String fileSize = SystemLogServer.getInstance().createLog(req, ecologyRoot, resinHome, ip.trim());
		logger.debug("collect ecology log {} ", fileSize);
		// The archive is expected at downloadlog/<ip>downLog.zip under the robot root, the same
		// path that createUrgencyLog writes.
		String path = this.helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/" + "downloadlog/" + ip.trim() + "downLog.zip";
		if (!new File(path).exists()) {
			return buildResult(0, "collect ecology log failed : downLog is not exists", null);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("fileName", ip.trim() + "downLog.zip");
		result.put("fileSize", fileSize);
		return buildResult(1, "collect log success", result);
	}

	/**
	 * Source files come only from today's thread folder, whose name is the current local date as
	 * yyyyMMdd.
	 */
	public synchronized Map<String, Object> createUrgencyLog(String type, String numStr, String startTimeStr, String endTimeStr,
	        EntityInfo entityInfo) {
		String threadPath = this.helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/thread/"
		        + new SimpleDateFormat("yyyyMMdd").format(new Date());
		File file = new File(threadPath);
		if (!file.exists()) {
			return buildResult(0, "createUrgencyLog error threadPath not exists", null);
		}
		// The shared field is reset here, and compressFile appends the name of every truncated
		// file to it during this call.
		messageStr = new StringBuilder("");
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// "null" or an empty string counts as 0; any other text must parse as an int.
		int num = "null".equals(numStr) || "".equals(numStr) ? 0 : Integer.parseInt(numStr);
		String ip = UtilNet.getHostIp();
		String outLogPath = this.helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/" + "downloadlog/" + ip.trim() + "downLog.zip";
		if (!new File(outLogPath).exists()) {
			new File(outLogPath).getParentFile().mkdirs();
		}
		List<String> filePath = new ArrayList<>();
		// "num" takes the num newest files; "numTime" with a nonzero num takes files changed in
		// the last num minutes; anything else, including "numTime" with 0, uses the startTimeStr
		// to endTimeStr window.
		if ("num".equals(type)) {
			File[] list = sortFile(file);
			int fileSize = list.length;
			// When fewer files exist than requested, the loop stops at the file count.
			for (int i = 0; i < num && i < fileSize; i++) {
				filePath.add(list[i].getPath());
			}

		} else if ("numTime".equals(type) && num != 0) {
			filePath = getTimeFile(file, num);
		} else {
			Date startTime = null;
			Date endTime = null;
			long now = System.currentTimeMillis();
			// Midnight of the current local day. "HH:mm" is parsed in UTC, as the time into the
			// day: "08:30" is 30,600,000 ms, and adding it to this value gives 08:30 today.
			long dayTime = now - (now + TimeZone.getDefault().getOffset(now)) % (1000 * 60 * 60 * 24);
			try {
				startTime = sdf.parse(startTimeStr);
				endTime = sdf.parse(endTimeStr);
			} catch (Exception e) {
				logger.error("createUrgencyLog parse startTime ,endTime error ", e);
				return buildResult(0, "createUrgencyLog parse startTime ,endTime error", null);
			}
			// Both window bounds are exclusive, and an end earlier than the start matches no
			// files.
			filePath = getTimeFile(file, new Date(startTime.getTime() + dayTime).getTime(), new Date(endTime.getTime() + dayTime).getTime());
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outLogPath);
			ZipOutputStream zos = new ZipOutputStream(fos);
			// Level 1 chooses fast compression over a smaller archive.
			zos.setLevel(1);
			for (int j = 0; j < filePath.size(); j++) {
				String fileName = filePath.get(j);
				// Every selected path is stored beneath the "monitorlog" prefix.
				String basePath = "monitorlog";
				compressbyType(fileName, zos, basePath);
			}
			// The zip stream is closed before the size is read, so the central directory has been
			// written and the file length is final.
			try {
				zos.close();
			} catch (Exception e) {
			}
			if (fos != null) {
				fos.close();
			}
			File outLog = new File(outLogPath);
			String fileSize = getFileSize(outLog);
			Map<String, Object> result = new HashMap<>();
			result.put("fileName", ip.trim() + "downLog.zip");
			// The size text is followed by a comma and the truncated names, each preceded by "、",
			// for example "12.5M,、a.log".
			result.put("fileSize", fileSize + "," + messageStr);
			return buildResult(1, "createUrgencyLog success", result);
		} catch (Exception e) {
			logger.error("createUrgencyLog error write log error", e);
			return buildResult(0, "createUrgencyLog error write log error", null);
		}
	}

	/**
	 * Only checks the file and returns its path; no bytes are read here.
	 */
	public Map<String, Object> collectLoad(String fileName) {
		String downloadDir = this.helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/" + "downloadlog";
		String path = downloadDir + "/" + fileName;
		// A fileName that resolves outside the download folder, for example through "..", is
		// refused as if it did not exist.
		if (!isInsideDir(downloadDir, new File(path)) || !new File(path).exists()) {
			return buildResult(0, "download ecology log failed : downLog is not exists", null);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("isDownload", "true");
		result.put("status", 1);
		result.put("msg", "dumpload success");
		result.put("path", path);
		return result;
	}

	/**
	 * Per-call record of truncated log names, filled by compressFile and read by createUrgencyLog.
	 */
	private StringBuilder messageStr = new StringBuilder("");

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test; an IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// The added separator keeps "/x/logs2/f" from matching the base "/x/logs", and the
			// base directory itself does not count as inside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Files are added directly and folders through compressDir; a path that no longer exists adds
	 * nothing.
	 */
	private void compressbyType(String src, ZipOutputStream zos, String basedir) {
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			return;
		}
		if (srcFile.isFile()) {
			compressFile(srcFile, zos, basedir);
		} else if (srcFile.isDirectory()) {
			compressDir(srcFile, zos, basedir);
		}
	}

	/**
	 * Only the direct children of the folder are visited.
	 */
	private void compressDir(File dir, ZipOutputStream zos, String baseDir) {
		if (!dir.exists())
			return;
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// The entry prefix is baseDir followed directly by the folder name and a separator.
			compressFile(file, zos, baseDir + dir.getName() + File.separator);
		}
	}

	private void compressFile(File file, ZipOutputStream zos, String dir) {
		if (!file.exists()) {
			return;
		}
		// try-with-resources closes the reader even when the copy fails partway through.
		try (RandomAccessFile fileRead = new RandomAccessFile(file, "r")) {
			long fileLength = fileRead.length();
			// large .log files: only the tail is packed
			if (file.getName().endsWith(".log") && fileLength > 1024L * 1024 * 1024 - 4) {
				messageStr.append("、").append(file.getName());
				// Skips ahead so that only the last 1,073,741,820 bytes are copied: for a
				// 1,610,612,736-byte file, the first 536,870,916 bytes are left out.
				fileRead.seek(fileLength - (1024L * 1024 * 1024 - 4));
			} else {
				fileRead.seek(0);
			}
			// putNextEntry closes any entry still open, so consecutive files do not need an
			// explicit closeEntry.
			ZipEntry entry = new ZipEntry(dir + file.getName());
			zos.putNextEntry(entry);
			int count;
			byte[] buf = new byte[1024];
			while ((count = fileRead.read(buf)) != -1) {
				zos.write(buf, 0, count);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns a human-readable size: KB to two decimals, or M once the KB value passes 1024.
	 */
	private String getFileSize(File file) {
		if (!file.exists()) {
			return "0KB";
		}
		long length = file.length();
		BigDecimal b1 = new BigDecimal(Double.toString(length));
		BigDecimal b2 = new BigDecimal(Double.toString(1024));
		// Bytes are divided by 1024 with half-up rounding: 512,000 bytes gives 500.00 KB, printed
		// as "500.0KB".
		BigDecimal bigDecimal = b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP);
		// For example, 1,572,864 bytes is 1536.00 KB, which is above 1024, so it is divided again
		// and returned as "1.5M".
		if (bigDecimal.floatValue() > 1024) {
			return bigDecimal.divide(b2, 2, BigDecimal.ROUND_HALF_UP).floatValue() + "M";
		}
		return bigDecimal.floatValue() + "KB";
	}

	/**
	 * Keeps the files in threadPath modified within the last num minutes.
	 */
	private List<String> getTimeFile(File threadPath, int num) {
		List<String> list = new ArrayList<>();
		File[] files = threadPath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// For num = 30 the cut-off is 1,800,000 ms before the current time.
				if (System.currentTimeMillis() - pathname.lastModified() > num * 1000 * 60L) {
					return false;
				}
				return true;
			}
		});
		for (File f : files) {
			list.add(f.getPath());
		}
		return list;
	}

	/**
	 * start and end are epoch milliseconds built from today's midnight plus the parsed times of
	 * day.
	 */
	private List<String> getTimeFile(File threadPath, long start, long end) {
		List<String> list = new ArrayList<>();
		File[] files = threadPath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Both comparisons are strict, so a file modified exactly at start or end is left
				// out.
				if (pathname.lastModified() < end && pathname.lastModified() > start) {
					return true;
				}
				return false;
			}
		});
		for (File f : files) {
			list.add(f.getPath());
		}
		return list;
	}

	/**
	 * Orders the folder's entries newest first by last-modified time, so index 0 is the latest
	 * file.
	 */
	private File[] sortFile(File file) {
		File[] files = file.listFiles();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// A positive difference means f1 is newer, so f1 is placed first; equal times keep
				// their relative order, since Arrays.sort on objects is stable.
				long diff = f1.lastModified() - f2.lastModified();
				if (diff > 0) {
					return -1;
				} else if (diff == 0) {
					return 0;
				} else {
					return 1;
				}
			}

			@Override
			public boolean equals(Object obj) {
				return true;
			}

		});
		return files;
	}

	/**
	 * Supplies the robot root path that every archive and thread folder path is built from.
	 */
	private HelperRobot helperRobot = HelperRobot.getInstance();

	/**
	 * The private constructor leaves getInstance as the only way to obtain the object.
	 */
	private ActionLog() {}

	/**
	 * The holder class is loaded on the first call, and the JVM initialises it once, so every
	 * caller shares one instance, and with it messageStr.
	 */
	public static ActionLog getInstance() {
		return ActionLogHolder.instance;
	}

	private static class ActionLogHolder {
		private static ActionLog instance = new ActionLog();
	}

	private static Logger logger = LogManager.getLogger(ActionLog.class.getName());

}
