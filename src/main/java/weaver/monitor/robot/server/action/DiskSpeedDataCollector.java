package weaver.monitor.robot.server.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Disk read/write speeds from OSHI's per-disk byte counters (used by ActionServer.setIOInfo on
 * Windows).
 */
public class DiskSpeedDataCollector {

	/**
	 * Keeps each disk's previous counters, so every call gives the speed since the call before;
	 * the first call for a disk gives 0. Building it does no work: OSHI is reached on the first call.
	 */
	public static class DiskSpeedCollector {

		private HardwareAbstractionLayer hardware;
		// disk name -> { read bytes, written bytes, time in ms }
		private final Map<String, long[]> previous = new HashMap<String, long[]>();

		public synchronized List<DiskSpeedData> getAllDiskSpeeds() {
			if (hardware == null) {
				hardware = new SystemInfo().getHardware();
			}
			List<DiskSpeedData> speeds = new ArrayList<DiskSpeedData>();
			for (HWDiskStore disk : hardware.getDiskStores()) {
				long[] now = { disk.getReadBytes(), disk.getWriteBytes(), disk.getTimeStamp() };
				long[] before = previous.put(disk.getName(), now);
				double read = 0;
				double write = 0;
				if (before != null && now[2] > before[2]) {
					double seconds = (now[2] - before[2]) / 1000.0;
					read = Math.max(0, now[0] - before[0]) / 1024.0 / seconds;
					write = Math.max(0, now[1] - before[1]) / 1024.0 / seconds;
				}
				speeds.add(new DiskSpeedData(disk.getName(), read, write));
			}
			return speeds;
		}
	}

	public static class DiskSpeedData {

		private final String diskName;
		private final double readSpeedKBps;
		private final double writeSpeedKBps;

		public DiskSpeedData(String diskName, double readSpeedKBps, double writeSpeedKBps) {
			this.diskName = diskName;
			this.readSpeedKBps = readSpeedKBps;
			this.writeSpeedKBps = writeSpeedKBps;
		}

		public String getDiskName() {
			return diskName;
		}

		public double getReadSpeedKBps() {
			return readSpeedKBps;
		}

		public double getWriteSpeedKBps() {
			return writeSpeedKBps;
		}
	}
}
