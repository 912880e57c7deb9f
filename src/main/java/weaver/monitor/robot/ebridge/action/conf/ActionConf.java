/*
 * Adds a -javaagent option to bin/catalina.sh under the bridge's root directory and reports
 * whether the option is already there. findJavaOpts scans the script for JAVA_OPTS= lines, and
 * both public methods use it: one as the status check, the other to find the line to edit.
 * modifyTomcatConf backs up the script, rewrites that one line and then chmods the file. Every
 * result is wrapped by buildResult as a status, a message and data.
 */
package weaver.monitor.robot.ebridge.action.conf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.ebridge.entity.EntityEBridge;

/**
 * 便携桥（Tomcat）加载代理：在 &lt;rootDir&gt;/bin/catalina.sh 的 JAVA_OPTS 中加入 -javaagent
 */
public class ActionConf extends ActionBase {

	/**
	 * data 为 catalina.sh 的 JAVA_OPTS 是否已含代理 jar
	 */
	public Map<String, Object> loadAgentStatus(EntityEBridge entityEBridge) {
		String rootDir = entityEBridge.getRootDir();
		File catalinafile = new File(rootDir + File.separator + "bin" + File.separator + "catalina.sh");
		if (UtilString.isEmpty(rootDir) || !catalinafile.exists()) {
			return buildResult(0, "catalina.sh is not exits", null);
		}
		try {
			// findJavaOpts returns -1 only when the jar name is found, so data is true when the
			// agent is configured, and false when it is absent or when no JAVA_OPTS= line exists.
			return buildResult(1, "get load agent status", findJavaOpts(catalinafile, JARNAME) < 0);
		} catch (Exception e) {
			logger.error("loadAgentStatus error : ", e);
			return buildResult(0, "read catalina.sh error", null);
		}
	}

	/**
	 * data 为 1 表示已写入或已存在，0 表示写入失败；重启便携桥后生效
	 */
	public Map<String, Object> loadAgent(EntityEBridge entityEBridge) {
		String rootDir = entityEBridge.getRootDir();
		if (UtilString.isEmpty(rootDir) || !new File(rootDir).exists()) {
			logger.info("LOADAGENT:load failed ebridgeRoot not exits");
			return buildResult(0, "load failed ebridgeRoot not exits ", null);
		}
		File catalinafile = new File(rootDir + File.separator + "bin" + File.separator + "catalina.sh");
		if (!catalinafile.exists()) {
			logger.info("LOADAGENT:catalina.sh is not exits");
			return buildResult(0, "catalina.sh is not exits", null);
		}
		// Only the existence of the permainagent directory under the robot's resin home is
		// checked; the jar file inside it is not checked.
		String jarpath = helperRobot.getRobotResinHome() + File.separator + "permainagent";
		if (!new File(jarpath).exists()) {
			logger.info("LOADAGENT:permainagent dir is not exits");
			return buildResult(0, "permainagent dir is not exits", null);
		}
		try {
			// When the jar name is already present, or no JAVA_OPTS= line exists, the script is
			// left unchanged and this still reports success.
			modifyTomcatConf(catalinafile, JARNAME, jarpath);
			logger.info("LOADAGENT:load success");
			return buildResult(1, "load success", 1);
		} catch (Exception e) {
			logger.error("load failed:", e);
			// A failure still carries status 1 and is signalled only by data 0.
			return buildResult(1, "load failed unknow error", 0);
		}
	}

	/**
	 * 最后一个 JAVA_OPTS= 行的行号（从 1 起）；任一 JAVA_OPTS= 行已含 jarName 时为 -1，没有该行为 0
	 */
	private int findJavaOpts(File file, String jarName) throws Exception {
		int matchLine = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String rawLine;
			int lineNo = 0;
			while ((rawLine = reader.readLine()) != null) {
				lineNo++;
				String trimmed = rawLine.trim();
				// Leading whitespace is ignored, but lines such as "export JAVA_OPTS=" or a
				// commented "#JAVA_OPTS=" do not match.
				if (trimmed.startsWith("JAVA_OPTS=")) {
					if (trimmed.contains(jarName))
						return -1;
					matchLine = lineNo;
				}
			}
		}
		return matchLine;
	}

	/**
	 * 原文件备份为 catalina.sh.PFBAK，最后一个 JAVA_OPTS="..." 的引号前加上 -javaagent:jarpath/jarName
	 */
	private void modifyTomcatConf(File file, String jarName, String jarpath) throws Exception {
		int matchLine = findJavaOpts(file, jarName);
		// Both 0 (no line) and -1 (already present) return here before any backup is made.
		if (matchLine <= 0) {
			return;
		}
		File backupConf = new File(file.getParent() + File.separator + "catalina.sh.PFBAK");
		// The copy is both the backup and the source read below, because opening the PrintWriter
		// truncates the original file.
		FileUtils.copyFile(file, backupConf);
		int linecount = 0;
		try (BufferedReader backupReader = new BufferedReader(new FileReader(backupConf));
				PrintWriter writer = new PrintWriter(file)) {
			String lineText;
			while ((lineText = backupReader.readLine()) != null) {
				linecount++;
				if (linecount == matchLine) {
					String tmp = lineText.trim();
					// Drops the last character of the trimmed line, which is expected to be the
					// closing quote, and appends the option and a new quote. For example,
					// JAVA_OPTS="-Xmx1g" becomes JAVA_OPTS="-Xmx1g
					// -javaagent:<jarpath>/permainfile-agent-1.0.jar". The rewritten line loses
					// its indentation.
					writer.println(tmp.substring(0, tmp.length() - 1).concat(" -javaagent:" + jarpath + File.separator + jarName + "\""));
				} else {
					// Every other line is copied as read, ending with the platform line separator
					// that println uses.
					writer.println(lineText);
				}
			}
		}
		// Runs after try-with-resources has closed the writer, so the mode change applies to the
		// finished file.
		UtilShell.getInstance().exeSh("chmod 777 " + file.getPath());
	}

	private HelperRobot helperRobot = HelperRobot.getInstance();

	private ActionConf() {}

	public static ActionConf getInstance() {
		return ActionConfHolder.instance;
	}

	/**
	 * The holder class creates the singleton on the first getInstance() call, and class
	 * initialisation makes that happen only once.
	 */
	private static class ActionConfHolder {
		private static ActionConf instance = new ActionConf();
	}

	private static Logger logger = LogManager.getLogger(ActionConf.class.getName());

	/**
	 * 代理 jar 名，同时用于判断是否已加载
	 */
	private final static String JARNAME = "permainfile-agent-1.0.jar";
}
