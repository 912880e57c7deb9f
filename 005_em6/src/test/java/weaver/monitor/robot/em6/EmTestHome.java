package weaver.monitor.robot.em6;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.sf.json.JSONObject;

import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.em6.util.UtilProperties;

/**
 * The robot home of the em6/em7 tests (one per test JVM): a temp HOME with the checkout's robot.properties and
 * app/shell/ps_ef_grep_emp.sh, HOME/JDK = stubs/jdk8 and a blank agent jar in HOME/permainagent; stand-in
 * installs laid by stubs/appserver/install.sh; commands sent through ContextRobot as the start sends them.
 */
public final class EmTestHome {

	private static Path home;

	public static synchronized Path home() throws IOException {
		if (home == null) {
			home = Files.createTempDirectory("robot-home");
			Files.createDirectories(home.resolve("app/conf"));
			Files.createDirectories(home.resolve("app/shell"));
			Files.copy(Paths.get("app/conf/robot.properties"), home.resolve("app/conf/robot.properties"));
			Files.copy(Paths.get("app/shell/ps_ef_grep_emp.sh"), home.resolve("app/shell/ps_ef_grep_emp.sh"));
			Files.createDirectories(home.resolve("permainagent"));
			Files.createFile(home.resolve("permainagent/permainfile-agent-1.0.jar"));
			Files.createSymbolicLink(home.resolve("JDK"), Paths.get("stubs/jdk8").toAbsolutePath());
			System.setProperty("resin.home", home.toString());
			ContextRobot.getInstance().registerPlugins();
		}
		return home;
	}

	/** Lays a stand-in install of the kind in HOME/dir on a free port, and starts it. */
	public static Path install(String kind, String dir) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path root = home().resolve(dir);
		sh("bash", "stubs/appserver/install.sh", kind, root.toString(), "" + port);
		sh(root + "/start.sh");
		return root;
	}

	public static String sh(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** One command line: action and each parameter encrypted with the salt, as the alarm center sends them. */
	public static JSONObject run(String plugin, String action, String... params) throws Exception {
		String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
		JSONObject cmd = new JSONObject();
		cmd.put("plugin", plugin);
		cmd.put("action", AESCoder.encrypt(action, salt));
		for (int i = 0; i < params.length; i += 2) {
			cmd.put(params[i], AESCoder.encrypt(params[i + 1], salt));
		}
		return JSONObject.fromObject(ContextRobot.getInstance().handle(cmd.toString()));
	}

	private EmTestHome() {
	}
}
