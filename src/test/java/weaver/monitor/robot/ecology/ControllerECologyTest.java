/*
 * Runs the ecology command group end to end through RobotTestHome.run, against a Resin and ecology
 * install that stubs/appserver/install.sh lays out on a free port and its startresin.sh starts.
 * install runs once and uses the first STATUS to trigger the scan. The three tests then share that
 * running server and the robot home, so each begins with status(), and infoStopStartAndAccess
 * leaves the server started. status() reads the status inside data, while data() asserts a
 * top-level status of 1 and returns data as text that callers parse as JSON or search. The tests
 * cover lifecycle, monitor pages and collectors, dumps, logs and code browsing, settings, Resin
 * changes, agent loading and an external script.
 */
package weaver.monitor.robot.ecology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.core.RobotTestHome.day;
import static weaver.monitor.robot.core.RobotTestHome.run;
import static weaver.monitor.robot.core.RobotTestHome.sh;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.ecology.action.ActionECology;
import weaver.monitor.robot.ecology.job.JobEcology;

/**
 * The ecology commands through ContextRobot and ControllerECology, against a stand-in Resin + ecology install
 * laid by stubs/appserver/install.sh (with the robot's copyFile placeholders) and started by its startresin.sh.
 */
class ControllerECologyTest {

	private static Path home;
	private static Path resin;
	private static Path eco;
	private static int port;

	@BeforeAll
	static void install() throws Exception {
		home = RobotTestHome.home();
		port = RobotTestHome.freePort();
		Path srv = RobotTestHome.tempDir("srv");
		sh("bash", "stubs/appserver/install.sh", "ecology", srv.toString(), "" + port);
		resin = srv.resolve("resin");
		eco = srv.resolve("ecology");
		sh(resin.resolve("bin/startresin.sh").toString());
		assertEquals(1, status(), "the first command runs the scan");
	}

	@AfterAll
	static void stop() throws Exception {
		sh(resin.resolve("bin/stopresin.sh").toString());
	}

	private static int status() throws Exception {
		// STATUS keeps its status inside data: 1 while the server answers, 0 after STOP.
		return run("ecology", "STATUS").getJSONObject("data").getInt("status");
	}

	private static String data(String action, String... params) throws Exception {
		JSONObject result = run("ecology", action, params);
		assertEquals(1, result.getInt("status"), action + " " + result);
		return result.getString("data");
	}

	@Test
	void infoStopStartAndAccess() throws Exception {
		JSONObject info = run("ecology", "INFO").getJSONObject("data");
		assertEquals("" + port, info.getString("ecologyPort"));
		// oriResinHome ends with a slash, unlike ecologyRootDirectory.
		assertEquals(resin + "/", info.getString("oriResinHome"));
		assertEquals(eco.toString(), info.getString("ecologyRootDirectory"));
		assertEquals("256m", info.getString("xmx"));
		assertTrue(info.getString("ecologyUrl").endsWith(":" + port));
		// The pid must be a live process; it is kept to show that a restart gives a new one.
		long pid = run("ecology", "getResinPid").getLong("data");
		assertTrue(ProcessHandle.of(pid).isPresent());
		assertEquals(1, run("ecology", "ACCESS").getJSONObject("data").getInt("status"));

		run("ecology", "STOP");
		assertEquals(0, status());
		assertEquals(0, run("ecology", "ACCESS").getJSONObject("data").getInt("status"));

		// without the agent jar to deploy the start still runs; a start that runs no script fails
		Files.delete(home.resolve("app/copyFile/agent-runtime-1.0.jar"));
		Files.delete(eco.resolve("weaverAgent/agent-runtime-1.0.jar"));
		// javaExe on the shared entityInfo is set to null so START runs nothing and reports 0,
		// then restored so the next START succeeds with status 1.
		String java = ActionECology.entityInfo.getJavaExe();
		ActionECology.entityInfo.setJavaExe(null);
		assertEquals(0, run("ecology", "START").getJSONObject("data").getInt("status"));
		ActionECology.entityInfo.setJavaExe(java);
		assertEquals(1, run("ecology", "START").getJSONObject("data").getInt("status"));
		assertEquals(1, status());
		assertEquals(1, run("ecology", "ACCESS").getJSONObject("data").getInt("status"));
		assertTrue(pid != run("ecology", "getResinPid").getLong("data"));
	}

