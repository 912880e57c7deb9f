/*
 * Checks the rules under the ecology jobs. Each test lays out its own files in a temp folder and
 * starts sleeping processes with server-like command lines. The tests cover which ps lines the
 * scan takes; how resin.properties, resin.xml, resin.conf and Tomcat's server.xml yield port, heap
 * and root directory; manual configuration; the signed request of ActionBase; and the names
 * SystemLogServer derives for dated logs. Several tests set static state the robot keeps between
 * calls (EntityInfo.serverType, ActionBase.securitySalt, UtilProperties values), and some put
 * those values back in finally blocks.
 */
package weaver.monitor.robot.ecology.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.core.RobotTestHome.fakeProcess;
import static weaver.monitor.robot.core.RobotTestHome.run;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.ecology.action.log.SystemLogServer;
import weaver.monitor.robot.ecology.entity.EntityInfo;
import weaver.monitor.robot.em6.util.UtilProperties;

/**
 * The rules the ecology jobs rest on: which "ps -ef" lines the scan takes, resin.properties + resin.xml and
 * resin.conf parsing, the signed monitorXOperation.jsp request of ActionBase, and the dated log file names
 * COLLECT gathers.
 */
class EcologyRulesTest {

	/**
	 * The java path written into every started command line, which INFO must report as javaExe.
	 */
	private static final String JAVA = "/opt/jdk8/bin/java";

	/**
	 * Creates the parent folders first and returns the path, so callers can chain
	 * toFile().setLastModified.
	 */
	private static Path write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void scanTakesTheResinLinesAndParsesTheirConfig() throws Exception {
		RobotTestHome.home();
		Path dir = RobotTestHome.tempDir("scan");
		Path h = dir.resolve("resin");
		// The http port, 8123, is expected rather than the https one, and -Xmx3072m gives an xmx
		// of 3072m.
		write(h.resolve("conf/resin.properties"), "app.https : 8443\napp.http          : 8123\njvm_args : -Xmx3072m -Xms1024m\n");
		// resin.xml has two clusters; the root directory of the app cluster, not the web one, must
		// be taken.
		write(h.resolve("conf/resin.xml"), "<resin><cluster id=\"web\"><host id=\"\"><web-app id=\"/\" root-directory=\"" + dir.resolve("other")
				+ "\"/></host></cluster><cluster id=\"app\"><host id=\"\"><web-app id=\"/\" root-directory=\"" + dir.resolve("ecology")
				+ "\"/></host></cluster></resin>");
		List<Process> procs = new ArrayList<>();
		try {
			// The watchdog and the server share -Dresin.home, and getResinPid must give the
			// server's pid, not the watchdog's.
			Process watchdog = fakeProcess(JAVA + " -Dresin.home=" + h + " com.caucho.boot.WatchdogManager --root-directory " + h);
			Process server = fakeProcess(JAVA + " -Dresin.home=" + h + " com.caucho.server.resin.Resin --root-directory " + h + " start");
			procs.add(watchdog);
			procs.add(server);
			// started later: each would be the last matching line if the scan took it
			for (String decoy : new String[] { " com.caucho.server.resin.Resin --root-directory /x/EMobile6", " -jar /x/monitor-robot.jar -Dresin.home=/x",
					" com.caucho.server.resin.Resin --root-directory /x/null", " com.caucho.server.resin.Resin --root-directory /x/kg" }) {
				// The later lines are an EMobile6 root, the robot's own jar, a null root and a kg
				// root, and the scan must skip each one.
				procs.add(fakeProcess(JAVA + decoy));
			}
			// Gives the new processes time to show up in ps before the scan.
			Thread.sleep(300);
			assertEquals(1, run("ecology", "STATUS").getJSONObject("data").getInt("status"));
			assertEquals(server.pid(), run("ecology", "getResinPid").getLong("data"));
			JSONObject info = run("ecology", "INFO").getJSONObject("data");
			assertEquals(JAVA, info.getString("javaExe"));
			assertEquals(h.toString(), info.getString("oriResinHome"));
			assertEquals("8123", info.getString("ecologyPort"));
			assertEquals("3072m", info.getString("xmx"));
			assertEquals(dir.resolve("ecology").toString(), info.getString("ecologyRootDirectory"));
			// The scan also leaves monitorSecurity.properties under WEB-INF/prop of the root it
			// found.
			assertTrue(Files.exists(dir.resolve("ecology/WEB-INF/prop/monitorSecurity.properties")));

			run("ecology", "STOP");
			assertTrue(watchdog.waitFor(5, TimeUnit.SECONDS) && server.waitFor(5, TimeUnit.SECONDS));
			assertEquals(0, run("ecology", "STATUS").getJSONObject("data").getInt("status"), "only decoys are left");

			// resin.conf, when present, is read instead of resin.properties, as Resin 3 XML
			Path h3 = dir.resolve("resin3");
			write(h3.resolve("conf/resin.properties"), "app.http : 8123\n");
			// resin.conf gets a time a minute ahead. Its port 8345 and jvm-arg -Xmx2048m must win
			// over the 8123 in resin.properties, and its root directory must be taken.
			write(h3.resolve("conf/resin.conf"), "<resin><cluster><server-default><http address=\"*\" port=\"8345\"/><jvm-arg>-Xmx2048m</jvm-arg>"
					+ "</server-default><host id=\"\"><web-app id=\"/\" root-directory=\"" + dir.resolve("eco3") + "\"/></host></cluster></resin>")
					.toFile().setLastModified(System.currentTimeMillis() + 60000);
			// This line has no -Dresin.home, so the home must come from --root-directory.
			procs.add(fakeProcess(JAVA + " com.caucho.server.resin.Resin --root-directory " + h3));
			Thread.sleep(300);
			assertEquals(1, run("ecology", "STATUS").getJSONObject("data").getInt("status"));
			info = run("ecology", "INFO").getJSONObject("data");
			assertEquals(h3 + "/conf/resin.conf", info.getString("oriResinConf"));
			assertEquals("8345", info.getString("ecologyPort"));
			assertEquals("2048m", info.getString("xmx"));
			assertEquals(dir.resolve("eco3").toString(), info.getString("ecologyRootDirectory"));
		} finally {
			procs.forEach(Process::destroy);
		}
	}

