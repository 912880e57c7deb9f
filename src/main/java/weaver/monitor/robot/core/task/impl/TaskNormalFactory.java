/*
 * Runs submitted Task objects on a shared pool of four daemon threads, so pending tasks never keep
 * the JVM alive; extra tasks wait in the pool's unbounded queue.
 */
package weaver.monitor.robot.core.task.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import weaver.monitor.robot.core.task.Task;

/**
 * 在线程池中异步执行任务
 */
public class TaskNormalFactory {

	private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
		Thread thread = new Thread(r, "monitor-robot-task");
		thread.setDaemon(true);
		return thread;
	});

	public Future<?> submitTask(Task task) {
		return pool.submit(task);
	}
}
