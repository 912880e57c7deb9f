/*
 * Each public method names one operation of the ecology monitor page and appends its own query
 * parameters. All of them funnel into request, which sends the built URL through the inherited
 * HTTP helper and wraps the reply. The class is a singleton reached through getInstance.
 */
package weaver.monitor.robot.ecology.action.url;

import java.util.Map;

import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.ecology.entity.EntityInfo;

/**
 * URL 保护（定向告警）：开关与默认并发数、单个 URL 的并发数由 ecology 的监控页（monitorXOperation.jsp）保存与应答，
 * 这里发出签名请求并返回其应答
 */
public class ActionUrl extends ActionBase {

	private static final String MXO_URL = "/join/monitorXOperation.jsp?dataType=obj&op=";

	private ActionUrl() {
	}

	public static ActionUrl getInstance() {
		return ActionUrlHolder.instance;
	}

	private static class ActionUrlHolder {
		private static ActionUrl instance = new ActionUrl();
	}

	public Map<String, Object> saveURLProtectStatus(EntityInfo entityInfo, String status, String commonCount) {
		// Values are appended exactly as given, with no encoding, so they must already be valid
		// query-string text.
		return request(entityInfo, "saveURLProtectStatus", "&status=" + status + "&commonCount=" + commonCount);
	}

	public Map<String, Object> delURLProtect(EntityInfo entityInfo, String url) {
		return request(entityInfo, "delURLProtect", "&url=" + url);
	}

	public Map<String, Object> saveURLProtect(EntityInfo entityInfo, String url, String count) {
		return request(entityInfo, "saveURLProtect", "&url=" + url + "&count=" + count);
	}

	public Map<String, Object> getURlProtect(EntityInfo entityInfo) {
		return request(entityInfo, "getURlProtect", "");
	}

	public Map<String, Object> getURlProtectList(EntityInfo entityInfo) {
		return request(entityInfo, "getURlProtectList", "");
	}

	/**
	 * The op name is both the op query value and the message prefix, e.g. getURlProtect yields
	 * "getURlProtect success", or "getURlProtect error" with code 0 on an empty reply.
	 */
	private Map<String, Object> request(EntityInfo entityInfo, String op, String params) {
		String resp = doMonitorXOperationHttp(entityInfo, entityInfo.getEcologyUrl() + MXO_URL + op + params);
		if (UtilString.isEmpty(resp)) {
			return buildResult(0, op + " error", null);
		}
		return buildResult(1, op + " success", resp.trim());
	}
}
