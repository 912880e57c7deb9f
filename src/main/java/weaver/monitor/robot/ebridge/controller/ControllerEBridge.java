/*
 * Dispatches encrypted ebridge commands to the ActionEBridge singleton. execute decrypts the
 * action with the configured salt, compares it case-insensitively against a fixed set of names,
 * and decrypts each argument the same way before calling. A decrypt failure, an empty action or an
 * unknown command yields a map with status 0 from buildResult. For most commands the map returned
 * is ActionEBridge's own; jstack and jstat get a status 1 map built here.
 */
package weaver.monitor.robot.ebridge.controller;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ebridge.action.ActionEBridge;
import weaver.monitor.robot.em6.util.UtilProperties;

/**
 * Robot 接收告警中心的便携桥（ebridge）命令，交给 ActionEBridge 执行；该类实现 PluginController 接口。
 * 命令名为 ActionEBridge 的方法名（不区分大小写），CONN 同 getConcurrentInfo
 */
public class ControllerEBridge implements PluginController {

	/**
	 * Read once when the class loads and shared by every decrypt call.
	 */
	private static final String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
	private static Logger logger = LogManager.getLogger(ControllerEBridge.class.getName());

	@Override
	public Map<String, Object> execute(Object object) {
		JSONObject jsonObject = (JSONObject) object;
		// json-lib getString throws if the key is absent, and this call is outside any try, so the
		// exception leaves execute instead of producing status 0.
		String action = jsonObject.getString("action");
		// Logs the value before decryption.
		logger.info("EBridge-APi:" + action);

		try {
			action = AESCoder.decrypt(action, salt);
		} catch (Exception e) {
			logger.error("AESCoder.decrypt action error ", e);
			return this.buildResult(0, "AESCoder.decrypt action error", null);
		}

		// Checked after decryption, so an action that decrypts to an empty string is rejected
		// here.
		if (UtilString.isEmpty(action)) {
			return this.buildResult(0, "Please set the action parameter", null);
		}
		ActionEBridge actionEBridge = ActionEBridge.getInstance();

		if ("start".equalsIgnoreCase(action)) {
			return actionEBridge.start();
		} else if ("stop".equalsIgnoreCase(action)) {
			return actionEBridge.stop();
		} else if ("info".equalsIgnoreCase(action)) {
			return actionEBridge.info();
		} else if ("loadAgent".equalsIgnoreCase(action)) {
			return actionEBridge.loadAgent();
		} else if ("loadAgentStatus".equalsIgnoreCase(action)) {
			return actionEBridge.loadAgentStatus();
		} else if ("getConcurrentInfo".equalsIgnoreCase(action) || "CONN".equalsIgnoreCase(action)) {
			return actionEBridge.getConcurrentInfo();
		} else if ("collect".equalsIgnoreCase(action)) {
			// The whole request object is passed on; no argument is decrypted for this command.
			return actionEBridge.collect(jsonObject);
		} else if ("collectLoad".equalsIgnoreCase(action)) {
			// Read outside the try, so a missing fileName escapes execute as an exception.
			String fileName = jsonObject.getString("fileName");
			try {
				fileName = AESCoder.decrypt(fileName, salt);
				// An exception thrown by collectLoad itself also lands in this catch and is
				// reported as a decrypt error.
				return actionEBridge.collectLoad(fileName);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt COLLECTLOAD params error ", e);
				return this.buildResult(0, "decrypt COLLECTLOAD params error", null);
			}
		} else if ("dump".equalsIgnoreCase(action)) {
			return actionEBridge.dump();
		} else if ("dumpload".equalsIgnoreCase(action)) {
			String fileName = jsonObject.getString("fileName");
			try {
				fileName = AESCoder.decrypt(fileName, salt);
				return actionEBridge.dumpload(fileName);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt DUMPLOAD params error ", e);
				return this.buildResult(0, "decrypt DUMPLOAD params error", null);
			}
		} else if ("logs".equalsIgnoreCase(action)) {
			String desc = jsonObject.getString("desc");
			String start = jsonObject.getString("start");
			String end = jsonObject.getString("end");
			try {
				desc = AESCoder.decrypt(desc, salt);
				start = AESCoder.decrypt(start, salt);
				end = AESCoder.decrypt(end, salt);
				// Any one of the three failing to decrypt aborts the command; start and end go
				// through UtilString.toInt before the call.
				return actionEBridge.logs(desc, UtilString.toInt(start), UtilString.toInt(end));
			} catch (Exception e) {
				logger.error("AESCoder.decrypt LOGS params error ", e);
				return this.buildResult(0, "decrypt LOGS params error", null);
			}
		} else if ("logsdelete".equalsIgnoreCase(action)) {
			String logName = jsonObject.getString("logName");
			try {
				logName = AESCoder.decrypt(logName, salt);
				return actionEBridge.logsdelete(logName);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt LOGSDELETE params error ", e);
				return this.buildResult(0, "decrypt LOGSDELETE params error", null);
			}
		} else if ("jstack".equalsIgnoreCase(action)) {
			// The return value, if any, is not used; status 1 is reported whenever the call does
			// not throw.
			actionEBridge.jstack();
			return this.buildResult(1, "jstack ebridge done", null);
		} else if ("jstat".equalsIgnoreCase(action)) {
			actionEBridge.jstat();
			return this.buildResult(1, "jstat ebridge done", null);
		} else if ("mem".equalsIgnoreCase(action)) {
			return actionEBridge.mem();
		}

		// 返回未支持该命令
		return this.buildResult(0, "The Action : " + action + " is not supported", null);
	}

	/**
	 * 封装统一的输出结果格式
	 */
	private Map<String, Object> buildResult(int status, String msg, Object data) {
		// Every result carries the same three keys; data may be null.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", status);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}

}
