/*
 * Collects once with JobServer before the tests, after opening a loopback listening socket so at
 * least one port is in use. Each test then asks the server controller through RobotTestHome.run
 * and checks the JSON against the live Linux system: /proc, /sys/class/net, who and the file store
 * of /. The list actions are also asked while a second collection runs, to show the answers never
 * go empty during a refresh. The socket is closed after all tests.
 */
package weaver.monitor.robot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.server.action.ActionServer;
import weaver.monitor.robot.server.job.JobServer;

/**
 * Each server job as the robot runs it: the server job collects, then the command line goes through
 * ContextRobot to the server controller, and the answer is printed as JSON.
 */
class ServerControllerTest {

	private static Path root;
	private static ServerSocket listening;

	@BeforeAll
	static void collect() throws Exception {
		root = RobotTestHome.root();
		// Port 0 takes any free port and a backlog of 1 is enough because nothing connects;
		// getUsePorts must count at least this socket.
		listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Runs the server job once so every getter has data before the first test.
		new JobServer().execute(null);
	}

	@AfterAll
	static void close() throws Exception {
		listening.close();
	}

	private static JSONObject answer(String action) throws Exception {
		JSONObject result = RobotTestHome.run("server", action);
		// Passing the whole answer as the message shows it when the status is not 1.
		assertEquals(1, result.getInt("status"), result.toString());
		return result;
	}

	/** The list an action answers, asked again and again while its collector runs once more: never empty. */
	private static JSONArray listWhileCollecting(String action, Runnable collector) throws Exception {
		Thread collecting = new Thread(collector);
		collecting.start();
		JSONArray list;
		// The do-while asks at least once even if the collector has already finished, and keeps
		// asking until its thread ends; any empty answer fails the test.
		do {
			list = answer(action).getJSONArray("data");
			assertFalse(list.isEmpty(), action);
		} while (collecting.isAlive());
		return list;
	}

	private static boolean recent(long seconds) {
		// Times are in seconds; two minutes of slack cover the time since the collection in setup.
		return Math.abs(System.currentTimeMillis() / 1000 - seconds) < 120;
	}

	@Test
	void getCpuAnswersAndLogsTheBusiestProcess() throws Exception {
		JSONObject cpu = answer("getCpu").getJSONObject("data");
		assertTrue(recent(cpu.getLong("time")), cpu.toString());
		double usage = cpu.getDouble("cpuUsage");
		assertTrue(usage >= 0 && usage <= 1, cpu.toString());
		// idleUsage must be 1 minus cpuUsage, within 0.001.
		assertEquals(1 - usage, cpu.getDouble("idleUsage"), 0.001);
		String pid = cpu.getString("maxUsePid");
		assertTrue(pid.matches("\\d+"), cpu.toString());
		// The log's day comes from the answer's own time, so a run that crosses midnight still
		// opens the right file.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date(cpu.getLong("time") * 1000));
		Path log = root.resolve("collect/monitor-robot-server/cpu/cpu_" + day + ".log");
		List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
		assertEquals("INFO_TIME\tTOTAL_CPU_USE\tMAX_USE_PID\tMAX_USE_PNAME\tIS_OA", lines.get(0));
		// The last log line must hold the pid and the process name between tabs.
		assertTrue(lines.get(lines.size() - 1).contains("\t" + pid + "\t" + cpu.getString("maxUseName") + "\t"), lines.toString());
	}

