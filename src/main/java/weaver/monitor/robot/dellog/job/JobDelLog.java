/*
 * Deletes old maintenance log files and dated directories under the Resin home, the working
 * directory and the ecology install, as a Quartz job that the annotation schedules for 02:00
 * daily. The constructor resolves every target directory into static fields and then runs one
 * cleanup pass. The class's static block starts a thread that runs one more pass five seconds
 * after class load. Each pass feeds one directory at a time into delLog, which parses a date out
 * of each entry name and removes entries dated more than seven days back. Resin JVM logs are
 * instead cut down to a fixed count by delResinJvmLog.
 */
package weaver.monitor.robot.dellog.job;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.em6.util.MonitroConfig;
import weaver.monitor.robot.dellog.DelLogInit;

@AnnotationJob(jobId = "jobDelLog", jobGroupId = "monitor-robot-delLog", triggerId = "jobDelLog", triggerGroupId = "monitor-robot-delLog"
        ,type = ConstantSchedulerType.CRON, cron = "0 0 2 * * ?")
//0 0 2 * * ?  凌晨两点
public class JobDelLog implements Job {
    /**
     * Logs under DelLogInit's logger name, so this output shares that category.
     */
    private static Logger logger = LogManager.getLogger(DelLogInit.class.getName());

    /**
     * 各机器人日志路径为app/collect下
     **/
    //生态机器人日志目录
    private static String robotEcologyLog = null;
    /**
     * These path fields are static and are reassigned by every construction, so execute always
     * reads the paths of the most recent instance.
     */
    private static String robotEm6Log = null;
    private static String robotEm7Log = null;
    private static String robotEsearchLog = null;
    private static String robotEbridgeLog = null;
    private static String robotServerLog = null;

    private static String MonitorLogPath = null;
    private static String MonitorLogsPath = null;
    private static String MonitorAppLogPath = null;
    private static String EcologyLogPath = null;
    private static String ResinLogPath = null;
    /**
     * Each pattern must match the date part of the names in its directory, because names that fail
     * to parse are skipped, not deleted.
     */
    private static SimpleDateFormat monitorlog_format = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat monitorapplog_format = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat monitorlogs_format = new SimpleDateFormat("yyyyMMdd");

    private static final String THREAD = "thread";
    private static SimpleDateFormat thread_format = new SimpleDateFormat("yyyyMMdd");
    private static final String POOL = "pool";
    private static SimpleDateFormat pool_format = new SimpleDateFormat("yyyyMMdd");
    private static final String POOL_PREFIX = "pool_";
    private static final String POOL_SUFFIX = "_ecology.log";
    private static final String MEM = "mem";
    private static SimpleDateFormat mem_format = new SimpleDateFormat("yyyy-MM-dd");
    private static final String MEM_PREFIX = "memory";
    private static final String MEM_SUFFIX = ".log";
    private static final String CPU = "cpu";
    private static SimpleDateFormat cpu_format = new SimpleDateFormat("yyyyMMdd");
    private static final String CPU_PREFIX = "cpu_";
    private static final String CPU_SUFFIX = ".log";
    private static final String RUNTIME = "runtime_log";
    /**
     * Runtime log entries are named with underscores, so they need this pattern and not
     * yyyy-MM-dd.
     */
    private static SimpleDateFormat runtime_format = new SimpleDateFormat("yyyy_MM_dd");
    private static final String FILESUFFIX=".log";
    /**
     * Rotated stderr, stdout and access logs are gzip archives, while the app/logs files keep the
     * plain .log ending.
     */
    private  static final String ARCHIVESUFFIX=".log.gz";



    /**
     * 类加载后启动线程执行一次日志清理
     */
    static {
        new Thread(() -> {
            try {
                Thread.sleep(1000 * 5);//5秒后开始执行
                // Constructing already runs one pass, because the constructor ends with execute,
                // and this call runs a second pass.
                new JobDelLog().execute(null);
            } catch (Exception e) {
                logger.error("delogerror", e);
            }
        }).start();
    }

