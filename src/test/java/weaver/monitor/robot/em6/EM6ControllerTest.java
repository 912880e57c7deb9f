/*
 * Drives the em6 commands end to end against an EMobile 6 install that RobotTestHome.install lays
 * down on a free port. The install is started once before all tests and stopped once after them.
 * Each command goes through RobotTestHome.run, and data unwraps its JSON answer. All tests share
 * that one running server, so infoStopStart must leave it started for the collector, log and agent
 * tests. The jstack idle-count test instead points ActionLog at this JVM's own pid.
 */
package weaver.monitor.robot.em6;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.core.RobotTestHome.run;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.em6.action.log.ActionLog;
import weaver.monitor.robot.em6.entity.EntityEMP;
import weaver.monitor.robot.em6.job.JobEM6;
import weaver.monitor.robot.em7.entity.ConcurrentInfo;

/**
 * Each em6 job as the robot runs it, against an EMobile 6 stand-in (Resin kind): command lines through
 * ContextRobot to ControllerEM6, and the em6 job.
 */
class EM6ControllerTest {

	/**
	 * Root of the installed EMobile 6 tree, set once in start; tests use it to find
	 * conf/resin.properties, the log folder and the stop script.
	 */
	private static Path root;

	@BeforeAll
	static void start() throws Exception {
		// freePort picks the port the install writes into its configuration; info later reports
		// the same port, which infoStopStart checks against conf/resin.properties.
		root = RobotTestHome.install("em6", RobotTestHome.home().resolve("EMobile6"), RobotTestHome.freePort());
		RobotTestHome.sh(root + "/start.sh");
	}

	@AfterAll
	static void stop() throws Exception {
		RobotTestHome.sh(root + "/stop.sh");
	}

	/**
	 * Unwraps a command answer: any status other than 1 fails the test with the whole answer as
	 * the message, so a failed command shows its msg rather than a missing data key.
	 */
	private static JSONObject data(JSONObject result) {
		assertEquals(1, result.getInt("status"), result.toString());
		return result.getJSONObject("data");
	}

	@Test
	void infoStopStart() throws Exception {
		JSONObject info = data(run("em6", "info"));
		assertEquals(root.toString(), info.getString("rootDir"));
		assertEquals("200", info.getString("httpCode"));
		// While running, both the server and its watchdog report a positive pid; after stop both
		// drop to 0 below.
		assertTrue(info.getInt("pid") > 0 && info.getInt("watchdogPid") > 0, info.toString());
		// The reported port must follow a colon and a space, the key : value form of
		// resin.properties lines.
		assertTrue(Files.readString(root.resolve("conf/resin.properties")).contains(": " + info.getString("port")));

		assertEquals("stop em6 success", run("em6", "stop").getString("msg"));
		info = data(run("em6", "info"));
		assertEquals(0, info.getInt("pid"));
		assertEquals(0, info.getInt("watchdogPid"));

		// The server is started again here because the other tests run against this same server.
		assertEquals("start em6 success", run("em6", "start").getString("msg"));
		info = data(run("em6", "info"));
		assertTrue(info.getInt("pid") > 0, info.toString());
		assertEquals("200", info.getString("httpCode"));
	}

	@Test
	void jobAndCollectorsGiveThreadsGcAndDump() throws Exception {
		// The job runs once, with a null context, before any of the collector commands below are
		// read.
		new JobEM6().execute(null);
		JSONObject conn = data(run("em6", "getConcurrentInfo"));
		assertTrue(conn.getInt("threadCount") > 5, conn.toString());
		JSONObject mem = data(run("em6", "jstat"));
		// currentTime is in seconds: it is compared with the wall clock divided by 1000 and may
		// differ from it by under 60.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - mem.getLong("currentTime")) < 60, mem.toString());
		assertTrue(mem.getDouble("m") > 0 && mem.getDouble("e") <= 100, mem.toString());
		assertTrue(data(run("em6", "jstack")).getInt("threadCount") > 5);
		// mem must answer with the same currentTime that jstat just gave.
		assertEquals(mem.getLong("currentTime"), data(run("em6", "mem")).getLong("currentTime"));

		String dump = run("em6", "dump").getString("data");
		// The dump answer is java_pid, digits, an underscore, eight digits and .hprof.zip, then a
		// parenthesised tail; only the part before the opening parenthesis is the file name passed
		// to dumpload.
		assertTrue(dump.matches("java_pid\\d+_\\d{8}\\.hprof\\.zip\\(.+\\)"), dump);
		String name = dump.substring(0, dump.indexOf('('));
		JSONObject load = run("em6", "dumpload", "fileName", name);
		assertTrue(new File(load.getString("path")).isFile(), load.toString());
		// A fileName that climbs out with ../ must be refused with status 0.
		assertEquals(0, run("em6", "dumpload", "fileName", "../thread").getInt("status"));
	}

