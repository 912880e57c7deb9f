/*
 * Installs one server in a temp srv folder on a free port, records its home in
 * robot-esearch.properties, and starts it through the robot. After all tests it is stopped by the
 * server's own stop script. Each test sends commands through run("esearch", action) and reads the
 * JSON answer. The outer status 1 means the command was handled, and data.status carries the
 * command's own result. All tests share the one running server, so each checks first that it is
 * up, and the first test leaves it started after its stop and start cycle.
 */
package weaver.monitor.robot.esearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.core.RobotTestHome.run;
import static weaver.monitor.robot.core.RobotTestHome.day;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.ZipFile;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;

/**
 * Every esearch command through ContextRobot and ControllerESearch, against a stand-in ESearch (Resin kind
 * with a watchdog) laid by stubs/appserver/install.sh, with the JDK 8 tools stand-in as the robot's JDK.
 */
class ESearchControllerTest {

	/**
	 * Robot test home; the dump and collect output is read from folders under it.
	 */
	private static Path root;
	private static Path home;
	private static int port;

	@BeforeAll
	static void install() throws Exception {
		root = RobotTestHome.root();
		port = RobotTestHome.freePort();
		// The home is saved below with a trailing slash, the form info must answer for
		// oriResinHome.
		home = RobotTestHome.install("esearch", RobotTestHome.tempDir("srv").resolve("ESearch2"), port);
		// start() reads the home a scan saved before
		Files.write(root.resolve("conf/robot-esearch.properties"),
				("weaver.monitor.robot.esearch.oriResinHome=" + home + "/\n").getBytes(StandardCharsets.UTF_8));
		// Start must succeed here, or no test has a running server.
		assertEquals(1, run("esearch", "start").getJSONObject("data").getInt("status"));
	}

	@AfterAll
	static void shutdown() throws Exception {
		// Stops through the server's own script rather than through the robot, so the server ends
		// even if a test left the robot's view of it wrong.
		RobotTestHome.sh("sh", home.resolve("bin/stopresin.sh").toString());
	}

	/**
	 * Asserts the outer status is 1 and returns the inner data status, 1 for running, reachable or
	 * done and 0 otherwise.
	 */
	private static int status(String action) throws Exception {
		JSONObject result = run("esearch", action);
		assertEquals(1, result.getInt("status"));
		return result.getJSONObject("data").getInt("status");
	}

	@Test
	void statusStopStartAccessInfoAndAgent() throws Exception {
		assertEquals(1, status("status"));
		assertEquals(1, status("canAccess"));
		JSONObject info = run("esearch", "info").getJSONObject("data");
		// info answers the port as a string, hence the "" + port.
		assertEquals("" + port, info.getString("port"));
		assertEquals(home + "/", info.getString("oriResinHome"));
		assertEquals("256m", info.getString("xmx"));
		assertTrue(info.getString("javaExe").endsWith("/bin/java"));

		assertEquals(1, status("stop"));
		assertEquals(0, status("status"));
		assertEquals(0, status("canAccess"));
		// Start works again after a stop, and the next stop must find that new process by its own
		// scan.
		assertEquals(1, status("start"));
		// stop scans for itself, so it ends the server that start launched
		assertEquals(1, status("stop"));
		assertEquals(0, status("status"));
		assertEquals(1, status("start"));
		assertEquals(1, status("status"));
		assertEquals(1, status("canAccess"));
		assertTrue(Files.exists(home.resolve("bin/startresinByMonitor.sh")));
		// The start script the robot writes must not be writable by others.
		assertFalse(Files.getPosixFilePermissions(home.resolve("bin/startresinByMonitor.sh")).contains(PosixFilePermission.OTHERS_WRITE));

		assertFalse(run("esearch", "loadAgentStatus").getBoolean("data"));
		// The first loadAgent answers 0 and a second answers 1, with loadAgentStatus turning true
		// between them and the agent jar placed in the server home.
		assertEquals(0, run("esearch", "loadAgent").getInt("data"));
		assertTrue(run("esearch", "loadAgentStatus").getBoolean("data"));
		assertEquals(1, run("esearch", "loadAgent").getInt("data"));
		assertTrue(Files.exists(home.resolve("permainfile-agent-1.0.jar")));
	}

