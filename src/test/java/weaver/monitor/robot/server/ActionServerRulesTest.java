/*
 * Each test swaps a collector's shell script for one that cats prepared text and runs
 * ActionServer's setter to collect. It then puts the real script back and reads the getter's data
 * list. The fixtures cover old and new iostat headers, English and Chinese sar Average lines, and
 * an error line. The disk test instead sets diskSpace.filter.list and strips the sizes from
 * getDiskSpace's answer.
 */
package weaver.monitor.robot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestHome;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.server.action.ActionServer;
import weaver.monitor.robot.server.entity.EntityIOInfo;
import weaver.monitor.robot.server.entity.EntityNetInfo;

/**
 * The rules ActionServer reads the script output by: iostat and sar layouts, and the disk filter list.
 */
class ActionServerRulesTest {

	/**
	 * Shared collector; each getter answers what the last matching setter collected.
	 */
	private final ActionServer action;

	ActionServerRulesTest() throws Exception {
		// Sets up the robot test home before ActionServer is first fetched.
		RobotTestHome.root();
		action = ActionServer.getInstance();
	}

	/** Runs the collector while the script prints the given text, then puts the script back. */
	private static void withScriptOutput(String script, String output, Runnable collector) throws Exception {
		Path path = RobotTestHome.root().resolve("shell").resolve(script);
		// The real script's bytes are kept so finally can restore them even when the collector
		// throws.
		byte[] real = Files.readAllBytes(path);
		Path text = Files.createTempFile("server-output", ".txt");
		try {
			// The text is written in the default charset; the Chinese case is skipped where that
			// charset can't encode it.
			Files.write(text, output.getBytes(Charset.defaultCharset()));
			// The script only cats the temp file; single quotes keep any spaces in its path
			// intact.
			Files.write(path, ("cat '" + text + "'\n").getBytes(StandardCharsets.UTF_8));
			collector.run();
		} finally {
			Files.write(path, real);
			Files.delete(text);
		}
	}

	private List<EntityIOInfo> io(String output) throws Exception {
		withScriptOutput("ioinfo.sh", output, action::setIOInfo);
		// Copies the list so a later collection can't change what the test checks.
		return new ArrayList<EntityIOInfo>((List<EntityIOInfo>) action.getIOInfo().get("data"));
	}

	private List<EntityNetInfo> net(String output) throws Exception {
		withScriptOutput("netInfo.sh", output, action::setNetInfo);
		return new ArrayList<EntityNetInfo>((List<EntityNetInfo>) action.getNetInfo().get("data"));
	}

	@Test
	void iostatRowsOfTheSecondReportInBothLayouts() throws Exception {
		// Two reports: the first covers the time since boot and the second the interval; only the
		// second counts, so sda reads 12.5, not 100.
		String old = "Linux 3.10.0 (h) \t01/02/2024 \t_x86_64_\t(4 CPU)\n\n"
				+ "Device:            tps    kB_read/s    kB_wrtn/s    kB_read    kB_wrtn\n"
				+ "sda              10.00       100.00       200.00    1000000    2000000\n\n"
				+ "Device:            tps    kB_read/s    kB_wrtn/s    kB_read    kB_wrtn\n"
				+ "sda               3.00        12.50        40.00         12         40\n"
				+ "dm-0              1.00         0.00         4.00          0          4\n";
		List<EntityIOInfo> rows = io(old);
		assertEquals(2, rows.size());
		assertEquals("sda", rows.get(0).getDevice());
		assertEquals(12.5, rows.get(0).getRead());
		assertEquals(40.0, rows.get(0).getWrite());
		assertEquals("dm-0", rows.get(1).getDevice());

		// The newer layout drops the colon after Device and adds kB_dscd columns; read and write
		// must still be 68 and 20, not the discard value 32.
		String current = "Linux 6.1.0 (h) \t01/02/2024 \t_x86_64_\t(2 CPU)\n\n"
				+ "Device             tps    kB_read/s    kB_wrtn/s    kB_dscd/s    kB_read    kB_wrtn    kB_dscd\n"
				+ "vda              87.77      1414.30       584.42        96.90     555169     229408      38036\n\n"
				+ "Device             tps    kB_read/s    kB_wrtn/s    kB_dscd/s    kB_read    kB_wrtn    kB_dscd\n"
				+ "vda              20.00        68.00        20.00        32.00         68         20         32\n";
		rows = io(current);
		assertEquals(1, rows.size());
		assertEquals(68.0, rows.get(0).getRead());
		assertEquals(20.0, rows.get(0).getWrite());
	}

