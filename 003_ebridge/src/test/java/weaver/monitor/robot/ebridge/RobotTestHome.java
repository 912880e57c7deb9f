package weaver.monitor.robot.ebridge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;

import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;

/**
 * The robot home of the ebridge and esearch tests (one per test JVM): a temp HOME with robot.properties,
 * the JDK 8 tools stand-in (stubs/jdk8) as HOME/JDK, app/shell/ps_ef_grep_esearch.sh and a blank agent jar
 * in HOME/permainagent; commands go through ContextRobot as the start hands them over.
 */
public final class RobotTestHome {

	public static final String SALT = "0123456789abcdef";

	/**
	 * The robot root (HOME/app), with the plugins registered.
	 */
	public static synchronized Path root() throws IOException {
		if (System.getProperty("resin.home") == null) {
			Path home = tempDir("robot-home");
			Files.createDirectories(home.resolve("app/conf"));
			Files.write(home.resolve("app/conf/robot.properties"), ("weaver.monitor.robot.salt=" + SALT + "\n").getBytes(StandardCharsets.UTF_8));
			Files.createSymbolicLink(home.resolve("JDK"), Paths.get("stubs/jdk8").toAbsolutePath());
			Files.createDirectories(home.resolve("permainagent"));
			Files.createFile(home.resolve("permainagent/permainfile-agent-1.0.jar"));
			Files.createDirectories(home.resolve("app/shell"));
			Files.copy(Paths.get("app/shell/ps_ef_grep_esearch.sh"), home.resolve("app/shell/ps_ef_grep_esearch.sh"));
			System.setProperty("resin.home", home.toString());
		}
		ContextRobot.getInstance().registerPlugins();
		return Paths.get(HelperRobot.getInstance().getRobotRootPath());
	}

	/**
	 * One command line as the alarm center sends it: every field but plugin encrypted; params are name, value pairs.
	 */
	public static JSONObject run(String plugin, String action, String... params) throws Exception {
		JSONObject cmd = new JSONObject();
		cmd.put("plugin", plugin);
		cmd.put("action", AESCoder.encrypt(action, SALT));
		for (int i = 0; i < params.length; i += 2) {
			cmd.put(params[i], AESCoder.encrypt(params[i + 1], SALT));
		}
		return JSONObject.fromObject(ContextRobot.getInstance().handle(cmd.toString()));
	}

	/**
	 * A stand-in install (stubs/appserver/install.sh KIND) in a new temp folder, on a free port.
	 */
	public static Path install(String kind, String dirName, int port) throws Exception {
		Path dir = tempDir("srv").resolve(dirName);
		sh("bash", "stubs/appserver/install.sh", kind, dir.toString(), "" + port);
		return dir;
	}

	/**
	 * A temp folder removed when the test JVM ends.
	 */
	public static Path tempDir(String prefix) throws IOException {
		Path dir = Files.createTempDirectory(prefix);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir.toFile())));
		return dir;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	public static void sh(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		p.waitFor(60, TimeUnit.SECONDS);
	}

	/**
	 * A process whose "ps -ef" line reads "LINE 600" (a sleep under another name).
	 */
	public static Process fakeProcess(String line) throws IOException {
		return new ProcessBuilder("bash", "-c", "exec -a \"$1\" sleep 600", "bash", line).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	public static String today(int daysBack, String pattern) {
		return new java.text.SimpleDateFormat(pattern).format(new java.util.Date(System.currentTimeMillis() - daysBack * 86400000L));
	}

	private RobotTestHome() {
	}
}