	@Test
	void tomcatStaysOnHttpWhenHttpsIsSetFalse() throws Exception {
		RobotTestHome.home();
		Path h = RobotTestHome.tempDir("scan").resolve("tomcat");
		// server.xml is dated an hour ahead. Its only connector is HTTP on 8181 with a redirect to
		// 8443, and the Context docBase gives the root.
		write(h.resolve("conf/server.xml"), "<Server><Service name=\"Catalina\"><Connector port=\"8181\" protocol=\"HTTP/1.1\" redirectPort=\"8443\"/>"
				+ "<Engine><Host><Context docBase=\"" + h.resolveSibling("ecology") + "\"/></Host></Engine></Service></Server>")
				.toFile().setLastModified(System.currentTimeMillis() + 3600000);
		// With ecologyHttps false, the redirect port 8443 must not be taken; the setting is
		// emptied in the finally.
		UtilProperties.getInstance().setProperty("weaver.monitor.robot.ecology.ecologyHttps", "false");
		Process server = fakeProcess(JAVA + " -Dcatalina.home=" + h + " org.apache.catalina.startup.Bootstrap start");
		try {
			Thread.sleep(300);
			run("ecology", "STATUS");
			assertEquals("8181", run("ecology", "INFO").getJSONObject("data").getString("ecologyPort"));
		} finally {
			UtilProperties.getInstance().setProperty("weaver.monitor.robot.ecology.ecologyHttps", "");
			server.destroy();
		}
	}

