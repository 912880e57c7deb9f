package weaver.monitor.robot.em6.action.conf;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.em6.entity.EntityEMP;

/**
 * em6监测机器人-探针配置
 * <p>Adds the robot's agent jar to the JVM arguments of the em6 Resin, the way the ecology plugin does it for a
 * Resin server: a &lt;jvm-arg&gt; line in conf/resin.conf (Resin 3), or the jvm_args line of
 * conf/resin.properties (Resin 4), the same file precedence as ActionEMobile.parseResinConf.</p>
 */
public class ActionConf extends ActionBase {

	/**
	 * Reports whether a JVM argument line of the Resin configuration already names the agent jar.
	 */
	public Map<String, Object> loadAgentStatus(EntityEMP entityEMP) {
		File conf = getResinConf(entityEMP);
		if (conf == null || !conf.exists()) {
			return buildResult(0, "resinconfFile is not exits", null);
		}
		try {
			return buildResult(1, "get load agent status", findJvmArgs(FileUtils.readLines(conf, "UTF-8"), isResin3(conf), true) != -1);
		} catch (Exception e) {
			logger.error("loadAgentStatus error : ", e);
			return buildResult(0, "read resinconfFile error", null);
		}
	}

	/**
	 * Copies <robotResinHome>/permainagent/permainfile-agent-1.0.jar into the em6 root and adds
	 * -javaagent:<root>/permainfile-agent-1.0.jar after the last JVM argument line (the old file kept as *.PFBAK).
	 * The data is 1 when the agent was already configured and 0 when it was just written, as in ecology.
	 */
	public Map<String, Object> loadAgent(EntityEMP entityEMP) {
		File conf = getResinConf(entityEMP);
		if (conf == null || !conf.exists()) {
			logger.info("LOADAGENT:resinconfFile is not exits");
			return buildResult(0, "resinconfFile is not exits", null);
		}
		String jarpath = helperRobot.getRobotResinHome() + File.separator + "permainagent";
		if (!new File(jarpath).exists()) {
			logger.info("LOADAGENT:permainagent dir is not exits");
			return buildResult(0, "permainagent dir is not exits", null);
		}
		boolean resin3 = isResin3(conf);
		try {
			List<String> lines = FileUtils.readLines(conf, "UTF-8");
			if (findJvmArgs(lines, resin3, true) != -1) {
				logger.info("LOADAGENT:CONF_ALREADY_EXISTS");
				return buildResult(1, "======================CONF ALREADY EXISTS=====================", 1);
			}
			int matchLine = findJvmArgs(lines, resin3, false);
			if (matchLine == -1) {
				logger.info("LOADAGENT:load failed jvm args not found");
				return buildResult(0, "load failed unknow error", null);
			}
			String agentJar = entityEMP.getRootDir() + File.separator + JARNAME;
			FileUtils.copyFile(new File(jarpath, JARNAME), new File(agentJar));
			String line = lines.get(matchLine);
			if (resin3) {
				// Resin 3 gets its own <jvm-arg> element after the last one
				lines.add(matchLine + 1, "\t  <jvm-arg>-javaagent:" + agentJar + "</jvm-arg>");
			} else {
				// Resin 4 keeps all arguments on the jvm_args line
				lines.set(matchLine, line + " -javaagent:" + agentJar);
			}
			FileUtils.copyFile(conf, new File(conf.getPath() + ".PFBAK"));
			FileUtils.writeLines(conf, "UTF-8", lines, "\n");
			logger.info("LOADAGENT:WRITE_SUCCESS " + conf);
			return buildResult(1, "===========================SUCCESS============================", 0);
		} catch (Exception e) {
			logger.error("LOADAGENT:modify resin conf error : ", e);
			return buildResult(0, "load failed unknow error", null);
		}
	}

	/**
	 * Index of the last JVM argument line (naming the jar when withJar), or -1: "<jvm-arg>...</jvm-arg>" for
	 * Resin 3, "jvm_args ..." for Resin 4.
	 */
	private int findJvmArgs(List<String> lines, boolean resin3, boolean withJar) {
		int matchLine = -1;
		for (int i = 0; i < lines.size(); i++) {
			String trimmed = lines.get(i).trim();
			String args = null;
			if (resin3 && trimmed.startsWith("<jvm-arg>") && trimmed.endsWith("</jvm-arg>")) {
				args = trimmed.substring(9, trimmed.length() - 10);
			} else if (!resin3 && trimmed.startsWith("jvm_args")) {
				args = trimmed.substring(8);
			}
			if (args != null && (!withJar || args.contains(JARNAME))) {
				matchLine = i;
			}
		}
		return matchLine;
	}

	private boolean isResin3(File conf) {
		return conf.getName().endsWith("resin.conf");
	}

	/**
	 * <root>/conf/resin.conf when it exists, else <root>/conf/resin.properties; null without a root.
	 */
	private File getResinConf(EntityEMP entityEMP) {
		String rootDir = entityEMP.getRootDir();
		if (UtilString.isEmpty(rootDir)) {
			return null;
		}
		File conf = new File(rootDir + File.separator + "conf" + File.separator + "resin.conf");
		if (!conf.exists()) {
			conf = new File(rootDir + File.separator + "conf" + File.separator + "resin.properties");
		}
		return conf;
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
	 * The agent jar in <robotResinHome>/permainagent, and the marker searched for in the Resin configuration.
	 */
	private final static String JARNAME = "permainfile-agent-1.0.jar";
}
