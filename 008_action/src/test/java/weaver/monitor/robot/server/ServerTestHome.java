package weaver.monitor.robot.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import weaver.monitor.robot.core.helper.HelperRobot;

/**
 * The robot home of the server tests: a temp HOME with robot.properties (unless resin.home is already
 * set in this JVM) and the server scripts of the checkout's app/shell.
 */
final class ServerTestHome {

	static final String[] SCRIPTS = { "maxCpuPid.sh", "ioinfo.sh", "netInfo.sh", "loginUsers.sh", "userPorts.sh", "userThreads.sh" };

	private static Path root;

	static synchronized Path root() throws IOException {
		if (root == null) {
			if (System.getProperty("resin.home") == null) {
				Path home = Files.createTempDirectory("robot-home");
				Files.createDirectories(home.resolve("app/conf"));
				Files.write(home.resolve("app/conf/robot.properties"), "weaver.monitor.robot.salt=0123456789abcdef\n".getBytes(StandardCharsets.UTF_8));
				System.setProperty("resin.home", home.toString());
			}
			root = Paths.get(HelperRobot.getInstance().getRobotRootPath());
			Path shell = Files.createDirectories(root.resolve("shell"));
			for (String script : SCRIPTS) {
				Files.copy(Paths.get("app/shell", script), shell.resolve(script), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return root;
	}

	private ServerTestHome() {
	}
}
