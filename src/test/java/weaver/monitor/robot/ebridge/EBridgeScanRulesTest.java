/*
 * Checks how the ebridge scan turns running processes and conf/server.xml into info data, and
 * tries several plugin helpers. Four processes are started once: a Tomcat one whose catalina.base
 * is the test folder, a mysqld and mysqld_safe pair under the same folder, and an unrelated tail.
 * The tests share them, and the stop test starts a new tomcat one so later tests still find a
 * server. serverXml writes server.xml with a chosen modification time, because the scan re-reads
 * the file only when that time changes; port() sets the https flag and then asks info for the
 * port.
 */
package weaver.monitor.robot.ebridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.core.RobotTestHome.run;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.util.XcShellResult;
import weaver.monitor.robot.ebridge.job.JobEBridge;
import weaver.monitor.robot.ebridge.util.MonitroConfig;
import weaver.monitor.robot.ebridge.util.UtilAnnotation;
import weaver.monitor.robot.ebridge.util.UtilJson;
import weaver.monitor.robot.ebridge.util.UtilProperties;
import weaver.monitor.robot.ebridge.util.XcShellUtils;

/**
 * How the ebridge scan reads "ps -ef" lines (type, pid, catalina.base) and picks the port from
 * conf/server.xml, with and without https; the processes are sleeps under EBridge-like names.
 * Also the plugin's settings (robot.properties) and helpers.
 */
class EBridgeScanRulesTest {

	/**
	 * createDirectories returns tomcat/conf, so getParent makes base the tomcat folder that serves
	 * as catalina.base.
	 */
	private static Path base;
	private static Process tomcat;
	private static Process mysqld;
	private static Process mysqldSafe;
	private static Process other;

	@BeforeAll
	static void processes() throws Exception {
		RobotTestHome.root();
		Path dir = RobotTestHome.tempDir("srv").resolve("ebridge");
		base = Files.createDirectories(dir.resolve("tomcat/conf")).getParent();
		// Only -Dcatalina.base must become the root directory; the -Dcatalina.home on the same
		// line points elsewhere.
		tomcat = RobotTestHome.fakeProcess("java -Dcatalina.base=" + base + " -Dcatalina.home=/opt/x org.apache.catalina.startup.Bootstrap start");
		mysqld = RobotTestHome.fakeProcess(dir + "/mysql/bin/mysqld --basedir=" + dir + "/mysql");
		mysqldSafe = RobotTestHome.fakeProcess("/bin/sh " + dir + "/mysql/bin/mysqld_safe --datadir=" + dir + "/mysql/data");
		// A process under the same folder that is not a server; the scan must ignore it and stop
		// must leave it running.
		other = RobotTestHome.fakeProcess("tail -f " + dir + "/readme.txt");
	}

	@AfterAll
	static void kill() {
		for (Process p : new Process[] { tomcat, mysqld, mysqldSafe, other }) {
			p.destroyForcibly();
		}
	}

