/*
 * A Quartz job, registered through its annotation with a cron trigger, fetches the em6
 * ActionEMobile instance and calls setEMPinfo, jstack and jstat in that order on each run.
 */
package weaver.monitor.robot.em6.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.em6.action.ActionEMobile;

/**
 * Every minute: finds the em6 process, then takes its thread dump (jstack) and GC figures (jstat), which
 * getConcurrentInfo and mem answer with.
 */
@AnnotationJob(jobId = "jobEM6", jobGroupId = "monitor-robot-em6", triggerId = "jobEM6", triggerGroupId = "monitor-robot-em6"
        ,type = ConstantSchedulerType.CRON, cron = "0 0/1 * * * ?")
public class JobEM6 implements Job {

    private static Logger logger = LogManager.getLogger(JobEM6.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ActionEMobile actionEMobile = ActionEMobile.getInstance();
            actionEMobile.setEMPinfo();
            actionEMobile.jstack();
            actionEMobile.jstat();
        } catch (Throwable e) {
            // Throwable is caught and only logged, so a failure in one step skips the later steps
            // of this run and never reaches Quartz as a JobExecutionException.
            logger.error("em6 job error", e);
        }
    }
}
