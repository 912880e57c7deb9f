/*
 * Decrypts the action named in each incoming request and dispatches it to the ActionEMobile
 * singleton, returning that method's result map unchanged. The action text and any parameters it
 * needs are decrypted with a salt read once from the robot properties. Any failure found here,
 * whether a decryption error, an empty action or an unknown name, is answered through buildResult
 * with status 0. jstack and jstat first run a fresh collection and then answer with the stored
 * result.
 */
package weaver.monitor.robot.em7.controller;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.em7.action.ActionEMobile;

/**
 * Robot 接收告警中心产生的 Cmd 执行命令（em7），该类实现 PluginController 接口
 * <p>The action is the name of a public method of ActionEMobile (case ignored; CONN is also taken for
 * getConcurrentInfo, as in ecology). jstack and jstat answer with what they collected (getConcurrentInfo / mem).</p>
 */
public class ControllerEM7 implements PluginController {

	/**
	 * Read once when the class loads, and used both for the action and for every parameter
	 * decrypted below.
	 */
	private static final String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
	private static Logger logger = LogManager.getLogger(ControllerEM7.class.getName());

	/**
	 * 接收 Cmd 命令 执行EM7脚本的方法在 ActionEMobile 里
	 */
	@Override
	public Map<String, Object> execute(Object object) {
		// The cast and the action lookup sit outside any try, so anything they throw goes straight
		// to the caller.
		JSONObject jsonObject = (JSONObject) object;
		// 获取命令 START等
		String action = jsonObject.getString("action");
		// Logged before decryption, so the log line holds the encrypted text.
		logger.info("EM7-APi:" + action);

		try {
			// A decryption failure is answered before any dispatch, and an action that decrypts to
			// an empty string is rejected just after.
			action = AESCoder.decrypt(action, salt);
		} catch (Exception e) {
			logger.error("AESCoder.decrypt action error ", e);
			return this.buildResult(0, "AESCoder.decrypt action error", null);
		}

		if (UtilString.isEmpty(action)) {
			return this.buildResult(0, "Please set the action parameter", null);
		}
		// 获取 执行命令 的类对象
		ActionEMobile actionEMobile = ActionEMobile.getInstance();

		// Each comparison ignores case, so START and start reach the same method, and the first
		// branch that matches returns.
		if ("info".equalsIgnoreCase(action)) {
			return actionEMobile.info();
		} else if ("start".equalsIgnoreCase(action)) {
			return actionEMobile.start();
		} else if ("stop".equalsIgnoreCase(action)) {
			return actionEMobile.stop();
		} else if ("loadAgent".equalsIgnoreCase(action)) {
			return actionEMobile.loadAgent();
		} else if ("loadAgentStatus".equalsIgnoreCase(action)) {
			return actionEMobile.loadAgentStatus();
		} else if ("dump".equalsIgnoreCase(action)) {
			return actionEMobile.dump();
		} else if ("dumpload".equalsIgnoreCase(action)) {
			String fileName = jsonObject.getString("fileName");
			// The parameter is read outside the try, so only a decryption failure gets the
			// DUMPLOAD error reply.
			try {
				fileName = AESCoder.decrypt(fileName, salt);
				return actionEMobile.dumpload(fileName);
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
				// start and end arrive as encrypted text and are turned into ints only after
				// decryption.
				return actionEMobile.logs(desc, UtilString.toInt(start), UtilString.toInt(end));
			} catch (Exception e) {
				logger.error("AESCoder.decrypt LOGS params error ", e);
				return this.buildResult(0, "decrypt LOGS params error", null);
			}
		} else if ("logsdelete".equalsIgnoreCase(action)) {
			String logName = jsonObject.getString("logName");
			try {
				logName = AESCoder.decrypt(logName, salt);
				return actionEMobile.logsdelete(logName);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt LOGSDELETE params error ", e);
				return this.buildResult(0, "decrypt LOGSDELETE params error", null);
			}
		} else if ("jstack".equalsIgnoreCase(action)) {
			// Collects first, so the reply is the reading just taken rather than the one from the
			// last scheduled run.
			actionEMobile.jstack();
			return actionEMobile.getConcurrentInfo();
		} else if ("jstat".equalsIgnoreCase(action)) {
			actionEMobile.jstat();
			return actionEMobile.mem();
		} else if ("getConcurrentInfo".equalsIgnoreCase(action) || "CONN".equalsIgnoreCase(action)) {
			return actionEMobile.getConcurrentInfo();
		} else if ("mem".equalsIgnoreCase(action)) {
			return actionEMobile.mem();
		} else if ("collect".equalsIgnoreCase(action)) {
			// collect gets the request object as received, with nothing decrypted here.
			return actionEMobile.collect(jsonObject);
		} else if ("collectLoad".equalsIgnoreCase(action)) {
			String fileName = jsonObject.getString("fileName");
			try {
				fileName = AESCoder.decrypt(fileName, salt);
				return actionEMobile.collectLoad(fileName);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt COLLECTLOAD params error ", e);
				return this.buildResult(0, "decrypt COLLECTLOAD params error", null);
			}
		}

		// 返回未支持该命令
		return this.buildResult(0, "The Action : " + action + " is not supported", null);
	}

	/**
	 * 封装统一的输出结果格式
	 *
	 * @param status 状态 0为脚本执行失败，非0为脚本执行成功
	 * @param msg    执行异常信息
	 * @param data   执行结果信息
	 * @return 结果Map
	 */
	private Map<String, Object> buildResult(int status, String msg, Object data) {
		// Every reply built here has the same three keys, and data stays null on each failure path
		// in this class.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", status);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}

}
