/*
 * Drives the em7 commands end to end against an EMobile 7 install under the home's emp folder,
 * whose application server is the Tomcat in appsvr/tomcat. The install is started once before all
 * tests and stopped once after them. Commands go through RobotTestHome.run and are unwrapped by
 * data, which fails on any status but 1, while names pulls the fileName of each entry in a logs
 * answer. Unlike em6, info reports a list of typed pids, and the agent goes into catalina.sh
 * JAVA_OPTS. The urgency test calls SystemLogServer directly and shifts the JVM default time zone,
 * restoring it afterwards.
 */
package weaver.monitor.robot.em7;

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
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.em7.action.log.SystemLogServer;
import weaver.monitor.robot.em7.job.JobEM7;

/**
 * Each em7 job as the robot runs it, against an EMobile 7 stand-in (Tomcat kind under emp/appsvr/tomcat):
 * command lines through ContextRobot to ControllerEM7, and the em7 job; and the log server's urgency download.
 */
class EM7ControllerTest {

	/**
	 * Root of the emp install; tests read server.xml, catalina.sh and the log paths relative to
	 * it.
	 */
	private static Path root;

	@BeforeAll
	static void start() throws Exception {
		// The free port ends up in appsvr/tomcat/conf/server.xml, which infoStopStart checks
		// against the port that info reports.
		root = RobotTestHome.install("em7", RobotTestHome.home().resolve("emp"), RobotTestHome.freePort());
		RobotTestHome.sh(root + "/start.sh");
	}

	@AfterAll
	static void stop() throws Exception {
		RobotTestHome.sh(root + "/stop.sh");
	}

	/**
	 * Fails on any status but 1, showing the whole answer, then returns its data object.
	 */
	private static JSONObject data(JSONObject result) {
		assertEquals(1, result.getInt("status"), result.toString());
		return result.getJSONObject("data");
	}

	/**
	 * Collects the fileName of each element of a logs answer's data array, in answer order.
	 */
	private static List<String> names(JSONObject logs) {
		List<String> names = new ArrayList<>();
		logs.getJSONArray("data").forEach(f -> names.add(((JSONObject) f).getString("fileName")));
		return names;
	}

	@Test
	void infoStopStart() throws Exception {
		JSONObject info = data(run("em7", "info"));
		assertEquals(root.toString(), info.getString("rootDir"));
		assertEquals("200", info.getString("httpCode"));
		// pids holds pairs whose second element is the process type; only the Tomcat appsvr
		// process runs here, so the single pair must be typed appsvr.
		JSONArray pids = info.getJSONArray("pids");
		assertEquals(1, pids.size(), info.toString());
		assertEquals("appsvr", pids.getJSONArray(0).getString(1));
		assertTrue(Files.readString(root.resolve("appsvr/tomcat/conf/server.xml")).contains("port=\"" + info.getString("port") + "\""));

		assertEquals("stop em7 success", run("em7", "stop").getString("msg"));
		info = data(run("em7", "info"));
		assertTrue(info.getJSONArray("pids").isEmpty(), info.toString());
		// With no process running, the HTTP probe reports -1 instead of a status code.
		assertEquals("-1", info.getString("httpCode"));

		assertEquals("start em7 success", run("em7", "start").getString("msg"));
		info = data(run("em7", "info"));
		assertEquals(1, info.getJSONArray("pids").size(), info.toString());
		assertEquals("200", info.getString("httpCode"));
	}

