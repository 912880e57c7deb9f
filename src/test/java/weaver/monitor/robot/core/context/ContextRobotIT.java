/*
 * Integration tests that launch the robot jar named by the robot.jar system property in a separate
 * JVM, with a temp directory as both resin.home and working directory, and check it through its
 * standard streams and its stderr log. startRobot prepares the home and starts the process; each
 * test destroys the process before reading results, so the log and file checks see what the run
 * left behind.
 */
package weaver.monitor.robot.core.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the built robot as the README does, with a robot home made here.
 */
class ContextRobotIT {

	private static Process startRobot(Path home) throws Exception {
		Files.createDirectories(home.resolve("app/conf"));
		// Only robot.properties is copied from the checkout; the rest of the home is whatever each
		// test lays down.
		Files.copy(Paths.get("app/conf/robot.properties"), home.resolve("app/conf/robot.properties"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// stderr goes to HOME/robot.err, which the first test reads for the start log; stdout
		// stays a pipe that carries the answers.
		return new ProcessBuilder(java, "-Dresin.home=" + home, "-jar", new File(System.getProperty("robot.jar")).getAbsolutePath())
				.directory(home.toFile()).redirectError(home.resolve("robot.err").toFile()).start();
	}

	@Test
	void answersCommandsAndLogsItsStart(@TempDir Path home) throws Exception {
		Process robot = startRobot(home);
		try (Writer in = new java.io.OutputStreamWriter(robot.getOutputStream(), StandardCharsets.UTF_8);
				BufferedReader out = new BufferedReader(new InputStreamReader(robot.getInputStream(), StandardCharsets.UTF_8))) {
			// Both commands are written at once, one per line, and the answers are read back one
			// line each in the same order.
			in.write("{\"plugin\":\"nothere\",\"action\":\"x\"}\n{\"plugin\":\"server\",\"action\":\"not-encrypted\"}\n");
			in.flush();
			JSONObject unknown = JSONObject.fromObject(out.readLine());
			assertEquals(0, unknown.getInt("status"));
			assertTrue(unknown.getString("msg").contains("nothere"));
			// The server plugin exists, so this failure comes from decrypting the action, which is
			// sent as plain text.
			JSONObject undecryptable = JSONObject.fromObject(out.readLine());
			assertEquals(0, undecryptable.getInt("status"));
			assertEquals("AESCoder.decrypt action error", undecryptable.getString("msg"));
		} finally {
			robot.destroy();
			robot.waitFor(10, TimeUnit.SECONDS);
		}
		// The log is read only after the process has been destroyed and waited for, so it holds
		// everything the run wrote.
		String log = new String(Files.readAllBytes(home.resolve("robot.err")), StandardCharsets.UTF_8);
		assertTrue(log.contains("job scheduled: weaver.monitor.robot.dellog.job.JobDelLog cron 0 0 2 * * ?"));
		assertTrue(log.contains("scheduler started"));
		assertTrue(log.contains("plugins registered: [") && log.contains("server"));
	}

	@Test
	void startingTheRobotCleansLogsDatedOverSevenDaysBack(@TempDir Path home) throws Exception {
		LocalDate today = LocalDate.now();
		String old = today.minusDays(8).format(DateTimeFormatter.BASIC_ISO_DATE);
		String recent = today.minusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE);
		String oldDash = today.minusDays(8).toString();
		String recentDash = today.minusDays(2).toString();
		// The names mix the two date styles that the cleaners match: basic ISO yyyyMMdd and dashed
		// yyyy-MM-dd.
		String[] oldFiles = { "log/stderr-" + old + ".log.gz", "log/stdout-" + old + ".log.gz", "logs/access-" + old + ".log.gz",
				"app/collect/monitor-robot-ecology/pool/pool_" + old + "_ecology.log",
				"app/collect/monitor-robot-ecology/thread/" + old + "/t.log",
				"app/collect/monitor-robot-ebridge/mem/memory" + oldDash + ".log",
				"app/collect/monitor-robot-em7/mem/memory" + oldDash + ".log",
				"app/logs/monitor-robot." + oldDash + ".log", "app/collect/monitor-robot-server/cpu/cpu_" + old + ".log" };
		for (String f : oldFiles) {
			// Each old file gets a twin dated two days back that must survive, which tells
			// deleting by age apart from deleting everything.
			String keep = f.replace(old, recent).replace(oldDash, recentDash);
			for (String name : new String[] { f, keep }) {
				Files.createDirectories(home.resolve(name).getParent());
				Files.write(home.resolve(name), new byte[1]);
			}
		}
		Process robot = startRobot(home);
		try {
			long deadline = System.currentTimeMillis() + 30000;
			// Polls until the last listed file is gone or 30 seconds pass; the extra half second
			// gives the cleaners of the other folders time to finish.
			while (System.currentTimeMillis() < deadline && Files.exists(home.resolve(oldFiles[oldFiles.length - 1]))) {
				Thread.sleep(300);
			}
			Thread.sleep(500);
		} finally {
			robot.destroy();
			robot.waitFor(10, TimeUnit.SECONDS);
		}
		for (String f : oldFiles) {
			assertFalse(Files.exists(home.resolve(f)), f);
			assertTrue(Files.exists(home.resolve(f.replace(old, recent).replace(oldDash, recentDash))), f);
		}
		// The dated thread folder itself must be removed, not only the file inside it.
		assertFalse(Files.exists(home.resolve("app/collect/monitor-robot-ecology/thread/" + old)));
	}
}
