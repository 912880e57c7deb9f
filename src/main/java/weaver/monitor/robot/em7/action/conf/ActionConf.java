package weaver.monitor.robot.em7.action.conf;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.em7.entity.EntityEMP;

/**
 * em7监测机器人-探针配置
 * <p>Adds the robot's agent jar to the JAVA_OPTS line of the em7 Tomcat's bin/catalina.sh, the way the
 * ecology plugin does it for a Tomcat server, and tells whether it is there.</p>
 */
public class ActionConf extends ActionBase {

	/**
	 * Reports whether a JAVA_OPTS= line of catalina.sh already names the agent jar.
	 */
	public Map<String, Object> loadAgentStatus(EntityEMP entityEMP) {
		File catalina = getCatalinaSh(entityEMP);
		if (catalina == null || !catalina.exists()) {
			return buildResult(0, "catalina.sh is not exits", null);
		}
		try {
			return buildResult(1, "get load agent status", findJavaOpts(FileUtils.readLines(catalina, "UTF-8"), true) != -1);
		} catch (Exception e) {
			logger.error("loadAgentStatus error : ", e);
			return buildResult(0, "read catalina.sh error", null);
		}
	}

	/**
	 * Appends -javaagent:<robotResinHome>/permainagent/permainfile-agent-1.0.jar to the last JAVA_OPTS= line of
	 * catalina.sh (the old file kept as catalina.sh.PFBAK). As in the ecology Tomcat branch the status is 1 and the
	 * data tells the outcome: 1 configured (now or before), 0 failed.
	 */
	public Map<String, Object> loadAgent(EntityEMP entityEMP) {
		File catalina = getCatalinaSh(entityEMP);
		if (catalina == null || !catalina.exists()) {
			logger.info("LOADAGENT:catalina.sh is not exits");
			return buildResult(0, "catalina.sh is not exits", null);
		}
		String jarpath = helperRobot.getRobotResinHome() + File.separator + "permainagent";
		if (!new File(jarpath).exists()) {
			logger.info("LOADAGENT:permainagent dir is not exits");
			return buildResult(0, "permainagent dir is not exits", null);
		}
		try {
			List<String> lines = FileUtils.readLines(catalina, "UTF-8");
			if (findJavaOpts(lines, true) != -1) {
				return buildResult(1, "load success", 1);
			}
			int matchLine = findJavaOpts(lines, false);
			if (matchLine == -1) {
				return buildResult(1, "load failed JAVA_OPTS not found", 0);
			}
			String tmp = lines.get(matchLine).trim();
			String agent = "-javaagent:" + jarpath + File.separator + JARNAME;
			// JAVA_OPTS="-Xmx2g" becomes JAVA_OPTS="-Xmx2g -javaagent:...", an unquoted value gets the option appended
			lines.set(matchLine, tmp.endsWith("\"") ? tmp.substring(0, tmp.length() - 1) + " " + agent + "\"" : tmp + " " + agent);
			FileUtils.copyFile(catalina, new File(catalina.getParent(), "catalina.sh.PFBAK"));
			FileUtils.writeLines(catalina, "UTF-8", lines, "\n");
			logger.info("LOADAGENT:load success " + catalina);
			return buildResult(1, "load success", 1);
		} catch (Exception e) {
			logger.error("load failed:", e);
			return buildResult(1, "load failed unknow error", 0);
		}
	}

	/**
	 * Index of the last line starting with JAVA_OPTS= (with the jar name when withJar), or -1.
	 */
	private int findJavaOpts(List<String> lines, boolean withJar) {
		int matchLine = -1;
		for (int i = 0; i < lines.size(); i++) {
			String trimmed = lines.get(i).trim();
			if (trimmed.startsWith("JAVA_OPTS=") && (!withJar || trimmed.contains(JARNAME))) {
				matchLine = i;
			}
		}
		return matchLine;
	}

	/**
	 * <root>/appsvr/tomcat/bin/catalina.sh, or <root>/bin/catalina.sh when the root is an empdir Tomcat (as the
	 * server.xml lookup in ActionEMobile.setEMPinfo).
	 */
	private File getCatalinaSh(EntityEMP entityEMP) {
		String rootDir = entityEMP.getRootDir();
		if (UtilString.isEmpty(rootDir)) {
			return null;
		}
		String empdir = (String) UtilProperties.getInstance().get("empdir");
		if (empdir != null && rootDir.contains(empdir)) {
			return new File(rootDir + File.separator + "bin" + File.separator + "catalina.sh");
		}
		return new File(rootDir + File.separator + "appsvr" + File.separator + "tomcat" + File.separator + "bin" + File.separator + "catalina.sh");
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
	 * The agent jar in <robotResinHome>/permainagent, and the marker searched for in catalina.sh.
	 */
	private final static String JARNAME = "permainfile-agent-1.0.jar";
}
