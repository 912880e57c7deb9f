/*
 * Drives the ebridge command group end to end through RobotTestHome.run, against a Tomcat-style
 * server installed on a free port. install writes the root directory that the start command reads
 * and starts the server once for all tests, and shutdown runs its shutdown.sh at the end. The
 * tests share that one running server, so each begins with info() to fail early, and
 * stopStartInfoAndAgent leaves the server started again. They cover status and pids, stop and
 * start, agent loading into catalina.sh, thread and memory collection, heap dumps and their
 * download, and log listing, deletion and collection.
 */
package weaver.monitor.robot.ebridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.core.RobotTestHome.run;
import static weaver.monitor.robot.core.RobotTestHome.day;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.ebridge.action.log.ActionLog;
import weaver.monitor.robot.ebridge.entity.EntityEBridge;

/**
 * Every ebridge command through ContextRobot and ControllerEBridge, against a stand-in EBridge (Tomcat kind)
 * laid by stubs/appserver/install.sh, with the JDK 8 tools stand-in as the robot's JDK.
 */
class EBridgeControllerTest {

	/**
	 * The robot home root, the server's install folder and its HTTP port, set once in install and
	 * read by every test.
	 */
	private static Path root;
	private static Path ebridge;
	private static int port;

	@BeforeAll
	static void install() throws Exception {
		root = RobotTestHome.root();
		port = RobotTestHome.freePort();
		ebridge = RobotTestHome.install("ebridge", RobotTestHome.tempDir("srv").resolve("ebridge"), port);
		// start() reads the root dir a scan saved before
		Files.write(root.resolve("conf/robot-ebridge.properties"),
				("weaver.monitor.robot.ebridge.rootDirectory=" + ebridge.resolve("tomcat") + "\n").getBytes(StandardCharsets.UTF_8));
		// start reports success as a top-level status of 1 here, while the later stop and start
		// calls are checked through the status inside data.
		assertEquals(1, run("ebridge", "start").getInt("status"));
	}

	@AfterAll
	static void shutdown() throws Exception {
		RobotTestHome.sh("sh", ebridge.resolve("tomcat/bin/shutdown.sh").toString());
	}

	/**
	 * Runs info, requires a top-level status of 1 and returns its data object; the other tests
	 * call it first so they fail at once if the robot cannot answer.
	 */
	private static JSONObject info() throws Exception {
		JSONObject info = run("ebridge", "info");
		assertEquals(1, info.getInt("status"));
		return info.getJSONObject("data");
	}

	@Test
	void stopStartInfoAndAgent() throws Exception {
		JSONObject up = info();
		assertEquals("200", up.getString("httpCode"));
		assertEquals("" + port, up.getString("port"));
		assertEquals(ebridge.resolve("tomcat").toString(), up.getString("rootDir"));
		// Each pid entry is a pair of pid and type, and the first one must be the tomcat process.
		assertEquals("tomcat", up.getJSONArray("pids").getJSONArray(0).getString(1));

		assertEquals(1, run("ebridge", "stop").getJSONObject("data").getInt("status"));
		JSONObject down = info();
		// With the server down, the HTTP probe reports -1 and no process is listed.
		assertEquals("-1", down.getString("httpCode"));
		assertTrue(down.getJSONArray("pids").isEmpty());
		assertEquals(1, run("ebridge", "start").getJSONObject("data").getInt("status"));
		assertEquals("200", info().getString("httpCode"));

		// loadAgentStatus turns from false to true once loadAgent returns 1. catalina.sh must then
		// carry -javaagent for the jar in permainagent beside the robot root, inside the existing
		// JAVA_OPTS quotes after -Xmx256m.
		assertFalse(run("ebridge", "loadAgentStatus").getBoolean("data"));
		assertEquals(1, run("ebridge", "loadAgent").getInt("data"));
		assertTrue(run("ebridge", "loadAgentStatus").getBoolean("data"));
		String catalina = new String(Files.readAllBytes(ebridge.resolve("tomcat/bin/catalina.sh")), StandardCharsets.UTF_8);
		assertTrue(catalina.contains("JAVA_OPTS=\"-Xmx256m -javaagent:" + root.getParent().resolve("permainagent/permainfile-agent-1.0.jar") + "\""));
	}

