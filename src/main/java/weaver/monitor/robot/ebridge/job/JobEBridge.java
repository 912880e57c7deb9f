/*
 * Quartz job registered through AnnotationJob to run at second zero of every minute. Each run
 * refreshes the process information, then takes a thread sample and a memory sample through the
 * shared ActionEBridge instance.
 */
package weaver.monitor.robot.ebridge.job;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.ebridge.action.ActionEBridge;

/**
 * 每分钟采集一次便携桥的线程（jstack，供 getConcurrentInfo）与内存（jstat，供 mem）。
 * jstack、jstat 不扫描进程，先扫描一次取得当前的 tomcat 进程号
 */
@AnnotationJob(jobId = "jobEBridge", jobGroupId = "monitor-robot-ebridge", triggerId = "jobEBridge", triggerGroupId = "monitor-robot-ebridge"
        ,type = ConstantSchedulerType.CRON, cron = "0 0/1 * * * ?")
public class JobEBridge implements Job {

    private static Logger logger = LogManager.getLogger(JobEBridge.class.getName());

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            ActionEBridge actionEBridge = ActionEBridge.getInstance();
            actionEBridge.setEbridgeinfo();
            actionEBridge.jstack();
            actionEBridge.jstat();
        } catch (Throwable t) {
            logger.error("jobEBridge error", t);
        }
    }
}
