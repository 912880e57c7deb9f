/*
 * Checks that constructing JobDelLog prunes dated collected logs under the resin.home it is given.
 * Thread folders named by date, and cpu and pool log files with the date in their names, go once
 * they are seven or more days old. Six-day-old ones stay. Names with no date where the date
 * belongs, or with another file ending, are kept.
 */
package weaver.monitor.robot.dellog.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobDelLogTest {

	@TempDir
	static Path home;

	/**
	 * Formats the date daysBack days before today in BASIC_ISO_DATE form, eight digits with no
	 * separators, as the log names carry it.
	 */
	private static String day(int daysBack) {
		return LocalDate.now().minusDays(daysBack).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	@Test
	void deletesFromTheSeventhDayBackAndKeepsWhatItCannotDate() throws Exception {
		// The job is expected to find app/collect under this directory, so the property is set
		// before the constructor runs.
		System.setProperty("resin.home", home.toString());
		Path threads = Files.createDirectories(home.resolve("app/collect/monitor-robot-em6/thread"));
		Path cpu = Files.createDirectories(home.resolve("app/collect/monitor-robot-server/cpu"));
		Path pool = Files.createDirectories(home.resolve("app/collect/monitor-robot-ecology/pool"));
		for (int back : new int[] { 6, 7, 8, 9, 10, 11, 12 }) {
			Files.createDirectories(threads.resolve(day(back)));
			Files.write(cpu.resolve("cpu_" + day(back) + ".log"), new byte[1]);
			Files.write(pool.resolve("pool_" + day(back) + "_ecology.log"), new byte[1]);
		}
		Files.write(pool.resolve("pool_ecology.log"), new byte[1]);
		Files.createDirectories(threads.resolve("notadate"));
		// This file is thirty days old but ends in .txt instead of .log, and it must survive, so
		// only the log ending is dated and pruned.
		Files.write(cpu.resolve("cpu_" + day(30) + ".txt"), new byte[1]);

		new JobDelLog();

		assertTrue(Files.exists(threads.resolve(day(6))));
		assertFalse(Files.exists(threads.resolve(day(7))));
		assertTrue(Files.exists(cpu.resolve("cpu_" + day(6) + ".log")));
		assertFalse(Files.exists(cpu.resolve("cpu_" + day(7) + ".log")));
		assertTrue(Files.exists(threads.resolve("notadate")));
		assertTrue(Files.exists(cpu.resolve("cpu_" + day(30) + ".txt")));
		// Of the seven dated pool files only the six-day-old one remains, plus the undated
		// pool_ecology.log, which makes two entries.
		assertEquals(2, pool.toFile().list().length);
	}
}