	/** The test JVM's open descriptors on robot-ecology.properties. */
	private static int openEcologyProperties() throws IOException {
		int open = 0;
		// On Linux each entry in /proc/self/fd links to an open file, and its canonical path is
		// that file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			open += fd.getCanonicalPath().endsWith("robot-ecology.properties") ? 1 : 0;
		}
		return open;
	}

	@Test
	void setCpuClosesThePropertiesFile() throws Exception {
		int open = openEcologyProperties();
		ActionServer.getInstance().setCpu();
		// setCpu may read robot-ecology.properties but must leave no more descriptors open on it
		// than before.
		assertTrue(openEcologyProperties() <= open);
	}

	@Test
	void getMem() throws Exception {
		JSONObject mem = answer("getMem").getJSONObject("data");
		assertTrue(recent(mem.getLong("time")));
		assertTrue(mem.getDouble("memUsage") > 0 && mem.getDouble("memUsage") < 1, mem.toString());
		assertTrue(mem.getDouble("swapUsage") >= 0 && mem.getDouble("swapUsage") <= 1, mem.toString());
	}

	@Test
	void getIOInfoListsTheBlockDevices() throws Exception {
		JSONArray devices = listWhileCollecting("getIOInfo", ActionServer.getInstance()::setIOInfo);
		// Each device name must appear with spaces around it in /proc/diskstats, the kernel's list
		// of block devices.
		String diskstats = new String(Files.readAllBytes(Paths.get("/proc/diskstats")), StandardCharsets.UTF_8);
		for (int i = 0; i < devices.size(); i++) {
			JSONObject device = devices.getJSONObject(i);
			assertTrue(diskstats.contains(" " + device.getString("device") + " "), device.toString());
			assertTrue(device.getDouble("read") >= 0 && device.getDouble("write") >= 0, device.toString());
		}
	}

	@Test
	void getLoginUsersCountsWho() throws Exception {
		JSONObject users = answer("getLoginUsers").getJSONObject("data");
		Process who = new ProcessBuilder("who").start();
		// who prints one line per session, so the line count is the expected number of login
		// users.
		long sessions = new BufferedReader(new InputStreamReader(who.getInputStream())).lines().count();
		assertEquals(sessions, users.getInt("loginUsers"));
		assertTrue(recent(users.getLong("time")));
	}

	@Test
	void getUsePortsCountsTheOpenSocket() throws Exception {
		JSONObject ports = answer("getUsePorts").getJSONObject("data");
		assertTrue(ports.getInt("usePorts") >= 1, ports.toString());
	}

	@Test
	void getThreadsCountsAtLeastThisJvmsThreads() throws Exception {
		JSONObject threads = answer("getThreads").getJSONObject("data");
		// /proc/self/task has one entry per thread of this JVM, a lower bound for the system's
		// thread count.
		assertTrue(threads.getInt("threads") >= new File("/proc/self/task").list().length, threads.toString());
	}

	@Test
	void getNetInfoListsTheInterfaces() throws Exception {
		JSONArray ifaces = listWhileCollecting("getNetInfo", ActionServer.getInstance()::setNetInfo);
		List<String> names = Arrays.asList(new File("/sys/class/net").list());
		assertTrue(ifaces.toString().contains("\"ifFace\":\"lo\""), ifaces.toString());
		for (int i = 0; i < ifaces.size(); i++) {
			assertTrue(names.contains(ifaces.getJSONObject(i).getString("ifFace")), ifaces.toString());
		}
	}

	@Test
	void getLoadAvgMatchesProcLoadavg() throws Exception {
		JSONObject load = answer("getLoadAvg").getJSONObject("data");
		// The third field of /proc/loadavg is the 15-minute load; a tolerance of 1.0 allows for
		// change between the two reads.
		String[] now = new String(Files.readAllBytes(Paths.get("/proc/loadavg")), StandardCharsets.UTF_8).trim().split("\\s+");
		assertEquals(Double.parseDouble(now[2]), load.getDouble("loadAvg15"), 1.0);
		assertTrue(load.getInt("total") > 0 && load.getInt("lastPid") > 0, load.toString());
	}

	@Test
	void getDiskSpaceGivesTheRootInMegabytes() throws Exception {
		String disks = answer("getDiskSpace").getString("data");
		FileStore store = Files.getFileStore(Paths.get("/"));
		// The first '@' entry must be the root, with fields name:total:used in megabytes.
		String[] root = disks.substring(0, disks.indexOf('@')).split(":");
		assertEquals("/", root[0], disks);
		assertEquals(store.getTotalSpace() / 1024 / 1024, Long.parseLong(root[1]), disks);
		// used as df counts it: total minus free
		assertEquals((store.getTotalSpace() - store.getUnallocatedSpace()) / 1024 / 1024, Long.parseLong(root[2]), 2, disks);
	}

	@Test
	void getTime() throws Exception {
		// getTime answers milliseconds and must be within 10 seconds of the clock.
		assertEquals(System.currentTimeMillis(), answer("getTime").getLong("data"), 10000);
	}

	@Test
	void unknownActionIsNotSupported() throws Exception {
		JSONObject result = RobotTestHome.run("server", "getFoo");
		assertEquals(0, result.getInt("status"));
		// The outer status is 0 and the message text is checked exactly.
		assertEquals("The Action : getFoo is not supported", result.getString("msg"));
	}
}