	@Test
	void threadsMemoryAndDump() throws Exception {
		info();
		assertEquals(1, run("ebridge", "jstack").getInt("status"));
		// threadCount is asked for after a jstack, as the idle-thread test also does.
		assertTrue(run("ebridge", "getConcurrentInfo").getJSONObject("data").getInt("threadCount") > 5);
		assertEquals(1, run("ebridge", "jstat").getInt("status"));
		// mem must give a positive currentTime and a positive sum of e and o, and add lines to the
		// day's memory log, named memory plus the yyyy-MM-dd date.
		JSONObject mem = run("ebridge", "mem").getJSONObject("data");
		assertTrue(mem.getLong("currentTime") > 0 && mem.getDouble("e") + mem.getDouble("o") > 0, mem.toString());
		assertTrue(Files.readAllLines(root.resolve("collect/monitor-robot-ebridge/mem/memory" + day(0, "yyyy-MM-dd") + ".log")).size() > 0);

		String dump = run("ebridge", "dump").getString("data");
		// The answer is the dump file name (java_pid, the pid, an eight-digit part and .hprof.zip)
		// followed by a parenthesised part that is cut off to get the file name.
		assertTrue(dump.matches("java_pid\\d+_\\d{8}\\.hprof\\.zip\\(.+\\)"), dump);
		String zip = dump.substring(0, dump.indexOf('('));
		try (ZipFile z = new ZipFile(root.resolve("collect/monitor-robot-ebridge/dump/" + zip).toFile())) {
			// The zip must hold an entry with the same name minus .zip, larger than a million
			// bytes.
			assertTrue(z.getEntry(zip.replace(".zip", "")).getSize() > 1000000);
		}
		assertEquals(1, run("ebridge", "dumpload", "fileName", zip).getInt("status"));
		// A fileName that climbs out of the dump folder with ../ is refused with status 0, even
		// though the memory log it points at exists.
		assertEquals(0, run("ebridge", "dumpload", "fileName", "../mem/memory" + day(0, "yyyy-MM-dd") + ".log").getInt("status"));
		// a dump that throws (here: a tomcat pid with no root dir known) is a failure
		EntityEBridge noRoot = new EntityEBridge();
		noRoot.setPids(Collections.singletonList(new String[] { "1", "tomcat" }));
		// ActionLog.dump is called directly and returns a map, whose status must be 0 for this
		// entity.
		assertEquals(0, ActionLog.getInstance().dump(noRoot).get("status"));
	}

	@Test
	void jstackOfAStoppedServerEndsAtItsTimeLimit() throws Exception {
		// The first listed pid, the tomcat process, is the one that gets suspended.
		String pid = info().getJSONArray("pids").getJSONArray(0).getString(0);
		run("ebridge", "jstack");
		// the server's attach listener is up now, so a jstack of the stopped server waits for an answer
		RobotTestHome.sh("kill", "-STOP", pid);
		// A helper shell resumes the server after 30 seconds in case the finally block is never
		// reached; the finally resumes it at once and ends the helper.
		Process cont = new ProcessBuilder("sh", "-c", "sleep 30; kill -CONT " + pid).start();
		long start = System.currentTimeMillis();
		try {
			run("ebridge", "jstack");
		} finally {
			RobotTestHome.sh("kill", "-CONT", pid);
			cont.destroy();
		}
		// 25 seconds is below the helper's 30-second resume, so passing means jstack gave up at
		// its own limit rather than after the server woke.
		assertTrue(System.currentTimeMillis() - start < 25000);
	}

