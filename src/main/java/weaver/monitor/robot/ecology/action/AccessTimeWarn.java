/*
 * Requests access-time warnings from the ecology monitor page through the inherited HTTP helper,
 * appending a fixed query to the instance's base URL.
 */
package weaver.monitor.robot.ecology.action;

import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.entity.EntityInfo;

/**
 * 访问耗时告警数据：由 ecology 的监控页（monitorXOperation.jsp，op=getAccessTimeWarn）按其访问记录统计，原样返回其应答
 */
public class AccessTimeWarn extends ActionBase {

	private static final String ACCESS_TIME_WARN_URL = "/join/monitorXOperation.jsp?dataType=obj&op=getAccessTimeWarn";

	public Object getAccessTimeWarn(EntityInfo entityInfo) {
		String resp = doMonitorXOperationHttp(entityInfo, entityInfo.getEcologyUrl() + ACCESS_TIME_WARN_URL);
		// An empty reply yields null, and any other reply is returned trimmed but not parsed.
		return UtilString.isEmpty(resp) ? null : resp.trim();
	}
}
