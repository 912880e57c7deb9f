package weaver.monitor.robot.ecology;

import java.io.File;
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
import org.apache.commons.io.IOUtils;

import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;

/**
 * The robot home of the ecology tests (one per test JVM): a temp HOME with robot.properties, the shipped
 * app/shell scripts and monitorVersion.properties, and the JDK 8 tools stand-in (stubs/jdk8) as HOME/JDK;
 * commands go through ContextRobot as the start hands them over.
 */
public final class EcologyTestHome {

	public static final String SALT = "0123456789abcdef";

	/**
	 * The robot home (resin.home), with the plugins registered.
	 */
	public static synchronized Path home() throws IOException {
		if (System.getProperty("resin.home") == null) {
			Path home = tempDir("robot-home");
			Files.createDirectories(home.resolve("app/conf"));
			Files.write(home.resolve("app/conf/robot.properties"), ("weaver.monitor.robot.salt=" + SALT + "\n").getBytes(StandardCharsets.UTF_8));
			Files.copy(Paths.get("app/conf/monitorVersion.properties"), home.resolve("app/conf/monitorVersion.properties"));
			FileUtils.copyDirectory(new File("app/shell"), home.resolve("app/shell").toFile());
			Files.createSymbolicLink(home.resolve("JDK"), Paths.get("stubs/jdk8").toAbsolutePath());
			System.setProperty("resin.home", home.toString());
		}
		ContextRobot.getInstance().registerPlugins();
		return Paths.get(HelperRobot.getInstance().getRobotResinHome());
	}

	/**
	 * One ecology command line as the alarm center sends it: every field but plugin encrypted; params are name, value pairs.
	 */
	public static JSONObject run(String action, String... params) throws Exception {
		JSONObject cmd = new JSONObject();
		cmd.put("plugin", "ecology");
		cmd.put("action", AESCoder.encrypt(action, SALT));
		for (int i = 0; i < params.length; i += 2) {
			cmd.put(params[i], AESCoder.encrypt(params[i + 1], SALT));
		}
		return JSONObject.fromObject(ContextRobot.getInstance().handle(cmd.toString()));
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

	/**
	 * Runs a command (with ROBOT_HOME set to the robot home) and returns its output.
	 */
	public static String sh(String... cmd) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
		builder.environment().put("ROBOT_HOME", home().toString());
		Process p = builder.start();
		String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
		p.waitFor(60, TimeUnit.SECONDS);
		return out;
	}

	/**
	 * A process whose "ps -ef" line reads "LINE" (a sleep under another name).
	 */
	public static Process fakeProcess(String line) throws IOException {
		return new ProcessBuilder("bash", "-c", "exec -a \"$1\" sleep 600", "bash", line).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	public static String day(int daysBack, String pattern) {
		return new java.text.SimpleDateFormat(pattern).format(new java.util.Date(System.currentTimeMillis() - daysBack * 86400000L));
	}

	private EcologyTestHome() {
	}
}
