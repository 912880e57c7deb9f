/*
 * Adds a -javaagent entry for the agent jar to an ESearch Resin configuration, or reports whether
 * one is already there. Both public methods pick the file format from the config path, then rely
 * on findJvmArg. A result of -1 means the jar is already named, and a positive value is the line
 * to extend. loadAgent copies the jar, backs up the config, and rewrites it with only that one
 * line changed. A single instance is built lazily through a holder class.
 */
package weaver.monitor.robot.esearch.action.conf;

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
import weaver.monitor.robot.esearch.entity.EntityInfo;

/**
 * ESearch（Resin）加载代理：把代理 jar 复制到 resin 根目录，并在 JVM 参数中加入 -javaagent。
 * resin.properties 为 Resin 4（jvm_args 行），其余为 Resin 3（&lt;jvm-arg&gt; 行）
 */
public class ActionConf extends ActionBase {

	/**
	 * data 为 JVM 参数中是否已含代理 jar
	 */
	public Map<String, Object> loadAgentStatus(EntityInfo entityInfo) {
		String path = entityInfo.getOriResinConf();
		if (UtilString.isEmpty(path) || !new File(path).exists()) {
			return buildResult(0, "resinconfFile is not exits", null);
		}
		// Only the suffix decides the format: a .properties path counts as Resin 4, and any other
		// path, such as an XML file, as Resin 3.
		int resinV = path.endsWith(".properties") ? 4 : 3;
		try {
			// findJvmArg gives -1 only when the jar name is found, so data is true exactly then. A
			// result of 0 or a line number both give false.
			return buildResult(1, "get load agent status", findJvmArg(new File(path), JARNAME, resinV) < 0);
		} catch (Exception e) {
			logger.error("existResinConf error : ", e);
			// A read failure still reports status 1 with false, the same answer given when the
			// agent is absent.
			return buildResult(1, "get load agent status", false);
		}
	}

	/**
	 * data 为 1 表示已存在，0 表示本次写入；重启 ESearch 后生效
	 */
	public Map<String, Object> loadAgent(EntityInfo entityInfo) {
		String path = entityInfo.getOriResinConf();
		if (UtilString.isEmpty(path) || !new File(path).exists()) {
			logger.info("LOADAGENT:resinconfFile is not exits");
			return buildResult(0, "resinconfFile is not exits", null);
		}
		String jarpath = helperRobot.getRobotResinHome() + File.separator + "permainagent";
		if (!new File(jarpath).exists()) {
			logger.info("LOADAGENT:permainagent dir is not exits");
			return buildResult(0, "permainagent dir is not exits", null);
		}
		int resinV = path.endsWith(".properties") ? 4 : 3;
		// Any return other than the two marker strings, such as "unknow exception" or an exception
		// message, falls through to the failure reply.
		String result = modifyResinConf(new File(path), JARNAME, resinV, jarpath, entityInfo);
		if (CONF_ALREADY_EXISTS.equals(result)) {
			return buildResult(1, CONF_ALREADY_EXISTS, 1);
		} else if (SUCCESS.equals(result)) {
			return buildResult(1, SUCCESS, 0);
		}
		logger.info("LOADAGENT:load failed unknow error " + result);
		return buildResult(0, "load failed unknow error", null);
	}

	/**
	 * 最后一个 JVM 参数行的行号（从 1 起）；已含 jarName 时为 -1，没有该行为 0
	 */
	private int findJvmArg(File file, String jarName, int resinV) throws Exception {
		int matchLine = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String rawLine;
			int lineNo = 0;
			while ((rawLine = reader.readLine()) != null) {
				lineNo++;
				String trimmed = rawLine.trim();
				String args = null;
				if (resinV == 3 && trimmed.startsWith("<jvm-arg>") && trimmed.endsWith("</jvm-arg>")) {
					// "<jvm-arg>" has 9 characters and "</jvm-arg>" has 10, so
					// "<jvm-arg>-Xmx2g</jvm-arg>" yields "-Xmx2g".
					args = trimmed.substring(9, trimmed.length() - 10);
				} else if (resinV == 4 && trimmed.startsWith("jvm_args")) {
					// Drops the 8 characters of "jvm_args", so "jvm_args : -Xmx2g" leaves " :
					// -Xmx2g" to be searched.
					args = trimmed.substring(8);
				}
				if (args != null) {
					if (args.contains(jarName))
						return -1;
					matchLine = lineNo;
				}
			}
		}
		return matchLine;
	}

	/**
	 * 原配置备份为 .PFBAK；Resin 3 在最后一个 &lt;jvm-arg&gt; 后另起一行，Resin 4 追加在 jvm_args 行末
	 */
	private String modifyResinConf(File file, String jarName, int resinV, String jarpath, EntityInfo entityInfo) {
		try {
			// The jar is copied before the config is inspected, so it is copied even when the
			// result is CONF_ALREADY_EXISTS or a missing argument line.
			FileUtils.copyFile(new File(jarpath + File.separator + jarName), new File(entityInfo.getOriResinHome() + File.separator + jarName));
			int matchLine = findJvmArg(file, jarName, resinV);
			if (matchLine < 0) {
				return CONF_ALREADY_EXISTS;
			}
			if (matchLine == 0) {
				return "unknow exception";
			}
			String agent = "-javaagent:" + entityInfo.getOriResinHome() + jarName;
			File backupFile = new File(file.getPath() + ".PFBAK");
			// The backup, rewritten on every call, is the source that is read, because opening the
			// PrintWriter on the config truncates it.
			FileUtils.copyFile(file, backupFile);
			int linecount = 0;
			try (BufferedReader backupReader = new BufferedReader(new FileReader(backupFile));
					PrintWriter writer = new PrintWriter(file)) {
				String lineText;
				while ((lineText = backupReader.readLine()) != null) {
					linecount++;
					if (linecount != matchLine) {
						writer.println(lineText);
					} else if (resinV == 3) {
						// Resin 3 gets a new indented element on the line after the last
						// <jvm-arg>, while Resin 4 extends the line, e.g. "jvm_args : -Xmx2g
						// -javaagent:...".
						writer.println(lineText.concat("\n\t  <jvm-arg>" + agent + "</jvm-arg>"));
					} else {
						writer.println(lineText.concat(" " + agent));
					}
				}
			}
			UtilShell.getInstance().exeSh("chmod 777 " + file.getPath());
			return SUCCESS;
		} catch (Exception e) {
			logger.error("LOADAGENT:modifyResinConf error : ", e);
			// The exception message becomes the return value, which loadAgent treats as an unknown
			// failure.
			return e.getMessage();
		}
	}

	private HelperRobot helperRobot = HelperRobot.getInstance();

	private ActionConf() {}

	public static ActionConf getInstance() {
		return ActionConfHolder.instance;
	}

	private static class ActionConfHolder {
		private static ActionConf instance = new ActionConf();
	}

	private static Logger logger = LogManager.getLogger(ActionConf.class.getName());

	/**
	 * The copy, the search and the agent argument all use this one file name.
	 */
	private final static String JARNAME = "permainfile-agent-1.0.jar";

	/**
	 * loadAgent tells outcomes apart by equals on this string and on SUCCESS, so both must stay
	 * distinct from any exception message.
	 */
	private final static String CONF_ALREADY_EXISTS = "======================CONF ALREADY EXISTS=====================";

	private final static String SUCCESS = "===========================SUCCESS============================";
}
