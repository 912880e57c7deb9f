/*
 * Scheduling kinds an AnnotationJob can declare; CRON is the default.
 */
package weaver.monitor.robot.core.constant;

/**
 * 调度类型
 */
public enum ConstantSchedulerType {
	CRON
}
