/*
 * Collects memory data from the em6 server process through JDK tools. dump clears older dumps,
 * runs jmap with a 30-minute limit, zips the heap file and deletes the original. jstat runs jstat
 * -gcutil, copies the 11 figures into the entityMem field that mem() returns, and appends the raw
 * row to a per-day file that ActionLog.collect later bundles. Any jstat failure swaps in an empty
 * EntityMem, so mem() never returns stale figures after a failed run.
 */
package weaver.monitor.robot.em6.action.mem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.em6.entity.EntityEMP;
import weaver.monitor.robot.em6.util.UtilDate;
import weaver.monitor.robot.em7.entity.EntityMem;

/**
 * em6监测机器人-mem监测
 * <p>em7's ActionMem for the em6 Resin: its pid, and the monitor-robot-em6 folders.</p>
 */
public class ActionMem extends ActionBase {

	/**
	 * em6内存dump,将dump结果压缩保存，重命名输出 (collect/monitor-robot-em6/dump/java_pid<pid>_MMddHHmm.hprof.zip)
	 */
	public Map<String, Object> dump(EntityEMP entityEMP) {
		try {
			String dir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em6/dump/";
			File dumpPath = new File(dir);
			if (!dumpPath.isDirectory()) {
				dumpPath.mkdirs();
			}
			// only the newest dump stays on disk
			for (File oldDump : dumpPath.listFiles()) {
				if (oldDump.getName().endsWith("zip") || oldDump.getName().endsWith(".hprof")) {
					logger.info("<delete file>: " + oldDump.getAbsolutePath());
					oldDump.delete();
				}
			}
			int pid = entityEMP.getPid();
			if (pid == 0) {
				return buildResult(0, "dump failed : pid == 0", null);
			}
			// For pid 1234 the name is java_pid1234_ followed by MMddHHmm, so two dumps within the
			// same minute share a name.
			File file = new File(dir, "java_pid" + pid + "_" + new SimpleDateFormat("MMddHHmm").format(new Date()) + ".hprof");
			long startTime = System.currentTimeMillis();
			logger.info("start dump file");
			List<String> cmds = new ArrayList<String>();
			cmds.add(helperRobot.getRobotJDKPath() + "/bin/jmap");
			cmds.add("-dump:format=b,file=" + file.getAbsolutePath());
			cmds.add(pid + "");
			// 执行dump,超时时间为30分钟
			String dumpName = UtilShell.getInstance().doLinuxShell(cmds, new File(entityEMP.getRootDir()), "", 1000L * 60 * 30, "dump em6");
			logger.info("end dump file {} spend {} s ", dumpName, (System.currentTimeMillis() - startTime) / 1000);
			// Success is judged by the heap file being on disk, not by what jmap printed.
			if (file.exists()) {
				File dumpFileZip = new File(file.getPath() + ".zip");
				try {
					UtilZip.toZip(file, dumpFileZip);
					// The reply gives the zip's name with its size in brackets, and the
					// uncompressed heap file is then deleted.
					dumpName = dumpFileZip.getName() + "(" + UtilFile.calculateSize(dumpFileZip.length()) + ")";
					FileUtils.forceDelete(file);
				} catch (Exception e) {
					logger.error("zip em6 dump error", e);
					return buildResult(0, "zip em6 dump error", e.getMessage());
				}
				logger.info("dump em6 success file name is {} ", dumpName);
				return buildResult(1, "dump em6 success", dumpName);
			} else {
				return buildResult(0, "dump em6 failed", null);
			}
		} catch (Exception e) {
			logger.error("dump em6 error", e);
			return buildResult(0, "dump em6 error", e.getMessage());
		}
	}

	/**
	 * mem() returns what jstat last left here; each failure swaps in a fresh empty EntityMem.
	 */
	private volatile EntityMem entityMem = new EntityMem();

	/**
	 * em6内存监测（jstat -gcutil pid 结果解析）
	 */
	public Map<String, Object> mem() {
		return buildResult(1, "mem em6 success", entityMem);
	}

	/**
	 * jstat监测: runs jstat -gcutil on the em6 pid, keeps the figures of the JDK 8 row (11 columns) and appends the
	 * row to collect/monitor-robot-em6/mem/memory<yyyy-MM-dd>.log.
	 */
	public void jstat(EntityEMP entityEMP) {
		int pid = entityEMP.getPid();
		if (pid == 0) {
			logger.info("jstat failed : pid == 0");
			entityMem = new EntityMem();
			return;
		}
		long currentTime = System.currentTimeMillis();
		String jstatFileDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em6/mem";
		UtilFile.createDirs(jstatFileDir);

		List<String> cmds = new ArrayList<String>();
		cmds.add(helperRobot.getRobotJDKPath() + "/bin/jstat");
		cmds.add("-gcutil");
		cmds.add(pid + "");
		// The output comes back with its lines joined by the #monitor# marker, which the split
		// below relies on. The call is limited to 3000 ms.
		String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 3000L, "jstat -gcutil " + pid);
		if (UtilString.isEmpty(result)) {
			logger.info("jstat failed : UtilShell result == null");
			entityMem = new EntityMem();
			return;
		}
		// a header row and a value row: S0 S1 E O M CCS YGC YGCT FGC FGCT GCT
		String[] lines = result.split("#monitor#");
		// Exactly two parts, a header and a value row, are accepted. Any other shape, or a value
		// row without 11 columns, resets entityMem.
		String[] tmps = lines.length == 2 ? lines[1].trim().split("\\s+") : new String[0];
		if (tmps.length != 11) {
			logger.info("jstat failed : not one row of 11 columns : {}", result);
			entityMem = new EntityMem();
			return;
		}
		// The time is stored in seconds, and the figures are written into the current object.
		entityMem.setCurrentTime(System.currentTimeMillis() / 1000);
		entityMem.setS0(UtilString.toDouble(tmps[0]));
		entityMem.setS1(UtilString.toDouble(tmps[1]));
		entityMem.setE(UtilString.toDouble(tmps[2]));
		entityMem.setO(UtilString.toDouble(tmps[3]));
		entityMem.setM(UtilString.toDouble(tmps[4]));
		entityMem.setCCS(UtilString.toDouble(tmps[5]));
		entityMem.setYGC(UtilString.toInt(tmps[6]));
		entityMem.setYGCT(UtilString.toDouble(tmps[7]));
		entityMem.setFGC(UtilString.toInt(tmps[8]));
		entityMem.setFGCT(UtilString.toDouble(tmps[9]));
		entityMem.setGCT(UtilString.toDouble(tmps[10]));

		// 将数据写入文件，以天为单位
		String jstatFile = jstatFileDir + "/memory" + UtilDate.formateDate(currentTime, "yyyy-MM-dd") + ".log";
		BufferedWriter bw = null;
		try {
			// true appends, so each day's file collects every row taken that day.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(jstatFile), true)));
			// A row is the local timestamp, a tab, and the untrimmed value row, ended by "\r"
			// only.
			bw.write(UtilDate.formateDate(currentTime, "yyyy-MM-dd HH:mm:ss") + "\t" + lines[1] + "\r");
		} catch (Exception e) {
			logger.error("write jstat result error :", e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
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
