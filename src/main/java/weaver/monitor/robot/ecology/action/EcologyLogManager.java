/*
 * Builds the ecology log and WEB-INF paths from the root directory in the static
 * ActionECology.entityInfo, read on every call, so results follow that field's current value.
 */
package weaver.monitor.robot.ecology.action;

import java.io.File;

/**
 * ecology 的日志与 WEB-INF 路径，取自最近一次扫描得到的 ecology 根目录；各路径以分隔符结尾，调用方直接拼接子目录或文件名
 */
public class EcologyLogManager {

	private static final EcologyLogManager instance = new EcologyLogManager();

	public static EcologyLogManager getInstance() {
		return instance;
	}

	/**
	 * ecology 日志目录：根目录/log/（其下 error、thread、integration、runtime_log 等）
	 */
	public String getEcologyLogPath() {
		// With root /opt/ecology on Unix this gives /opt/ecology/log/.
		return ActionECology.entityInfo.getEcologyRootDirectory() + File.separator + "log" + File.separator;
	}

	/**
	 * ecology 主日志（ecology 及按日归档的 ecology_yyyyMMdd.*）所在目录
	 */
	public String getOnlyEcologyLogPath() {
		// Gives the same directory as getEcologyLogPath.
		return getEcologyLogPath();
	}

	/**
	 * 根目录/WEB-INF/
	 */
	public String getEcologyWebInfPath() {
		return ActionECology.entityInfo.getEcologyRootDirectory() + File.separator + "WEB-INF" + File.separator;
	}
}
