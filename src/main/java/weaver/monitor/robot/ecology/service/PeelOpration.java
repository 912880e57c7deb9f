/*
 * Runs the script at the given path with one IP argument through the platform shell. It returns
 * the script's output, or null when the path is not a regular file.
 */
package weaver.monitor.robot.ecology.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilShell;

/**
 * 剥离：运行告警中心指定的剥离脚本（参数为要剥离的 ip），返回脚本的输出；脚本不存在返回 null
 */
public class PeelOpration {

	private static Logger logger = LogManager.getLogger(PeelOpration.class.getName());

	public static Object peel(String ip, String scriptPath) {
		File script = new File(scriptPath);
		if (!script.isFile()) {
			logger.error("peel script not exists : {}", scriptPath);
			return null;
		}
		List<String> cmds = new ArrayList<String>();
		// On Windows the script goes through cmd /c, and elsewhere through sh, so the script file
		// need not be executable.
		if (SystemUtils.IS_OS_WINDOWS) {
			cmds.add("cmd");
			cmds.add("/c");
		} else {
			cmds.add("sh");
		}
		cmds.add(script.getAbsolutePath());
		cmds.add(ip);
		// The script's own folder is the working directory, so relative paths inside the script
		// resolve there.
		String result = UtilShell.getInstance().doLinuxShell(cmds, script.getAbsoluteFile().getParentFile(), System.lineSeparator(), 1000 * 60, "peel " + ip);
		logger.info("peel {} by {} : {}", ip, scriptPath, result);
		return result;
	}
}
