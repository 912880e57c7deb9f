/*
 * Samples host metrics (CPU, memory, disk I/O, network, load average, disk space, login users,
 * open ports and threads) and hands them out as status/msg/data maps. Each setX method takes a
 * fresh sample and writes it into a static entity or list. It reads /proc files or runs scripts
 * from the robot root's shell directory on Linux, and uses OSHI, the JMX bean or wmic on Windows.
 * The matching getX wraps whatever the last setX left, so a get before any set returns
 * default-constructed entities. The single instance comes from a lazy holder class. CPU samples on
 * the default path are also appended to a daily tab-separated log.
 */
package weaver.monitor.robot.server.action;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;
import oshi.hardware.NetworkIF;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.em6.util.MonitroConfig;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.server.entity.EntityCpu;
import weaver.monitor.robot.server.entity.EntityIOInfo;
import weaver.monitor.robot.server.entity.EntityLoadAvg;
import weaver.monitor.robot.server.entity.EntityLoginUsers;
import weaver.monitor.robot.server.entity.EntityMemory;
import weaver.monitor.robot.server.entity.EntityNetInfo;
import weaver.monitor.robot.server.entity.EntityThreads;
import weaver.monitor.robot.server.entity.EntityUsePorts;

/**
 * 获取机器数据
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked", "restriction", "unused" })
public class ActionServer {

	// Filled from robot-ecology.properties on each default-path setCpu call; Properties.load adds
	// or overwrites keys and never clears, so keys from earlier loads stay.
	static Properties properties = new Properties();

	// Runs once, from the holder class. The instance fields helperRobot and utilShell are already
	// set because instance initializers run before the constructor body, even though they are
	// declared at the end of the class.
	private ActionServer() {
		String javaLibPath = System.getProperty("java.library.path");
		logger.info("addLibraryDir before {} ", javaLibPath);
		// 不包含的路径才需要加入
		if (!javaLibPath.contains("sigar")) {
			try {
				// 动态添加本地依赖路径
				String robotResinHome = helperRobot.getRobotResinHome();
				// Makes sure the separator is present so the joined path ends in ".../sigar"
				// rather than "...sigar" glued onto the last directory name.
				if (!robotResinHome.endsWith(File.separator)) robotResinHome += File.separator;
				addLibraryDir(robotResinHome + "sigar");
			} catch (Exception e) {
				logger.error("ActionServer init error", e);
			}
		}
		logger.info("addLibraryDir after {} ", System.getProperty("java.library.path"));

		String shellPath = helperRobot.getRobotRootPath() + "/shell/getCpuPercent.sh";
		if (!(new File(shellPath)).exists()) {
			// vmstat prints two header lines and then a row of averages since boot. Taking line 4
			// waits about one second and reads the first live sample instead: 100 minus the idle
			// column (15th), so user, system, wait and steal time all count.
			UtilShell.getInstance().buildShellFile("vmstat 1 |head -n 4 |tail -n 1 |awk '{print 100-$15}'", shellPath);
		}
		// Failures are swallowed both per file and for the whole scan, so a missing or unreadable
		// shell directory never stops construction.
		try {
			File shellDir = new File(helperRobot.getRobotRootPath(), "shell");
			if (shellDir.exists()) {
				File[] listFiles = shellDir.listFiles();
				if (listFiles != null) {
					for (File file : listFiles) {
						try {
							if (file.isFile()) {
								UtilFile.power(file);
							}
						} catch (Exception e) {
							// ignore
						}
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * 动态向 java.library.path 中添加依赖路径
	 * 
	 * @param libraryPath
	 * @throws Exception
	 */
	private static void addLibraryDir(String libraryPath) throws Exception {
		// Uses ":" only on Linux and ";" on every other system.
		String sep = ";";
		if (SystemUtils.IS_OS_LINUX) sep = ":";
		// Reads the private static ClassLoader field by reflection; any exception propagates to
		// the constructor, which logs it and carries on.
		Field userPathsField = ClassLoader.class.getDeclaredField("usr_paths");
		userPathsField.setAccessible(true);
		String[] paths = (String[]) userPathsField.get(null);
		StringBuilder sb = new StringBuilder();
		// 排重提交
		for (int i = 0; i < paths.length; i++) {
			if (!libraryPath.equals(paths[i])) {
				sb.append(paths[i]).append(sep);
			}
		}
		sb.append(libraryPath);
		System.setProperty("java.library.path", sb.toString());
		// 清空 sys_path，让下一次 System.loadLibrary方法重新加载
		Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
		sysPathsField.setAccessible(true);
		sysPathsField.set(null, null);
	}

	// One shared object is updated in place by every CPU source, so fields a source does not set
	// keep their earlier values.
	private static EntityCpu entityCpu = new EntityCpu();
	private static boolean cpuSigar = true;
	private static Map<String, Double> cpuUseMap = new HashMap<String, Double>();

	// The cpuLoad setting picks the source: "oshi", "wmic" or "jdk" each fill entityCpu and return
	// early without writing the CPU log. Any other value, including none, takes the default path
	// below.
	public void setCpu() {
		try {
			String cpuLoad = (String) UtilProperties.getInstance().get("cpuLoad");
			if ("oshi".equals(cpuLoad)) {
				oshiCpu(entityCpu);
				return;
			}
			if ("wmic".equals(cpuLoad)) {
				wmicCpu(entityCpu);
				return;
			}
			if ("jdk".equals(cpuLoad)) {
				jdkCpu(entityCpu);
				return;
			}
			String path = helperRobot.getRobotRootPath() + "/conf/robot-ecology.properties";
			// Created when absent (as the ecology scan does), so a missing file does not abort setCpu.
			UtilFile.createFile(path);
			try (InputStream in = new FileInputStream(new File(path))) {
				properties.load(in);
			}

			// Taken once so the entity's second-resolution timestamp and the log line's time come
			// from the same instant.
			long currentTime = System.currentTimeMillis();
			entityCpu.setTime(currentTime / 1000);
			// On Windows the default path uses the JMX bean; elsewhere it runs the vmstat script
			// built by the constructor.
			if (SystemUtils.IS_OS_WINDOWS) {
				jdkCpu(entityCpu);
			} else {
				String shellPath = helperRobot.getRobotRootPath() + "/shell/getCpuPercent.sh";
				if (!(new File(shellPath)).exists()) {
					logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
					cpuSigar = true;
					return;
				}
				List<String> cmds = new ArrayList<String>();
				cmds.add("sh");
				cmds.add(shellPath);
				String line = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000, "get cpu percent");
				// Empty script output leaves the previous CPU values in place and returns before
				// anything is logged.
				if (UtilString.isEmpty(line)) {
					cpuSigar = true;
					return;
				}
				// 脚本输出为百分比，转换为 0~1
				entityCpu.setCpuUsage(UtilString.toFloat(line) / 100.0f);
				// Script output "37" becomes usage 0.37 and idle 0.63.
				entityCpu.setIdleUsage(1 - entityCpu.getCpuUsage());
			}
			// Only Linux looks up the busiest process; other non-Windows systems go straight to
			// the log line with the previous PID and name values.
			if (SystemUtils.IS_OS_LINUX) {
				String shellPath = helperRobot.getRobotRootPath() + "/shell/maxCpuPid.sh";
				if (!(new File(shellPath)).exists()) {
					logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
					return;
				}

				List<String> cmds = new ArrayList<String>();
				cmds.add("sh");
				cmds.add(shellPath);
				String line = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000, "get max cpu pid");

				if (UtilString.isEmpty(line)) return;
				// The line is split on whitespace and needs at least 11 fields. Field 1 is taken
				// as the PID and field 10 as the process name; shorter output leaves both
				// unchanged and skips the log.
				String[] fields = line.split("\\s+");
				if (fields.length < 11) {
					return;
				}
				entityCpu.setMaxUsePid(fields[1]);
				// 判断机器上是否部署了OA (1;是 0:否)
				if (line.contains("Resin") || line.contains("resin")) {
					if (!line.contains("monitor")) {
						entityCpu.setIsOA(1);
						// 将进程名显示为java
						entityCpu.setMaxUseName("java");
					} else {
						entityCpu.setIsOA(0);
						// 其他进程相对cpu消耗较大的，直接将进程名返回
						entityCpu.setMaxUseName(fields[10]);
					}
				} else {
					entityCpu.setIsOA(0);
					entityCpu.setMaxUseName(fields[10]);
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date(currentTime);
			// INFO_TIME TOTAL_CPU_USE MAX_USE_PID MAX_USE_PNAME IS_OA
			String infoTime = sdf.format(date);
			StringBuilder sb = new StringBuilder();
			sb.append(infoTime).append("\t");
			// Usage is truncated to a whole percent, so 0.376 is logged as 37.
			sb.append((int) (entityCpu.getCpuUsage() * 100)).append("\t");
			sb.append(entityCpu.getMaxUsePid()).append("\t");
			sb.append(entityCpu.getMaxUseName()).append("\t");
			sb.append(entityCpu.getIsOA()).append("\r\n");
			// One log file per day, named cpu_yyyyMMdd.log, so lines from the same day go into the
			// same file.
			String fileName = "cpu_" + sdfDay.format(date) + ".log";
			// 写入 CPU 日志
			wirteCPULog(sb, fileName);
		} catch (Throwable e) {
			// Everything, including Errors, is printed and swallowed, so a failure part-way leaves
			// entityCpu partly updated.
			e.printStackTrace();
		}
	}

	// Cached after the first jdkCpu call and reused afterwards.
	private static OperatingSystemMXBean osmxb = null;

	private void jdkCpu(EntityCpu entityCpu) {
		if (osmxb == null) {
			osmxb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		}
		double cpuLoad = osmxb.getSystemCpuLoad();
		// getSystemCpuLoad returns a negative value when the load is not available. Any value
		// outside 0..1 returns without touching the entity.
		if (cpuLoad > 1 || cpuLoad < 0) {
			return;
		}
		float cpuUsage = new Double(cpuLoad).floatValue();
		entityCpu.setCpuUsage(new Double(cpuLoad).floatValue());
		entityCpu.setIdleUsage(1 - cpuUsage);
		entityCpu.setIsOA(0);
		entityCpu.setMaxUseName("-");
		// "-" and "99999" are the placeholder name and PID used by every source that has no
		// per-process data: jdk, oshi and wmic.
		entityCpu.setMaxUsePid("99999");
		entityCpu.setTime(System.currentTimeMillis() / 1000);
	}

	// Launches a separate oshiCpu.jar with the java binary found through getJavaExtExe and reads
	// the load from its output.
	private void oshiCpu(EntityCpu entityCpu) {

		List<String> cmds = new ArrayList<String>();
		cmds.add(getJavaExtExe("java"));
		cmds.add("-jar");
		// Drops the first character of resinHome and joins the jar name with a backslash.
		cmds.add(MonitroConfig.init().resinHome.substring(1) + "\\oshiCpu.jar");
		logger.info("oshiCpu---cmds-->" + cmds);
		String cpu = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 60000, "oshiCpu", "utf-8");
		// Output is split on the "#monitor#" marker, and only the first piece starting "cpu:" is
		// used. "cpu:0.25" gives usage 0.25 and idle 0.75. With no such piece the entity is
		// unchanged; a bad number throws up to setCpu's catch.
		String[] split = cpu.split("#monitor#");
		for (String s : split) {
			if (s.startsWith("cpu:")) {
				logger.info("oshiCpu--->" + s);
				entityCpu.setCpuUsage(Float.parseFloat(s.replace("cpu:", "")));
				entityCpu.setIdleUsage(1 - Float.parseFloat(s.replace("cpu:", "")));
				entityCpu.setIsOA(0);
				entityCpu.setMaxUseName("-");
				entityCpu.setMaxUsePid("99999");
				entityCpu.setTime(System.currentTimeMillis() / 1000);
				return;
			}
		}
	}

	private void wmicCpu(EntityCpu entityCpu) {
		Map<String, String> env = System.getenv();
		String[] cmd = { "cmd.exe", "/C", "wmic.exe cpu get loadpercentage" };
		logger.info("wmicCpu-cmd-->" + cmd);
		List<String> envlist = new ArrayList<String>();
		for (String key : env.keySet()) {
			// 将path里面有监控的路径去掉
			if ("PATH".equals(key) && env.get("PATH").contains("monitor") && (env.get("PATH").contains("win64") || env.get("PATH").contains("win32"))) {
				continue;
			}
			envlist.add(key + "=" + env.get(key));
		}
		BufferedReader reader = null;
		InputStream input = null;
		Process process = null;
		String result = "";
		// 1.1 is a sentinel above any valid fraction. Each numeric output line lowers cpuUse
		// through Math.min, so lines "30" and "55" end at 0.30.
		float cpuUse = 1.1f;
		try {
			// Runs from C:\Windows\System32 with the filtered environment.
			process = Runtime.getRuntime().exec(cmd, envlist.toArray(new String[envlist.size()]), new File("C:\\Windows\\System32"));
			input = process.getInputStream();
			// 获取输入流
			reader = new BufferedReader(new InputStreamReader(input));
			String line = null;
			// 循环读取
			logger.info("wmicCpu-cmd1-->" + cmd);
			while ((line = reader.readLine()) != null) {
				// Skips the header and blank lines; Float.parseFloat tolerates surrounding
				// whitespace, and any other text throws into the catch below.
				if (!line.contains("LoadPercentage") && !"".equals(line.trim())) {
					cpuUse = Math.min(cpuUse, (Float.parseFloat(line) / 100));
					logger.info("wmicCpu--->" + line);
					entityCpu.setCpuUsage(cpuUse);
					entityCpu.setIdleUsage(1 - cpuUse);
					entityCpu.setIsOA(0);
					entityCpu.setMaxUseName("-");
					entityCpu.setMaxUsePid("99999");
					entityCpu.setTime(System.currentTimeMillis() / 1000);
				}

			}
			// Closes the child's stdin before waiting for it to exit.
			process.getOutputStream().close();
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The reader and stream are null if exec failed; the resulting exceptions fall
				// into the empty catches.
				reader.close();
			} catch (Exception e) {

			}
			try {
				input.close();
			} catch (Exception e) {

			}
			try {
				if (process != null)
					process.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If no line was parsed, the sentinel is unchanged, and the shared entity is replaced by a
		// new default EntityCpu, so getCpu then reports defaults instead of stale values.
		if (cpuUse == 1.1f) {
			entityCpu = ActionServer.entityCpu = new EntityCpu();
		}
		logger.info("wmicCpu--cpu->" + entityCpu.getCpuUsage());
		return;
	}

	public static String getJavaExtExe(String command) {
		/** 返回 java.home 下 bin 中该命令的路径，找不到时返回命令本身 */
		try {
			String javaHome = java.lang.System.getProperty("java.home");
			File javaHomeFile = new File(javaHome);
			// A java.home ending in "jre" is moved up one level, so /opt/jdk/jre resolves to
			// /opt/jdk/bin/java.
			if (javaHomeFile.getName().equals("jre"))
				javaHomeFile = javaHomeFile.getParentFile();
			// Accepts either the bare name or name.exe, but always returns the path without
			// ".exe".
			if (new File(javaHomeFile, "bin/" + command).canRead() || new File(javaHomeFile, "bin/" + command + ".exe").canRead())
				return new File(javaHomeFile, "bin/" + command).getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return command;
	}

	private void wirteCPULog(StringBuilder line, String fileName) {
		// 日志所在根路径
		String dirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-server/cpu/";
		UtilFile.createDirs(dirPath);
		// 日志文件路径
		String filePath = dirPath + fileName;
		File file = new File(filePath);
		StringBuilder sb = null;
		// The header row is written only when the file is newly created, so each daily file starts
		// with exactly one header.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				logger.error("wirtePoolLog " + filePath + " error ", e);
				return;
			}
			sb = new StringBuilder("INFO_TIME\tTOTAL_CPU_USE\tMAX_USE_PID\tMAX_USE_PNAME\tIS_OA\r\n");
			// 文件头部
			sb.append(line);
		} else {
			sb = new StringBuilder(line);
		}
		writeFile(filePath, sb.toString(), true);
	}

	// Returns the shared static entity itself, not a copy.
	public Map<String, Object> getCpu() {
		return buildResult(1, "get cpu info success", entityCpu);
	}

	private static EntityMemory entityMemory = new EntityMemory();
	private static boolean memSigar = true;

	public void setMem() {
		try {
			String memSigarConfig = (String) UtilProperties.getInstance().get("memSigar");
			// Any configured value other than "sigar" clears memSigar; an absent setting leaves
			// the flag as it is.
			if (memSigarConfig != null && !memSigarConfig.equals("sigar")) memSigar = false;
			logger.info("setMem1");
			if (SystemUtils.IS_OS_WINDOWS) {
				logger.info("setMem1-1");
				try {
					GlobalMemory memory = new SystemInfo().getHardware().getMemory();
					entityMemory.setTime(System.currentTimeMillis() / 1000);
					// Integer division by 1024 twice converts bytes to whole MB.
					Long availablemb = memory.getAvailable() / 1024 / 1024;
					Long totalmb = memory.getTotal() / 1024 / 1024;
					// Used fraction, rounded HALF_UP to two places: 16000 MB total and 4000
					// available give 12000/16000 = 0.75. A zero total throws ArithmeticException,
					// which is logged below.
					BigDecimal divide = new BigDecimal(totalmb - availablemb).divide(new BigDecimal(totalmb), 2, RoundingMode.HALF_UP);
					entityMemory.setMemUsage(Double.parseDouble(divide.toString()));
					entityMemory.setSwapUsage(0.0);
					// On success it returns here; after an exception it falls through and ends
					// with the entity unchanged.
					return;
				} catch (Exception e) {
					logger.error("get memory info file error", e);
				}
			} else {
				logger.info("setMem2");
				File fileProcMemInfo = new File("/proc/meminfo");
				if (fileProcMemInfo.exists()) {
					logger.info("setMem3");
					Map<String, Object> map = new HashMap<String, Object>();
					InputStreamReader inputs = null;
					BufferedReader buffer = null;
					try {
						inputs = new InputStreamReader(new FileInputStream(fileProcMemInfo));
						buffer = new BufferedReader(inputs);
						String line = "";
						while (true) {
							line = buffer.readLine();
							if (line == null)
								break;
							int beginIndex = 0;
							int endIndex = line.indexOf(":");
							if (endIndex != -1) {
								String key = line.substring(beginIndex, endIndex);
								beginIndex = endIndex + 1;
								endIndex = line.length();
								String memory = line.substring(beginIndex, endIndex);
								// "MemTotal:   16326428 kB" is stored as key "MemTotal", value
								// "16326428"; lines without a colon are ignored.
								String value = memory.replace("kB", "").trim();
								map.put(key, value);
							}
						}
						// A missing key gives a NullPointerException, caught below: memSigar
						// becomes true and the entity keeps its earlier values.
						long memTotal = Long.parseLong(map.get("MemTotal").toString());
						long memFree = Long.parseLong(map.get("MemFree").toString());
						long memused = memTotal - memFree;
						long buffers = Long.parseLong(map.get("Buffers").toString());
						long cached = Long.parseLong(map.get("Cached").toString());
						long slab = Long.parseLong(map.get("Slab").toString());

						// Buffers, page cache and slab are counted as free. Total 16000000, free
						// 2000000, buffers 500000, cached 6000000, slab 1500000 give (14000000 −
						// 8000000) / 16000000 = 0.375.
						double memUsage = (double) (memused - buffers - cached - slab) / memTotal;

						long swapTotal = Long.parseLong(map.get("SwapTotal").toString());
						long swapFree = Long.parseLong(map.get("SwapFree").toString());
						double swapUsage = 0;
						// Without swap the usage stays 0 instead of dividing by zero.
						if (swapTotal != 0)
							swapUsage = (double) (swapTotal - swapFree) / swapTotal;

						logger.info("get memory info from /proc/meninfo file");
						logger.info("get memory info mem usage {}", memUsage);
						logger.info("get memory info swap usage {}", swapUsage);

						entityMemory.setMemUsage(memUsage);
						entityMemory.setSwapUsage(swapUsage);
						entityMemory.setTime(System.currentTimeMillis() / 1000);
					} catch (Exception e) {
						String msg = "get memory info from /proc/meninfo file error";
						memSigar = true;
						logger.error(msg, e);
					} finally {
						try {
							if (buffer != null) {
								buffer.close();
							}
							if (inputs != null) {
								inputs.close();
							}
						} catch (Exception e) {

						}
					}
					return;
				} else {
					logger.info("get memory info failed: /proc/meminfo file not exists");
					memSigar = true;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public Map<String, Object> getMem() {
		return buildResult(1, "get memory info success", entityMemory);
	}

	// Volatile so a replaced list is seen by readers. Linux builds a new list and swaps it in;
	// Windows clears and refills this list in place.
	private static volatile List<EntityIOInfo> entityIOInfos = new ArrayList<EntityIOInfo>();
	private static boolean ioSigar = false;
	private DiskSpeedDataCollector.DiskSpeedCollector collector = new DiskSpeedDataCollector.DiskSpeedCollector();

	public void setIOInfo() {
		if (SystemUtils.IS_OS_WINDOWS) {
			try {
				entityIOInfos.clear();
				List<DiskSpeedDataCollector.DiskSpeedData> speeds = collector.getAllDiskSpeeds();
				long currentTime = System.currentTimeMillis() / 1000;
				for (DiskSpeedDataCollector.DiskSpeedData speed : speeds) {
					EntityIOInfo entityIOInfo = new EntityIOInfo();
					entityIOInfo.setTime(currentTime);
					entityIOInfo.setDevice(speed.getDiskName());
					entityIOInfo.setRead(speed.getReadSpeedKBps());
					entityIOInfo.setWrite(speed.getWriteSpeedKBps());
					entityIOInfos.add(entityIOInfo);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			// Rows go into a new list that replaces the field when complete; the error paths leave it empty.
			List<EntityIOInfo> ioInfos = new ArrayList<EntityIOInfo>();
			// Only the text "false" (any case) disables collection. An absent setting becomes
			// "null" and collection goes ahead.
			if (String.valueOf(UtilProperties.getInstance().get("isCollectIOInfo")).equalsIgnoreCase("false")) {
				entityIOInfos = ioInfos;
				return;
			}
			String shellPath = helperRobot.getRobotRootPath() + "/shell/ioinfo.sh";
			if (!(new File(shellPath)).exists()) {
				logger.error("setIOInfo result error , shellPath not exists : {} ", shellPath);
				ioSigar = true;
				entityIOInfos = ioInfos;
				return;
			}
			List<String> cmds = new ArrayList<String>();
			cmds.add("sh");
			cmds.add(shellPath);
			String result = utilShell.doLinuxShell(cmds, null, "#monitor#", 4000, "setIOInfo");
			// Output containing the word "iostat" is treated as a failure, like empty output, and
			// publishes an empty list.
			if (UtilString.isEmpty(result) || result.contains("iostat")) {
				logger.error("setIOInfo error ,result is empty or no Permissions：" + result);
				ioSigar = true;
				entityIOInfos = ioInfos;
				return;
			}
			String[] lines = result.split("#monitor#");
			logger.info("setIOInfo temps lines.length: {} ", lines.length);
			long currentTime = System.currentTimeMillis() / 1000;

			boolean start = false;
			int index = 0;
			for (String line : lines) {
				if (start == true && !StringUtils.isEmpty(line)) {
					String[] fields = line.split("\\s+");
					// Only rows with 6 or 8 fields are taken. Field 2 is the read rate and field 3
					// the write rate: "sda 5.00 120.00 40.00 600 200" gives read 120.0 and write
					// 40.0.
					if (fields == null || (fields.length != 6 && fields.length != 8)) continue;
					EntityIOInfo entityIOInfo = new EntityIOInfo();
					// 时间戳
					entityIOInfo.setTime(currentTime);
					// kb_read_per/s
					entityIOInfo.setDevice(fields[0]);
					// A non-numeric field throws out of setIOInfo, since this branch has no catch;
					// the field then keeps the previous list.
					entityIOInfo.setRead(Double.parseDouble(fields[2]));
					entityIOInfo.setWrite(Double.parseDouble(fields[3]));
					ioInfos.add(entityIOInfo);
					logger.info("setIOInfo dev:>1000000,device:{},read:{},write:{}", entityIOInfo.getDevice(), entityIOInfo.getRead(), entityIOInfo.getWrite());
				} else {
					// 第二个 Device 表头之后才是本次采样数据
					if (line.startsWith("Device")) {
						index += 1;
						if (index == 2) {
							start = true;
						}
					}
				}
			}
			entityIOInfos = ioInfos;
		}
	}

	// Returns the list of the last complete collection.
	public Map<String, Object> getIOInfo() {
		return buildResult(1, "get io info success", entityIOInfos);
	}

	private static long maxCache = 0;
	private static long curCache = 0;

	// Returns the first line of /proc/sys/fs/file-max as a long. A missing or unreadable file
	// makes it log and return 0.
	private long getMaxFileHandler() {
		File fileMax = new File("/proc/sys/fs/file-max");
		if (!fileMax.exists()) {
			logger.warn("get MaxFileHandler info failed: /proc/sys/fs/file-max");
		}
		InputStreamReader inputs = null;
		BufferedReader buffer = null;
		try {
			inputs = new InputStreamReader(new FileInputStream(fileMax));
			buffer = new BufferedReader(inputs);
			String line = buffer.readLine();
			logger.debug("get MaxFileHandler info {}", line);
			return UtilString.toLong(line.trim());
		} catch (Exception e) {
			logger.error("get MaxFileHandler info from /proc/meninfo file error", e);
		} finally {
			try {
				if (buffer != null) buffer.close();
				if (inputs != null) inputs.close();
			} catch (Exception e) {
				// ignore
			}
		}
		return 0;
	}

	// Returns 0 when the script is missing; otherwise the script output goes through
	// UtilString.toLong.
	private long getCurFileHandler() {
		String shellPath = helperRobot.getRobotRootPath() + "/shell/currentFileHandlers.sh";
		if (!(new File(shellPath)).exists()) {
			logger.error("getCurFileHandler result error , shellPath not exists : {} ", shellPath);
			return 0;
		}
		List<String> cmds = new ArrayList<String>();
		cmds.add("sh");
		cmds.add(shellPath);
		return UtilString.toLong(utilShell.doLinuxShell(cmds, null, "", 10000, "getCurFileHandler"));
	}

	private static EntityLoginUsers entityLoginUsers = new EntityLoginUsers();

	public Map<String, Object> getLoginUsers() {
		return buildResult(1, "get login users info success", entityLoginUsers);
	}

	/** 获取linux登陆用户数 */
	public void setLoginUsers() {
		try {
			String shellPath = helperRobot.getRobotRootPath() + "/shell/loginUsers.sh";
			if (!(new File(shellPath)).exists()) {
				logger.error("setLoginUsers result error , shellPath not exists : {} ", shellPath);
				return;
			}
			List<String> cmds = new ArrayList<String>();
			cmds.add("sh");
			cmds.add(shellPath);
			String result = utilShell.doLinuxShell(cmds, null, "", 3000, "setLoginUsers");
			entityLoginUsers.setTime(System.currentTimeMillis() / 1000);
			// The script's whole output is converted with UtilString.toInt.
			entityLoginUsers.setLoginUsers(UtilString.toInt(result));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static EntityUsePorts entityUsePorts = new EntityUsePorts();

	public Map<String, Object> getUsePorts() {
		return buildResult(1, "get ports info success", entityUsePorts);
	}

	/** 获取使用端口数 (netstat ) */
	public void setUsePorts() {
		try {
			String shellPath = helperRobot.getRobotRootPath() + "/shell/userPorts.sh";
			if (!(new File(shellPath)).exists()) {
				logger.error("setUsePorts result error , shellPath not exists : {} ", shellPath);
				return;
			}
			List<String> cmds = new ArrayList<String>();
			cmds.add("sh");
			cmds.add(shellPath);
			String result = utilShell.doLinuxShell(cmds, null, "", 3000, "setUsePorts");
			entityUsePorts.setTime(System.currentTimeMillis() / 1000);
			entityUsePorts.setUsePorts(UtilString.toInt(result));
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	private static EntityThreads entityThreads = new EntityThreads();

	public Map<String, Object> getThreads() {
		return buildResult(1, "get thread total info success", entityThreads);
	}

	/** 获取系统线程总数(包括Java/Resin所有的) */
	public void setThreads() {
		try {
			if (SystemUtils.IS_OS_LINUX) {
				String shellPath = helperRobot.getRobotRootPath() + "/shell/userThreads.sh";
				// A missing script is only logged; it is still run, and its output then goes to
				// Integer.parseInt.
				if (!(new File(shellPath)).exists()) {
					logger.error("setThreads result error , shellPath not exists : {} ", shellPath);
				}
				List<String> cmds = new ArrayList<String>();
				cmds.add("sh");
				cmds.add(shellPath);
				String result = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000, "setThreads");
				// Non-numeric output throws NumberFormatException into the outer catch, so neither
				// the count nor the time is updated.
				entityThreads.setThreads(Integer.parseInt(result));
			} else {
				try {
					// Off Linux the count stored is OSHI's process count.
					entityThreads.setThreads(new SystemInfo().getOperatingSystem().getProcessCount());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			entityThreads.setTime(System.currentTimeMillis() / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static volatile List<EntityNetInfo> entityNetInfos = new ArrayList<EntityNetInfo>();
	private static boolean netSigar = true;

	public void setNetInfo() {
		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				try {
					List<NetworkIF> networkIFs = new SystemInfo().getHardware().getNetworkIFs();
					// One-second sample, as sar gives on Linux: the counters are read again after the wait.
					Thread.sleep(1000);
					entityNetInfos.clear();
					// Interfaces are de-duplicated by name; only the first NetworkIF with a given
					// name is used.
					Set<String> addedInterfaces = new HashSet<>();
					for (NetworkIF net : networkIFs) {
						if (addedInterfaces.contains(net.getName())) continue;
						addedInterfaces.add(net.getName());
						// Byte counters before and after the wait give kB per second, rounded to two
						// places: 1536000 bytes more over 1 s gives 1500.0. An interface gone meanwhile
						// is left out.
						long recv = net.getBytesRecv(), sent = net.getBytesSent(), time = net.getTimeStamp();
						if (!net.updateAttributes()) continue;
						// Elapsed seconds come from the interface's own timestamps, not from the
						// sleep length.
						double seconds = (net.getTimeStamp() - time) / 1000.0;
						EntityNetInfo entityNetInfo = new EntityNetInfo();
						entityNetInfo.setIfFace(net.getName());
						entityNetInfo.setRxkB(Double.parseDouble(String.format("%.2f", (net.getBytesRecv() - recv) / 1024.0 / seconds) + ""));
						entityNetInfo.setTxkB(Double.parseDouble(String.format("%.2f", (net.getBytesSent() - sent) / 1024.0 / seconds) + ""));
						entityNetInfo.setTime(System.currentTimeMillis() / 1000);
						entityNetInfos.add(entityNetInfo);
					}
					return;
				} catch (Throwable e) {
					// On failure netSigar is cleared, and the list keeps whatever entries were
					// added before the error.
					netSigar = false;
					logger.error(" 1getNetInterfaceList error : ", e);
				}
			} else if (SystemUtils.IS_OS_LINUX) {
				// Rows go into a new list that replaces the field when complete; the error paths leave it empty.
				List<EntityNetInfo> netInfos = new ArrayList<EntityNetInfo>();
				String shellPath = helperRobot.getRobotRootPath() + "/shell/netInfo.sh";
				if (!(new File(shellPath)).exists()) {
					logger.error("setNetInfo result error , shellPath not exists : {} ", shellPath);
					netSigar = true;
					entityNetInfos = netInfos;
					return;
				}
				List<String> cmds = new ArrayList<String>();
				cmds.add("sh");
				cmds.add(shellPath);
				String result = utilShell.doLinuxShell(cmds, null, "#monitor#", 4000, "setNetInfo");
				if (UtilString.isEmpty(result)) {
					logger.error("setNetInfo error ,result is empty");
					netSigar = true;
					entityNetInfos = netInfos;
					return;
				}
				String[] lines = result.split("#monitor#");
				logger.debug("setNetInfo temps lines.length: {} ", lines.length);
				long currentTime = System.currentTimeMillis() / 1000;

				boolean start = false;
				// Lines are skipped until the first one starting "Average" or "平均"; that line only
				// switches parsing on. Later rows with 9 or 10 fields give the interface from
				// field 1, rx from field 4 and tx from field 5: "Average: eth0 10.00 8.00 3.50
				// 1.20 0.00 0.00 0.00" gives eth0, 3.50 and 1.20.
				for (int i = 0, len = lines.length; i < len; i++) {
					String line = lines[i].trim();
					if (start == true) {
						String[] fields = line.split("\\s+");
						if ((fields != null && fields.length == 9) || fields.length == 10) {
							logger.debug("temps: {} ", line);
							// 网卡
							String iface = fields[1];
							// rxkB/s
							double rxkB = Double.parseDouble(fields[4]);
							// txkB/s
							double txkB = Double.parseDouble(fields[5]);
							EntityNetInfo entityNetInfo = new EntityNetInfo();
							// 时间戳
							entityNetInfo.setTime(currentTime);
							entityNetInfo.setIfFace(iface);
							entityNetInfo.setRxkB(rxkB);
							entityNetInfo.setTxkB(txkB);
							netInfos.add(entityNetInfo);
							logger.debug("temps: rxkB {} txkB {} ", rxkB, txkB);
						}
					} else {
						if (!StringUtils.isEmpty(line)) {
							if (line.startsWith("Average") || line.startsWith("平均")) {
								start = true;
							} else {
								continue;
							}
						}
					}
				}
				// An empty result still replaces the list, and also sets netSigar.
				if (netInfos.isEmpty()) netSigar = true;
				entityNetInfos = netInfos;
			} else {
				// Systems that are neither Windows nor Linux leave the network list untouched.
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public Map<String, Object> getNetInfo() {
		return buildResult(1, "get net interface info success", entityNetInfos);
	}

	private static EntityLoadAvg entityLoadAvg = new EntityLoadAvg();

	// /proc/loadavg reads like "0.52 0.58 0.59 2/612 12345", which gives loads 0.52, 0.58 and
	// 0.59, active 2, total 612 and last PID 12345. Any line without exactly 5 fields leaves the
	// entity unchanged.
	public void setLoadAvg() {
		File loadAvgFile = new File("/proc/loadavg");
		if (!loadAvgFile.exists()) {
			logger.error("get loadAvg info failed: /proc/loadavg file not exists");
			return;
		}

		InputStreamReader inputs = null;
		BufferedReader buffer = null;
		try {
			inputs = new InputStreamReader(new FileInputStream(loadAvgFile));
			buffer = new BufferedReader(inputs);
			// 获取loadavg
			String line = buffer.readLine();
			logger.debug("setEntityLoadAvg /proc/loadavg {} ", line);
			if (UtilString.isEmpty(line)) return;
			String[] fields = line.split("\\s+");
			if (fields.length != 5) return;
			entityLoadAvg.setCurrentTime(System.currentTimeMillis() / 1000);
			entityLoadAvg.setLoadAvg1(UtilString.toDouble(fields[0]));
			entityLoadAvg.setLoadAvg5(UtilString.toDouble(fields[1]));
			entityLoadAvg.setLoadAvg15(UtilString.toDouble(fields[2]));
			entityLoadAvg.setLastPid(UtilString.toInt(fields[4]));
			String[] counts = fields[3].split("/");
			if (counts.length == 2) {
				entityLoadAvg.setActive(UtilString.toInt(counts[0]));
				entityLoadAvg.setTotal(UtilString.toInt(counts[1]));
			}
		} catch (Throwable e) {
			logger.error("setEntityLoadAvg error ", e);
		} finally {
			try {
				if (buffer != null) buffer.close();
				if (inputs != null) inputs.close();
			} catch (Exception ex) {
				// ignore
			}
		}
	}

		// Builds a string of "name:totalMB:usedMB:freeMB@" entries, one per mounted disk, skipping
		// names matched by the comma-separated diskSpace.filter.list. Entries are used exactly as
		// split, so spaces after commas become part of the filter.
		public Map<String, Object> getDiskSpace() {
			logger.info("检测磁盘空间");
			Map<String, Object> result = new HashMap<String, Object>(1);
			StringBuffer diskInfo = new StringBuffer();
		List<String> filterList = new ArrayList<String>();
		String filterLists = (String) UtilProperties.getInstance().get("diskSpace.filter.list"); // 需要过滤的盘符列表
			if (filterLists != null) {
			filterList = new ArrayList<String>(Arrays.asList(filterLists.split(",")));
			}
		
		if (SystemUtils.IS_OS_LINUX) {
				Set<String> processedMounts = new HashSet<>();
			
				// 首先处理 listRoots 返回的挂载点
				File[] roots = File.listRoots();
				for (File root : roots) {
					processMountPoint(root.toPath(), filterList, diskInfo, processedMounts);
				}
				
				// 从 /proc/mounts 获取额外的挂载点
				List<Path> mountPoints = getMountPointsFromProc();
				for (Path mountPoint : mountPoints) {
					// 如果此挂载点未被处理过，则处理之
					if (!processedMounts.contains(mountPoint.toString())) {
						processMountPoint(mountPoint, filterList, diskInfo, processedMounts);
					}
				}

			return buildResult(1, "get diskSpace succeed", diskInfo.toString());
			} else {
			File[] roots = File.listRoots();
			for (File root : roots) {
				// The drive letter is the part before ":", so "C:\" becomes "C".
				String devName = root.toPath().toString().split(":")[0];
				// 磁盘总大小，int，单位为mb
				int total = Integer.parseInt(String.valueOf(root.getTotalSpace() / 1024 / 1024));
				// 可用空间，int，单位为mb
				int free = Integer.parseInt(String.valueOf(root.getFreeSpace() / 1024 / 1024));
				if (total != 0) {
					int used = total - free;
					diskInfo.append(devName + ":" + total + ":" + used + ":" + free);
					diskInfo.append("@");
				}
			}
			return buildResult(1, "get diskSpace succeed", diskInfo.toString());
			}
		}
	
		// Takes the second whitespace-separated field of each line as the mount path. On
		// IOException it prints the error and returns the paths read so far.
		private static List<Path> getMountPointsFromProc() {
	    	List<Path> mountPoints = new ArrayList<>();
	    	try (BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"))) {
	    	    String line;
	    	    while ((line = br.readLine()) != null) {
	    	        String[] parts = line.split("\\s+");
	    	        if (parts.length > 1) {
	    	        	mountPoints.add(Paths.get(parts[1]));
	    	        }
	    	    }
	    	} catch (IOException e) {
	    	    e.printStackTrace();
	    	}
	    	return mountPoints;
	    }
	
		// Takes the split fields of a /proc/mounts line and returns true when the mount path
		// starts with /dev, /proc or /sys.
		private static boolean shouldIgnoreMount(String[] mountInfo) {
	        String mountPoint = mountInfo[1];
	        return mountPoint.startsWith("/dev") || mountPoint.startsWith("/proc") || mountPoint.startsWith("/sys");
	    }
	
		private static void processMountPoint(Path mountPoint, List<String> filterList, StringBuffer diskInfo, Set<String> processedMounts) {
			String devName = mountPoint.toString();			
			// The path is marked as processed before the filter check, so filtered mounts are not
			// retried from /proc/mounts either.
			processedMounts.add(devName);

			// 检查是否需要过滤
			for (String filter : filterList) {
				// A trailing "*" makes a prefix match: "/run*" skips "/run/user/1000". Any other
				// entry must equal the path exactly.
				if (filter.endsWith("*")) {
					if (devName.startsWith(filter.substring(0, filter.length() - 1))) {
						return;  // 跳过这个挂载点
				}
				} else if (devName.equals(filter)) {
					return;  // 跳过这个挂载点
				}
			}
																										
			try {
				FileStore store = Files.getFileStore(mountPoint);
					long totalSpace = store.getTotalSpace();
				long usableSpace = store.getUsableSpace();

				// Zero-capacity file systems are left out of the result.
				if (totalSpace == 0) return;  // 跳过大小为0的挂载点

				BigInteger total = BigInteger.valueOf(totalSpace / 1024 / 1024);      // 转换为MB
				BigInteger usable = BigInteger.valueOf(usableSpace / 1024 / 1024);     // 转换为MB
				// Used is total minus free (as df counts it, root-reserved blocks are not used):
				// 100000 MB total, 80000 free and 75000 usable give "/data:100000:20000:75000@".
				BigInteger used = BigInteger.valueOf((totalSpace - store.getUnallocatedSpace()) / 1024 / 1024);

				// 格式：挂载点:总量:已用:可用@
				diskInfo.append(devName)
						.append(":")
						.append(total)
						.append(":")
						.append(used)
						.append(":")
							.append(usable)
							.append("@");

			} catch (IOException e) {
				// The mount is skipped and the error goes to stderr, not to the logger.
				System.err.println("Error getting disk info for " + mountPoint + ": " + e.getMessage());
			}
		}

	
	private void createReleaseDfShell() {
		// Overwrites diskSpace.sh under resinHome/app/shell with a df command reporting in 1 MB
		// blocks; IOExceptions are ignored.
		File shell = new File(MonitroConfig.init().resinHome + java.io.File.separator + "app" + java.io.File.separator + "shell" + java.io.File.separator + "diskSpace.sh");
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(shell));
			bw.write("df -B 1m");
			bw.flush();
			bw.close();
		} catch (IOException e) {
		} finally {
			try {
				if (bw != null) bw.close();
			} catch (IOException e) {
			}
		}
	}

	// Overwrites the file at path with cont; IOExceptions are ignored.
	private void createShell(String path, String cont) {
		File shell = new File(path);
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(shell));
			bw.write(cont);
			bw.flush();
			bw.close();
		} catch (IOException e) {
		} finally {
			try {
				if (bw != null) bw.close();
			} catch (IOException e) {
			}
		}
	}

	public Map<String, Object> getLoadAvg() {
		return buildResult(1, "get load avg info success", entityLoadAvg);
	}

	private void writeFile(String filePath, String content, boolean isAppend) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			// The file is always opened in append mode and written as UTF-8; failures are logged
			// with the content and then swallowed.
			fos = new FileOutputStream(new File(filePath), true);
			osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(content);
			osw.flush();
		} catch (Exception e) {
			logger.error("write file : {} content : {} error ", filePath, content);
			logger.error("write file error :", e);
		} finally {
			try {
				if (osw != null) osw.close();
				if (fos != null) fos.close();
			} catch (Exception e) {

			}
		}
	}

	private Map<String, Object> buildResult(int status, String msg, Object data) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The map holds three keys; "status" is stored as 1.
		result.put("status", 1);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}

	// The holder creates the instance on the first call; JVM class initialization makes that
	// happen once even with concurrent callers.
	public static ActionServer getInstance() {
		return ActionServerHolder.instance;
	}

	private static class ActionServerHolder {
		private static ActionServer instance = new ActionServer();
	}

	// Static, so it is set when ActionServer initializes, before the holder class can build the
	// instance and run the constructor that uses it.
	private static Logger logger = LogManager.getLogger(ActionServer.class.getName());
	private HelperRobot helperRobot = HelperRobot.getInstance();
	private UtilShell utilShell = UtilShell.getInstance();

	public Map<String, Object> getTime() {
		// The data value is epoch milliseconds, while the entity timestamps elsewhere are in
		// seconds.
		return buildResult(1, "get server time", System.currentTimeMillis());
	}

}
