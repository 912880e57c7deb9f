/*
 * Quartz job, registered through AnnotationJob with a cron trigger firing at second zero of every
 * minute, that calls ActionESearch.jstack and then jstat.
 */
package weaver.monitor.robot.esearch.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.esearch.action.ActionESearch;

/**
 * 每分钟采集一次 ESearch 的线程（jstack，先扫描进程，供 getConcurrentInfo）与内存（jstat，供 mem）
 */
@AnnotationJob(jobId = "jobESearch", jobGroupId = "monitor-robot-esearch", triggerId = "jobESearch", triggerGroupId = "monitor-robot-esearch"
        ,type = ConstantSchedulerType.CRON, cron = "0 0/1 * * * ?")
public class JobESearch implements Job {

    private static Logger logger = LogManager.getLogger(JobESearch.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {
        // A Throwable from either call is logged and swallowed, so the scheduler sees a normal
        // finish; if jstack throws, jstat is skipped for that minute.
        try {
            ActionESearch actionESearch = ActionESearch.getInstance();
            actionESearch.jstack();
            actionESearch.jstat();
        } catch (Throwable t) {
            logger.error("jobESearch error", t);
        }
    }
}