	/**
	 * Each call gets a distinct lastModified so the scan sees a change; the tests use times
	 * growing from 1000000000000 to 1300000000000 ms.
	 */
	private static void serverXml(String connectors, long time) throws Exception {
		Path xml = base.resolve("conf/server.xml");
		Files.write(xml, ("<Server port=\"-1\"><Service name=\"Catalina\">" + connectors + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
		xml.toFile().setLastModified(time);
	}

	private static String port(String https) throws Exception {
		// The https flag is only set in memory, then info is run again so the scan picks the port
		// under that flag.
		UtilProperties.getInstance().setProperty("weaver.moniotr.robot.server.ebridge.https", https);
		return run("ebridge", "info").getJSONObject("data").getString("port");
	}

	@Test
	void processLinesGiveTypedPidsAndRootDirAndStopKillsThemAll() throws Exception {
		serverXml("<Connector port=\"1\" protocol=\"HTTP/1.1\"/>", 1000000000000L);
		JSONObject data = run("ebridge", "info").getJSONObject("data");
		assertEquals(base.toString(), data.getString("rootDir"));
		Map<String, String> pids = new HashMap<>();
		for (Object pid : data.getJSONArray("pids")) {
			// Maps type to pid from each pid-and-type pair. Three entries mean the tail was not
			// taken and each type appeared once.
			pids.put(((JSONArray) pid).getString(1), ((JSONArray) pid).getString(0));
		}
		assertEquals(3, pids.size(), pids.toString());
		assertEquals("" + tomcat.pid(), pids.get("tomcat"));
		assertEquals("" + mysqld.pid(), pids.get("mysqld"));
		assertEquals("" + mysqldSafe.pid(), pids.get("mysqld_safe"));

		// stop must end all three matched processes, each within five seconds, leave the tail
		// alive, and leave the next info with no pids.
		run("ebridge", "stop");
		for (Process p : new Process[] { tomcat, mysqld, mysqldSafe }) {
			assertTrue(p.waitFor(5, TimeUnit.SECONDS));
		}
		assertTrue(other.isAlive());
		assertTrue(run("ebridge", "info").getJSONObject("data").getJSONArray("pids").isEmpty());
		// A new tomcat-like process takes the stopped one's place for the tests that follow, this
		// time without catalina.home.
		tomcat = RobotTestHome.fakeProcess("java -Dcatalina.base=" + base + " org.apache.catalina.startup.Bootstrap start");
	}

	@Test
	void serverXmlPortFollowsTheHttpsSetting() throws Exception {
		// With https 0, the plain HTTP/1.1 connector 8080 is picked over the AJP one and the NIO
		// one with no SSLEnabled. With https 1, the first connector with SSLEnabled, 9443, is
		// picked. Once its SSLEnabled attribute is renamed, the next one, 9444, is picked.
		String connectors = "<Connector port=\"8009\" protocol=\"AJP/1.3\"/><Connector port=\"8080\" protocol=\"HTTP/1.1\"/>"
				+ "<Connector port=\"8443\" protocol=\"org.apache.coyote.http11.Http11NioProtocol\"/>"
				+ "<Connector port=\"9443\" protocol=\"org.apache.coyote.http11.Http11NioProtocol\" SSLEnabled=\"true\"/>"
				+ "<Connector port=\"9444\" protocol=\"HTTP/1.1\" SSLEnabled=\"true\"/>";
		serverXml(connectors, 1100000000000L);
		assertEquals("8080", port("0"));
		serverXml(connectors, 1200000000000L);
		assertEquals("9443", port("1"));
		serverXml(connectors.replace("Http11NioProtocol\" SSLEnabled", "Http11NioProtocol\" x"), 1300000000000L);
		assertEquals("9444", port("1"));
		// a server.xml left unchanged is not read again
		UtilProperties.getInstance().setProperty("weaver.moniotr.robot.server.ebridge.https", "0");
		// server.xml keeps its last time, so the port stays 9444 although https is now 0.
		assertEquals("9444", port("0"));
	}

	/**
	 * A new instance of a settings singleton, as a new robot process builds it.
	 */
	private static <T> T fresh(Class<T> cls) throws Exception {
		// setAccessible lets reflection call the private no-argument constructor, skipping
		// getInstance, so the result holds only what the constructor loads.
		Constructor<T> constructor = cls.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	@Test
	void settingsFromTheDomainHomeAndSavedValuesLoadBack() throws Exception {
		// resin.home is cleared so that MonitroConfig takes com.apusic.domain.home. Two levels are
		// cut off, so /opt/apusic/domains/d1 gives /opt/apusic/ with a trailing slash; the finally
		// puts both properties back.
		String home = System.clearProperty("resin.home");
		System.setProperty("com.apusic.domain.home", "/opt/apusic/domains/d1");
		try {
			assertEquals("/opt/apusic/", fresh(MonitroConfig.class).resinHome);
		} finally {
			System.setProperty("resin.home", home);
			System.clearProperty("com.apusic.domain.home");
		}
		// store persists the value, so a freshly built UtilProperties must read the accented text
		// back intact.
		UtilProperties.getInstance().store("weaver.monitor.robot.ebridge.name", "caf\u00e9");
		assertEquals("caf\u00e9", fresh(UtilProperties.class).get("weaver.monitor.robot.ebridge.name"));
	}

	@Test
	void jsonShellAndClassScanHelpers() throws Exception {
		Map<String, Object> row = new HashMap<>();
		row.put("a", 1);
		// A list of one map serialises as a JSON array with one object.
		assertEquals("[{\"a\":1}]", UtilJson.toJson(List.of(row)));

		// The command writes 20000 numbers to stderr and then done to stdout. The result must
		// start with done and end with 20000, so stdout text comes before the stderr lines and all
		// of stderr is read.
		XcShellResult shell = XcShellUtils.doLinuxShell("timeout 10 sh -c 'seq 20000 >&2; echo done'");
		assertTrue(shell.isSuccess() && shell.getResult().startsWith("done") && shell.getResult().endsWith("20000"));

		// the classes of a package in a class folder whose path has a space
		Path classes = RobotTestHome.tempDir("a b");
		// An empty file of that name under the package path is enough for the scan to return the
		// JobEBridge class.
		Files.createFile(Files.createDirectories(classes.resolve("weaver/monitor/robot/ebridge/job")).resolve("JobEBridge.class"));
		assertEquals(List.of(JobEBridge.class), RobotTestHome.inClassFolder(classes,
				() -> UtilAnnotation.filterClassByType(AnnotationJob.class, "weaver.monitor.robot.ebridge.job")));
	}
}
