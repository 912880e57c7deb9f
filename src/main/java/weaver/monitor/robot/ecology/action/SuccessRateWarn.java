/*
 * Requests success-rate warnings from the ecology monitor page through the inherited HTTP helper,
 * appending a fixed query to the instance's base URL.
 */
package weaver.monitor.robot.ecology.action;

import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.entity.EntityInfo;

/**
 * 访问成功率告警数据：由 ecology 的监控页（monitorXOperation.jsp，op=getSuccessRateWarn）按其访问记录统计，原样返回其应答
 */
public class SuccessRateWarn extends ActionBase {

	private static final String SUCCESS_RATE_WARN_URL = "/join/monitorXOperation.jsp?dataType=obj&op=getSuccessRateWarn";

	public Object getSuccessRateWarn(EntityInfo entityInfo) {
		String resp = doMonitorXOperationHttp(entityInfo, entityInfo.getEcologyUrl() + SUCCESS_RATE_WARN_URL);
		// An empty reply yields null, and any other reply is returned trimmed but not parsed.
		return UtilString.isEmpty(resp) ? null : resp.trim();
	}
}