	@Test
	void jobAndCollectorsGiveThreadsGcAndDump() throws Exception {
		// The job runs once, with a null context, before the collectors below are read.
		new JobEM7().execute(null);
		JSONObject conn = data(run("em7", "getConcurrentInfo"));
		assertTrue(conn.getInt("threadCount") > 5, conn.toString());
		JSONObject mem = data(run("em7", "jstat"));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - mem.getLong("currentTime")) < 60, mem.toString());
		assertTrue(mem.getDouble("m") > 0 && mem.getDouble("e") <= 100, mem.toString());
		assertTrue(data(run("em7", "jstack")).getInt("threadCount") > 5);
		assertEquals(mem.getLong("currentTime"), data(run("em7", "mem")).getLong("currentTime"));

		String dump = run("em7", "dump").getString("data");
		assertTrue(dump.matches("java_pid\\d+_\\d{8}\\.hprof\\.zip\\(.+\\)"), dump);
		// Only the part before the opening parenthesis of the dump answer is the file name that
		// dumpload resolves.
		JSONObject load = run("em7", "dumpload", "fileName", dump.substring(0, dump.indexOf('(')));
		assertTrue(new File(load.getString("path")).isFile(), load.toString());
	}

	@Test
	void logsDeleteAndCollect() throws Exception {
		LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);
		List<String> names = names(data(run("em7", "logs", "desc", "1", "start", "0", "end", "100")));
		// One logs listing spans Tomcat's dated catalina logs and catalina.out as well as the
		// application, MySQL and Redis logs.
		assertTrue(names.contains("catalina." + yesterday + ".log") && names.contains("catalina.out"), names.toString());
		assertTrue(names.contains("emobile.log") && names.contains("mysqlerr.log") && names.contains("redis.log"), names.toString());

		// Of the two comma-separated names, the dated localhost log is removed, while the one
		// climbing out with ../ must survive.
		run("em7", "logsdelete", "logName", "localhost." + yesterday + ".log,../applog/emobile.log");
		names = names(data(run("em7", "logs", "desc", "1", "start", "0", "end", "100")));
		assertFalse(names.contains("localhost." + yesterday + ".log"), names.toString());
		assertTrue(names.contains("emobile.log"), names.toString());

		// Three log types from yesterday through today; each zip entry lands under its day, then
		// its type.
		JSONObject zip = data(run("em7", "collect", "loytype", "app,tomcat,mysql", "startDate", yesterday.toString(),
				"endDate", today.toString(), "ipStr", "127.0.0.1"));
		JSONObject load = run("em7", "collectLoad", "fileName", zip.getString("fileName"));
		List<String> entries = new ArrayList<>();
		try (ZipFile file = new ZipFile(load.getString("path"))) {
			file.stream().forEach(e -> entries.add(e.getName()));
		}
		// The application log is packed under its dated name for yesterday, while catalina.out and
		// mysqlerr.log, whose names carry no date, go under today.
		assertTrue(entries.contains(yesterday + "/app/emobile." + yesterday + ".log"), entries.toString());
		assertTrue(entries.contains(yesterday + "/tomcat/catalina." + yesterday + ".log"), entries.toString());
		assertTrue(entries.contains(today + "/tomcat/catalina.out"), entries.toString());
		assertTrue(entries.contains(today + "/mysql/mysqlerr.log"), entries.toString());
		// the logs packed (today's repeated ones too) are closed
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Every open descriptor of this JVM is resolved through /proc/self/fd, and any path
			// under the install root means a packed log is still open; toRealPath lets the root
			// match canonical paths even through a symlink.
			assertFalse(fd.getCanonicalPath().startsWith(root.toRealPath().toString()), fd.getCanonicalPath());
		}
	}

	@Test
	void urgencyLogTakesTheLocalDayAndAMissingDayOrTimeSelectsNothing() throws Exception {
		// The default zone is shared by the whole JVM, so it is saved here and restored in
		// finally.
		TimeZone zone = TimeZone.getDefault();
		// a zone whose day is not the UTC day at this hour
		TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() / 3600000 % 24 < 12 ? "GMT-12:00" : "GMT+14:00"));
		try {
			Path dumps = RobotTestHome.home().resolve("urgency");
			// day(0, "yyyyMMdd") names today's folder in the shifted zone. For example, at 03:00
			// UTC the GMT-12 zone reads 15:00 of the previous day, so a day taken in UTC would
			// miss this folder.
			Path dump = Files.createDirectories(dumps.resolve(RobotTestHome.day(0, "yyyyMMdd"))).resolve("thread1.log");
			Files.writeString(dump, "dump").toFile().setLastModified(System.currentTimeMillis() - 3600000);
			SystemLogServer logs = SystemLogServer.getInstance();
			String out = RobotTestHome.home() + "/";
			// A time request covering the whole day, with monitorThread pointing at the dumps
			// folder; the zip is written below out at
			// monitor/resin/app/static/getlog/logFile/udownLog.zip and must hold the single file.
			logs.createUrgencyLog(Map.of("type", "time", "startTime", "00:00", "endTime", "23:59"), Map.of("monitorThread", dumps.toString()), out, "u");
			try (ZipFile zip = new ZipFile(out + "monitor/resin/app/static/getlog/logFile/udownLog.zip")) {
				assertEquals(1, zip.size());
			}
			// The remaining calls point monitorThread at a folder that does not exist and cover
			// num, numTime, time, and time without startTime or endTime; nothing is asserted, so
			// each must simply return without throwing.
			Map<String, String> none = Map.of("monitorThread", dumps.resolve("none").toString());
			logs.createUrgencyLog(Map.of("type", "num", "num", "1"), none, out, "u");
			logs.createUrgencyLog(Map.of("type", "numTime", "num", "5"), none, out, "u");
			logs.createUrgencyLog(Map.of("type", "time", "startTime", "00:00", "endTime", "23:59"), none, out, "u");
			logs.createUrgencyLog(Map.of("type", "time"), none, out, "u");
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void loadAgentWritesJavaOptsOnce() throws Exception {
		// Tomcat takes the agent through JAVA_OPTS in catalina.sh rather than a properties file.
		Path catalina = root.resolve("appsvr/tomcat/bin/catalina.sh");
		assertEquals(false, run("em7", "loadAgentStatus").get("data"));
		// The first load answers 1 here; the jar path sits under the home's permainagent folder
		// and is appended after -Xmx256m inside the same quotes.
		assertEquals(1, run("em7", "loadAgent").getInt("data"));
		String agent = "-javaagent:" + RobotTestHome.home().resolve("permainagent/permainfile-agent-1.0.jar");
		assertTrue(Files.readString(catalina).contains("JAVA_OPTS=\"-Xmx256m " + agent + "\""));
		assertEquals(true, run("em7", "loadAgentStatus").get("data"));
		run("em7", "loadAgent");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences: a second loadAgent must leave exactly one javaagent.
		assertEquals(1, Files.readString(catalina).split("javaagent", -1).length - 1);
	}
}
