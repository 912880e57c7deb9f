package weaver.monitor.robot.em6;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.XcShellResult;
import weaver.monitor.robot.em6.action.ActionEMobile;
import weaver.monitor.robot.em6.entity.EntityEMP;
import weaver.monitor.robot.em6.job.JobEM6;
import weaver.monitor.robot.em6.util.UtilAnnotation;
import weaver.monitor.robot.em6.util.UtilJson;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.em6.util.XcShellUtils;

/**
 * The rules the em6 scan rests on: which ps -ef lines give the pids and the root (fed through the scan's
 * ps_ef_grep_em6.sh), and how the port is taken from conf/resin.conf or conf/resin.properties; and the em6
 * utilities the robot shares (settings, job lookup, shell, JSON).
 */
class EM6ScanRulesTest {

	private static Path home;
	private static final AtomicLong mtime = new AtomicLong(System.currentTimeMillis());

	@BeforeAll
	static void home() throws Exception {
		home = RobotTestHome.home();
		ActionEMobile.getInstance();   // writes its ps_ef_grep_em6.sh, replaced below
	}

	/** Runs the scan with the script printing these ps -ef lines. */
	private static EntityEMP scan(String... psLines) throws Exception {
		StringBuilder script = new StringBuilder();
		for (String line : psLines) {
			script.append("echo '").append(line).append("'\n");
		}
		Files.writeString(Path.of(HelperRobot.getInstance().getRobotRootPath(), "shell/ps_ef_grep_em6.sh"), script);
		return (EntityEMP) ActionEMobile.getInstance().info().get("data");
	}

	private static String resinLine(int pid, Path root) {
		return "root " + pid + " 1 0 10:00 ? 00:00:09 java -Dresin.home=" + root + " com.caucho.server.resin.Resin --root-directory " + root + " -server app-0 start";
	}

	/** An EMobile 6 root with this conf file, newer than any parsed before (the scan skips an older one). */
	private static Path root(String name, String conf, String text) throws Exception {
		Path root = Files.createDirectories(home.resolve("EMobile6-" + name + "/conf"));
		Path file = Files.writeString(root.resolve(conf), text);
		file.toFile().setLastModified(mtime.addAndGet(10000));
		return root.getParent();
	}

	@Test
	void processLinesGivePidWatchdogAndRoot() throws Exception {
		Path root = root("ps", "resin.properties", "app.http : 8091\n");
		EntityEMP emp = scan("root 100 1 0 10:00 ? 00:00:01 java -Dresin.home=" + root + " com.caucho.boot.WatchdogManager --root-directory " + root,
				resinLine(101, root),
				"root 102 1 0 10:00 ? 00:00:00 grep EMobile",
				"root 103 1 0 10:00 ? 00:00:01 java -Dresin.home=/opt/resin com.caucho.server.resin.Resin --root-directory /opt/resin");
		assertEquals(101, emp.getPid());
		assertEquals(100, emp.getWatchdogPid());
		assertEquals(root.toString(), emp.getRootDir());
		assertEquals("8091", emp.getPort());

		emp = scan("root 102 1 0 10:00 ? 00:00:00 grep EMobile");
		assertEquals(0, emp.getPid(), "a server gone reports no pid");
		assertEquals(0, emp.getWatchdogPid());
		assertEquals(root.toString(), emp.getRootDir(), "the last root is kept");
	}

	@Test
	void portRules() throws Exception {
		Path conf = root("conf", "resin.conf", "<resin><cluster><server id=\"\" address=\"127.0.0.1\" port=\"6800\"><http port=\"8092\"/></server></cluster></resin>");
		assertEquals("8092", scan(resinLine(200, conf)).getPort());
		assertFalse(EntityEMP.ishttps);

		// the first server has no <http>: the first server on a local address is taken
		Path cluster = root("cluster", "resin.conf", "<resin><cluster><server id=\"a\" address=\"nohost.invalid\"/>"
				+ "<server id=\"b\" address=\"nohost.invalid\"><http port=\"8093\"/></server>"
				+ "<server id=\"c\" address=\"127.0.0.1\"><http port=\"8094\"/></server></cluster></resin>");
		assertEquals("8094", scan(resinLine(201, cluster)).getPort());

		// resin.properties (no resin.conf): the app.http line, app.https lines skipped
		Path props = root("props", "resin.properties", "app.https : 8443\napp.http : 8095\n");
		assertEquals("8095", scan(resinLine(202, props)).getPort());

		// https on: only an <http> with <jsse-ssl> content counts, else the port stays
		UtilProperties.getInstance().setProperty("weaver.moniotr.robot.server.em6.https", "1");
		try {
			Path plain = root("plain", "resin.conf", "<resin><cluster><server address=\"127.0.0.1\"><http port=\"8096\"/></server></cluster></resin>");
			assertEquals("8095", scan(resinLine(203, plain)).getPort());
			Path ssl = root("ssl", "resin.conf", "<resin><cluster><server address=\"127.0.0.1\"><http port=\"8444\">"
					+ "<jsse-ssl><key-store-type>jks</key-store-type></jsse-ssl></http></server></cluster></resin>");
			assertEquals("8444", scan(resinLine(204, ssl)).getPort());
			assertTrue(EntityEMP.ishttps);
		} finally {
			UtilProperties.getInstance().setProperty("weaver.moniotr.robot.server.em6.https", "0");
		}
	}

	@Test
	void settingsAreReadBackOnTheNextStart() throws Exception {
		UtilProperties.getInstance().store("robot.name", "监控机器人");
		Constructor<UtilProperties> next = UtilProperties.class.getDeclaredConstructor();
		next.setAccessible(true);
		assertEquals("监控机器人", next.newInstance().get("robot.name"));
	}

	@Test
	void jobsAreFoundInAClassesFolderUnderAPathWithASpace() throws Exception {
		Path classes = RobotTestHome.tempDir("classes").resolve("a b");
		Files.createDirectories(classes.resolve("weaver/monitor/robot/em6/job"));
		Files.createFile(classes.resolve("weaver/monitor/robot/em6/job/JobEM6.class"));
		assertEquals(List.of(JobEM6.class), RobotTestHome.inClassFolder(classes,
				() -> UtilAnnotation.filterClassByType(AnnotationJob.class, "weaver.monitor.robot.em6.job")));
	}

	@Test
	void shellReadsErrorsWhileTheOutputRuns() {
		// more errors than a pipe holds, written before the output
		XcShellResult shell = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> XcShellUtils.doLinuxShell("seq 20000 >&2; echo done"));
		assertTrue(shell.isSuccess() && shell.getResult().startsWith("done\n1\n") && shell.getResult().endsWith("\n20000"));
	}

	@Test
	void jsonListHoldsEachElementOnce() {
		assertEquals("[{\"a\":1},{\"b\":2}]", UtilJson.toJson(List.of(Map.<String, Object>of("a", 1), Map.<String, Object>of("b", 2))));
	}
}
