/*
 * Schedules one-shot checks on a single daemon thread, and each check forcibly kills its process
 * if it is still alive once the timeout has passed. Checks run one at a time in order of when they
 * fall due. The daemon thread does not keep the JVM running.
 */
package weaver.monitor.robot.core.watch;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 监视外部进程：超过给定时间仍在运行则销毁
 */
public class WatchProcessThread {

	private static Logger logger = LogManager.getLogger(WatchProcessThread.class.getName());

	private static final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "monitor-robot-watch");
		thread.setDaemon(true);
		return thread;
	});

	public static void watch(final Process process, long timeout, final String desc) {
		watcher.schedule(() -> {
			// A process that has already exited is left alone, so a command that finished early is
			// unaffected.
			if (process.isAlive()) {
				logger.warn("process timeout, destroy: " + desc);
				process.destroyForcibly();
			}
		}, timeout, TimeUnit.MILLISECONDS);
	}
}
