/*
 * Turns alert-centre parameters into a query for the ecology monitor page's interceptMonitor
 * operation, decrypting each value with a configured salt. It then relays the page's reply through
 * the inherited HTTP and result helpers. The class is a lazily created singleton.
 */
package weaver.monitor.robot.ecology.action.sql;

import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.ecology.entity.EntityInfo;
import weaver.monitor.robot.em6.util.UtilProperties;

/**
 * 拦截监控：把告警中心的参数（除 plugin、action 外，逐个解密）交给 ecology 的监控页（monitorXOperation.jsp，
 * op=interceptMonitor），返回其应答
 */
public class ActionSql extends ActionBase {

	private static Logger logger = LogManager.getLogger(ActionSql.class.getName());

	/**
	 * Read once at class initialization and used as the key material for every parameter
	 * decryption.
	 */
	private static final String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");

	private static final String INTERCEPT_MONITOR_URL = "/join/monitorXOperation.jsp?dataType=obj&op=interceptMonitor";

	private ActionSql() {
	}

	public static ActionSql getInstance() {
		return ActionSqlHolder.instance;
	}

	/**
	 * The instance is built only when getInstance first loads this holder, and class
	 * initialization runs once.
	 */
	private static class ActionSqlHolder {
		private static ActionSql instance = new ActionSql();
	}

	public Map<String, Object> interceptMonitor(EntityInfo entityInfo, JSONObject jsonObject) {
		StringBuilder url = new StringBuilder().append(entityInfo.getEcologyUrl()).append(INTERCEPT_MONITOR_URL);
		// Keys follow the JSON object's own iteration order, and a single failed decryption
		// abandons the whole request with a code-0 result.
		for (Object key : jsonObject.keySet()) {
			if ("plugin".equals(key) || "action".equals(key)) {
				continue;
			}
			try {
				url.append("&").append(key).append("=").append(AESCoder.decrypt(jsonObject.getString((String) key), salt));
			} catch (Exception e) {
				logger.error("AESCoder.decrypt interceptMonitor params error ", e);
				return buildResult(0, "decrypt interceptMonitor params error", null);
			}
		}
		String resp = doMonitorXOperationHttp(entityInfo, url.toString());
		// An empty reply counts as failure; otherwise the trimmed reply becomes the data of a
		// code-1 result.
		if (UtilString.isEmpty(resp)) {
			return buildResult(0, "interceptMonitor error", null);
		}
		return buildResult(1, "interceptMonitor success", resp.trim());
	}
}
