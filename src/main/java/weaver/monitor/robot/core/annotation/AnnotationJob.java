/*
 * Declares the Quartz job and trigger identities and the cron expression that
 * ContextRobot.startScheduler reads at runtime to schedule each annotated class found in its job
 * packages.
 */
package weaver.monitor.robot.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import weaver.monitor.robot.core.constant.ConstantSchedulerType;

/**
 * 标记一个 Quartz Job，启动时按注解的 id、分组与 cron 调度
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationJob {
	String jobId();

	String jobGroupId();

	String triggerId();

	String triggerGroupId();

	ConstantSchedulerType type() default ConstantSchedulerType.CRON;

	String cron();
}