	@Test
	void manualConfigTakesTheHomesFromItsFileAndThePidFromTheResinLine() throws Exception {
		Path home = RobotTestHome.home();
		Path dir = RobotTestHome.tempDir("manual");
		// manualEnv.properties names the ecology root and oriServerHome. Under manualConfig the
		// Resin line then only supplies the pid.
		write(home.resolve("app/manualEnv.properties"), "ecologyRootDirectory=" + dir.resolve("ecology") + "\noriServerHome=" + dir.resolve("resin") + "\n");
		Files.createDirectories(dir.resolve("ecology"));
		UtilProperties props = UtilProperties.getInstance();
		Process server = fakeProcess(JAVA + " com.caucho.server.resin.Resin --root-directory " + dir.resolve("resin"));
		try {
			Thread.sleep(300);
			props.setProperty("weaver.monitor.robot.manualConfig", "true");
			props.setProperty("isSm", "true");
			// no server type configured, persisted or found: the scan still ends with the install's salt file
			EntityInfo.serverType = null;
			run("ecology", "STATUS");
			assertTrue(Files.exists(dir.resolve("ecology/WEB-INF/prop/monitorSecurity.properties")));
			// the ps lines of the isSm command are apart
			props.setProperty("weaver.moniotr.robot.server.ecology.type", "resin");
			assertEquals(1, run("ecology", "STATUS").getJSONObject("data").getInt("status"));
			assertEquals(server.pid(), run("ecology", "getResinPid").getLong("data"));
		} finally {
			props.setProperty("weaver.monitor.robot.manualConfig", "false");
			props.setProperty("isSm", "false");
			props.setProperty("weaver.moniotr.robot.server.ecology.type", "");
			server.destroy();
		}
	}

