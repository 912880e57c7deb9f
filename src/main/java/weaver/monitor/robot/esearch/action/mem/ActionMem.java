/*
 * Takes heap dumps and GC samples of the ESearch service process with the robot's own JDK tools.
 * dump runs jmap into the dump directory, keeps only the newest result and zips it. jstat runs
 * jstat -gcutil once per call and publishes the parsed figures through a volatile field that mem
 * returns. It also appends the raw line to a daily file that ActionLog.collect packs as the mem
 * type. Both treat a missing or non-positive pid as no process, and the class is a lazily created
 * singleton.
 */
package weaver.monitor.robot.esearch.action.mem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.ebridge.entity.EntityMem;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.em6.util.UtilDate;
import weaver.monitor.robot.esearch.entity.EntityPid;

/**
 * ESearch 内存：jmap 堆转储（app/collect/monitor-robot-esearch/dump）与 jstat -gcutil 监测（mem）
 */
public class ActionMem extends ActionBase {

	/**
	 * 转储为 java_pid&lt;pid&gt;_MMddHHmm.hprof，压缩后删除 hprof；data 为 "zip 名(大小)"
	 */
	public Map<String, Object> dump(EntityPid entityPid) {
		try {
			String dir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-esearch/dump/";
			File dumpPath = new File(dir);
			if (!dumpPath.isDirectory()) {
				dumpPath.mkdirs();
			}
			// only the newest dump stays on disk
			for (File oldDump : dumpPath.listFiles()) {
				if (oldDump.getName().endsWith("zip") || oldDump.getName().endsWith(".hprof")) {
					oldDump.delete();
				}
			}
			// The pid check comes after the old dumps are cleared, so even a call that fails for
			// pid 0 empties the directory of zip and hprof files.
			int pid = entityPid == null ? 0 : entityPid.getPid();
			if (pid <= 0) {
				return buildResult(0, "dump failed : pid == 0", null);
			}
			// For pid 1234 the dump is java_pid1234_MMddHHmm.hprof and its archive
			// java_pid1234_MMddHHmm.hprof.zip, the zip name keeping the .hprof part.
			File file = new File(dir, "java_pid" + pid + "_" + new SimpleDateFormat("MMddHHmm").format(new Date()) + ".hprof");
			long startTime = System.currentTimeMillis();
			List<String> cmds = new ArrayList<String>();
			cmds.add(helperRobot.getRobotJDKPath() + "/bin/jmap");
			cmds.add("-dump:format=b,file=" + file.getAbsolutePath());
			cmds.add(pid + "");
			//执行dump,超时时间为30分钟
			String out = UtilShell.getInstance().doLinuxShell(cmds, null, "", 1000L * 60 * 30, "dump esearch");
			logger.info("end dump file {} spend {} s ", out, (System.currentTimeMillis() - startTime) / 1000);
			// Success is judged by the file jmap should have written, not by the command output,
			// which is only logged.
			if (!file.exists()) {
				return buildResult(0, "dump esearch failed", null);
			}
			File dumpFileZip = new File(file.getPath() + ".zip");
			try {
				UtilZip.toZip(file, dumpFileZip);
				// If zipping or the delete throws, the method reports failure with the exception
				// message, and whatever was written stays until the next dump clears the
				// directory.
				FileUtils.forceDelete(file);
			} catch (Exception e) {
				logger.error("zip esearch dump error", e);
				return buildResult(0, "zip esearch dump error", e.getMessage());
			}
			// data reads like name(size), with the size text from UtilFile.calculateSize.
			String dumpName = dumpFileZip.getName() + "(" + UtilFile.calculateSize(dumpFileZip.length()) + ")";
			logger.info("dump esearch success file name is {} ", dumpName);
			return buildResult(1, "dump esearch success", dumpName);
		} catch (Exception e) {
			logger.error("dump esearch error", e);
			return buildResult(0, "dump esearch error", e.getMessage());
		}
	}

	/**
	 * mem() 返回 jstat 最近一次的结果；失败时换为空的 EntityMem
	 */
	private volatile EntityMem entityMem = new EntityMem();

	public Map<String, Object> mem() {
		return buildResult(1, "mem esearch success", entityMem);
	}

	/**
	 * jstat -gcutil 服务进程，JDK 8 的 11 列：S0 S1 E O M CCS YGC YGCT FGC FGCT GCT；
	 * 每次追加一行到 mem/memory&lt;yyyy-MM-dd&gt;.log
	 */
	public void jstat(EntityPid entityPid) {
		int pid = entityPid == null ? 0 : entityPid.getPid();
		if (pid <= 0) {
			logger.info("jstat failed : pid == 0");
			entityMem = new EntityMem();
			return;
		}
		long currentTime = System.currentTimeMillis();
		String jstatFileDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-esearch/mem";
		UtilFile.createDirs(jstatFileDir);
		List<String> cmds = new ArrayList<String>();
		cmds.add(helperRobot.getRobotJDKPath() + "/bin/jstat");
		cmds.add("-gcutil");
		cmds.add(pid + "");
		String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 3000L, "jstat -gcutil " + pid);
		// Output lines come back joined by the #monitor# marker passed to doLinuxShell, within a
		// 3000 ms limit; an empty result gives no lines.
		String[] lines = UtilString.isEmpty(result) ? new String[0] : result.split("#monitor#");
		// a header line and one value line
		String[] tmps = lines.length == 2 ? lines[1].trim().split("\\s+") : new String[0];
		// Any shape other than exactly two lines, or a value count other than 11, resets the
		// published sample to an empty EntityMem.
		if (tmps.length != 11) {
			logger.info("jstat failed : " + result);
			entityMem = new EntityMem();
			return;
		}
		EntityMem mem = new EntityMem();
		// Time is kept in seconds, and the M and CCS columns at indexes 4 and 5 are not stored.
		mem.setCurrentTime(currentTime / 1000);
		mem.setS0(UtilString.toDouble(tmps[0]));
		mem.setS1(UtilString.toDouble(tmps[1]));
		mem.setE(UtilString.toDouble(tmps[2]));
		mem.setO(UtilString.toDouble(tmps[3]));
		mem.setYGC(UtilString.toInt(tmps[6]));
		mem.setYGCT(UtilString.toDouble(tmps[7]));
		mem.setFGC(UtilString.toInt(tmps[8]));
		mem.setFGCT(UtilString.toDouble(tmps[9]));
		mem.setGCT(UtilString.toDouble(tmps[10]));
		entityMem = mem;
		// The file name matches the memory log that collect looks for. A write failure is only
		// logged and does not undo the sample already published above.
		String jstatFile = jstatFileDir + "/memory" + UtilDate.formateDate(currentTime, "yyyy-MM-dd") + ".log";
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jstatFile, true)))) {
			bw.write(UtilDate.formateDate(currentTime, "yyyy-MM-dd HH:mm:ss") + "\t" + lines[1] + "\r");
		} catch (Exception e) {
			logger.error("write jstat result error :", e);
		}
	}

	private HelperRobot helperRobot = HelperRobot.getInstance();

	private ActionMem() {}

	public static ActionMem getInstance() {
		return ActionMemHolder.instance;
	}

	private static class ActionMemHolder {
		private static ActionMem instance = new ActionMem();
	}

	private static Logger logger = LogManager.getLogger(ActionMem.class.getName());
}
