package weaver.monitor.robot.core.plugin;

import java.util.Map;

/**
 * 插件的命令入口：参数为告警中心发来的 JSONObject（action 及各参数已 AES 加密）
 */
public interface PluginController {
	Map<String, Object> execute(Object object);
}