	@Test
	void monitorRequestsAreSignedWithTheSaltOfTheInstall() throws Exception {
		RobotTestHome.home();
		Path eco = RobotTestHome.tempDir("sign");
		// The salt the install's monitorSecurity.properties holds, and the key every check below
		// decrypts and signs with.
		String salt = "fedcba9876543210";
		write(eco.resolve("WEB-INF/prop/monitorSecurity.properties"), "salt=" + salt + "\n");
		// Empty class files of these names are what the request needs; deleting XFilterable later
		// stops it from being sent.
		for (String c : new String[] { "filter/MonitorXFilter", "filter/XFilterable", "monitor/monitorX/bean/MemInfo", "monitor/monitorX/service/MemService",
				"monitor/monitorX/service/PoolService" }) {
			write(eco.resolve("classbean/weaver/" + c + ".class"), "");
		}
		// A TreeMap keeps parameter names sorted, the order in which the signature is rebuilt
		// below.
		Map<String, String> query = new TreeMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		server.createContext("/", ex -> {
			// Each raw pair is split at its first = and URL-decoded, leaving the Base64 ciphertext
			// that AESCoder.decrypt takes.
			for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
				query.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
			}
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		try {
			EntityInfo info = new EntityInfo();
			info.setEcologyRootDirectory(eco.toString());
			EntityInfo.serverType = "Resin";
			// Clearing the cached salt makes ActionBase read it from the install's file.
			ActionBase.securitySalt = null;
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/join/monitorXOperation.jsp?op=getPoolConNum&dataType=json";
			assertEquals("ok", new ActionBase().doMonitorXOperationHttp(info, url));

			String md5 = query.remove("md5");
			assertEquals("getPoolConNum", AESCoder.decrypt(query.get("op"), salt));
			assertEquals("json", AESCoder.decrypt(query.get("dataType"), salt));
			// time is Unix epoch seconds, encrypted like op and dataType, and must be within ten
			// seconds of now.
			assertTrue(Math.abs(Long.parseLong(AESCoder.decrypt(query.get("time"), salt)) - System.currentTimeMillis() / 1000) < 10);
			// The md5 is the MD5 of each name and its encrypted value in sorted order, then the
			// salt. For example, the text is dataType followed by its ciphertext, then op with its
			// ciphertext, then time with its ciphertext, and the salt last.
			StringBuilder signed = new StringBuilder();
			query.forEach((k, v) -> signed.append(k).append(v));
			byte[] digest = MessageDigest.getInstance("MD5").digest((signed + salt).getBytes(StandardCharsets.UTF_8));
			// %032x keeps leading zeros, so the digest is always 32 hex digits.
			assertEquals(String.format("%032x", new BigInteger(1, digest)), md5);

			// without the monitor classes in the install, the request is not sent
			query.clear();
			Files.delete(eco.resolve("classbean/weaver/filter/XFilterable.class"));
			assertNull(new ActionBase().doMonitorXOperationHttp(info, url));
			assertTrue(query.isEmpty());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void urgencyLogWithoutTodaysThreadsOrWithoutItsTimesGivesNoArchive() throws Exception {
		RobotTestHome.home();
		Path dir = RobotTestHome.tempDir("urgency");
		// Only monitorThread is mapped, to an empty folder. With no folder for today, or with one
		// but with type time and no start or end time, the result is 0KB followed by a comma.
		Map<String, String> logtype = Map.of("monitorThread", dir.toString());
		SystemLogServer logs = SystemLogServer.getInstance();
		assertEquals("0KB,", logs.createUrgencyLog(Map.of("type", "num", "num", "1"), logtype, dir + "/", "127.0.0.1"));
		Files.createDirectories(dir.resolve(RobotTestHome.day(0, "yyyyMMdd")));
		assertEquals("0KB,", logs.createUrgencyLog(Map.of("type", "time"), logtype, dir + "/", "127.0.0.1"));
	}

	@Test
	void collectedLogNamesFollowTheDate() throws Exception {
		RobotTestHome.home();
		SystemLogServer logs = SystemLogServer.getInstance();
		String today = RobotTestHome.day(0, "yyyy-MM-dd");
		// For a past date the ecology log has three candidate names, gzipped, plain and zipped,
		// each with the yyyyMMdd date.
		assertEquals(List.of("/l/ecology_20201215.log.gz", "/l/ecology_20201215.log", "/l/ecology_20201215.zip"),
				logs.transition("ecology", "/l", "2020-12-15", false));
		// For today the undated live file is the only candidate.
		assertEquals(List.of("/l/ecology"), logs.transition("ecology", "/l", today, true));
		// runtime, monitorThread and sqllog map the date to folders named with underscores, with
		// no separators, and with slashes.
		assertEquals(List.of("/l/2020_12_15"), logs.transition("runtime", "/l", "2020-12-15", false));
		assertEquals(List.of("/l/20201215"), logs.transition("monitorThread", "/l", "2020-12-15", false));
		assertEquals(List.of("/l/2020/12/15"), logs.transition("sqllog", "/l", "2020-12-15", false));
		// security gives the two live files named with today's yyyy-MM-dd; for a past date the
		// first name is a zip in a year/month/day folder under systemRunInfo.
		assertEquals(List.of("/l/systemRunInfo" + today + ".log", "/l/systemSecurity" + today + ".log"), logs.transition("security", "/l", today, true));
		assertEquals("/l/systemRunInfo/2020/12/15/systemRunInfo2020-12-15.zip", logs.transition("security", "/l", "2020-12-15", false).get(0));

		Path resinLog = RobotTestHome.tempDir("resinlog");
		// For a past date the Resin list starts with the stdout and stderr gz names. It adds jvm
		// files rotated with that date's yyyyMMdd and watchdog-manager.log, and leaves out other
		// dates and the undated jvm log, which only today's list includes.
		for (String f : new String[] { "jvm-app-0.log", "jvm-app-0.log.20201215.1", "jvm-app-0.log.20201214.1", "watchdog-manager.log" }) {
			write(resinLog.resolve(f), "");
		}
		EntityInfo.serverType = "Resin";
		List<String> old = logs.transition("Resin", resinLog.toString(), "2020-12-15", false);
		assertEquals(List.of(resinLog + "/stdout-20201215.log.gz", resinLog + "/stderr-20201215.log.gz"), old.subList(0, 2));
		assertTrue(old.contains(resinLog + "/jvm-app-0.log.20201215.1") && old.contains(resinLog + "/watchdog-manager.log"));
		assertFalse(old.contains(resinLog + "/jvm-app-0.log.20201214.1") || old.contains(resinLog + "/jvm-app-0.log"));
		assertTrue(logs.transition("Resin", resinLog.toString(), today, true).contains(resinLog + "/jvm-app-0.log"));
	}
}
