package weaver.monitor.robot.core.task;

/**
 * 提交给 TaskNormalFactory 异步执行的任务
 */
public interface Task extends Runnable {
}
