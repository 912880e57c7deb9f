package weaver.monitor.selfagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a real JVM with the built jar as its -javaagent, placed beside a WEB-INF/lib folder.
 */
class PrestartAgentIT {

	private static int runJvmWithAgent(Path dir) throws Exception {
		Path agent = dir.resolve("monitor-robot.jar");
		Files.copy(Paths.get(System.getProperty("robot.jar")), agent);
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-javaagent:" + agent, "-version").inheritIO().start();
		return p.waitFor();
	}

	@Test
	void movesJarsUnder512BytesToLibOld(@TempDir Path dir) throws Exception {
		Path lib = Files.createDirectories(dir.resolve("WEB-INF/lib"));
		int[] sizes = { 10, 511, 512, 2000 };
		for (int size : sizes) {
			Files.write(lib.resolve("j" + size + ".jar"), new byte[size]);
		}
		assertEquals(0, runJvmWithAgent(dir));
		assertTrue(Files.isRegularFile(dir.resolve("lib_old/j10.jar.old")));
		assertTrue(Files.isRegularFile(dir.resolve("lib_old/j511.jar.old")));
		assertFalse(Files.exists(lib.resolve("j10.jar")));
		assertFalse(Files.exists(lib.resolve("j511.jar")));
		assertEquals(512, Files.size(lib.resolve("j512.jar")));
		assertEquals(2000, Files.size(lib.resolve("j2000.jar")));
		assertEquals(2, new File(dir.toFile(), "lib_old").list().length);
	}

	@Test
	void missingWebInfLibLetsTheJvmStart(@TempDir Path dir) throws Exception {
		assertEquals(0, runJvmWithAgent(dir));
		assertFalse(Files.exists(dir.resolve("lib_old")));
	}
}
