/*
 * Each test makes ps_ef_grep_esearch.sh print fixed ps -ef lines and writes config files under a
 * temp srv folder. It then asks the robot for status and info, which read those lines and files.
 * write gives every file a modification time one second after the previous one, counted from a
 * fixed base, so the files written later are newer across all tests. info sets the https property
 * before each status call, so the answer reflects that choice.
 */
package weaver.monitor.robot.esearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static weaver.monitor.robot.core.RobotTestHome.run;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.em6.util.UtilProperties;

/**
 * How the esearch scan reads the "ps -ef" lines of its script (watchdog and server pid, java, home) and
 * the port and -Xmx of conf/resin.properties (Resin 4) or conf/resin.conf (Resin 3, https rule), and how
 * jstack's thread dump is counted.
 */
class ESearchScanRulesTest {

	private static Path root;
	private static Path dir;
	/**
	 * The base is in milliseconds; each write adds 1000, so each file is newer than every file
	 * written before it.
	 */
	private static long time = 1000000000000L;

	@BeforeAll
	static void home() throws Exception {
		root = RobotTestHome.root();
		dir = RobotTestHome.tempDir("srv");
	}

	private static void ps(String... lines) throws Exception {
		// A quoted heredoc prints the lines as written; the shell expands no $ or backquote inside
		// them.
		Files.write(root.resolve("shell/ps_ef_grep_esearch.sh"), ("cat <<'EOF'\n" + String.join("\n", lines) + "\nEOF\n").getBytes(StandardCharsets.UTF_8));
	}

	private static Path write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		file.toFile().setLastModified(time += 1000);
		return file;
	}

	private static String server(Path home) {
		// A server process line: pid 4102 with parent 4101, the watchdog pid in the tests, java at
		// /opt/jdk8/bin/java, -Xmx2g, and the home after --root-directory.
		return "root 4102 4101 3 10:00 ? 00:01:09 /opt/jdk8/bin/java -Xmx2g com.caucho.server.resin.Resin --root-directory " + home + " -conf x";
	}

	private static JSONObject info(String https) throws Exception {
		UtilProperties.getInstance().setProperty("weaver.moniotr.robot.server.esearch.https", https);
		assertEquals(1, run("esearch", "status").getInt("status"));
		return run("esearch", "info").getJSONObject("data");
	}

	@Test
	void processLinesAndResinProperties() throws Exception {
		Path home = dir.resolve("ESearch2");
		// The http port 8181 and -Xmx2048m are what info must report with https 0; the https port
		// 8443 is not chosen.
		write(home.resolve("conf/resin.properties"), "app.https : 8443\napp.http : 8181\njvm_args : -Xmx2048m -Xms1g\n");
		write(home.resolve("conf/resin.xml"), "<resin><cluster id=\"app\"><host><web-app root-directory=\"/srv/web\"/></host></cluster></resin>");
		// The watchdog line has pid 4101, the server's parent; the home must come from the server
		// line, not from the watchdog's own path; the grep line is the search itself.
		ps("root 4101 1 0 10:00 ? 00:00:01 /opt/jdk8/bin/java -jar " + dir + "/esearch2/lib/resin.jar --root-directory /x", server(home),
				"root 4200 4000 0 10:00 pts/0 00:00:00 grep -i esearch");
		JSONObject status = run("esearch", "status").getJSONObject("data");
		assertEquals(1, status.getInt("status"));
		JSONObject info = info("0");
		assertEquals("/opt/jdk8/bin/java", info.getString("javaExe"));
		assertEquals(home + "/", info.getString("oriResinHome"));
		assertEquals(home + "/conf/resin.properties", info.getString("oriResinConf"));
		assertEquals("8181", info.getString("port"));
		assertEquals("2048m", info.getString("xmx"));
		// rootDir comes from the web-app root-directory in resin.xml.
		assertEquals("/srv/web", info.getString("rootDir"));
		// no service name is known on Linux: none is saved, so a reload leaves it unset
		assertFalse(Files.readString(root.resolve("conf/robot-esearch.properties")).contains("serverName"));

		// no watchdog line: not started
		ps(server(home), "root 4200 4000 0 10:00 pts/0 00:00:00 grep -i esearch");
		assertEquals(0, run("esearch", "status").getJSONObject("data").getInt("status"));
	}

	@Test
	void resinConfPortFollowsTheHttpsSetting() throws Exception {
		Path home = dir.resolve("ESearch3");
		write(home.resolve("conf/resin.properties"), "app.http : 8181\n");
		// Three http ports, 8082, 8443 with a jsse-ssl block, and 8083; with https 0 the answer
		// must be 8083, and with https 1 it must be 8443.
		String conf = "<resin><cluster id=\"app\"><server-default><jvm-arg>-Xms64m</jvm-arg><jvm-arg>-Xmx1024m</jvm-arg>"
				+ "<http address=\"*\" port=\"8082\"/><http address=\"*\" port=\"8443\"><jsse-ssl><key-store-file>k</key-store-file></jsse-ssl></http>"
				+ "<http address=\"*\" port=\"8083\"/></server-default></cluster></resin>";
		// Written after resin.properties and so newer; info must name resin.conf as the conf file
		// and take its -Xmx1024m.
		write(home.resolve("conf/resin.conf"), conf);
		// This watchdog line is the WatchdogManager form, with the home as its root directory.
		ps("root 4101 1 0 10:00 ? 00:00:01 java com.caucho.boot.WatchdogManager --root-directory " + home, server(home));
		JSONObject info = info("0");
		assertEquals(home + "/conf/resin.conf", info.getString("oriResinConf"));
		assertEquals("8083", info.getString("port"));
		assertEquals("1024m", info.getString("xmx"));
		// Rewriting gives resin.conf a fresh modification time before the second info call with
		// https 1.
		write(home.resolve("conf/resin.conf"), conf);
		assertEquals("8443", info("1").getString("port"));
	}

	@Test
	void jstackCountsAnHttpThreadIdleByItsOwnStack() throws Exception {
		ps(server(dir.resolve("ESearch4")), "root 4200 4000 0 10:00 pts/0 00:00:00 grep -i esearch");
		Path jdk = RobotTestHome.home().resolve("JDK");
		// The JDK entry is replaced by a folder that holds only this test's jstack.
		Files.delete(jdk);
		// http-1 waits in Object.wait and must count as idle; http-2 is inside doFilter and must
		// count as a user thread.
		write(jdk.resolve("bin/jstack"), "#!/bin/sh\ncat <<'EOF'\n\"http-1\" #1\n\tat java.lang.Object.wait\n\"http-2\" #2\n\tat weaver.filter.F.doFilter\nEOF\n")
				.toFile().setExecutable(true);
		run("esearch", "jstack");
		JSONObject conn = run("esearch", "CONN").getJSONObject("data");
		assertEquals(1, conn.getInt("idleThreadCount"));
		assertEquals(1, conn.getInt("userThreadCount"));
	}
}