	@Test
	void threadsMemoryAndDump() throws Exception {
		assertEquals(1, status("status"));
		assertEquals(1, run("esearch", "jstack").getInt("status"));
		assertTrue(run("esearch", "getConcurrentInfo").getJSONObject("data").getInt("threadCount") > 5);
		assertEquals(1, run("esearch", "jstat").getInt("status"));
		JSONObject mem = run("esearch", "mem").getJSONObject("data");
		// After a jstat on the live server the figures carry a current time and some eden plus old
		// usage.
		assertTrue(mem.getLong("currentTime") > 0 && mem.getDouble("e") + mem.getDouble("o") > 0, mem.toString());

		String dump = run("esearch", "dump").getString("data");
		// The answer is the zip name (java_pid, the pid, an underscore, eight date digits,
		// .hprof.zip) followed by text in parentheses; the name is cut at the '('.
		assertTrue(dump.matches("java_pid\\d+_\\d{8}\\.hprof\\.zip\\(.+\\)"), dump);
		String zip = dump.substring(0, dump.indexOf('('));
		try (ZipFile z = new ZipFile(root.resolve("collect/monitor-robot-esearch/dump/" + zip).toFile())) {
			// The zip holds the heap file under the name without .zip; a size above 1000000 bytes
			// shows a real dump.
			assertTrue(z.getEntry(zip.replace(".zip", "")).getSize() > 1000000);
		}
		assertEquals(1, run("esearch", "dumpload", "fileName", zip).getInt("status"));
	}

	@Test
	void logsDeleteAndCollect() throws Exception {
		assertEquals(1, status("status"));
		String day = day(1, "yyyyMMdd");
		// With desc 3 and rows 0 to 2, two rows come back out of more than ten files, and the
		// first has a fileCount no greater than the second.
		JSONObject logs = run("esearch", "logs", "desc", "3", "start", "0", "end", "2").getJSONObject("data");
		assertEquals(2, logs.getJSONArray("data").size());
		assertTrue(logs.getInt("recordsTotal") > 10);
		assertTrue(logs.getJSONArray("data").getJSONObject(0).getLong("fileCount") <= logs.getJSONArray("data").getJSONObject(1).getLong("fileCount"));

		// Deletes one gzipped stdout log named by the day string, and the file must then be gone
		// from the server's log folder.
		assertEquals(1, run("esearch", "logsdelete", "logName", "stdout-" + day + ".log.gz").getInt("status"));
		assertFalse(Files.exists(home.resolve("log/stdout-" + day + ".log.gz")));

		// A fresh jstack gives a thread dump for collect to put under the day's thread folder.
		run("esearch", "jstack");
		JSONObject collect = run("esearch", "collect", "loytype", "monitoresearch,resin", "startDate", day(1, "yyyy-MM-dd"),
				"endDate", day(0, "yyyy-MM-dd"), "ipStr", "127.0.0.1").getJSONObject("data");
		// The file name is the ipStr followed by downLog.zip.
		assertEquals("127.0.0.1downLog.zip", collect.getString("fileName"));
		try (ZipFile z = new ZipFile(root.resolve("collect/monitor-robot-esearch/downloadlog/127.0.0.1downLog.zip").toFile())) {
			assertTrue(z.getEntry(day(1, "yyyy-MM-dd") + "/resin/stderr-" + day + ".log.gz") != null);
			assertTrue(z.stream().anyMatch(e -> e.getName().startsWith(day(0, "yyyy-MM-dd") + "/thread/")));
		}
		assertEquals("true", run("esearch", "collectLoad", "fileName", "127.0.0.1downLog.zip").getString("isDownload"));
		// A file name that climbs out of the download folder with ".." is refused with status 0.
		assertEquals(0, run("esearch", "collectLoad", "fileName", "../dump").getInt("status"));
	}
}
