/*
 * Tests drive the em7 and em6 memory collectors and em7's log action against scripted jstat and
 * jstack tools in the robot test home's JDK folder. The setup replaces that JDK entry with a bin
 * folder whose jstat prints out.txt and whose jstack prints stack.txt and then sleeps. Each test
 * writes the text it needs before it collects. All tests share out.txt and the state each
 * collector's getInstance returns, so every test sets its own input first. collect writes the
 * output, runs both collectors and returns their figures with em7 first.
 */
package weaver.monitor.robot.em7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.em7.action.log.ActionLog;
import weaver.monitor.robot.em7.action.mem.ActionMem;
import weaver.monitor.robot.em7.entity.ConcurrentInfo;
import weaver.monitor.robot.em7.entity.EntityEMP;
import weaver.monitor.robot.em7.entity.EntityMem;

/**
 * The jstat -gcutil rule of the em7 and em6 mem collectors: a header and one row of JDK 8's 11 columns fill
 * the figures and are logged; any other output (a newer JDK's 13 columns, an error) empties them. Also em7's
 * jstack counts and dump failure. HOME/JDK here is a tool folder whose jstat and jstack print the output under
 * test (jstack then hangs).
 */
class JstatRulesTest {

	private static Path out;

	@BeforeAll
	static void jdk() throws Exception {
		Path jdk = RobotTestHome.home().resolve("JDK");
		// Files.delete fails on a non-empty folder, so the home must give a JDK entry that can be
		// removed, such as a link or a file.
		Files.delete(jdk);
		Path jstat = Files.createDirectories(jdk.resolve("bin")).resolve("jstat");
		out = jdk.resolve("out.txt");
		// The script finds out.txt relative to its own path, so a test changes the printed output
		// by rewriting that file alone.
		Files.writeString(jstat, "#!/bin/sh\ncat \"$(dirname \"$0\")/../out.txt\"\n");
		jstat.toFile().setExecutable(true);
		// After printing stack.txt the script becomes a 30-second sleep, so the jstack process
		// stays alive until the caller ends it.
		Path jstack = Files.writeString(jdk.resolve("bin/jstack"), "#!/bin/sh\ncat \"$(dirname \"$0\")/../stack.txt\"\nexec sleep 30\n");
		jstack.toFile().setExecutable(true);
	}

	/**
	 * Builds an em7 entity holding one pid pair, 4321 named appsvr; the error line in OTHERS uses
	 * the same pid.
	 */
	private static EntityEMP em7() {
		EntityEMP em7 = new EntityEMP();
		List<String[]> pids = new ArrayList<>();
		pids.add(new String[] { "4321", "appsvr" });
		em7.setPids(pids);
		return em7;
	}

	/**
	 * JDK 8 -gcutil layout with 11 columns; S1 51.18, YGC 3, FGC 1 and GCT 0.159 are the values
	 * the first test checks.
	 */
	private static final String JDK8 = "  S0     S1     E      O      M     CCS    YGC     YGCT    FGC    FGCT     GCT\n"
			+ "  0.00  51.18  40.00   2.68  98.21  92.60      3    0.139     1    0.020    0.159\n";

	/**
	 * The first entry is the 13-column layout with CGC and CGCT, and the second is an error line
	 * for pid 4321; both must leave the figures zero.
	 */
	private static final String[] OTHERS = {
			"  S0     S1     E      O      M     CCS    YGC     YGCT     FGC    FGCT     CGC    CGCT       GCT\n"
					+ "  0.00  51.18  40.00   2.68  98.21  92.60      3     0.139     0     0.000     0     0.000     0.139\n",
			"4321 not found\n" };

	private static List<EntityMem> collect(String output) throws Exception {
		Files.writeString(out, output);
		ActionMem.getInstance().jstat(em7());
		weaver.monitor.robot.em6.entity.EntityEMP em6 = new weaver.monitor.robot.em6.entity.EntityEMP();
		em6.setPid(4321);
		weaver.monitor.robot.em6.action.mem.ActionMem.getInstance().jstat(em6);
		// Index 0 holds em7's figures and index 1 holds em6's, so each loop over the result checks
		// both collectors.
		return List.of((EntityMem) ActionMem.getInstance().mem().get("data"),
				(EntityMem) weaver.monitor.robot.em6.action.mem.ActionMem.getInstance().mem().get("data"));
	}

	@Test
	void jdk8RowFillsTheFiguresAndTheDayLog() throws Exception {
		for (EntityMem mem : collect(JDK8)) {
			assertEquals(51.18, mem.getS1());
			assertEquals(40.00, mem.getE());
			assertEquals(98.21, mem.getM());
			assertEquals(92.60, mem.getCCS());
			assertEquals(3, mem.getYGC());
			assertEquals(1, mem.getFGC());
			assertEquals(0.159, mem.getGCT());
			// currentTime is in seconds; the check allows a minute of drift from the wall clock.
			assertTrue(Math.abs(System.currentTimeMillis() / 1000 - mem.getCurrentTime()) < 60);
		}
		for (String plugin : new String[] { "em7", "em6" }) {
			Path log = RobotTestHome.home().resolve("app/collect/monitor-robot-" + plugin + "/mem/memory" + LocalDate.now() + ".log");
			// The day log must hold the data row after a tab and ended by a carriage return, so a
			// row written without the tab or the \r fails.
			assertTrue(Files.readString(log).contains("\t" + JDK8.split("\n")[1] + "\r"), plugin);
		}
	}

	@Test
	void otherOutputEmptiesTheFigures() throws Exception {
		for (String output : OTHERS) {
			// Collecting the JDK 8 row first makes the figures non-zero, so zeros afterwards show
			// the other output cleared them.
			collect(JDK8);
			for (EntityMem mem : collect(output)) {
				assertEquals(0, mem.getCurrentTime(), output);
				assertEquals(0, mem.getYGC(), output);
			}
		}
	}

	@Test
	void jstackCountsIdleHttpThreadsAndDeadlocksAndEndsAHangingJstack() throws Exception {
		Files.writeString(out.resolveSibling("stack.txt"), "\"main\" #1 prio=5\n\tat weaver.Main.run(Main.java:1)\n\n"
				+ "\"http-nio-8080-exec-1\" #19 daemon prio=5\n\tat sun.misc.Unsafe.park(Native Method)\n\n"
				+ "\"VM Thread\" os_prio=0\n\nFound 2 deadlocks.\n");
		long start = System.currentTimeMillis();
		ActionLog.getInstance().jstack(em7());
		// The bound is well below the script's 30-second sleep, so this passes only if the hanging
		// jstack is ended early.
		assertTrue(System.currentTimeMillis() - start < 20000);
		ConcurrentInfo info = (ConcurrentInfo) ActionLog.getInstance().getConcurrentInfo().get("data");
		// Only http-nio-8080-exec-1 is parked in Unsafe.park, which gives 1 idle thread; "main"
		// runs other code and "VM Thread" has no frames; "Found 2 deadlocks." gives 2.
		assertEquals(1, info.getIdleThreadCount());
		assertEquals(2, info.getDeadlockCount());
	}

	@Test
	void dumpErrorAnswersFailure() {
		// a pid but no root yet
		assertEquals(0, ActionMem.getInstance().dump(em7()).get("status"));
	}
}
