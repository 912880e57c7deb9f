package weaver.monitor.robot.ecology.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.ecology.action.ActionECology;
import weaver.monitor.robot.ecology.action.ScanApp;

/**
 * Every minute: finds the ecology process, then takes its connection pool figures (setPool) and its thread
 * dump (jstack), which POOL, CONN and the urgency COLLECT answer with.
 */
@AnnotationJob(jobId = "jobEcology", jobGroupId = "monitor-robot-ecology", triggerId = "jobEcology", triggerGroupId = "monitor-robot-ecology"
        ,type = ConstantSchedulerType.CRON, cron = "0 0/1 * * * ?")
public class JobEcology implements Job {

    private static Logger logger = LogManager.getLogger(JobEcology.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {
        ActionECology actionECology = ActionECology.getInstance();
        try {
            ScanApp.setInfo();
            actionECology.setPool();
        } catch (Throwable e) {
            logger.error("ecology setPool error", e);
        }
        try {
            actionECology.jstack();
        } catch (Throwable e) {
            logger.error("ecology jstack error", e);
        }
    }
}
