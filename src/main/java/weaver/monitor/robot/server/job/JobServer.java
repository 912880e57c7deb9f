/*
 * Quartz job that, on each firing of the cron schedule in its annotation, runs the collectors of
 * the shared ActionServer instance one after another. DisallowConcurrentExecution keeps a slow run
 * from overlapping the next firing of the same job.
 */
package weaver.monitor.robot.server.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.server.action.ActionServer;

/**
 * Collects the server figures every 20 seconds (ActionServer's set* methods), so its get* methods
 * answer with collected data.
 */
@AnnotationJob(jobId = "jobServer", jobGroupId = "monitor-robot-server", triggerId = "jobServer", triggerGroupId = "monitor-robot-server"
        ,type = ConstantSchedulerType.CRON, cron = "0/20 * * * * ?")
@DisallowConcurrentExecution
public class JobServer implements Job {

    private static Logger logger = LogManager.getLogger(JobServer.class.getName());

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        ActionServer actionServer = ActionServer.getInstance();
        // The array order is the order in which the collectors run; as bound method references
        // they all act on the one instance fetched above.
        Runnable[] collectors = { actionServer::setCpu, actionServer::setMem, actionServer::setIOInfo, actionServer::setLoginUsers,
                actionServer::setUsePorts, actionServer::setThreads, actionServer::setNetInfo, actionServer::setLoadAvg };
        for (Runnable collector : collectors) {
            // one failing collector does not stop the others
            try {
                collector.run();
            } catch (Throwable t) {
                logger.error("server collect error", t);
            }
        }
    }
}