	@Test
	void iostatErrorGivesNoRows() throws Exception {
		// A shell error line gives an empty list, not a failure.
		assertTrue(io("ioinfo.sh: 3: iostat: not found\n").isEmpty());
	}

	@Test
	void sarRowsAfterTheAverageHeader() throws Exception {
		// Only rows after the Average header count, lo then eth0; the timed 10:00:02 row with 9.00
		// is ignored.
		String english = "Linux 3.10.0 (h) \t01/02/2024 \t_x86_64_\t(4 CPU)\n\n"
				+ "10:00:01 AM     IFACE   rxpck/s   txpck/s    rxkB/s    txkB/s   rxcmp/s   txcmp/s  rxmcst/s\n"
				+ "10:00:02 AM      eth0      9.00      9.00      9.00      9.00      0.00      0.00      0.00\n\n"
				+ "Average:        IFACE   rxpck/s   txpck/s    rxkB/s    txkB/s   rxcmp/s   txcmp/s  rxmcst/s\n"
				+ "Average:           lo      1.00      1.00      0.25      0.25      0.00      0.00      0.00\n"
				+ "Average:         eth0      5.00      3.00      1.50      0.75      0.00      0.00      0.00\n";
		List<EntityNetInfo> rows = net(english);
		assertEquals(2, rows.size());
		assertEquals("eth0", rows.get(1).getIfFace());
		assertEquals(1.5, rows.get(1).getRxkB());
		assertEquals(0.75, rows.get(1).getTxkB());

		// Localized Average label with an extra %ifutil column; the row is still read, ens33 with
		// rxkB 0.12.
		String chinese = "平均时间:     IFACE   rxpck/s   txpck/s    rxkB/s    txkB/s   rxcmp/s   txcmp/s  rxmcst/s   %ifutil\n"
				+ "平均时间:      ens33      2.00      1.00      0.12      0.08      0.00      0.00      0.00      0.00\n";
		Assumptions.assumeTrue(Charset.defaultCharset().newEncoder().canEncode(chinese));
		rows = net(chinese);
		assertEquals(1, rows.size());
		assertEquals("ens33", rows.get(0).getIfFace());
		assertEquals(0.12, rows.get(0).getRxkB());
	}

	/**
	 * Sets the filter, splits the answer on '@' and cuts three trailing :number fields from each
	 * entry, so "/:1000:400:600" gives "/".
	 */
	private List<String> mounts(String filterList) {
		UtilProperties.getInstance().setProperty("diskSpace.filter.list", filterList);
		List<String> names = new ArrayList<String>();
		for (String disk : ((String) action.getDiskSpace().get("data")).split("@")) {
			names.add(disk.replaceAll("(:\\d+){3}$", ""));
		}
		return names;
	}

	@Test
	void diskFilterListTakesExactNamesAndStarPrefixes() {
		try {
			List<String> all = mounts("");
			assertTrue(all.contains("/"), all.toString());
			// no star: "/de" matches nothing
			assertEquals(all, mounts("/de"));
			List<String> expected = new ArrayList<String>(all);
			// With "/dev*,/" the exact root and every mount starting with /dev drop out, and the
			// rest keep their order.
			expected.removeIf(name -> name.equals("/") || name.startsWith("/dev"));
			assertEquals(expected, mounts("/dev*,/"));
		} finally {
			// Clears the filter so other tests see every disk.
			UtilProperties.getInstance().setProperty("diskSpace.filter.list", "");
		}
	}
}