	@Test
	void monitorPageCollectorsAndDump() throws Exception {
		status();
		// MEM, CPU and KILLTHREADS return JSON as text. CPU with minRatio 0 must list at least one
		// entry, and a URL no request uses kills nothing.
		assertTrue(JSONObject.fromObject(data("MEM")).getLong("maxMemory") > 0);
		assertFalse(JSONObject.fromObject(data("CPU", "minRatio", "0")).getJSONArray("data").isEmpty());
		assertEquals(0, JSONObject.fromObject(data("KILLTHREADS", "urls", "/none.jsp")).getInt("killed"));
		// An ACCESSLOG runs before the page requests; the later one must list the script fetched
		// through HttpUrl.
		run("ecology", "ACCESSLOG");
		assertTrue(data("EXP", "url", "/index.jsp").contains("<body>ecology"));
		assertTrue(data("HttpUrl", "url", "/js/standin.js").contains("standIn"));
		assertTrue(data("ACCESSLOG").contains("/js/standin.js"));
		// The warning lists reflect the requests just made: index.jsp is in the access-time list
		// and the success rate is 100.
		assertTrue(data("getAccessTimeWarn").contains("\"url\":\"/index.jsp\""));
		assertTrue(data("getSuccessRateWarn").contains("\"successRate\":100"));

		// URL protect settings come back with their values as strings, so commonCount 5 is echoed
		// as "5". A saved URL with count 2 shows in the list until delURLProtect removes it.
		assertTrue(data("saveURLProtectStatus", "status", "1", "commonCount", "5", "autoStatus", "0", "autoNum", "0").contains("\"commonCount\":\"5\""));
		data("saveURLProtect", "url", "/index.jsp", "count", "2");
		assertTrue(data("getURlProtectList").contains("{\"url\":\"/index.jsp\",\"count\":\"2\"}"));
		assertTrue(data("delURLProtect", "url", "/index.jsp").contains("\"deleted\":true"));
		assertTrue(data("getURlProtect").contains("\"status\":\"1\""));
		assertTrue(data("interceptMonitor", "url", "/api/slow", "status", "1").contains("\"url\":\"/api/slow\""));

		// Runs the ecology job directly, with a null context, to write today's pool log. POOL then
		// reports a max of 8 for the ecology pool.
		new JobEcology().execute(null);
		JSONObject pool = JSONObject.fromObject(data("POOL")).getJSONObject("ecology");
		assertEquals(8, pool.getInt("max"));
		assertTrue(Files.exists(home.resolve("app/collect/monitor-robot-ecology/pool/pool_" + day(0, "yyyyMMdd") + "_ecology.log")));
		assertTrue(run("ecology", "CONN").getJSONObject("data").getInt("threadCount") > 5);
		// COLLECT type 1 with loytype num and num 3 builds an archive, and COLLECTLOAD turns its
		// name into a path that exists.
		String urgency = JSONObject.fromObject(data("COLLECT", "type", "1", "loytype", "num", "num", "3", "startTime", "00:00", "endTime", "23:59")).getString("fileName");
		assertTrue(Files.exists(Path.of(run("ecology", "COLLECTLOAD", "fileName", urgency).getString("path"))));
		// the time window is the machine's day, here in a zone whose day is not the UTC day now
		TimeZone zone = TimeZone.getDefault();
		// Before 10:00 UTC the zone is twelve hours behind, otherwise fourteen ahead, so the local
		// day always differs from the UTC day. For example, 05:00 UTC is 17:00 of the previous day
		// in Etc/GMT+12.
		TimeZone.setDefault(TimeZone.getTimeZone(LocalTime.now(ZoneOffset.UTC).getHour() < 10 ? "Etc/GMT+12" : "Etc/GMT-14"));
		try {
			// The thread folder is named by the local date in the shifted zone. loytype time over
			// a whole-day window must find it and give a non-empty zip.
			Path threads = Files.createDirectories(home.resolve("app/collect/monitor-robot-ecology/thread/" + day(0, "yyyyMMdd")));
			Files.write(threads.resolve("thread.log"), new byte[1]);
			urgency = JSONObject.fromObject(data("COLLECT", "type", "1", "loytype", "time", "num", "0", "startTime", "00:00", "endTime", "23:59")).getString("fileName");
			try (ZipFile zip = new ZipFile(run("ecology", "COLLECTLOAD", "fileName", urgency).getString("path"))) {
				assertTrue(zip.size() > 0);
			}
		} finally {
			TimeZone.setDefault(zone);
		}

		String dump = data("DUMP");
		assertTrue(dump.matches("java_pid\\d+_\\d{8}\\.hprof\\.zip\\(.+\\)"), dump);
		// DUMP answers in the same name-plus-parenthesis form as ebridge. The part before the
		// parenthesis is the name DUMPLOAD takes, and its zip's first entry is the .hprof.
		JSONObject load = run("ecology", "DUMPLOAD", "fileName", dump.substring(0, dump.indexOf('(')));
		try (ZipFile zip = new ZipFile(load.getString("path"))) {
			assertTrue(zip.entries().nextElement().getName().endsWith(".hprof"));
		}
	}