    /**
     * 初始化日志清理 init
     */
    public JobDelLog() {
        try {
            // Each path sits in its own try, so a failing MonitroConfig.init() leaves only that
            // field unset or holding the value from an earlier instance.
            robotEcologyLog = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "collect" + File.separator + "monitor-robot-ecology" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            robotEm6Log = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "collect" + File.separator + "monitor-robot-em6" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            robotEm7Log = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "collect" + File.separator + "monitor-robot-em7" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            robotEsearchLog = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "collect" + File.separator + "monitor-robot-esearch" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            robotEbridgeLog = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "collect" + File.separator + "monitor-robot-ebridge" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            robotServerLog = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "collect" + File.separator + "monitor-robot-server" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }

        /** 获取 log logs logApp目录**/
        try {
            MonitorLogPath = MonitroConfig.init().resinHome + File.separator + "log" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            MonitorLogsPath = MonitroConfig.init().resinHome + File.separator + "logs" + File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Built from the process working directory, not from resinHome like the other paths.
            MonitorAppLogPath = System.getProperty("user.dir") + File.separator +"app"+ File.separator +"logs"+ File.separator ;
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // getECLogPath returns an empty string when the key is absent, so runtime_log is then
            // resolved relative to the working directory.
            EcologyLogPath=getECLogPath("ecologyRootDirectory");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ResinLogPath=getECLogPath("weaver.monitor.robot.ecology.oriResinHome");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Must stay after all the path assignments, since execute reads the static fields set
            // above.
            execute(null);
        } catch (JobExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * 凌晨两点
     *
     * @param context
     * @throws JobExecutionException
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("执行定时删除运维产生的日志 Perform regular deletion of logs generated by operation and maintenance");
        try {

            /** 获取 log logs logApp目录**/
            try {
                // Targets names like stderr-yyyyMMdd.log.gz under resinHome/log.
                delLog(new File(MonitorLogPath), monitorlog_format, false, "stderr-", ARCHIVESUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(MonitorLogPath), monitorlog_format, false, "stdout-", ARCHIVESUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
//			log /app/logs
            try {
                delLog(new File(MonitorAppLogPath), monitorapplog_format, false, "monitor-robot.", FILESUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(MonitorLogsPath), monitorlogs_format, false, "access-", ARCHIVESUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // isbir is true, so each entry's whole name is parsed as yyyyMMdd, and a matching
                // dated directory is removed together with its contents.
                delLog(new File(robotEcologyLog + THREAD), thread_format, true, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotEcologyLog + POOL), pool_format, false, POOL_PREFIX, POOL_SUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotEm7Log + MEM), mem_format, false, MEM_PREFIX, MEM_SUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotEm6Log + MEM), mem_format, false, MEM_PREFIX, MEM_SUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotEsearchLog + MEM), mem_format, false, MEM_PREFIX, MEM_SUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotEbridgeLog + MEM), mem_format, false, MEM_PREFIX, MEM_SUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotEm7Log + THREAD), thread_format, true, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotEm6Log + THREAD), thread_format, true, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotEsearchLog + THREAD), thread_format, true, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotEbridgeLog + THREAD), thread_format, true, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(robotServerLog + CPU), cpu_format, false, CPU_PREFIX, CPU_SUFFIX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                delLog(new File(EcologyLogPath + RUNTIME),runtime_format,true,"");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Unlike the calls above, this keeps a number of files rather than an age window.
                delResinJvmLog(new File(ResinLogPath), "jvm-app-0.log.", 7); // 保留7个文件
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            // Exceptions from each step are caught by that step's own catch; only an Error reaches
            // here, and it aborts the steps not yet run.
            logger.error("执行定时删除运维产生的日志异常 Log deletion during operation and maintenance",t.getMessage());
        }
    }

    /**
     * 删除指定路径下Windows崩溃产生的dump日志文件
     */
    private  void delWindowsDumpLog(String monitorPath) {
        try{
            File monitorFile=new File(monitorPath);
            for (File childFile:monitorFile.listFiles()){
                // Only direct children that are plain files are checked; the name must start with
                // hs_err_pid or replay_pid and end in .log or .mdmp.
                if (childFile.isFile() && (childFile.getName().startsWith("hs_err_pid") || childFile.getName().startsWith("replay_pid")) && (childFile.getName().endsWith(".log") || childFile.getName().endsWith(".mdmp"))) {
                    childFile.delete();
                    logger.info("删除windowsDump文件{}", childFile.getAbsolutePath());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 删除指定天数前文件/文件夹
     *
     * @param file        文件夹路径
     * @param format      时间格式
     * @param isbir       是否以整个名称作为时间
     * @param prefix      如果是文件名称的话，则为前缀
     * @param suffix      如果是文件，则为后缀
     */
    private void delLog(File file, SimpleDateFormat format, boolean isbir,
                        String prefix, String suffix) {
        logger.info("清理日志路径{},format{},isbir{},perfix{},suffix{}", file.getAbsolutePath(), format, isbir,
                prefix, suffix);
        // A path that exists as a plain file makes listFiles return null, so requireNonNull throws
        // NullPointerException into the caller's catch; a missing or empty directory just returns.
        if (!file.exists() || Objects.requireNonNull(file.listFiles()).length == 0) {
            logger.info("清理日志路径{}不存在", file.getAbsolutePath());
            return;
        }
        // The listing is taken once, so deleting entries during the loop does not change what is
        // iterated.
        List<File> files = Arrays.asList(file.listFiles());
        for (File log : files) {
            logger.info("文件{}", log.getAbsolutePath());
            String logname = log.getName();
            // 文件直接拼湊时间截取
            String time = "";
            if (isbir) {
                time = logname;
            } else {
                // Entries without both the prefix and the suffix, one after the other (an undated
                // name like monitor-robot.log has them overlap), are skipped and never deleted.
                if (logname.length() >= prefix.length() + suffix.length()
                        && logname.endsWith(suffix) && logname.startsWith(prefix)) {
                    // With prefix stderr- (7 characters) and suffix .log.gz,
                    // stderr-NNNNNNNN.log.gz yields the 8 characters from index 7 up to where the
                    // first .log.gz begins.
                    time = logname.substring(
                            logname.indexOf(prefix) + prefix.length(), logname.indexOf(suffix));
                } else {
                    continue;
                }
            }
            // 文件获取时间
            Date date = null;
            try {
                // parse(String) reads from the start of the text and ignores anything after a
                // complete match, so a name with extra characters after the date still parses; a
                // ParseException only prints a trace and leaves date null.
                date = format.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null) {
                continue;
            }
            // 文件时间不能大于日志保留时间的
            long timelong = date.getTime();
            long now = System.currentTimeMillis();
            // 保留七天
            long before7 = now - 1000 * 60 * 60 * 24 * 7;
            String before7date = format.format(before7);
            // Names parse to local midnight, so in a run at 02:00 an entry dated seven days back
            // sits two hours before the cutoff and is deleted, while one dated six days back is
            // kept.
            if (timelong < before7) {
                // 删除七天之前的备份
                if (isbir) {
                    try {
                        // Hutool's FileUtil.del deletes directory trees recursively and returns
                        // whether deletion succeeded, which is logged.
                        logger.info("清理{}结果{}", log.getAbsolutePath(), FileUtil.del(log));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // deleteQuietly never throws; a failed deletion is silent, and the line below
                    // is logged either way.
                    FileUtils.deleteQuietly(log);
                }
                // before7date is the cutoff shown in the same pattern as the names.
                logger.info("已清理" + before7date + "天前log:"+log.getAbsolutePath());
            }
        }
    }

    /**
     * 删除指定天数前文件/文件夹
     *
     * @param file   文件夹路径
     * @param format 时间格式
     * @param isbir  是否以整个名称作为时间
     * @param suffix 如果是文件，则为后缀
     */
    private void delLog(File file, SimpleDateFormat format, boolean isbir,
                        String suffix) {
        // Passes an empty prefix, so only the suffix is checked; when isbir is true, neither one
        // is used.
        delLog(file, format, isbir, "", suffix);
    }

    /**
     * 删除指定天数前文件夹下的所有文件
     *
     * @param file    文件夹路径
     * @param format  时间格式
     * @param isbir   是否以整个名称作为时间
     * @param exdir   是否是文件夹
     * @param suffix2 如果是文件，则为后缀
     */
    private void delLog(File file, SimpleDateFormat format, boolean isbir, boolean exdir, String suffix2) {
        // With exdir true, each child of file is itself treated as a log directory, so dated
        // entries are looked for one level deeper.
        if (exdir) {
            File[] files = file.listFiles();
            if (null == files) {
                return;
            } else {
                for (File log : files) {
                    delLog(log, format, isbir, "", suffix2);
                }
            }
        } else {
            delLog(file, format, isbir, "", suffix2);
        }
    }
    private static String getECLogPath(String key){
        // The properties file is scanned as plain text rather than loaded as Properties;
        // try-with-resources closes the line stream.
        try (Stream<String> lines = Files.lines(Paths.get(MonitroConfig.init().resinHome, "app", "conf", "robot-ecology.properties"))) {
            // Matches the first line containing key anywhere in it, which can also be a
            // commented-out line or a longer key that includes this one.
            Optional<String> s = lines.filter(line -> line.contains(key)).findFirst();
            if (s.isPresent()) {
                // Takes the raw text between the first and second '=' without trimming; a matching
                // line with no '=' throws ArrayIndexOutOfBoundsException, which the IOException
                // catch below does not handle and so reaches the constructor.
                String logPath = s.get().split("=")[1] + File.separator + "log" + File.separator;
                logger.info("get "+key+" log path is " + logPath);
                return logPath;
            }
        } catch (IOException e) {
            logger.error("get "+key+" log path error", e);
        }
        // Reached when no line matches or the file cannot be read.
        return "";
    }

    // Resin JVM日志清理，只保留最新的keepCount个文件
    private void delResinJvmLog(File dir, String prefix, int keepCount) {
        // Returns without changes when dir is missing or is not a directory.
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
        if (files == null) return;
        // 如果文件数量小于或等于保留数量，则不删除
        if (files.length <= keepCount) {
            return;
        }
        // 按文件名降序排列
        Arrays.sort(files, Comparator.comparing(File::getName).reversed());
        
        // 删除保留数量之外的文件
        for (int i = keepCount; i < files.length; i++) {
            File log = files[i];
            // Deletion failures are silent here as well, and the log line is written regardless.
            FileUtils.deleteQuietly(log);
            logger.info("已清理Resin JVM日志:" + log.getAbsolutePath());
        }
    }
}
