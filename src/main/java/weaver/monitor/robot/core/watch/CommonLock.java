/*
 * Holds one process-wide reentrant lock that callers take to serialise their work.
 */
package weaver.monitor.robot.core.watch;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 各插件共用的锁，串行执行 jstack
 */
public class CommonLock {
	public static final Lock lock = new ReentrantLock();
}