	@Test
	void logsCodeAndFilesOfTheInstall() throws Exception {
		status();
		assertEquals("ecology", run("ecology", "WEAVERPROP").getJSONObject("data").getString("ecologyUser"));
		// Each pair is a LOGS type and a file the install provides for it, dated one or two days
		// back: a gzipped ecology log, a sqllog folder named yyyy-MM-dd, a plain integration log
		// and a gzipped Resin stdout log. Each must be listed, deleted, then absent.
		String[][] logs = { { "ecology", "ecology_" + day(2, "yyyyMMdd") + ".log.gz" }, { "sqllog", day(1, "yyyy-MM-dd") },
				{ "integration", "integration_" + day(2, "yyyyMMdd") + ".log" }, { "resinlog", "stdout-" + day(2, "yyyyMMdd") + ".log.gz" } };
		for (String[] log : logs) {
			String listed = data("LOGS", "desc", "1", "start", "0", "end", "50", "type", log[0]);
			assertTrue(listed.contains("\"fileName\":\"" + log[1] + "\""), listed);
			data("LOGSDELETE", "logName", log[1], "type", log[0]);
			assertFalse(data("LOGS", "desc", "1", "start", "0", "end", "50", "type", log[0]).contains(log[1]));
		}

		// Paths for the code views are given from the install root with a leading slash.
		assertTrue(data("getCodePath", "filePath", "/classbean/weaver/standin").contains("StandInPage.class"));
		assertTrue(data("getCodeInfo", "filePath", "/classbean/weaver/standin/StandInPage.class").contains("public class StandInPage"));
		assertTrue(data("getShowLogPath", "type", "2", "path", "").contains("stdout.log"));
		// getLogInfo type 1 reads a gzipped ecology log by its name, and the text holds the
		// yyyy-MM-dd date of that log.
		assertTrue(data("getLogInfo", "type", "1", "path", "ecology_" + day(1, "yyyyMMdd") + ".log.gz").contains(day(1, "yyyy-MM-dd")));
		StringBuilder timed = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			timed.append(String.format("%02d:%02d:%02d line %d\n", i / 3600, i / 60 % 60, i % 60, i));
		}
		Files.write(eco.resolve("log/time.log"), timed.toString().getBytes(StandardCharsets.UTF_8));
		assertTrue(data("getLogInfo", "type", "1", "path", "time.log", "startTime", "00:01").contains("00:01:00 line 60"));
		// Runtime log names are fields joined by &. With this file added, today's list reports a
		// length of 3.
		Files.write(eco.resolve("log/runtime_log/" + day(0, "yyyy_MM_dd") + "/100&3&hrm_HrmList.jsp&" + System.currentTimeMillis() + "&8ms.log"), new byte[0]);
		assertEquals(3, run("ecology", "getApmMonitorList", "days", day(0, "yyyy_MM_dd"), "name", "", "startTimes", "0", "endTimes", "9999999999999",
				"menus", "1234", "start", "1", "sortProp", "", "sort", "", "keys", "").getInt("length"));
		// Picks the install's workflow file in today's runtime folder; getSqlList must give 1500
		// times for its first entry.
		String sql = Files.list(eco.resolve("log/runtime_log/" + day(0, "yyyy_MM_dd"))).filter(f -> f.toString().contains("workflow")).findFirst().get()
				.getFileName().toString();
		assertEquals(1500, JSONArray.fromObject(data("getSqlList", "days", day(0, "yyyy_MM_dd"), "fileName", sql)).getJSONObject(0).getInt("times"));
		// joinCluster op 1 answers 1 both before and after monitorJoinCluster.properties sets
		// joinCluster=1.
		assertEquals("1", data("joinCluster", "op", "1"));
		Files.write(eco.resolve("WEB-INF/monitorJoinCluster.properties"), "joinCluster=1\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("1", data("joinCluster", "op", "1"));
		assertEquals("1", data("syncEcologyClusterState_queryLocalRealTime"));
		assertTrue(data("COMMCACHE").contains("已部署"));
		assertTrue(data("WEBXMLCHECK").contains("正确"));
		assertTrue(run("ecology", "DISKINFO").getJSONObject("data").getDouble("total") > 0);
		data("DISKCHECK");
		// SQLCache starts with isOpen 0 and reads 1 after SQLCacheSet. changeJstackOpen echoes the
		// value it was given, and jstackOpen is then set back to 1.
		assertEquals("0", JSONObject.fromObject(data("SQLCache")).getString("isOpen"));
		assertTrue(run("ecology", "SQLCacheSet", "isOpen", "1").getBoolean("succeed"));
		assertEquals("1", JSONObject.fromObject(data("SQLCache")).getString("isOpen"));
		assertEquals("0", run("ecology", "changeJstackOpen", "jstackOpen", "0").getString("isOpen"));
		run("ecology", "changeJstackOpen", "jstackOpen", "1");
		assertEquals("1.0", data("robotVersion"));

		// A 1200 KB undated ecology log is written first. DELOG with delLogLastTime 7 and
		// maxlogSzie 0 then removes the gzipped log from eight days back and keeps yesterday's.
		Files.write(eco.resolve("log/ecology"), new byte[1200 * 1024]);
		data("DELOG", "delLogLastTime", "7", "maxlogSzie", "0");
		assertFalse(Files.exists(eco.resolve("log/ecology_" + day(8, "yyyyMMdd") + ".log.gz")));
		assertTrue(Files.exists(eco.resolve("log/ecology_" + day(1, "yyyyMMdd") + ".log.gz")));
		// COLLECT type 2 for yesterday alone puts both the ecology and the Resin stdout gzipped
		// logs under one yyyy-MM-dd folder.
		String collect = JSONObject.fromObject(data("COLLECT", "type", "2", "loytype", "Resin,ecology", "startDate", day(1, "yyyy-MM-dd"),
				"endDate", day(1, "yyyy-MM-dd"), "ipStr", "127.0.0.1")).getString("fileName");
		try (ZipFile zip = new ZipFile(run("ecology", "COLLECTLOAD", "fileName", collect).getString("path"))) {
			assertTrue(zip.getEntry(day(1, "yyyy-MM-dd") + "/ecology_" + day(1, "yyyyMMdd") + ".log.gz") != null);
			assertTrue(zip.getEntry(day(1, "yyyy-MM-dd") + "/stdout-" + day(1, "yyyyMMdd") + ".log.gz") != null);
		}

		// RESINCHANGE works with resin.properties in place and gives status 0 when it is moved
		// away. The changed copy, found up to three levels under permainfile/ec, has the new http
		// port written with the file's own spacing.
		data("RESINCHANGE", "port", "18099", "xmx", "4096");
		Files.move(resin.resolve("conf/resin.properties"), resin.resolve("conf/resin.properties.away"));
		assertEquals(0, run("ecology", "RESINCHANGE", "port", "18099", "xmx", "4096").getInt("status"));
		Files.move(resin.resolve("conf/resin.properties.away"), resin.resolve("conf/resin.properties"));
		try (var changed = Files.find(resin.resolve("permainfile/ec"), 3, (f, a) -> f.endsWith("conf/resin.properties"))) {
			assertTrue(Files.readString(changed.findFirst().get()).contains("app.http          :18099"));
		}
		Path agent = home.resolve("permainagent/permainfile-agent-1.0.jar");
		// With the agent jar moved away, LOADAGENT reports a top-level status of 0. Once the jar
		// is back, its data is 0 but LOADAGENTSTATUS turns true. resin.properties then carries
		// -javaagent for the jar in the Resin home and is not writable by others.
		Files.move(agent, agent.resolveSibling("away.jar"));
		assertEquals(0, run("ecology", "LOADAGENT").getInt("status"));
		Files.move(agent.resolveSibling("away.jar"), agent);
		assertFalse(run("ecology", "LOADAGENTSTATUS").getBoolean("data"));
		assertEquals(0, run("ecology", "LOADAGENT").getInt("data"));
		assertTrue(run("ecology", "LOADAGENTSTATUS").getBoolean("data"));
		assertFalse(Files.getPosixFilePermissions(resin.resolve("conf/resin.properties")).contains(PosixFilePermission.OTHERS_WRITE));
		assertTrue(Files.readString(resin.resolve("conf/resin.properties")).contains("-javaagent:" + resin + "/permainfile-agent-1.0.jar"));
		assertEquals("1", data("attachAgent", "url", "/join/apmagent.jsp", "jarName", "agent-runtime-1.0.jar"));

		Path peel = RobotTestHome.tempDir("peel").resolve("peel.sh");
		Files.write(peel, "echo \"peeled $1\"\n".getBytes(StandardCharsets.UTF_8));
		// Peel runs the script with ip as its first argument and returns its output without echo's
		// trailing newline.
		assertEquals("peeled 127.0.0.1", data("Peel", "scriptPath", peel.toString(), "ip", "127.0.0.1"));
	}
}
