/*
 * Checks how the em7 scan reads processes and ports. scan replaces shell/ps_ef_grep_emp.sh under
 * the robot root with a script that echoes chosen ps -ef lines, then calls ActionEMobile.info.
 * root writes a server.xml under a named emp tree and dates it ten seconds after the previous one,
 * using a shared counter. The tests run in Order: the start failure comes first because no root
 * may be known yet, and later tests reuse the singleton ActionEMobile, whose last port carries
 * over into the next scan.
 */
package weaver.monitor.robot.em7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.em7.action.ActionEMobile;
import weaver.monitor.robot.em7.entity.EntityEMP;

/**
 * The rules the em7 scan rests on: which ps -ef lines (fed through ps_ef_grep_emp.sh) give the typed pids and the
 * root, and which server.xml Connector gives the port; and start before any root is known and from a root without
 * "emp".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EM7ScanRulesTest {

	/**
	 * Shared clock for server.xml modification times; each root adds 10000 ms, so every new file
	 * is strictly newer than the one before.
	 */
	private static final AtomicLong mtime = new AtomicLong(System.currentTimeMillis());

	/**
	 * Each ps line is echoed inside single quotes, so a line must not contain a single quote; the
	 * entity returned is the data of info().
	 */
	private static EntityEMP scan(String... psLines) throws Exception {
		StringBuilder script = new StringBuilder();
		for (String line : psLines) {
			script.append("echo '").append(line).append("'\n");
		}
		Files.writeString(Path.of(HelperRobot.getInstance().getRobotRootPath(), "shell/ps_ef_grep_emp.sh"), script);
		return (EntityEMP) ActionEMobile.getInstance().info().get("data");
	}

	/**
	 * A Tomcat process line whose catalina.base and catalina.home both name root/appsvr/tomcat.
	 */
	private static String tomcatLine(int pid, Path root) {
		return "root " + pid + " 1 0 10:00 ? 00:00:05 java -Dcatalina.base=" + root + "/appsvr/tomcat -Dcatalina.home=" + root
				+ "/appsvr/tomcat org.apache.catalina.startup.Bootstrap start";
	}

	/** An emp root whose server.xml has these Connectors, with a modification time of its own. */
	private static Path root(String name, String connectors) throws Exception {
		Path conf = Files.createDirectories(RobotTestHome.home().resolve(name + "/emp/appsvr/tomcat/conf"));
		Path xml = Files.writeString(conf.resolve("server.xml"), "<Server><Service name=\"Catalina\">" + connectors + "</Service></Server>");
		xml.toFile().setLastModified(mtime.addAndGet(10000));
		// Returns the emp folder, the root the scan is expected to report, not the conf folder.
		return RobotTestHome.home().resolve(name + "/emp");
	}

	@Test
	@Order(1)
	void startBeforeAnyRootAnswersFailure() throws Exception {
		// The return value is discarded; no ps script has been written yet, so no root is known
		// when start runs.
		RobotTestHome.home();
		Map<String, Object> result = ActionEMobile.getInstance().start();
		// With no root set by any scan, start answers status 0 with this message.
		assertEquals(0, result.get("status"));
		assertEquals("start em7 failed rootDir is empty", result.get("msg"));
	}

	@Test
	@Order(2)
	void processLinesGiveTypedPidsAndRoot() throws Exception {
		Path root = root("ps", "<Connector port=\"8999\" protocol=\"HTTP/1.1\"/>");
		EntityEMP emp = scan(tomcatLine(300, root),
				"root 301 1 0 10:00 ? 00:00:01 " + root + "/cachesvr/bin/redis-server 127.0.0.1:6379",
				"root 302 1 0 10:00 ? 00:00:01 " + root + "/msgsvr/bin/openfire",
				"root 303 1 0 10:00 ? 00:00:01 " + root + "/dbsvr/bin/mysqld --port=3306",
				"root 304 1 0 10:00 ? 00:00:00 grep emp",
				"root 305 1 0 10:00 ? 00:00:00 java -Dcatalina.base=/opt/ebridge/tomcat start");
		// Each pair is joined as pid:type to compare in order. The grep line and the Tomcat whose
		// base lies outside emp are left out, and the redis, openfire and mysqld processes are
		// typed by their folder under the root.
		List<String> pids = emp.getPids().stream().map(p -> p[0] + ":" + p[1]).collect(Collectors.toList());
		assertEquals(List.of("300:appsvr", "301:cachesvr", "302:msgsvr", "303:dbsvr"), pids);
		assertEquals(root.toString(), emp.getRootDir());
		assertEquals("8999", emp.getPort());
	}

	@Test
	@Order(3)
	void connectorRules() throws Exception {
		// The AJP Connector comes first, but only the HTTP/1.1 one gives the port.
		Path ajp = root("ajp", "<Connector port=\"8009\" protocol=\"AJP/1.3\"/><Connector port=\"8998\" protocol=\"HTTP/1.1\"/>");
		assertEquals("8998", scan(tomcatLine(310, ajp)).getPort());

		// a Service not named Catalina: the port stays
		Path other = root("other", "<Connector port=\"8997\" protocol=\"HTTP/1.1\"/>");
		// The file is rewritten after root() and dated again so that it is still the newest; 8998
		// is the port left by the previous scan.
		Files.writeString(other.resolve("appsvr/tomcat/conf/server.xml"), "<Server><Service name=\"Other\"><Connector port=\"8997\" protocol=\"HTTP/1.1\"/></Service></Server>");
		other.resolve("appsvr/tomcat/conf/server.xml").toFile().setLastModified(mtime.addAndGet(10000));
		assertEquals("8998", scan(tomcatLine(311, other)).getPort());

		// https on: the first HTTP/1.1 or NIO Connector with SSLEnabled="true"
		UtilProperties.getInstance().setProperty("weaver.moniotr.robot.server.em7.https", "1");
		try {
			Path ssl = root("ssl", "<Connector port=\"8996\" protocol=\"HTTP/1.1\"/>"
					+ "<Connector port=\"8443\" protocol=\"org.apache.coyote.http11.Http11NioProtocol\" SSLEnabled=\"true\"/>");
			// The plain HTTP/1.1 Connector on 8996 comes first but lacks SSLEnabled, so the NIO
			// one on 8443 is chosen.
			assertEquals("8443", scan(tomcatLine(312, ssl)).getPort());
			assertTrue(EntityEMP.ishttps);
		} finally {
			// The setting is reset in finally, so later scans look for a plain port again.
			UtilProperties.getInstance().setProperty("weaver.moniotr.robot.server.em7.https", "0");
		}
	}

	@Test
	@Order(4)
	void startRunsTheScriptOfARootWithoutEmp() throws Exception {
		// A root named m7, with no emp in its path, holding an empty executable start.sh.
		Path root = Files.createDirectories(RobotTestHome.home().resolve("m7"));
		Files.writeString(root.resolve("start.sh"), "#!/bin/sh\n").toFile().setExecutable(true);
		// Scanning this line makes m7 the root, so start runs its start.sh and reports success.
		scan(tomcatLine(320, root) + " -Djava.io.tmpdir=" + root + "/appsvr/tomcat/temp");
		assertEquals("start em7 success", ActionEMobile.getInstance().start().get("msg"));
	}
}
