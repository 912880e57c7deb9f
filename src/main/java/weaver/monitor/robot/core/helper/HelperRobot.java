/*
 * Derives the robot's directories from the resinHome value of MonitroConfig.init(): the home is
 * made absolute and normalized, and the app and JDK paths are built beneath it.
 */
package weaver.monitor.robot.core.helper;

import java.io.File;

import weaver.monitor.robot.em6.util.MonitroConfig;

/**
 * 机器人自身的路径：resin.home 为机器人主目录，其下 app 为机器人根目录
 */
public class HelperRobot {

	private static final HelperRobot instance = new HelperRobot();

	public static HelperRobot getInstance() {
		return instance;
	}

	/**
	 * 绝对路径（resin.home 可为相对路径，如 "."），脚本在其他工作目录下运行时也能找到
	 */
	public String getRobotResinHome() {
		return new File(MonitroConfig.init().resinHome).getAbsoluteFile().toPath().normalize().toString();
	}

	public String getRobotRootPath() {
		// For example, a resinHome of "." run from /opt/robot gives /opt/robot/app.
		return getRobotResinHome() + File.separator + "app";
	}

	/**
	 * 机器人主目录下的 JDK
	 */
	public String getRobotJDKPath() {
		return new File(getRobotResinHome(), "JDK").getAbsolutePath();
	}
}
