/*
 * Runs as a Quartz job, registered through AnnotationJob on a cron trigger, and drives the
 * ActionEMobile singleton through a fixed sequence of calls on each run.
 */
package weaver.monitor.robot.em7.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.em7.action.ActionEMobile;

/**
 * Every minute: finds the em7 process, then takes its thread dump (jstack) and GC figures (jstat), which
 * getConcurrentInfo and mem answer with.
 */
@AnnotationJob(jobId = "jobEM7", jobGroupId = "monitor-robot-em7", triggerId = "jobEM7", triggerGroupId = "monitor-robot-em7"
        ,type = ConstantSchedulerType.CRON, cron = "0 0/1 * * * ?")
public class JobEM7 implements Job {

    private static Logger logger = LogManager.getLogger(JobEM7.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ActionEMobile actionEMobile = ActionEMobile.getInstance();
            // Runs first so that the two collection calls after it work from the information it
            // has just gathered.
            actionEMobile.setEMPinfo();
            actionEMobile.jstack();
            actionEMobile.jstat();
        } catch (Throwable e) {
            logger.error("em7 job error", e);
        }
    }
}
