/*
 * Answers encrypted server-metric commands for this machine by decrypting the action with the salt
 * from the robot properties and calling the matching ActionServer method. A failed decrypt or an
 * empty action returns status 0 before ActionServer is reached. Every reply has status, msg and
 * data.
 */
package weaver.monitor.robot.server.controller;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.server.action.ActionServer;

/**
 * Robot 接收告警中心产生的 Cmd，返回本机的服务器指标（ActionServer），该类实现 PluginController 接口
 */
public class ControllerServer implements PluginController {

	/**
	 * Read once at class load and used for every decryption.
	 */
	private static final String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
	private static Logger logger = LogManager.getLogger(ControllerServer.class.getName());

	@Override
	public Map<String, Object> execute(Object object) {
		JSONObject jsonObject = (JSONObject) object;
		String action = jsonObject.getString("action");
		logger.info("Server-APi:" + action);

		try {
			// Only the action is decrypted, since none of the commands here takes further
			// parameters.
			action = AESCoder.decrypt(action, salt);
		} catch (Exception e) {
			logger.error("AESCoder.decrypt action error ", e);
			return this.buildResult(0, "AESCoder.decrypt action error", null);
		}

		if (UtilString.isEmpty(action)) {
			return this.buildResult(0, "Please set the action parameter", null);
		}
		ActionServer actionServer = ActionServer.getInstance();

		// Names must match exactly, case included, so getcpu falls through to the not-supported
		// reply, unlike the case-insensitive matching in ControllerESearch.
		if ("getCpu".equals(action)) {
			return actionServer.getCpu();
		} else if ("getMem".equals(action)) {
			return actionServer.getMem();
		} else if ("getIOInfo".equals(action)) {
			return actionServer.getIOInfo();
		} else if ("getLoginUsers".equals(action)) {
			return actionServer.getLoginUsers();
		} else if ("getUsePorts".equals(action)) {
			return actionServer.getUsePorts();
		} else if ("getThreads".equals(action)) {
			return actionServer.getThreads();
		} else if ("getNetInfo".equals(action)) {
			return actionServer.getNetInfo();
		} else if ("getLoadAvg".equals(action)) {
			return actionServer.getLoadAvg();
		} else if ("getDiskSpace".equals(action)) {
			return actionServer.getDiskSpace();
		} else if ("getTime".equals(action)) {
			return actionServer.getTime();
		}

		// 返回未支持该命令
		return this.buildResult(0, "The Action : " + action + " is not supported", null);
	}

	/**
	 * Builds the same status, msg and data map as ControllerESearch.buildResult; status 0 marks
	 * every failure here.
	 */
	private Map<String, Object> buildResult(int status, String msg, Object data) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", status);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}
}
