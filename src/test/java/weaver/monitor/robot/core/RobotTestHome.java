package weaver.monitor.robot.core;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;

import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.em6.util.UtilProperties;

/**
 * The robot home of the plugin tests (one per test JVM, unless resin.home is already set): a temp HOME with
 * robot.properties, the checkout's app/shell scripts and monitorVersion.properties, the JDK 8 tools stand-in
 * (stubs/jdk8) as HOME/JDK and a blank agent jar in HOME/permainagent; commands go through ContextRobot as
 * the start hands them over.
 */
public final class RobotTestHome {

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
			Files.createDirectories(home.resolve("permainagent"));
			Files.createFile(home.resolve("permainagent/permainfile-agent-1.0.jar"));
			System.setProperty("resin.home", home.toString());
		}
		ContextRobot.getInstance().registerPlugins();
		return Paths.get(HelperRobot.getInstance().getRobotResinHome());
	}

	/**
	 * The robot root (HOME/app).
	 */
	public static Path root() throws IOException {
		home();
		return Paths.get(HelperRobot.getInstance().getRobotRootPath());
	}

	/**
	 * One command line as the alarm center sends it: every field but plugin encrypted with the robot's salt;
	 * params are name, value pairs.
	 */
	public static JSONObject run(String plugin, String action, String... params) throws Exception {
		home();
		String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
		JSONObject cmd = new JSONObject();
		cmd.put("plugin", plugin);
		cmd.put("action", AESCoder.encrypt(action, salt));
		for (int i = 0; i < params.length; i += 2) {
			cmd.put(params[i], AESCoder.encrypt(params[i + 1], salt));
		}
		return JSONObject.fromObject(ContextRobot.getInstance().handle(cmd.toString()));
	}

	/**
	 * A stand-in install (stubs/appserver/install.sh KIND) in dir, on the port.
	 */
	public static Path install(String kind, Path dir, int port) throws Exception {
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

	/**
	 * Runs a command (with ROBOT_HOME set to the robot home) and returns its output.
	 */
	public static String sh(String... cmd) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
		builder.environment().put("ROBOT_HOME", home().toString());
		Process p = builder.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(60, TimeUnit.SECONDS);
		return out;
	}

	/**
	 * A process whose "ps -ef" line reads "LINE 600" (a sleep under another name).
	 */
	public static Process fakeProcess(String line) throws IOException {
		return new ProcessBuilder("bash", "-c", "exec -a \"$1\" sleep 600", "bash", line).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	/**
	 * Runs a call with a context class loader that finds resources only in the class folder CLASSES, as the
	 * robot's own classes folder would be seen from its path.
	 */
	public static <T> T inClassFolder(Path classes, Callable<T> call) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes.toUri().toURL() }, loader) {
			@Override
			public URL getResource(String name) {
				return findResource(name);
			}
		});
		try {
			return call.call();
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	public static String day(int daysBack, String pattern) {
		return new java.text.SimpleDateFormat(pattern).format(new java.util.Date(System.currentTimeMillis() - daysBack * 86400000L));
	}

	private RobotTestHome() {
	}
}