	@Test
	void idleHttpThreadsAreCountedByTheirOwnStacks() throws Exception {
		// this test JVM: an idle http thread between two threads busy in weaver code
		CountDownLatch end = new CountDownLatch(1);
		// Busy threads wait on the latch until the finally counts it down, so they are alive while
		// jstack runs.
		Runnable busy = () -> {
			try {
				end.await();
			} catch (InterruptedException e) {
			}
		};
		// The one executor thread is named like a Tomcat NIO worker. Running an empty task and
		// waiting on get makes sure the thread exists and is idle before the dump.
		ExecutorService http = Executors.newSingleThreadExecutor(r -> new Thread(r, "http-nio-exec-1"));
		try {
			new Thread(busy).start();
			http.submit(() -> { }).get();
			new Thread(busy).start();
			EntityEBridge self = new EntityEBridge();
			// The test JVM's own pid is labelled tomcat so that ActionLog.jstack dumps this
			// process.
			self.setPids(Collections.singletonList(new String[] { "" + ProcessHandle.current().pid(), "tomcat" }));
			ActionLog.getInstance().jstack(self);
			// Exactly one idle http thread must be counted, though busy threads started before and
			// after it surround it in the dump.
			assertEquals(1, run("ebridge", "getConcurrentInfo").getJSONObject("data").getInt("idleThreadCount"));
		} finally {
			end.countDown();
			http.shutdown();
		}
	}

	@Test
	void logsDeleteAndCollect() throws Exception {
		// A catalina log dated ten days back, which the install provides.
		String old = "catalina." + day(10, "yyyy-MM-dd") + ".log";
		// With start 0 and end 100 every log fits in one page: recordsTotal equals the names
		// returned, and they come back in plain ascending string order.
		JSONObject logs = run("ebridge", "logs", "desc", "1", "start", "0", "end", "100").getJSONObject("data");
		List<String> names = new ArrayList<>();
		logs.getJSONArray("data").forEach(f -> names.add(((JSONObject) f).getString("fileName")));
		List<String> sorted = new ArrayList<>(names);
		Collections.sort(sorted);
		assertEquals(sorted, names);
		assertTrue(names.contains(old) && names.contains("catalina.out"));
		assertEquals(logs.getInt("recordsTotal"), names.size());

		// logName is a comma-separated list. The dated log is deleted, the entry climbing to
		// ../conf/server.xml is left alone, and the call still reports 1.
		assertEquals(1, run("ebridge", "logsdelete", "logName", old + ",../conf/server.xml").getInt("status"));
		assertFalse(Files.exists(ebridge.resolve("tomcat/logs/" + old)));
		assertTrue(Files.exists(ebridge.resolve("tomcat/conf/server.xml")));

		// collect gathers the monitorebridge and tomcat logs from yesterday through today into
		// ipStr plus downLog.zip. The zip has one yyyy-MM-dd folder per day with a tomcat folder
		// inside, and the undated catalina.out sits under today's folder.
		JSONObject collect = run("ebridge", "collect", "loytype", "monitorebridge,tomcat", "startDate", day(1, "yyyy-MM-dd"),
				"endDate", day(0, "yyyy-MM-dd"), "ipStr", "127.0.0.1").getJSONObject("data");
		assertEquals("127.0.0.1downLog.zip", collect.getString("fileName"));
		try (ZipFile z = new ZipFile(root.resolve("collect/monitor-robot-ebridge/downloadlog/127.0.0.1downLog.zip").toFile())) {
			assertTrue(z.getEntry(day(1, "yyyy-MM-dd") + "/tomcat/catalina." + day(1, "yyyy-MM-dd") + ".log") != null);
			assertTrue(z.getEntry(day(0, "yyyy-MM-dd") + "/tomcat/catalina.out") != null);
		}
		// collectLoad answers isDownload true for an archive that exists and status 0 for one that
		// does not.
		assertEquals("true", run("ebridge", "collectLoad", "fileName", "127.0.0.1downLog.zip").getString("isDownload"));
		assertEquals(0, run("ebridge", "collectLoad", "fileName", "none.zip").getInt("status"));
	}
}