	@Test
	void jstackCountsAnHttpThreadIdleByItsOwnFrames() throws Exception {
		// an http thread with no weaver frame, between two threads in weaver code (this JVM's threads)
		CountDownLatch done = new CountDownLatch(1);
		// Both busy threads block on the latch, so their stacks stay in this test's lambda while
		// jstack reads them; an interrupt just ends them.
		Runnable busy = () -> { try { done.await(); } catch (InterruptedException e) { } };
		new Thread(busy, "busy-1").start();
		// Timer starts its thread at construction, so it exists before jstack runs; as a daemon it
		// cannot keep the JVM alive.
		Timer idle = new Timer("http-idle", true);
		new Thread(busy, "busy-2").start();
		EntityEMP self = new EntityEMP();
		// Setting this JVM's pid makes jstack read the three threads created above.
		self.setPid((int) ProcessHandle.current().pid());
		try {
			ActionLog.getInstance().jstack(self);
			// Exactly one idle thread is expected: the two busy threads must not be counted.
			assertEquals(1, ((ConcurrentInfo) ActionLog.getInstance().getConcurrentInfo().get("data")).getIdleThreadCount());
		} finally {
			// The latch and the timer are released in finally, so all three threads end even when
			// the assertion fails.
			done.countDown();
			idle.cancel();
		}
	}

	@Test
	void logsDeleteAndCollect() throws Exception {
		LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);
		// LocalDate prints yyyy-MM-dd; removing the dashes gives the eight-digit form used in
		// rotated log names.
		String day = yesterday.toString().replace("-", "");
		JSONObject logs = data(run("em6", "logs", "desc", "1", "start", "0", "end", "100"));
		List<String> names = new ArrayList<>();
		logs.getJSONArray("data").forEach(f -> names.add(((JSONObject) f).getString("fileName")));
		assertTrue(names.contains("stdout-" + day + ".log.gz") && names.contains("stderr.log"), names.toString());
		// recordsTotal must count every entry in the log folder, so the 0 to 100 window does not
		// cap the total.
		assertEquals(logs.getInt("recordsTotal"), new File(root + "/log").list().length);

		// The names are comma separated; the second one reaches outside log/ and must stay in
		// place while the first is deleted.
		run("em6", "logsdelete", "logName", "stderr-" + day + ".log.gz,../conf/resin.properties");
		assertFalse(Files.exists(root.resolve("log/stderr-" + day + ".log.gz")));
		assertTrue(Files.exists(root.resolve("conf/resin.properties")));

		// collect packs the monitorem6 and resin logs from yesterday through today; collectLoad
		// then turns the returned name into a zip path.
		JSONObject zip = data(run("em6", "collect", "loytype", "monitorem6,resin", "startDate", yesterday.toString(),
				"endDate", today.toString(), "ipStr", "127.0.0.1"));
		JSONObject load = run("em6", "collectLoad", "fileName", zip.getString("fileName"));
		List<String> entries = new ArrayList<>();
		try (ZipFile file = new ZipFile(load.getString("path"))) {
			file.stream().forEach(e -> entries.add(e.getName()));
		}
		// Entries are filed by day: yesterday's rotated file sits under yesterday's folder and
		// must not be repeated under today's, while the live stdout.log belongs to today.
		assertTrue(entries.contains(yesterday + "/resin/stdout-" + day + ".log.gz"), entries.toString());
		assertTrue(entries.contains(today + "/resin/stdout.log"), entries.toString());
		assertFalse(entries.contains(today + "/resin/stdout-" + day + ".log.gz"), entries.toString());
	}

	@Test
	void loadAgentWritesTheJvmArgOnce() throws Exception {
		// The first loadAgent answers 0 and writes the -javaagent argument into resin.properties;
		// a repeated call answers 1.
		assertEquals(false, run("em6", "loadAgentStatus").get("data"));
		assertEquals(0, run("em6", "loadAgent").getInt("data"));
		assertTrue(Files.readString(root.resolve("conf/resin.properties"))
				.contains("-javaagent:" + root + "/permainfile-agent-1.0.jar"));
		assertEquals(true, run("em6", "loadAgentStatus").get("data"));
		assertEquals(1, run("em6", "loadAgent").getInt("data"));
		// An unknown command name answers status 0.
		assertEquals(0, run("em6", "bogus").getInt("status"));
	}
}
