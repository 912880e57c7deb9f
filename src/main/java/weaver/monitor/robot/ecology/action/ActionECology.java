/*
 * Acts as a single shared facade through which a monitoring robot inspects and controls one
 * locally running web application: process status, reachability, disk space, connection pools,
 * thread and heap snapshots, log and source browsing, cluster membership and agent attachment.
 * Most methods read the shared static entityInfo for the application's root directory, base URL
 * and server home. They then either work on files or call the application's monitorXOperation.jsp
 * through doMonitorXOperationHttp, and wrap the outcome with buildResult. Encrypted request fields
 * are decrypted with AESCoder and the salt property before use. Several results persist between
 * calls: setPool fills poolResp, jstack replaces concurrentInfo, weaverProp re-parses only when
 * the file's modification time moves, and accesslog advances the static oldstatus cursor.
 */
package weaver.monitor.robot.ecology.action;

import com.sun.tools.attach.VirtualMachine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.filechooser.FileSystemView;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jd.core.v1.ClassFileToJavaSourceDecompiler;
import org.jd.core.v1.api.loader.Loader;
import org.jd.core.v1.api.loader.LoaderException;
import org.jd.core.v1.api.printer.Printer;

import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.task.Task;
import weaver.monitor.robot.core.task.impl.TaskNormalFactory;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.em6.util.UtilDate;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilHttpClient;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.core.util.XcShellResult;
import weaver.monitor.robot.em6.util.XcShellUtils;
import weaver.monitor.robot.core.watch.CommonLock;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.ecology.action.conf.ActionConf;
import weaver.monitor.robot.ecology.action.log.ActionLog;
import weaver.monitor.robot.ecology.action.sql.ActionSql;
import weaver.monitor.robot.ecology.action.url.ActionUrl;
import weaver.monitor.robot.ecology.entity.ConcurrentInfo;
import weaver.monitor.robot.ecology.entity.EntityInfo;
import weaver.monitor.robot.ecology.entity.EntityPid;
import weaver.monitor.robot.ecology.entity.EntityStatus;
import weaver.monitor.robot.ecology.entity.EntityWeaverProp;

/**
 * One shared instance is reached through getInstance. Its instance fields, such as the cached pool
 * response, concurrency counters and prop entity, are therefore shared by every caller, and the
 * static fields are shared as well.
 */
public class ActionECology extends ActionBase {

    /**
     * Static and public, so every method here and any other class see the same root directory,
     * URL, server home and java executable. Paths are rebuilt from it on each call rather than
     * cached, so a change to it takes effect on the next request.
     */
    public static EntityInfo entityInfo = new EntityInfo();

    /**
     * Holds the monitored process id and a watch-dog pid. status, jstack, dump, attachAgent and
     * getResinPid all read it, and a pid of 0 is treated as not running.
     */
    static EntityPid entityPid = new EntityPid();

    /**
     * Shared singleton that carries out start and stop; this class only forwards to it and returns
     * its result map unchanged.
     */
    private static ActionServerOperation actionServerOperation = ActionServerOperation.getInstance();

    /**
     * Returns the shared static object itself, so changes made through it are seen by every method
     * here.
     */
    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public Map<String, Object> start() {
        return actionServerOperation.doStartCmd();
    }

    /**
     * ScanApp.setInfo runs before the stop request, as it also does at the start of status and
     * canAccess.
     */
    public Map<String, Object> stop() {
        ScanApp.setInfo();
        return actionServerOperation.stop();
    }

    /**
     * The payload is the shared entityInfo object, reported with status 1 whatever its fields
     * hold.
     */
    public Map<String, Object> info() {
        return buildResult(1, "info ecology success", entityInfo);
    }

    /**
     * Takes one of two paths chosen by the isSm property. When it is the string true, df output is
     * parsed into a percentage list. Otherwise whole gigabytes are reported for the file system
     * under the application root. The two branches return different payload shapes, a string and a
     * map. The first branch returns null instead of a result map when df prints nothing.
     */
    public Map<String, Object> diskInfo() {
    	String isSm = (String) UtilProperties.getInstance().get("isSm");
    	
    	if(isSm!=null && isSm.equals("true")) {
    		StringBuffer diskInfo = new StringBuffer();
            // df -B 1m reports sizes in 1 MiB blocks, but only the Use% and mount columns are read
            // below.
            XcShellResult result = XcShellUtils.doLinuxShell("df -B 1m");
            String dfOutput = result.getResult();
            result.isSuccess();
            if (StringUtils.isEmpty(dfOutput)) {
                logger.error("getDiskSpace error ,result is empty");
                return null;
            }
            String[] lines = dfOutput.split("\n");
            // k lets exactly the first line through unparsed, which is df's column header.
            int k=0;
            for (String line : lines) {
                if (k == 0) {
                    k++;
                } else {
                    logger.info("---DISKINFO-" + line);
                    String[] items = line.split("\\s+");
                    // Only rows that split on whitespace into exactly six fields are used. A row
                    // such as /dev/sda1 102400 40960 61440 40% /data gives the mount point /data
                    // and the text 40% from the fifth field. Rows with another field count are
                    // passed over without a log entry.
                    if (items.length == 6) {
                        String devName = items[5];
                        int used = 0;
                        try {
                            // The part before the percent sign is parsed. A non-numeric value logs
                            // the message and moves to the next row through continue.
                            used = Integer.parseInt(items[4].split("%")[0]);
                        } catch (Throwable t) {
                            logger.error(t.getMessage());
                            continue;
                        }
                        // Values are percentages of a fixed total of 100, so the example row
                        // appends /data:100:40:60 and then the @ separator. Entries are split on @
                        // and fields on the colon.
                        int total = 100;
                        int usage = total - used;
                        diskInfo.append(devName + ":" + total + ":" + used + ":" + usage);
                        diskInfo.append("@");
                    }
                }
            }
            logger.info("DISKINFO:" + diskInfo.toString());
            return buildResult(1, "get diskSpace succeed", diskInfo.toString());
    	}else {
    		// Both keys are preset to 0 so the map sent with the failure result still carries
    		// numbers.
    		Map<String, Double> result = new HashMap<String, Double>();
            result.put("total", 0D);
            result.put("free", 0D);
            File file = null;
            Double total = null;
            Double free = null;
            try {
                String monitorPath = entityInfo.getEcologyRootDirectory();
                file = new File(monitorPath);
                logger.info(monitorPath);
                Long totalSpace = file.getTotalSpace();
                Long freeSpace = file.getFreeSpace();
                // Long division runs before the conversion to double, so sizes are truncated to
                // whole GiB. For example, 500,107,862,016 bytes becomes 465.0, not 465.76.
                total = Double.parseDouble(String.valueOf(totalSpace / 1024 / 1024 / 1024));
                free = Double.parseDouble(String.valueOf(freeSpace / 1024 / 1024 / 1024));
                result.put("total", total);
                result.put("free", free);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception returns status 0 with the zeroed map. This includes a null root
                // directory, which makes the File constructor throw.
                return buildResult(0, "info ecology error: os not support", result);
            }
            logger.info(file.getAbsolutePath() + "   total:" + total + ",free:" + free);
            return buildResult(1, "info ecology success", result);
    	}
    }

    /**
     * Reports the application as started when either the main pid or the watch-dog pid is
     * positive. It checks twice with a 500 ms pause, so a pid still at 0 on the first read gets a
     * second look. The result status is always 1; the running state is carried in
     * EntityStatus.status, 1 for started and 0 otherwise, stamped with epoch seconds.
     */
    public Map<String, Object> status() {
        ScanApp.setInfo();
        EntityStatus entityStatus = new EntityStatus();
        entityStatus.setTime(System.currentTimeMillis() / 1000L);
        logger.debug("entityPid========================>" + entityPid.getPid());
        if (entityPid != null) {
            int pid = entityPid.getPid();
            int watchDogPid = entityPid.getWatchDogPid();
            if (pid > 0 || watchDogPid > 0) {
                entityStatus.setStatus(1);
                entityStatus.setMsg("进程已启动");
                return buildResult(1, "status ecology success", entityStatus);
            } else {
                //重试一次
                try {
                    // An interrupt during the pause is swallowed, and the second read of both pids
                    // still happens.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                pid = entityPid.getPid();
                watchDogPid = entityPid.getWatchDogPid();
                if (pid > 0 || watchDogPid > 0) {
                    entityStatus.setStatus(1);
                    entityStatus.setMsg("进程已启动");
                    return buildResult(1, "status ecology success", entityStatus);
                }
            }
        }
        entityStatus.setStatus(0);
        entityStatus.setMsg("未启动");
        return buildResult(1, "status ecology success", entityStatus);
    }
	
    /**
     * Sends a GET to ln.jsp under the application URL and treats any code below 400 as reachable.
     * -1 is excluded explicitly because it is also below 400. As with status, the result status is
     * always 1, and reachability is in EntityStatus.status.
     */
    public Map<String, Object> canAccess() {
        ScanApp.setInfo();
        EntityStatus entityStatus = new EntityStatus();
        String url = entityInfo.getEcologyUrl() + "/join/ln.jsp";
        int code = UtilHttpClient.getStautsForGet(url, "utf-8");
        logger.info("============canAccess===============url:" + url + "--->>response:" + code);

        if (code < 400 && code != -1) {
            entityStatus.setStatus(1);
            entityStatus.setMsg("访问正常");
            return buildResult(1, "status ecology success", entityStatus);
        }

        entityStatus.setStatus(0);
        entityStatus.setMsg("访问异常");
        return buildResult(1, "status ecology success", entityStatus);
    }
    /**
     * Cached parse of the application's prop file. The entity also stores the modification time it
     * was parsed from, which weaverProp compares on each call.
     */
    private volatile EntityWeaverProp entityWeaverProp = new EntityWeaverProp();

    /**
     * Returns the url, user and password entries of WEB-INF/prop/weaver.properties under the
     * application root. The file is re-read only when its lastModified is newer than the cached
     * fileTime. Because fileTime is stored before loading, a load that throws is not retried until
     * the file changes again. Every outcome, a missing file included, reports status 1; failure
     * shows only in the message and a null payload.
     */
    public Map<String, Object> weaverProp() {
        String weaverFilePath = entityInfo.getEcologyRootDirectory() + "/WEB-INF/prop/weaver.properties";
        File weaverFile = new File(weaverFilePath);

        if (!weaverFile.exists()) {
            logger.error("weaverFile {} not exits ", weaverFilePath);
            return buildResult(1, "weverProp ecology failed : weaverFile not exits", null);
        }

        // lastModified returns 0 when the time cannot be read, and 0 is never greater than a
        // stored time, so such a file is served from the cache.
        long fileTime = weaverFile.lastModified();
        if (fileTime <= entityWeaverProp.getFileTime()) {
            logger.debug(" do not need parse weaverFile : fileTime <= entityWeaverProp.getFileTime()");
            return buildResult(1, "weverProp ecology success", entityWeaverProp);
        }

        entityWeaverProp.setFileTime(fileTime);
        Properties prop = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(weaverFile);
            // 使用properties对象加载输入流
            prop.load(in);//加载属性列表
            entityWeaverProp.setEcologyUrl(prop.getProperty("ecology.url"));
            entityWeaverProp.setEcologyUser(prop.getProperty("ecology.user"));
            entityWeaverProp.setEcologyPassword(prop.getProperty("ecology.password"));
            return buildResult(1, "weverProp ecology success", entityWeaverProp);
        } catch (Exception e) {
            logger.error("weverProp ecology error prop.load error", e);
            return buildResult(1, "weverProp ecology error prop.load error ", null);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Query for the in-app memory snapshot. The response body is returned to the caller as text
     * without parsing.
     */
    private static final String MEM_URL = "/join/monitorXOperation.jsp?op=getCurrentMemInfo&dataType=obj";

    public Map<String, Object> mem() {
        String url = entityInfo.getEcologyUrl() + MEM_URL;
        String resp = doMonitorXOperationHttp(entityInfo, url);
        return buildResult(1, "mem ecology success", resp);
    }

    private static final String CPU_DATA_MAX_URL = "/join/monitorXOperation.jsp?dataType=json&op=getCpuDataMax&minRatio=";

    /**
     * minRatio is appended in the float's string form, so 0.5f gives minRatio=0.5.
     */
    public Map<String, Object> cpu(float minRatio) {
        String url = entityInfo.getEcologyUrl() + CPU_DATA_MAX_URL + minRatio;
        String resp = doMonitorXOperationHttp(entityInfo, url);
        return buildResult(1, "cpu success", resp);
    }

    private static final String KILL_THREADS_BY_URL = "/join/monitorXOperation.jsp?dataType=obj&op=killThreadsByUrl";

    /**
     * urls is appended verbatim after threadUrls=, so the caller must supply it already in the
     * form the monitor page expects.
     */
    public Map<String, Object> killThreads(String urls) {
        String url = new StringBuilder().append(entityInfo.getEcologyUrl()).append(KILL_THREADS_BY_URL).append("&threadUrls=").append(urls).toString();
        String resp = doMonitorXOperationHttp(entityInfo, url);
        return buildResult(1, "killThreads success", resp);
    }

    /**
     * Holds the last raw response from setPool. pool() only reads it, so it is null until setPool
     * has run and is replaced by every poll, even by an empty response.
     */
    private volatile String poolResp = null;

    public Map<String, Object> pool() {

        return buildResult(1, "pool ecology success", poolResp);
    }

    private static final String CONN_NUM_URL = "/join/monitorXOperation.jsp?dataType=json&op=getPoolConNum";

    /**
     * Polls the pool counters, caches the JSON text for pool(), and appends one tab-separated row
     * per pool alias to a daily file. The response must be a JSON object keyed by alias. Each
     * value carries snapshotDate and startDate as epoch milliseconds, plus active, available, max,
     * served and refused. An empty response returns early after replacing poolResp; a malformed
     * one throws out of the method.
     */
    public void setPool() {
        String url = entityInfo.getEcologyUrl() + CONN_NUM_URL;
        poolResp = doMonitorXOperationHttp(entityInfo, url);
        if (UtilString.isEmpty(poolResp)) {
            return;
        }
        poolResp = poolResp.trim();
        logger.debug("get pool resp info {} ", poolResp);
        // 把json字符串转换成json对象
        JSONObject jsonObject = JSONObject.fromObject(poolResp);
        // The day in each file name comes from the alias's snapshotDate, not from the clock, so
        // each row is filed under the day its snapshot was taken.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
        for (Object alias : jsonObject.keySet()) {
            JSONObject sub = jsonObject.getJSONObject((String) alias);
            Date date = new Date(sub.getLong("snapshotDate"));
            String snapshotDate = sdf.format(date);
            String active = sub.getString("active");
            String available = sub.getString("available");
            String max = sub.getString("max");
            String served = sub.getString("served");
            String refused = sub.getString("refused");
            String startDate = sdf.format(new Date(sub.getLong("startDate")));

            // ALIAS    INFO_TIME   ACTIVE  AVAILABLE   MAX SERVED REFUSED START_TIME
            StringBuilder sb = new StringBuilder();
            sb.append(alias).append("\t");
            sb.append(snapshotDate).append("\t");
            sb.append(active).append("\t");
            sb.append(available).append("\t");
            sb.append(max).append("\t");
            sb.append(served).append("\t");
            sb.append(refused).append("\t");
            sb.append(startDate).append("\r\n");
            // File names follow pool_, then yyyyMMdd, an underscore, the alias and .log, giving
            // one file per alias per day.
            String fileName = "pool_" + sdfDay.format(date) + "_" + alias + ".log";
            wirtePoolLog(sb, fileName);
        }
    }

    /**
     * Creates the pool directory on demand and writes the column header only when it creates the
     * file, so each daily file begins with the header once. If createNewFile fails, the row is
     * dropped after logging.
     */
    private void wirtePoolLog(StringBuilder line, String fileName) {
        String dirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/pool/";
        UtilFile.createDirs(dirPath);
        String filePath = dirPath + fileName;
        File file = new File(filePath);
        StringBuilder sb = null;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("wirtePoolLog " + filePath + " error ", e);
                return;
            }
            sb = new StringBuilder("ALIAS\tINFO_TIME\tACTIVE\tAVAILABLE\tMAX\tSERVED\tREFUSED\tSTART_TIME\r\n");
            sb.append(line);
        } else {
            sb = new StringBuilder(line);
        }
        writeFile(filePath, sb.toString(), true);
    }

    /**
     * Replaced by a new object at each jstack run and read by getConcurrentInfo. It is volatile so
     * the replacement is visible to other threads at once.
     */
    private volatile ConcurrentInfo concurrentInfo = new ConcurrentInfo();

    public Map<String, Object> getConcurrentInfo() {
        return buildResult(1, "conn ecology success", concurrentInfo);
    }

    /**
     * Takes a thread dump of the monitored process and saves it as thread<HHmmss>.log in a per-day
     * directory, then zips it in the background. Counters for concurrentInfo are derived from the
     * dump text. The whole run holds CommonLock.lock, so it never overlaps other code that takes
     * that lock. It returns early when the jstackOpen property is 0 or the pid is 0, which leaves
     * the previous concurrentInfo in place.
     */
    public void jstack() {
        try {
            CommonLock.lock.lock();

            if ("0".equals(UtilProperties.getInstance().get("jstackOpen"))) {
                return;
            }

            int pid = entityPid.getPid();
            if (pid == 0) {
                logger.error("jstack error : pid == 0");
                return;
            }
            long currentTime = System.currentTimeMillis();
            String jstackFileDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/thread/" + UtilDate.formateDate(currentTime, "yyyyMMdd");
            UtilFile.createDirs(jstackFileDir);
            String jstackFile = jstackFileDir + "/thread" + UtilDate.formateDate(currentTime, "HHmmss") + ".log";
            String jstack = "";
            // For the listed server types, the jstack beside the target's own java is used: a
            // javaExe of /opt/jdk/bin/java becomes /opt/jdk/bin/jstack. Other types use the
            // robot's JDK.
            if (EntityInfo.serverType.equals("Tong") || EntityInfo.serverType.equalsIgnoreCase("bes") ||
                    EntityInfo.serverType.equalsIgnoreCase("Apusic") || EntityInfo.serverType.equalsIgnoreCase("ApusicPlus")) {
                jstack = entityInfo.getJavaExe().substring(0, entityInfo.getJavaExe().lastIndexOf("/bin/java")) + File.separator + "bin" + File.separator + "jstack";
            } else {
                jstack = helperRobot.getRobotJDKPath() + "/bin/jstack";
            }
            List<String> cmds = new ArrayList<String>();
            cmds.add(jstack);
            cmds.add("-l");
            cmds.add(pid + "");
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(cmds);
            // The child gets this JVM's environment. redirectErrorStream merges stderr into
            // stdout, so error text from jstack is also saved to the file and scanned by the loop.
            builder.environment().putAll(System.getenv());
            builder.redirectErrorStream(true); //合并标准输出和错误输出流

            // The counters are reset before the process starts. A failure from here on leaves
            // getConcurrentInfo returning this empty or partly filled object.
            concurrentInfo = new ConcurrentInfo();
            int userThreadCount = 0;
            int weaverThreadCount = 0;

            int threadCount = 0;
            int deadlockCount = 0;
            int idleThreadCount = 0;

            // Parser state per thread block. newThread marks the quoted header line, and the two
            // already flags count each thread at most once per marker, however many of its frames
            // match.
            boolean newThread = false;
            boolean isHttpThread = false;//是否是http响应请求
            boolean alreadyCountUser = false;
            boolean alreadyCountWeaver = false;
            String lastLine = null;
            Date cur = null;

            Process p = null;
            InputStream in = null;
            BufferedReader br = null;
            BufferedWriter bw = null;
            try {
                p = builder.start();
                // Registers the process with WatchProcessThread with a limit of 10,000 ms before
                // the output is read.
                WatchProcessThread.watch(p, 10 * 1000, "jstack");
                in = p.getInputStream();
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(jstackFile), false)));

                br = new BufferedReader(new InputStreamReader(in));
                String line = "";

                while ((line = br.readLine()) != null) {
                    bw.write(line);
                    bw.newLine();
                    // Only the first line is tried as a yyyy-MM-dd HH:mm:ss timestamp. If it does
                    // not parse, the current time is used, and later lines are never tried.
                    if (cur == null) {
                        try {
                            cur = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(line.trim());
                        } catch (Exception e) {

                        }
                        if (cur == null) { //未解析到时间时使用当前时间
                            cur = new Date();
                        }
                    }
                    // A line starting with a double quote begins a new thread block, and each such
                    // header adds one to threadCount. The idle check runs before the flags are
                    // reset, so an http-prefixed header counts as idle when the block before it
                    // matched neither package marker.
                    if (line.startsWith("\"")) {//线程行
                        isHttpThread = line.startsWith("\"http");
                        if (isHttpThread && !alreadyCountUser && !alreadyCountWeaver) {
                            idleThreadCount++;
                        }
                        newThread = true;
                        alreadyCountUser = false;
                        alreadyCountWeaver = false;
                        threadCount++;
                    } else {
                        newThread = false;
                    }

                    // Frame lines are matched by substring. A frame containing the filter package
                    // marks a user thread, and any frame containing the shorter package prefix
                    // marks an application thread, so one frame can set both.
                    if (!newThread) {
                        if (!alreadyCountUser && line.indexOf("weaver.filter") != -1) {
                            userThreadCount++;
                            alreadyCountUser = true;
                        }
                        if (!alreadyCountWeaver && line.indexOf("weaver.") != -1) {
                            weaverThreadCount++;
                            alreadyCountWeaver = true;
                        }
                    }
                    // lastLine keeps the last non-empty line, which is where the deadlock summary
                    // is looked for.
                    if (!UtilString.isEmpty(line)) {
                        lastLine = line;
                    }
                }


                bw.flush();
                // waitFor comes after the read loop, so the exit is awaited only once all output
                // has been drained. The file is flushed first so the background zip sees the
                // complete dump.
                p.waitFor();
                zip(jstackFile);

                // For a last line such as Found 2 deadlocks., indexOf(ound) is 1, so the number is
                // taken from index 5 up to the d of deadlock at index 8, giving 2 after trimming.
                // Any other last line, or text that does not parse, leaves deadlockCount at 0.
                if (lastLine != null) {
                    int d = lastLine.indexOf("deadlock");
                    if (d != -1) {
                        int f = lastLine.indexOf("ound");
                        String numStr = lastLine.substring(f + 4, d);
                        try {
                            deadlockCount = Integer.parseInt(numStr.trim());
                        } catch (Exception e) {

                        }

                    }
                }
                // cur is still null here only when the process printed no lines.
                concurrentInfo.setInfoTime(cur);
                concurrentInfo.setUserThreadCount(userThreadCount);
                concurrentInfo.setWeaverThreadCount(weaverThreadCount);
                concurrentInfo.setIdleThreadCount(idleThreadCount);
                concurrentInfo.setDeadlockCount(deadlockCount);
                concurrentInfo.setThreadCount(threadCount);
                logger.info("get ecology ConcurrentInfo info userThreadCount : {} ,weaverThreadCount {} :", userThreadCount, weaverThreadCount);

            } catch (Exception e) {
                logger.error("ecology jstack error : ", e);
            } finally {
                try {
                    if (br != null) br.close();
                    if (bw != null) bw.close();
                    if (in != null) in.close();
                    if (p != null) p.destroy();
                } catch (Exception e) {
                    //ignore
                }
            }
        } catch (Throwable t) {

            // Errors raised outside the inner try, such as while building the command, are printed
            // here, and the finally below still releases the lock.
            t.printStackTrace();
        } finally {
            CommonLock.lock.unlock();
        }
    }

    /**
     * Decrypts the type field first. Type 2 forwards a date-range collection to ActionLog.collect.
     * Every other value, an unexpected one included, runs the urgency collection through
     * createUrgencyLog. Each field is decrypted with the same salt, and any decryption failure
     * returns status 0 without calling ActionLog.
     */
    public Map<String, Object> collect(JSONObject jsonObject) {
        String type = jsonObject.getString("type");
        // 解密
        try {
            type = AESCoder.decrypt(type, salt);
        } catch (Exception e) {
            logger.error("AESCoder.decrypt COLLECT params type error ", e);
            return buildResult(0, "decrypt COLLECT params type error", null);
        }
        // Only the exact decrypted text 2 selects the date-range branch.
        if ("2".equals(type)) {
            String loytype = jsonObject.getString("loytype");
            String startDate = jsonObject.getString("startDate");
            String endDate = jsonObject.getString("endDate");
            String ipStr = jsonObject.getString("ipStr");
            try {
                loytype = AESCoder.decrypt(loytype, salt);
                startDate = AESCoder.decrypt(startDate, salt);
                endDate = AESCoder.decrypt(endDate, salt);
                ipStr = AESCoder.decrypt(ipStr, salt);
                return ActionLog.getInstance().collect(loytype, startDate, endDate, entityInfo, ipStr);
            } catch (Exception e) {
                logger.error("AESCoder.decrypt COLLECT params error ", e);
                return buildResult(0, "decrypt COLLECT params error", null);
            }
        }
        String numStr = jsonObject.getString("num"); // 应急采集次数
        String loytype = jsonObject.getString("loytype");
        String startTimeStr = jsonObject.getString("startTime");
        String endTimeStr = jsonObject.getString("endTime");
        try {
            numStr = AESCoder.decrypt(numStr, salt);
            loytype = AESCoder.decrypt(loytype, salt);
            startTimeStr = AESCoder.decrypt(startTimeStr, salt);
            endTimeStr = AESCoder.decrypt(endTimeStr, salt);
            return ActionLog.getInstance().createUrgencyLog(loytype, numStr, startTimeStr, endTimeStr, entityInfo);
        } catch (Exception e) {
            logger.error("AESCoder.decrypt COLLECT params error ", e);
            return buildResult(0, "decrypt COLLECT params error", null);
        }
    }

    public Map<String, Object> collectLoad(String fileName) {
        return ActionLog.getInstance().collectLoad(fileName);
    }

    /**
     * Fetches access-log entries newer than the static oldstatus cursor and then moves the cursor
     * to the lastStatus the page returns. A response whose lastStatus equals the cursor is
     * reported as status 0. If the response lacks lastStatus, optString yields an empty string and
     * the cursor becomes empty. The blank check at the top then resets it to the current time in
     * milliseconds on the next call.
     */
    public Map<String, Object> accesslog() {
        if (StringUtils.isBlank(oldstatus)) {
            oldstatus = System.currentTimeMillis() + "";
            logger.info("accessLog oldstatus null:" + oldstatus);
        }
        String requestUrl = entityInfo.getEcologyUrl() + accessLogURL + oldstatus;
        logger.info("accessLog url:" + requestUrl);
        String resp = doMonitorXOperationHttp(entityInfo, requestUrl);
        if (UtilString.isEmpty(resp)) {
            return buildResult(0, "accessLog  error", null);
        }
        resp = resp.trim();
        JSONObject json = JSONObject.fromObject(resp);
        String lastStatus = json.optString("lastStatus");
        // This comparison runs before the cursor moves, so an unchanged lastStatus leaves the
        // cursor where it was and the response body is not returned.
        if (oldstatus.equals(lastStatus)) {
            return buildResult(0, "accessLog  error", null);
        } else {
            oldstatus = lastStatus;
        }

        logger.debug("get access log resp info {} ", resp);
        return buildResult(1, "accessLog  success", resp);
    }

    public void setAccesslog() {
    }

    private final String accessLogURL = "/join/monitorXOperation.jsp?dataType=obj&op=getMonitorXaccessLog&lastStatus=";
    /**
     * Static and started at class-load time in milliseconds, so all callers share one cursor, and
     * the first request asks for entries after that moment.
     */
    private static String oldstatus = System.currentTimeMillis() + "";

    /**
     * url is appended to the application base URL as given. A null or empty response becomes an
     * empty string, so trim cannot fail and the status stays 1.
     */
    public Map<String, Object> exp(String url) {
        String requestUrl = entityInfo.getEcologyUrl() + url;
        String resp = doMonitorXOperationHttp(entityInfo, requestUrl);
        if (UtilString.isEmpty(resp)) {
            resp = "";
        }
        return buildResult(1, "exp  success", resp.trim());
    }

    public Map<String, Object> logs(String desc, int start, int end, String type) {
        return ActionLog.getInstance().logs(desc, start, end, type, entityInfo.getEcologyRootDirectory(), entityInfo.getOriResinHome());
    }

    public Map<String, Object> logsDelete(String logName, String type) {
        return ActionLog.getInstance().logsDelete(logName, type, entityInfo.getEcologyRootDirectory(), entityInfo.getOriResinHome());
    }

    /**
     * Does not send the file. It returns a map marked isDownload with the absolute path, for the
     * caller to serve. The fileName is resolved under the dump directory and accepted only when
     * the normalized path stays inside it and the file exists; otherwise status 0 is returned.
     */
    public Map<String, Object> dumpload(String fileName) {
        String dumpDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/dump/";
        String dumpFilePath = dumpDir + fileName;
        if (isWithinDirectory(dumpDir, new File(dumpFilePath)) && new File(dumpFilePath).exists()) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("isDownload", "true");
            result.put("status", 1);
            result.put("msg", "dumpload success");
            result.put("path", dumpFilePath);
            return result;
        }

        return buildResult(0, "dumpload failed dumpFile not exists", null);
    }

    /**
     * Produces a heap dump of the monitored process with jmap, zips it, deletes the raw dump and
     * returns the zip's name followed by UtilFile.calculateSize's text in parentheses. Old dumps
     * are removed before the pid check, so even a call with pid 0 clears the directory, and at
     * most one new dump is kept. The dump file name is java_pid, the pid, an underscore and the
     * MMddHHmm time, with .hprof.
     */
    public Map<String, Object> dump() {
        try {

            String dir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/dump/";
            File dumpPath = new File(dir);
            if (!dumpPath.isDirectory()) {
                dumpPath.mkdirs();
            }
            //删除旧的dump文件
            for (File oldDump : dumpPath.listFiles()) {
                // endsWith(zip) has no dot and matches any name ending in those letters, while the
                // second test requires the .hprof extension.
                if (oldDump.getName().endsWith("zip") || oldDump.getName().endsWith(".hprof")) {
                    oldDump.delete();
                }
            }
            int pid = entityPid.getPid();
            if (pid == 0) {
                return buildResult(0, "dump failed : pid == 0", null);
            }
            File file = new File(dir, "java_pid" + pid + "_" + new SimpleDateFormat("MMddHHmm").format(new Date()) + ".hprof");
            //exec
            long startTime = System.currentTimeMillis();
            logger.info("start dump file");
            // doDump can block for up to 30 minutes. Its return value is only logged, and success
            // is judged by whether the .hprof file exists afterwards.
            String dumpName = doDump(pid, file);
            logger.info("end dump file {} spend {} s ", dumpName, (System.currentTimeMillis() - startTime) / 1000);
            //zip

            if (file != null && file.exists()) {
                dumpName = file.getPath() + ".zip";
                File dumpFileZip = new File(dumpName);
                try {
                    UtilZip.toZip(file, dumpFileZip);
                    dumpName = dumpFileZip.getName();
                    String size = UtilFile.calculateSize(dumpFileZip.length());
                    dumpName = dumpName + "(" + size + ")";
                    // The raw dump is deleted only after toZip returns. A zip failure returns
                    // status 0 and leaves the .hprof file in place.
                    FileUtils.forceDelete(file);
                } catch (Exception e) {
                    logger.error("zip ecology dump error", e);
                    return buildResult(0, "zip ecology dump error", e.getMessage());
                }
                logger.info("dump ecology success file name is {} ", dumpName);
                return buildResult(1, "dump ecology success", dumpName);
            }
            return buildResult(0, "dump ecology failed", null);
        } catch (Exception e) {
            logger.error("dump ecology error", e);
            return buildResult(1, "dump ecology error", e.getMessage());
        }

    }

    /**
     * Runs the robot JDK's jmap with binary format, using the application root as the working
     * directory. UtilShell receives a timeout of 1000*60*30 ms, which is 30 minutes, and a label
     * for its logging.
     */
    private String doDump(int pid, File dumpFile) {
        List<String> cmds = new ArrayList<String>();
        cmds.add(helperRobot.getRobotJDKPath() + "/bin/jmap");
        cmds.add("-dump:format=b,file=" + dumpFile.getAbsolutePath());
        cmds.add(pid + "");
        return UtilShell.getInstance().doLinuxShell(cmds, new File(entityInfo.getEcologyRootDirectory()), "", 1000 * 60 * 30, "dump ecology");
    }

    public Map<String, Object> changeECConf(String port, String xmx) {
        return ActionConf.getInstance().changeECConf(entityInfo, port, xmx);
    }

    /**
     * Writes content as UTF-8 to filePath, opening the stream in append mode and creating the file
     * if needed. Errors are logged together with the content and swallowed, so the caller
     * continues with its next row.
     */
    private void writeFile(String filePath, String content, boolean isAppend) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = new FileOutputStream(new File(filePath), true);
            osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(content);
            osw.flush();
        } catch (Exception e) {
            logger.error("write file : {} content : {} error ", filePath, content);
            logger.error("write file error :", e);
        } finally {
            try {
                if (osw != null) osw.close();
                if (fos != null) fos.close();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Queues compression on the shared TaskNormalFactory and returns at once. The target name
     * replaces every .log in the path with .zip, so thread101500.log becomes thread101500.zip. The
     * source is deleted only when the zip exists afterwards. Empty paths and missing files are
     * ignored.
     */
    private void zip(final String filePath) {
        if (UtilString.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) return;

        TaskNormalFactory taskNormalFactory = ContextRobot.getInstance().getTaskNormalFactory();
        taskNormalFactory.submitTask(new Task() {
            public void run() {
                String targetFilePath = filePath.replace(".log", ".zip");
                UtilZip.toZip(filePath, targetFilePath, true);
                if (new File(targetFilePath).exists()) {
                    UtilFile.delete(filePath);
                }
            }
        });
    }

    /**
     * Read once when the class is initialised. Every decrypt call in this class uses it, so a
     * changed property value is picked up only after a restart.
     */
    private static final String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    private HelperRobot helperRobot = HelperRobot.getInstance();
    static Properties properties = new Properties();

    /**
     * The instance is created on the first call, through the holder class.
     */
    public static ActionECology getInstance() {
        return ActionECologyHolder.instance;
    }


    /**
     * Remembers the pid whose attach failed with the socket not-responding message. While the
     * current pid equals it, attachAgent skips the attach and only logs.
     */
    private static String vmErrorPid = null;

    /**
     * Loads the named agent jar from the weaverAgent directory under the application root into the
     * monitored JVM through the Attach API. It skips the attach when it finds a sign that the pid
     * already has the agent. The jvmPid argument is replaced by entityPid's current pid before any
     * check. The backup directory holding the tmp marker depends on serverType and, for the other
     * types, on whether the tongweb.home system property is set.
     */
    public void attachAgent(String jvmPid, String jarName) {
        String apmbakPath = "";
        if (EntityInfo.serverType.equals("Resin")) {
            String resinhome = entityInfo.getOriResinHome();
            apmbakPath = resinhome + File.separator + "agentFileBak" + File.separator +
                    "APMAgent" + File.separator;
        } else {
            apmbakPath = entityInfo.getOriResinHome() +
                    File.separator + "agentFileBak" + File.separator +
                    "APMAgent" + File.separator;
            String userDir = System.getProperties().getProperty("tongweb.home");
            if (userDir != null && !"".equals(userDir) && !userDir.contains("null")) {
                apmbakPath = entityInfo.getOriResinHome() +
                        File.separator + "bin" + File.separator +
                        "agentFileBak" + File.separator +
                        "APMAgent" + File.separator;
            }
        }
        boolean attched = false;
        File file = new File(apmbakPath + "tmp");
        // getContend adds a line separator after each line, which is why both sides are trimmed
        // before comparing. A missing tmp file yields an empty string, which never equals a pid.
        String pid = getContend(file, "UTF-8");
        logger.info("APMAGENT pid :" + pid);
        jvmPid = entityPid.getPid() + "";
        logger.info("APMAGENT:ecology pid==>" + jvmPid);
        if ((pid + "").trim().equals(jvmPid.trim())) {
            attched = true;
            logger.info("APMAGENT attcheded :" + attched);
        }
        String agentFilePath = entityInfo.getEcologyRootDirectory() + File.separator + "weaverAgent" + File.separator + jarName;
        logger.info("APMAGENT:agentFilePath==>" + agentFilePath);
        String applicationName = "monitorAttach";
        File agentFile = new File(agentFilePath);
        VirtualMachine jvm = null;
        try {
            // A pid cached in vmErrorPid is treated like an already attached one, so a JVM that
            // refused the socket once is not tried again until its pid changes.
            if (vmErrorPid != null && vmErrorPid.equals(jvmPid)) {
                logger.info("APMAGENT:error cache Unable to open socket file: target process not responding or HotSpot VM not loaded");
                attched = true;
            }

            if (!attched) {
                // attach, loadAgent and detach run in that order. Only an exception whose message
                // contains the socket text is cached in vmErrorPid; other failures are printed,
                // and the next call tries again.
                jvm = VirtualMachine.attach(jvmPid);
                jvm.loadAgent(agentFile.getAbsolutePath());
                jvm.detach();
                logger.info("APMAGENT to target JVM and loaded Java agent successfully");
            } else {
                logger.info("APMAGENT:Attached");
            }
        } catch (Exception e) {
            if (e.getMessage().contains("Unable to open socket file: target process not responding or HotSpot VM not loaded")) {
                vmErrorPid = jvmPid;
            }
            e.printStackTrace();
        }
    }

    /**
     * Reads the file line by line with RandomAccessFile.readLine, which maps each byte to one
     * char. Converting the line back to ISO-8859-1 bytes restores the raw bytes, which are then
     * decoded with charset. Every line, including the last, is followed by the platform line
     * separator. Errors are printed and the text read so far is returned, so a missing file gives
     * an empty string.
     */
    public static String getContend(File file, String charset) {
        List<String> list = new ArrayList<String>();
        StringBuilder result = new StringBuilder("");
        try {
            RandomAccessFile rf = new RandomAccessFile(file, "r");
            int i = 0;
            String tmp = null;
            while ((tmp = rf.readLine()) != null) {
                i++;
                String str = new String(tmp.getBytes("ISO-8859-1"), charset);
                result.append(str).append(System.lineSeparator());
            }
            try {
                rf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Installs the monitor JSPs from the robot's copyFile directory into the application's join
     * directory, choosing the template set by serverType. The default uses the .jsp.local suffix,
     * one type uses the tomcat suffix, and four types share the tong suffix. The suffix becomes
     * .jsp, so Utils.jsp.tomcat.local is installed as join/Utils.jsp. Existing targets are never
     * overwritten, so an updated template reaches a deployment only after its target is removed.
     */
    public void copyJsp() {
        try {
            String rootDir = entityInfo.getEcologyRootDirectory();
            if (UtilString.isEmpty(rootDir) || !new File(rootDir).exists()) {
                logger.error("ActionECology init error : EcologyRootDirectory not exists");
                return;
            }

            String joinDir = rootDir + "/join";
            UtilFile.createDirs(joinDir);
            String copyFileDir = helperRobot.getRobotRootPath() + "/copyFile";
            String[] fileNames = {"Utils.jsp.local", "monitorXOperation.jsp.local", "monitorSecurity.jsp.local", "ln.jsp.local"};
            String pix = ".jsp.local";
            if (EntityInfo.serverType.equals("Tomcat")) {
                fileNames = new String[]{"Utils.jsp.tomcat.local", "monitorXOperation.jsp.tomcat.local", "monitorSecurity.jsp.tomcat.local", "ln.jsp.tomcat.local"};
                pix = ".jsp.tomcat.local";
            } else if (EntityInfo.serverType.equals("Tong") || EntityInfo.serverType.equals("WebLogic") || EntityInfo.serverType.equals("Apusic") || EntityInfo.serverType.equals("ApusicPlus")) {
                fileNames = new String[]{"Utils.jsp.tong.local", "monitorXOperation.jsp.tong.local", "monitorSecurity.jsp.tong.local", "ln.jsp.tong.local"};
                pix = ".jsp.tong.local";
            }
            for (String fileName : fileNames) {
                String monitorXOperationPath = copyFileDir + File.separator + fileName;
                File monitorXOperationFile = new File(monitorXOperationPath);
                if (monitorXOperationFile.exists()) {

                    String monitorXOperationTargetPath = joinDir + File.separator + fileName.replace(pix, ".jsp");
                    if (new File(monitorXOperationPath).exists() && !new File(monitorXOperationTargetPath).exists()) {
                        try {
                            UtilFile.copyFile(monitorXOperationPath, monitorXOperationTargetPath);
                        } catch (Exception e) {
                            logger.error("copy " + fileName + " file error ", e);
                        }
                    }
                }
            }


            // The agent pages use a plain .local suffix for every server type; for example,
            // sqlagent.local is installed as join/sqlagent.jsp.
            String[] agentJsps = {"apmagent.local", "fileagent.local", "sqlagent.local", "stophotdeploy.local"};
            for (String agentJsp : agentJsps) {
                String sourcePath = copyFileDir + File.separator + agentJsp;
                String targetPath = entityInfo.getEcologyRootDirectory() + File.separator + "join" + File.separator + agentJsp.replace(".local", ".jsp");//sqlagent.jsp
                if (new File(sourcePath).exists() && !new File(targetPath).exists()) {
                    try {
                        UtilFile.copyFile(sourcePath, targetPath);
                    } catch (Exception e) {
                        logger.error("copy " + agentJsp + " file error ", e);
                    }
                }
            }

        } catch (Exception e) {
            //swallow exception
        }

    }

    /**
     * Copies the four agent jars from copyFileDir into the weaverAgent directory under the
     * application root, where attachAgent later looks for them. A jar is skipped when it is
     * missing at the source or already present at the target. A failed copy is logged, and the
     * remaining jars are still processed.
     */
    public void copyJar(String copyFileDir) {

        String weaverAgentDir = entityInfo.getEcologyRootDirectory() + File.separator + "weaverAgent";
        UtilFile.createDirs(weaverAgentDir);
        String[] agentJars = {"SqlAgent-0.0.1.jar", "FileAgent-0.0.1.jar", "agent-runtime-1.0.jar", "stophotdeploy-0.0.1.jar"};
        for (String agentJar : agentJars) {
            String sourcePath = copyFileDir + File.separator + agentJar;
            String targetPath = weaverAgentDir + File.separator + agentJar;
            if (new File(sourcePath).exists() && !new File(targetPath).exists()) {
                try {
                    UtilFile.copyFile(sourcePath, targetPath);
                } catch (Exception e) {
                    logger.error("copy " + agentJar + " file error ", e);
                }
            }
        }
    }


    /**
     * A new AccessTimeWarn is built on each call, so no state carries over between calls.
     */
    public Map<String, Object> getAccessTimeWarn() {
        return buildResult(1, "", new AccessTimeWarn().getAccessTimeWarn(entityInfo));
    }

    public Map<String, Object> getSuccessRateWarn() {
        return buildResult(1, "", new SuccessRateWarn().getSuccessRateWarn(entityInfo));
    }

    /**
     * The JVM initialises this holder class once, on the first getInstance call, so exactly one
     * ActionECology is created even when first calls arrive together.
     */
    private static class ActionECologyHolder {
        private static ActionECology instance = new ActionECology();
    }

    private static Logger logger = LogManager.getLogger(ActionECology.class.getName());

    /**
     * A one-thread pool: TongStartThread tasks submitted to it run one after another, never at the
     * same time.
     */
    private static ExecutorService tongStartThreadPool = Executors.newFixedThreadPool(1);

    /**
     * Holds the latest output line read from the server start process. It is static, so all
     * TongStartThread runs write the same field.
     */
    private static String tongStartResult = "";

    /**
     * Starts the given process and reads its stdout line by line, logging each line and keeping
     * the last one in tongStartResult. Reading until end of stream keeps the child from blocking
     * on a full pipe. A line with the startup-complete text only adds a log entry. The process is
     * destroyed in finally, after it exits or after any failure.
     */
    private class TongStartThread implements Runnable {

        private ProcessBuilder httpdBuilder = null;

        TongStartThread(ProcessBuilder processBuilder) {
            this.httpdBuilder = processBuilder;
        }

        public void run() {
            if (httpdBuilder != null) {
                Process p = null;
                InputStream input = null;
                try {
                    p = httpdBuilder.start();
                    input = p.getInputStream();
                    StringBuilder result = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(input));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        logger.info("TongWeb start server====>" + line);
                        tongStartResult = line;
                        if (line.contains("TongWeb server startup complete in")) {
                            logger.info("============TongWeb start server success===========");
                        }
                    }
                    p.waitFor();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(input);
                    try {
                        if (p != null)
                            p.destroy();
                    } catch (Exception e) {
                        //swallow
                    }
                }
            }
        }
    }

    // 检查web.xml中静态资源缓存、静态资源压缩过滤器是否部署，以及过滤器顺序是否正确
    public Map<String, Object> webxmlcheck() {
        // The file is read from WEB-INF/web.xml under the application root. Any parse error,
        // including a missing file, returns status 0.
        String webXmlCheckPath = entityInfo.getEcologyRootDirectory() + "/WEB-INF/web.xml";
        try {
            SAXReader reader = new SAXReader();
            Document doc = reader.read(webXmlCheckPath);
            Element root = doc.getRootElement();
            boolean isStatic = false;
            boolean isGzip = false;
            List<Integer> seqList = new ArrayList<Integer>();
            // Only top-level filter elements are scanned, in document order. A filter element
            // without filter-name throws here, and the method returns status 0.
            List<Element> filterElements = root.elements("filter");

            if (filterElements != null && !filterElements.isEmpty()) {
                for (Element filterElement : filterElements) {
                    Element filterName = filterElement.element("filter-name");
                    String filter = filterName.getStringValue();
                    if ("WStatic".equals(filter)) {
                        isStatic = true;
                    } else if ("Compress".equals(filter)) {
                        isGzip = true;
                    } else if ("WSessionClusterFilter".equalsIgnoreCase(filter)) {
                        // Ranks are assigned as follows: cluster session filter 1, security filter
                        // 2, the CAS, EM, mobile and social filters 3, and the session filter 4;
                        // any other filter is ignored. These names compare ignoring case, while
                        // WStatic and Compress must match exactly.
                        seqList.add(1);
                    } else if ("SecurityFilter".equalsIgnoreCase(filter)) {
                        seqList.add(2);
                    } else if ("CAS".equalsIgnoreCase(filter) || "EMFilter".equalsIgnoreCase(filter) || "MobileFilter".equalsIgnoreCase(filter) || "socialFilter".equalsIgnoreCase(filter)) {
                        seqList.add(3);
                    } else if ("SessionFilter".equalsIgnoreCase(filter)) {
                        seqList.add(4);
                    }
                }
            }
            //判断过滤器顺序是否正确
            boolean isFilterSeq = true;
            // The order counts as correct when ranks never decrease in document order, and equal
            // ranks are allowed. For ranks 1, 3, 2 the pair 3 then 2 sets false; with fewer than
            // two ranked filters the result stays true.
            int len = seqList.size();
            if (len > 1) {
                for (int i = 0; i < len - 1; i++) {
                    int cur = seqList.get(i);
                    int next = seqList.get(i + 1);
                    if (cur > next) {
                        isFilterSeq = false;
                        break;
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            if (isStatic) {
                sb.append("静态资源缓存包: <span style='color:green'><b>已部署</b></span><br/>");
            } else {
                sb.append("静态资源缓存包: <span style='color:red'><b>未部署</b></span><br/>");
            }
            if (isGzip) {
                sb.append("静态资源压缩包: <span style='color:green'><b>已部署</b></span><br/>");
            } else {
                sb.append("静态资源压缩包: <span style='color:red'><b>未部署</b></span><br/>");
            }
            if (isFilterSeq) {
                sb.append("过滤器顺序: <span style='color:green'><b>正确</b></span><br/>");
            } else {
                sb.append("过滤器顺序: <span style='color:red'><b>错误</b></span><br/>");
            }
            return buildResult(1, "webxmlcheck info", sb.toString());
        } catch (Exception e) {
            logger.error("webxmlcheck error", e);
            return buildResult(0, "webxmlcheck error", null);
        }
    }


    /**
     * Reports the SQL cache as deployed purely by the existence of commcache/cacheMonitor.jsp
     * under the application root. The status is 1 either way.
     */
    public Map<String, Object> commcache() {
        String commcacheJSP = entityInfo.getEcologyRootDirectory() + "/commcache/cacheMonitor.jsp";
        File file = new File(commcacheJSP);
        StringBuilder sb = new StringBuilder();
        sb.append("SQL缓存：");
        if (file.exists()) {
            sb.append("<span style='color:green'><b>已部署</b></span><br/>");
        } else {
            sb.append("<span style='color:red'><b>未部署</b></span><br/>");
        }
        return buildResult(1, "commcache info", sb.toString());
    }

    /**
     * 检查磁盘剩余空间，剩余不超过40%时给出提示
     */
    public Map<String, Object> diskCheck() {
        // Starts as the normal text and is replaced by the message of each qualifying disk in
        // turn. When several disks are low, only the last one in listRoots order is reported.
        String description = "正常";
        FileSystemView sys = null;
        try {
            sys = FileSystemView.getFileSystemView();
        } catch (Throwable e) {
            logger.error(e);
            return buildResult(0, "diskCheck info error", null);
        }
        File[] roots = java.io.File.listRoots();
        for (File file : roots) {
            String path = file.getPath();
            // Drives whose system type description contains CD are skipped. If the description
            // cannot be read, the error is logged and the drive is still checked.
            if (sys != null) {
                try {
                    //判断是否是光盘驱动器
                    if (("" + sys.getSystemTypeDescription(file)).toUpperCase().indexOf("CD") != -1) {
                        continue;
                    }
                } catch (Throwable e) {
                    logger.error(e);
                }
            }
            //磁盘剩余空间
            double freeSpace = file.getFreeSpace() * 1.0 / 1024 / 1024;//转换成M
            // Sizes are in MiB. A disk with 102,400 MiB total and 30,720 MiB free gives a percent
            // of 30.
            double totalSpace = file.getTotalSpace() * 1.0 / 1024 / 1024;
            long percent = Math.round(freeSpace * 100d / totalSpace);
            //跳过总容量不超过1G或可用空间不小于40G的磁盘
            if ((totalSpace <= 1024.0) || (freeSpace >= 40 * 1024.0)) {
                // Disks of at most 1 GiB in total, or with at least 40 GiB free, are skipped
                // whatever their percentage.
                continue;
            }
            logger.info("磁盘 " + path + "总容量：" + Math.round(totalSpace / 1024 * 100) * 1.0 / 100 + "G 可用容量：" + Math.round(freeSpace / 1024 * 100) * 1.0 / 100 + "G 剩余空间剩余 " + percent + "%");
            // percent is rounded, so 40.4 counts as 40 and warns, while 40.5 rounds to 41 and does
            // not.
            if (percent <= 40) {
                description = "磁盘 " + path + "（总容量：" + Math.round(totalSpace / 1024 * 100) * 1.0 / 100 + "G 可用容量：" + Math.round(freeSpace / 1024 * 100) * 1.0 / 100 + "G 剩余空间剩余 " + percent + "%）<br/>";
            }
        }
        return buildResult(1, "diskCheck info", description);
    }

    /**
     * Agent loading and its status check are handed to ActionConf with the shared entityInfo; no
     * checks happen here.
     */
    public Map<String, Object> loadAgent() {
        return ActionConf.getInstance().loadAgent(entityInfo);
    }

    public Map<String, Object> loadAgentStatus() {
        return ActionConf.getInstance().loadAgentStatus(entityInfo);
    }

    /**
     * The URL protection methods below only forward their arguments to ActionUrl with the shared
     * entityInfo, without validating them here.
     */
    public Map<String, Object> saveURLProtectStatus(String status, String commonCount) {
        return ActionUrl.getInstance().saveURLProtectStatus(entityInfo, status, commonCount);
    }

    public Map<String, Object> delURLProtect(String url) {
        return ActionUrl.getInstance().delURLProtect(entityInfo, url);
    }

    public Map<String, Object> saveURLProtect(String url, String count) {
        return ActionUrl.getInstance().saveURLProtect(entityInfo, url, count);
    }

    public Map<String, Object> getURlProtect() {
        return ActionUrl.getInstance().getURlProtect(entityInfo);
    }

    public Map<String, Object> getURlProtectList() {
        return ActionUrl.getInstance().getURlProtectList(entityInfo);
    }

    /**
     * url is appended to the application base URL unchanged, and the raw response is returned with
     * status 1 whatever it contains.
     */
    public Map<String, Object> HttpUrl(String url) {
        return buildResult(1, "HttpUrl info", doMonitorXOperationHttp(entityInfo, entityInfo.getEcologyUrl() + url));
    }

    /**
     * Lists request trace files from log/runtime_log/<days> under the application root, whose
     * names encode the request, then filters, sorts and pages them. Unlike most methods it returns
     * a bare map with data and length keys and no status. length counts every match before paging,
     * so a client can work out the page count. A file whose name splits into fewer than four
     * parts, or whose times do not parse, is skipped by the per-file catch.
     */
    public Map<String, Object> getApmMonitorList(String days, String name, String startTimes, String endTimes, String menus, String start, String sortProp, String sort, String keys) {
        System.out.println("getApmMonitorList=============1>" + startTimes + "-----" + endTimes);
        String ecologyRome = entityInfo.getEcologyRootDirectory();
        String logDirStr = ecologyRome + File.separator + "log" + File.separator + "runtime_log";
        System.out.println("getApmMonitorList=============2>" + logDirStr);
        Map<String, Object> result = new HashMap<String, Object>();
        // start is a 1-based page number of ten rows, or -1 for all rows. A non-numeric value
        // throws before any file is read.
        int startInt = Integer.parseInt(start);
        File logDir = new File(logDirStr, days);
        if (!logDir.exists()) {
            result.put("data", new ArrayList<Map<String, String>>());
            result.put("length", 0);
            System.out.println("getApmMonitorList=============3>" + logDirStr);
            return result;
        }
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        int length = 0;
        for (File log : logDir.listFiles()) {
            try {
                Map<String, String> map = new HashMap<String, String>();
                String nameStr = log.getName();
                // name must appear in the file name or be empty. Leaving 1, 2 or 3 out of menus
                // drops names containing workflow, doc or formmode respectively. Leaving 4 out
                // drops names containing none of those three. keys must appear in the name unless
                // it is empty, the text null, or null. A null name throws inside the try, which
                // skips every file.
                if ((nameStr.indexOf(name) != -1 || name.equals("")) && (menus.indexOf("1") != -1 || nameStr.indexOf("workflow") == -1) && (menus.indexOf("2") != -1 || nameStr.indexOf("doc") == -1) && (menus.indexOf("3") != -1 || nameStr.indexOf("formmode") == -1) && (menus.indexOf("4") != -1 || nameStr.indexOf("formmode") != -1 || nameStr.indexOf("workflow") != -1 || nameStr.indexOf("doc") != -1) && ("".equals(keys) || "null".equals(keys) || null == keys || nameStr.indexOf(keys) != -1)) {
                    // Names have the form times&userid&url&startTime, optionally followed by
                    // &scoketTime and &securityTime, with .log on the last part. For example,
                    // 35&7&/a.jsp&1200.log yields startTime 1200, and both timings stay at 0ms.
                    String[] params = nameStr.split("&");
                    String times = params[0];
                    String userid = params[1];
                    String url = params[2];
                    String startTime = "";
                    String scoketTime = "0ms";
                    String securityTime = "0ms";
                    if (params.length > 4) {
                        startTime = params[3];
                        scoketTime = params[4].replace(".log", "");
                        if (params.length > 5) {
                            securityTime = params[5].replace(".log", "");
                        }
                    } else {
                        startTime = params[3].replace(".log", "");
                    }
                    // The range check is inclusive at both ends. startTimes and endTimes must
                    // parse as longs, or every file is skipped.
                    if ((Long.parseLong(startTime) <= Long.parseLong(endTimes)) && (Long.parseLong(startTime) >= Long.parseLong(startTimes))) {
                        length++;
                        map.put("times", times);
                        map.put("userid", userid);
                        map.put("url", url);
                        map.put("startTime", startTime);
                        map.put("scoketTime", scoketTime);
                        map.put("securityTime", securityTime);
                        data.add(map);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With no sort given, rows are ordered by startTime, newest first. The blocks below
        // re-sort only when sortProp and sort name a known column and direction.
        if (sort == null || "null".equals(sort) || "".equals(sort)) {
            Collections.sort(data, new Comparator<Map<String, String>>() {
                public int compare(Map<String, String> u1, Map<String, String> u2) {
                    if (Long.parseLong(u2.get("startTime") + "") - Long.parseLong(u1.get("startTime") + "") == 0) {
                        return 0;
                    }
                    return Long.parseLong(u2.get("startTime") + "") - Long.parseLong(u1.get("startTime") + "") >= 0 ? 1 : -1;
                }
            });
        }
        if ("times".equals(sortProp)) {
            if ("descending".equals(sort)) {
                Collections.sort(data, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> u1, Map<String, String> u2) {
                        return Integer.parseInt(u2.get("times") + "") - Integer.parseInt(u1.get("times") + "");
                    }
                });
            }
            if ("ascending".equals(sort)) {
                Collections.sort(data, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> u1, Map<String, String> u2) {
                        return Integer.parseInt(u1.get("times") + "") - Integer.parseInt(u2.get("times") + "");
                    }
                });
            }
        }
        if ("startTime".equals(sortProp)) {
            if ("descending".equals(sort)) {
                Collections.sort(data, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> u1, Map<String, String> u2) {
                        if (Long.parseLong(u2.get("startTime") + "") - Long.parseLong(u1.get("startTime") + "") == 0) {
                            return 0;
                        }
                        return Long.parseLong(u2.get("startTime") + "") - Long.parseLong(u1.get("startTime") + "") >= 0 ? 1 : -1;
                    }
                });
            }
            if ("ascending".equals(sort)) {
                Collections.sort(data, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> u1, Map<String, String> u2) {
                        if (Long.parseLong(u2.get("startTime") + "") - Long.parseLong(u1.get("startTime") + "") == 0) {
                            return 0;
                        }
                        return Long.parseLong(u1.get("startTime") + "") - Long.parseLong(u2.get("startTime") + "") >= 0 ? 1 : -1;
                    }
                });
            }
        }
        // The securityTime comparators treat a pair as equal when either value does not parse as
        // an int, for example the default 0ms.
        if ("securityTime".equals(sortProp)) {
            if ("descending".equals(sort)) {
                Collections.sort(data, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> u1, Map<String, String> u2) {
                        try {
                            return Integer.parseInt(u2.get("securityTime") + "") - Integer.parseInt(u1.get("securityTime") + "");
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });
            }
            if ("ascending".equals(sort)) {
                Collections.sort(data, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> u1, Map<String, String> u2) {
                        try {
                            return Integer.parseInt(u1.get("securityTime") + "") - Integer.parseInt(u2.get("securityTime") + "");
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });
            }
        }
        if ("scoketTime".equals(sortProp)) {
            if ("descending".equals(sort)) {
                Collections.sort(data, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> u1, Map<String, String> u2) {
                        return Integer.parseInt(u2.get("scoketTime") + "") - Integer.parseInt(u1.get("scoketTime") + "");
                    }
                });
            }
            if ("ascending".equals(sort)) {
                Collections.sort(data, new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> u1, Map<String, String> u2) {
                        return Integer.parseInt(u1.get("scoketTime") + "") - Integer.parseInt(u2.get("scoketTime") + "");
                    }
                });
            }
        }
        List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();

        if (startInt == -1) {
            result.put("data", data);
        } else {
            for (int i = 1; i <= data.size(); i++) {
                Map<String, String> map = data.get(i - 1);
                // Page p keeps rows numbered (p-1)*10+1 through p*10. For start 2 that is rows 11
                // to 20, and a page past the end yields an empty list.
                if (i - ((startInt - 1) * 10) > 0 && i - (startInt * 10) <= 0) {
                    resultData.add(map);
                }
            }
            result.put("data", resultData);
        }
        result.put("length", length);
        System.out.println("getApmMonitorList=============4>" + result);
        return result;
    }

    /**
     * Reads one SQL timing file from a day directory under log/runtime_log and returns its rows
     * sorted by total time, largest first. The containment check is against runtime_log itself, so
     * days and fileName together must resolve inside that directory, or status 0 is returned.
     */
    public Map<String, Object> getSqlList(String days, String fileName) {
        String ecologyRome = entityInfo.getEcologyRootDirectory();
        String logDirStr = ecologyRome + File.separator + "log" + File.separator + "runtime_log";
        File logDir = new File(logDirStr, days);
        File sqlFile = new File(logDir, fileName);
        if (!isWithinDirectory(logDirStr, sqlFile)) {
            return buildResult(0, "getSqlList error", null);
        }
        List<String> list = getLineContend(sqlFile, "UTF-8");
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (String sqlInfo : list) {
            Map<String, Object> dataMap = new HashMap<String, Object>();
            // Lines are split on ms followed by a space. 15ms 3ms 2ms 1ms 0ms select 1 gives times
            // 15, result 3, connection 2, commit 1, return 0 and sql select 1. A two-part line
            // such as 15ms select 1 keeps only times and sql, with the other timings at 0. A line
            // that fails to parse or has three to five parts is dropped without a log entry.
            String[] sqlInfos = sqlInfo.split("ms ");
            try {
                int times = Integer.parseInt(sqlInfos[0]);
                int getConnTime = 0;
                int getReturnConnTime = 0;
                int getResultTime = 0;
                int getCommitTime = 0;
                String sql = "";
                if (sqlInfos.length > 2) {
                    getResultTime = Integer.parseInt(sqlInfos[1]);
                    getConnTime = Integer.parseInt(sqlInfos[2]);
                    getCommitTime = Integer.parseInt(sqlInfos[3]);
                    getReturnConnTime = Integer.parseInt(sqlInfos[4]);
                    sql = sqlInfos[5];
                } else {
                    sql = sqlInfos[1];
                }
                dataMap.put("times", times);
                dataMap.put("getConnTime", getConnTime);
                dataMap.put("getReturnConnTime", getReturnConnTime);
                dataMap.put("getResultTime", getResultTime);
                dataMap.put("getCommitTime", getCommitTime);
                dataMap.put("sql", sql);
                result.add(dataMap);
            } catch (Exception e2) {
            }
        }
        Collections.sort(result, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> u1, Map<String, Object> u2) {
                return Integer.parseInt(u2.get("times") + "") - Integer.parseInt(u1.get("times") + "");
            }
        });
        return buildResult(1, "getSqlList success", result);
    }

    /**
     * Returns every line of the file read through FileReader, so the platform default encoding
     * applies. On an error, the lines read so far are logged past and returned.
     */
    private List<String> getLineContend(File file, String charset) {
        List<String> list = new ArrayList<String>();

        try {
            try {
                FileReader fr = new FileReader(file);
                BufferedReader bf = new BufferedReader(fr);
                String str;
                // 按行读取字符串
                while ((str = bf.readLine()) != null) {
                    list.add(str);
                }
                bf.close();
                fr.close();

            } catch (IOException e) {
                logger.error("getLineContend error ", e);
            }
        } catch (Exception e) {
            logger.error("getLineContend error ", e);
        }
        return list;
    }

    /**
     * Resolves both paths to absolute form and removes . and .. segments with normalize, then
     * compares them name by name with Path.startsWith. base/a/../b passes, base/../other fails,
     * and /data/logs2 is not inside /data/logs. Symbolic links are not resolved, because only
     * normalize is applied.
     */
    private static boolean isWithinDirectory(String baseDir, File target) {
        return target.getAbsoluteFile().toPath().normalize()
                .startsWith(new File(baseDir).getAbsoluteFile().toPath().normalize());
    }

    /**
     * The whole request object is handed to ActionSql with the shared entityInfo; nothing is
     * decrypted or checked here.
     */
    public Map<String, Object> interceptMonitor(JSONObject jsonObject) {
        return ActionSql.getInstance().interceptMonitor(entityInfo, jsonObject);
    }

    /**
     * Lists one directory under the application root for the source viewer. It includes
     * subdirectories other than fileSystem and fileSystemBak, plus files ending in .css, .js,
     * .class, .jsp, .xml or .properties. Names containing weaver.properties are left out. Each row
     * is [flag, name, path relative to the root], with flag 1 for a directory and 0 for a file.
     * The decrypted filePath 1 stands for the root itself.
     */
    public Map<String, Object> getCodePath(JSONObject jsonObject) {
        String ecologyPath = entityInfo.getEcologyRootDirectory();
        if (ecologyPath != null && new File(ecologyPath).exists()) {
            String filePath = jsonObject.getString("filePath");
            try {
                filePath = AESCoder.decrypt(filePath, salt);
            } catch (Exception e) {
                logger.error("AESCoder.decrypt getCodePath params error ", e);
                return buildResult(0, "decrypt getCodePath params error", null);
            }
            if (filePath.equals("1")) {
                filePath = "";
            }
            // 存储所有目录和文件的List
            List<String[]> list = new ArrayList<String[]>();
            List<String[]> listDir = new ArrayList<String[]>();
            List<String[]> listFile = new ArrayList<String[]>();
            // 遍历文件夹下所有文件
            File fs = new File(ecologyPath + filePath);
            // The check runs on the concatenated text, so filePath must begin with a separator to
            // name a child of the root. A path that resolves outside the root returns status 0.
            if (!isWithinDirectory(ecologyPath, fs)) {
                return buildResult(0, "getCodePath error", null);
            }
            // A path that is a plain file or does not exist is not an error; the result is an
            // empty list with status 1.
            if (fs.isDirectory()) {
                File[] f = fs.listFiles();
                for (File fe : f) {
                    // 排除weaver.properties文件
                    if (fe.getName().indexOf("weaver.properties") != -1) {
                        continue;
                    }
                    // 只能查看，css,js,class,jsp,xml,properties 类型的文件
                    if (fe.isDirectory() && !fe.getName().equals("fileSystem") && !fe.getName().equals("fileSystemBak") || fe.getName().endsWith(".css") || fe.getName().endsWith(".js") || fe.getName().endsWith(".class") || fe.getName().endsWith(".jsp") || fe.getName().endsWith(".xml") || fe.getName().endsWith(".properties")) {
                        String[] s = new String[3];
                        // The relative path is made by removing every occurrence of the root text
                        // from the full path.
                        s[2] = fe.getPath().replace(ecologyPath, "");
                        s[1] = fe.getName();
                        if (fe.isDirectory()) {
                            s[0] = "1";
                            listDir.add(s);
                        } else {
                            s[0] = "0";
                            listFile.add(s);
                        }
                    }
                }
            }
            // 排序,目录在前，文件在后。并且按照文件名排序
            Collections.sort(listDir, new Comparator<String[]>() {
                public int compare(String[] o1, String[] o2) {
                    return o1[1].toLowerCase().compareTo(o2[1].toLowerCase());
                }
            });
            // Both groups are ordered by lower-cased name, so A.jsp and a.jsp compare equal and
            // keep their listFiles order. Directories are then added before files.
            Collections.sort(listFile, new Comparator<String[]>() {
                public int compare(String[] o1, String[] o2) {
                    return o1[1].toLowerCase().compareTo(o2[1].toLowerCase());
                }
            });
            // 排序号后，将列表想加
            list.addAll(listDir);
            list.addAll(listFile);
            return buildResult(1, "getCodePath success", list);
        }
        return buildResult(0, "getCodePath error", null);
    }

    /**
     * Returns the content of one file under the application root as rows of [line number, text].
     * .class files are run through the jd-core converter with the loader and printer fields. .css,
     * .js, .jsp, .xml and .properties files are read as text. Any other file, and in the text
     * branch any path containing weaver.properties, returns an empty list with status 1.
     */
    public Map<String, Object> getCodeInfo(JSONObject jsonObject) {
        String ecologyPath = entityInfo.getEcologyRootDirectory();
        if (ecologyPath != null && new File(ecologyPath).exists()) {
            String filePath = jsonObject.getString("filePath");
            try {
                filePath = AESCoder.decrypt(filePath, salt);
            } catch (Exception e) {
                logger.error("AESCoder.decrypt getCodeInfo params error ", e);
                return buildResult(0, "decrypt getCodeInfo params error", null);
            }
            if ("1".equals(filePath)) {
                filePath = "";
            }

            // Same containment rule as getCodePath: the concatenated path must resolve inside the
            // root, or status 0 is returned.
            if (!isWithinDirectory(ecologyPath, new File(ecologyPath + filePath))) {
                return buildResult(0, "getCodeInfo error", null);
            }

            List<String[]> list = new ArrayList<String[]>();
            // 如果是class文件，反编译成java文件
            if (filePath.endsWith(".class")) {
                ClassFileToJavaSourceDecompiler decompiler = new ClassFileToJavaSourceDecompiler();
                try {
                    // The loader receives the full file path as the internal name and reads that
                    // file directly. printer.start clears its buffer, so toString holds only this
                    // file's output, and a failure leaves the list empty with status 1.
                    decompiler.decompile(loader, printer, ecologyPath + filePath);
                    String source = printer.toString();
                    String[] lines = source.split("\\r?\\n");
                    for (String line : lines) {
                        String[] s = new String[2];
                        // 每个文件行前面加一个标志位，表示行号
                        String[] ls = line.split("p%p");
                        // Lines the printer started with a nonzero number carry it before p%p, so
                        // 12p%p  return x; becomes [12,   return x;]. Lines without the marker get
                        // -1.
                        if (ls.length > 1) {
                            s[0] = ls[0];
                            s[1] = ls[1];
                        } else {
                            s[0] = "-1";
                            s[1] = line;
                        }
                        list.add(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (filePath.indexOf("weaver.properties") == -1 && (filePath.endsWith(".css") || filePath.endsWith(".js") || filePath.endsWith(".jsp") || filePath.endsWith(".xml") || filePath.endsWith(".properties"))) {
                // Text files are read with the platform default charset and numbered from 1. An
                // IOException keeps the rows read so far.
                InputStreamReader inputReader;
                try {
                    File file = new File(ecologyPath + filePath);
                    inputReader = new InputStreamReader(new FileInputStream(file));
                    BufferedReader bf = new BufferedReader(inputReader);
                    String str;
                    int line = 0;
                    // 按行读取字符串
                    while ((str = bf.readLine()) != null) {
                        line++;
                        String[] s = new String[2];
                        s[0] = line + "";
                        s[1] = str;
                        list.add(s);
                    }
                    bf.close();
                    inputReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return buildResult(1, "getCodeInfo success", list);
        }
        return buildResult(0, "getCodeInfo error", null);
    }


    /**
     * Lists a directory under one of six log roots chosen by the decrypted type. Types 1, 4 and 6
     * come from EcologyLogManager, and 2, 3 and 5 from the server home. Rows are [flag, name, path
     * relative to the root], directories first. An unknown type, including one left encrypted
     * because decryption failed, returns null instead of a result map.
     */
    public Map<String, Object> getShowLogPath(JSONObject jsonObject) {
        String ecologyPath = entityInfo.getEcologyRootDirectory() + File.separator;
        if (ecologyPath != null && new File(ecologyPath).exists()) {
            String ResinPath = entityInfo.getOriResinHome();
            // The server home is made to end with a separator before log directory names are
            // appended to it.
            if (!ResinPath.endsWith(File.separator)) {
                ResinPath = ResinPath + File.separator;
            }
            if (ResinPath != null && new File(ResinPath).exists()) {
                String type = jsonObject.getString("type");
                String path = "";
                try {
                    type = AESCoder.decrypt(type, salt);
                    if (jsonObject.has("path")) {
                        path = AESCoder.decrypt(jsonObject.getString("path"), salt);
                    }

                } catch (Exception e) {
                    logger.error("AESCoder.decrypt getShowLogPath params error ", e);
                }
                String srcLog = "";
                if ("1".equals(type)) {
                    srcLog = EcologyLogManager.getInstance().getEcologyLogPath();
                } else if ("2".equals(type)) {
                    srcLog = ResinPath + "log";
                } else if ("3".equals(type)) {
                    srcLog = ResinPath + "monitor" + File.separator + "resin" + File.separator + "app" + File.separator + "data";
                } else if ("4".equals(type)) {
                    srcLog = EcologyLogManager.getInstance().getEcologyWebInfPath() + "sqllog";
                } else if ("5".equals(type)) {
                    srcLog = ResinPath + "logs";
                } else if ("6".equals(type)) {
                    srcLog = EcologyLogManager.getInstance().getEcologyWebInfPath() + "deleteSqlData";
                } else {
                    return null;
                }
                // An empty path lists the log root itself. A path that resolves outside the chosen
                // root returns status 0.
                String logDisk = srcLog + File.separator + path;
                File fs = new File(logDisk);
                if (!isWithinDirectory(srcLog, fs)) {
                    return buildResult(0, "getShowLogPath error", null);
                }
                // 存储所有目录和文件的List
                List<String[]> list = new ArrayList<String[]>();
                List<String[]> listDir = new ArrayList<String[]>();
                List<String[]> listFile = new ArrayList<String[]>();
                // 遍历文件夹下所有文件
                if (fs.isDirectory()) {
                    File[] f = fs.listFiles();
                    // The whole array is sorted newest first before it is split, so that order
                    // holds inside both the directory and the file group.
                    Arrays.sort(f, new CompratorByLastModified());
                    for (File fe : f) {
                        String[] s = new String[3];
                        s[2] = fe.getPath().replace(srcLog, "");
                        s[1] = fe.getName();
                        if (fe.isDirectory()) {
                            s[0] = "1";
                            listDir.add(s);
                        } else {
                            s[0] = "0";
                            listFile.add(s);
                        }
                    }
                }
                // 目录在前，文件在后
                list.addAll(listDir);
                list.addAll(listFile);
                return buildResult(1, "getShowLogPath", list);
            }
            return buildResult(0, "getShowLogPath error", null);
        }
        return buildResult(0, "getShowLogPath error", null);
    }

    /**
     * Returns about 1 MiB of one log file, in one of several modes taken in priority order: a
     * keyword search, a start time, paging backward from bnext, paging forward from lnext, or by
     * default the last MiB. The payload is [content, next offset], plus the hit offset in keyword
     * mode. A client can send the next offset back as lnext for the next page or as bnext for the
     * previous one. Type selects the same roots as getShowLogPath.
     */
    public Map<String, Object> getLogInfo(JSONObject jsonObject) {
        String ecologyPath = entityInfo.getEcologyRootDirectory() + File.separator;
        if (ecologyPath != null && new File(ecologyPath).exists()) {
            String ResinPath = entityInfo.getOriResinHome();
            if (!ResinPath.endsWith(File.separator)) {
                ResinPath = ResinPath + File.separator;
            }
            if (ResinPath != null && new File(ResinPath).exists()) {
                String type = jsonObject.getString("type");
                String path = "";
                String startTime = "";
                String keys = "";
                String keysIndex = "";
                String bnext = "";
                String lnext = "";
                try {
                    type = AESCoder.decrypt(type, salt);
                    if (jsonObject.has("path")) {
                        path = AESCoder.decrypt(jsonObject.getString("path"), salt);
                    }
                    if (jsonObject.has("startTime")) {
                        startTime = AESCoder.decrypt(jsonObject.getString("startTime"), salt);
                    }

                    if (jsonObject.has("keys")) {
                        keys = AESCoder.decrypt(jsonObject.getString("keys"), salt);
                    }
                    if (jsonObject.has("keysIndex")) {
                        keysIndex = AESCoder.decrypt(jsonObject.getString("keysIndex"), salt);
                    }
                    if (jsonObject.has("bnext")) {
                        bnext = AESCoder.decrypt(jsonObject.getString("bnext"), salt);
                    }
                    if (jsonObject.has("lnext")) {
                        lnext = AESCoder.decrypt(jsonObject.getString("lnext"), salt);
                    }

                } catch (Exception e) {
                    // Decryption errors are only logged. A type that fails to decrypt stays as
                    // received, matches no root, and makes the method return null.
                    logger.error("AESCoder.decrypt getShowLogPath params error ", e);
                }
                String srcLog = "";
                if ("1".equals(type)) {
                    srcLog = EcologyLogManager.getInstance().getEcologyLogPath();
                } else if ("2".equals(type)) {
                    srcLog = ResinPath + "log";
                } else if ("3".equals(type)) {
                    srcLog = ResinPath + "monitor" + File.separator + "resin" + File.separator + "app" + File.separator + "data";
                } else if ("4".equals(type)) {
                    srcLog = EcologyLogManager.getInstance().getEcologyWebInfPath() + "sqllog";
                } else if ("5".equals(type)) {
                    srcLog = ResinPath + "logs";
                } else if ("6".equals(type)) {
                    srcLog = EcologyLogManager.getInstance().getEcologyWebInfPath() + "deleteSqlData";
                } else {
                    return null;
                }
                // The same containment check as in getShowLogPath runs before any archive is
                // opened.
                File file = new File(srcLog + File.separator + path);
                if (!isWithinDirectory(srcLog, file)) {
                    return buildResult(0, "getLogInfo error", null);
                }
                // Archives are chosen by the path's own suffix and extracted through unzipLog. All
                // later offsets refer to the extracted copy.
                if (path.endsWith(".gz") || path.endsWith(".zip")) {
                    file = unzipLog(ResinPath, file, type);
                }
                // fileLength is read up front for tail mode. If opening fails, it stays 0 and the
                // tail read starts at offset 0.
                RandomAccessFile ra = null;
                long fileLength = 0;
                try {
                    ra = new RandomAccessFile(file, "r");
                    fileLength = ra.getChannel().size();
                    ra.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                String msg = "getLogInfo success";
                if (!"".equals(keys)) {
                    // keysIndex is the offset of the previous hit. When it is positive, the search
                    // resumes past that hit by the key's byte length, so keysIndex 5000 with keys
                    // ERROR starts at 5005. Zero or empty searches from the start.
                    long keyIndex = ("".equals(keysIndex)) ? 0L : Long.parseLong(keysIndex);
                    if (keyIndex > 0) {
                        keyIndex = keyIndex + keys.getBytes().length;
                    }
                    // A key that is not found gives index -1. Seeking to -1 fails inside getLog1M,
                    // so the reply has empty content and both offsets at -1.
                    long index = getIndexListByKeys(keyIndex, keys, file);
                    String content = getLog1M(index, file);
                    return buildResult(1, msg, new String[]{content, ("" + (index + content.getBytes().length)), ("" + index)});
                } else if (!"".equals(startTime)) {
                    // A start time such as 14:30 becomes 14:30:00 for the shared HH:mm:ss format.
                    // A parse failure leaves time at 0.
                    startTime += ":00";
                    long time = 0;
                    try {
                        time = sf.parse(startTime).getTime();
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                    // getIndexFindTime returns -1 only when it throws. In that case this mode
                    // falls through to the paging and tail modes below.
                    long index = getIndexFindTime(time, file, type);
                    if (index != -1) {
                        String content = getLog1M(index, file);
                        return buildResult(1, msg, new String[]{content, ("" + (index + content.getBytes().length))});
                    }
                }
                if (!"".equals(bnext)) {
                    long bstart = Long.parseLong(bnext);
                    // 向前翻页：回退2M后读取
                    bstart = bstart - 1 * 1024 * 1024 * 2 > 0 ? bstart - 1 * 1024 * 1024 * 2 : 0;
                    // Backward paging steps back 2 MiB from the given offset and reads 1 MiB.
                    // Sending 4,194,304, the offset returned after a page that started at 3 MiB,
                    // reads from 2,097,152. Offsets of 2 MiB or less read from 0.
                    String content = getLog1M(bstart, file);
                    return buildResult(1, msg, new String[]{content, ("" + (bstart + content.getBytes().length))});
                } else if (!"".equals(lnext)) {
                    long fstart = Long.parseLong(lnext);
                    String content = getLog1M(fstart, file);
                    return buildResult(1, msg, new String[]{content, ("" + (fstart + content.getBytes().length))});
                } else {
                    // Tail mode starts 1 MiB before the end, so a 5,000,000-byte file is read from
                    // 3,951,424, and smaller files are read from 0.
                    long lastIndex = fileLength - (1 * 1024 * 1024);
                    lastIndex = lastIndex < 0 ? 0 : lastIndex;
                    String content = getLog1M(lastIndex, file);
                    return buildResult(1, msg, new String[]{content, ("" + (lastIndex + content.getBytes().length))});
                }
            }
            return buildResult(0, "getLogInfo error", null);
        }
        return buildResult(0, "getLogInfo error", null);
    }

    /**
     * Reads from start in 1024-byte blocks, at most 1024 of them, which is at most 1 MiB, and
     * decodes each block on its own as GBK. A failed open or seek, a negative start included, is
     * swallowed, and the text read so far is returned, usually empty.
     */
    public String getLog1M(long start, File file) {
        RandomAccessFile ra = null;
        StringBuilder content = new StringBuilder("");
        try {
            ra = new RandomAccessFile(file, "r");
            int hasRead = 0;
            long reLength = 0;
            ra.seek(start);
            byte[] b = new byte[1024];
            int reCount = 0;
            while ((hasRead = ra.read(b)) > 0 && reCount < 1024) {
                reCount++;
                content.append(new String(b, 0, hasRead, "GBK"));
            }
            ra.close();
        } catch (Exception e) {
        }
        return content.toString();
    }

    //获取某个关键字所在的文件位置
    private Long getIndexListByKeys(long index, String keys, File file) {
        // Scans forward from index in 1024-byte blocks decoded as GBK. It returns index plus the
        // character position of the first match in the block where it appears. It returns -1 when
        // the end of the file is reached or an error occurs. The offset grows by the full buffer
        // length for each block read.
        RandomAccessFile ra = null;
        try {
            ra = new RandomAccessFile(file, "r");
            int hasRead = 0;
            ra.seek(index);
            byte[] b = new byte[1024];
            while ((hasRead = ra.read(b)) > 0) {
                String str = new String(b, 0, hasRead, "GBK");
                int id = str.indexOf(keys);
                if (id != -1) {
                    return index + id;
                } else {
                    index = index + b.length;
                }
            }
        } catch (Exception e) {
        }
        return -1L;
    }

    //获取某个关键字所在的文件位置
    private Long getIndexListByKeys(String keys, File file) {
        // Same block scan as the overload above, always starting at offset 0.
        RandomAccessFile ra = null;
        try {
            long index = 0;
            ra = new RandomAccessFile(file, "r");
            int hasRead = 0;
            ra.seek(0);
            byte[] b = new byte[1024];
            while ((hasRead = ra.read(b)) > 0) {
                String str = new String(b, 0, hasRead, "GBK");
                int id = str.indexOf(keys);
                if (id != -1) {
                    return index + id;
                } else {
                    index = index + b.length;
                }
            }
        } catch (Exception e) {
        }
        return -1L;
    }

    /**
     * Extracts a compressed log into collect/logTem under the robot root and returns the extracted
     * file. The name is the type, an underscore, and the archive name with .gz and .zip replaced
     * by .log, so type 2 and server.log.gz give 2_server.log.log. An existing target is returned
     * without looking at the archive again. After an extraction error, the returned file may be
     * missing or partial.
     */
    public File unzipLog(String ResinPath, File path, String type) {
        String tracePath = helperRobot.getRobotRootPath() + "/collect/logTem";
        if (!new File(tracePath).exists()) {
            new File(tracePath).mkdirs();
        }
        String newFileName = type + "_" + path.getName();
        newFileName = newFileName.replace(".gz", ".log");
        newFileName = newFileName.replace(".zip", ".log");
        File newLogFile = new File(tracePath, newFileName);
        if (newLogFile.exists()) {
            return newLogFile;
        }
        // 解压到临时目录
        try {
            if (path.getName().endsWith(".zip")) {
                unZip(path, newLogFile);
            } else if (path.getName().endsWith(".gz")) {
                unGzipFile(path, newLogFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newLogFile;
    }

    /**
     * Streams the decompressed bytes into ouputfile in 1024-byte chunks. Errors are printed to
     * stderr and leave whatever was written.
     */
    private void unGzipFile(File gzipFile, File ouputfile) {
        try {
            FileInputStream fin = new FileInputStream(gzipFile);
            GZIPInputStream gzin = new GZIPInputStream(fin);
            FileOutputStream fout = new FileOutputStream(ouputfile);

            int num;
            byte[] buf = new byte[1024];

            while ((num = gzin.read(buf, 0, buf.length)) != -1) {
                fout.write(buf, 0, num);
            }

            gzin.close();
            fout.close();
            fin.close();

        } catch (Exception ex) {
            System.err.println(ex.toString());
        }
        return;
    }

    /**
     * Opens the archive with CP866 for entry names and copies every entry into the same tmpFile,
     * reopening it without append each time. A multi-entry archive therefore leaves only the last
     * entry's bytes. IO failures are wrapped in an IOException with a message, which unzipLog
     * prints.
     */
    private void unZip(File file, File tmpFile) throws IOException {
        ZipFile zipFile = null;
        try {
            // 固定使用CP866编码读取zip条目名
            zipFile = new ZipFile(file, Charset.forName("CP866"));
            Enumeration<?> enums = zipFile.entries();
            while (enums.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enums.nextElement();
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = zipFile.getInputStream(entry);
                    out = new FileOutputStream(tmpFile);
                    int length = 0;
                    byte[] b = new byte[2048];
                    while ((length = in.read(b)) != -1) {
                        out.write(b, 0, length);
                    }
                } catch (IOException ex) {
                    throw ex;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            throw new IOException("解压缩文件出现异常", e);
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException ex) {
                throw new IOException("关闭zipFile出现异常", ex);
            }
        }
    }

    /**
     * Bisects the file by byte offset to find a position at or before the point where the log
     * reaches the target time, looking only at time-of-day text. Each probe reads up to 100 blocks
     * of 1 KiB from start until the pattern finds a time, then parses it with the shared HH:mm:ss
     * format. The result is the last probe whose time was at most one second past the target, or 0
     * if none was.
     */
    private long getIndexFindTime(long time, File file, String type) {
        Pattern pattern = null;
        // Type 5 logs are matched with a leading colon, as in :14:30:05, and that first colon is
        // removed before parsing. Other types match a bare 14:30:05. Only the first match in each
        // block counts.
        if ("5".equals(type)) {
            pattern = Pattern.compile("[:][0-9]{1,2}[:][0-9]{1,2}[:][0-9]{1,2}");
        } else {
            pattern = Pattern.compile("[0-9]{1,2}[:][0-9]{1,2}[:][0-9]{1,2}");
        }
        RandomAccessFile ra = null;
        try {
            ra = new RandomAccessFile(file, "r");
            long end = ra.length();
            // The first probe is the middle. For a 10,000,000-byte file, a later time there moves
            // end to 5,000,000 and the next probe to 2,500,000. An earlier time records 5,000,000
            // in result and probes 7,500,000 next. The loop ends when the window is 1000 bytes or
            // less, or a probe hits the target exactly.
            long start = end / 2;
            long result = 0;
            long qtime = 0;
            while (Math.abs(end - start) > 1000 && qtime != time) {
                ra.seek(start);
                byte[] b = new byte[1024];
                int reCount = 0;
                int hasRead = 0;
                // If a probe finds no time within its 100 blocks, qtime keeps the previous probe's
                // value and that value steers this step.
                while ((hasRead = ra.read(b)) > 0 && reCount < 100) {
                    reCount++;
                    String content = new String(b, 0, hasRead);
                    Matcher matcher = pattern.matcher(content);
                    if (matcher.find()) {
                        if ("5".equals(type)) {
                            String ftime = matcher.group().replaceFirst(":", "");
                            qtime = sf.parse(ftime).getTime();
                        } else {
                            String ftime = matcher.group();
                            qtime = sf.parse(ftime).getTime();
                        }
                        break;
                    }
                }
                if ((qtime - time) > 1000) {
                    end = start;
                    start = (result + end) / 2;
                } else {
                    result = start;
                    start = (end + start) / 2;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ra != null) {
                    ra.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }


    /**
     * Orders files newest first by lastModified, and equal times compare as 0; getShowLogPath uses
     * it before splitting directories from files.
     */
    static class CompratorByLastModified implements Comparator<File> {
        public int compare(File f1, File f2) {
            long diff = f1.lastModified() - f2.lastModified();
            if (diff > 0)
                return -1;
            else if (diff == 0)
                return 0;
            else
                return 1;
        }

        public boolean equals(Object obj) {
            return true;
        }
    }

    /**
     * Shared by getLogInfo and getIndexFindTime. It parses only the time of day, so both sides of
     * each comparison are offsets on the same epoch day.
     */
    static SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");

    Loader loader = new Loader() {
        @Override
        public byte[] load(String internalName) throws LoaderException {
            // Treats the internal name as a file path, which getCodeInfo supplies as the absolute
            // path of the class file. A missing file prints the error and returns null, and read
            // errors become LoaderException.
            InputStream is = null;
            try {
                is = new FileInputStream(internalName);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            if (is == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read = is.read(buffer);
                while (read > 0) {
                    out.write(buffer, 0, read);
                    read = is.read(buffer);
                }
                return out.toByteArray();
            } catch (IOException e) {
                throw new LoaderException(e);
            }
        }

        @Override
        public boolean canLoad(String internalName) {
            // Only checks that a file exists at that path.
            return new File(internalName).exists();
        }
    };

    /**
     * Collects the jd-core output as plain text, keeping only names from declarations and
     * references and dropping their type metadata. startLine writes the line number and the p%p
     * marker that getCodeInfo splits on, followed by two spaces per indent level.
     */
    Printer printer = new Printer() {
        protected static final String TAB = "  ";
        protected static final String NEWLINE = "\n";

        protected int indentationCount = 0;
        protected StringBuilder sb = new StringBuilder();

        @Override
        public String toString() {
            return sb.toString();
        }

        @Override
        public void start(int maxLineNumber, int majorVersion, int minorVersion) {
            // 每次反编译前清空上一次的输出
            sb.setLength(0);
            // Cleared at the start of each run, so toString returns only the latest file, and
            // indentation restarts at zero.
            indentationCount = 0;
        }

        @Override
        public void end() {
        }

        @Override
        public void printText(String text) {
            sb.append(text);
        }

        @Override
        public void printNumericConstant(String constant) {
            sb.append(constant);
        }

        @Override
        public void printStringConstant(String constant, String ownerInternalName) {
            sb.append(constant);
        }

        @Override
        public void printKeyword(String keyword) {
            sb.append(keyword);
        }

        @Override
        public void printDeclaration(int type, String internalTypeName, String name, String descriptor) {
            sb.append(name);
        }

        @Override
        public void printReference(int type, String internalTypeName, String name, String descriptor, String ownerInternalName) {
            sb.append(name);
        }

        @Override
        public void indent() {
            this.indentationCount++;
        }

        @Override
        public void unindent() {
            this.indentationCount--;
        }

        @Override
        public void startLine(int lineNumber) {
            // When lineNumber is 0, no marker is written, and getCodeInfo then labels the row -1.
            if (lineNumber != 0) {
                sb.append(lineNumber).append("p%p");
            }
            for (int i = 0; i < indentationCount; i++) sb.append(TAB);
        }

        @Override
        public void endLine() {
            sb.append(NEWLINE);
        }

        @Override
        public void extraLine(int count) {
            while (count-- > 0) sb.append(NEWLINE);
        }

        @Override
        public void startMarker(int type) {
        }

        @Override
        public void endMarker(int type) {
        }
    };

    /**
     * Decrypts op, where 0 means leave and 1 means join, and stores it through
     * modifyJoinClusterProp. The status is 1 whenever decryption succeeds. The payload is the
     * write's own outcome, 1 or 0, so it has to be checked separately.
     */
    public Map<String, Object> joinCluster(JSONObject jsonObject) {
        String op = jsonObject.getString("op");//加入集群操作 0:剥离集群，1:加入集群
        // 解密
        try {
            op = AESCoder.decrypt(op, salt);
            // op is not validated here; any decrypted text is written as the joinCluster value.
            return buildResult(1, "加入集群成功", modifyJoinClusterProp(op));
        } catch (Exception e) {
            logger.error("加入集群失败", e);
            return buildResult(0, "加入集群失败", null);
        }
    }

    /**
     * Key names in monitorJoinCluster.properties, shared by modifyJoinClusterProp and
     * loadJoinClusterProp so the writer and the reader agree.
     */
    private final String checkdbJspTimeStampPropName = "checkdbJspTimeStamp";
    private final String joinClusterTypePropName = "joinClusterType";
    private final String joinClusterPropName = "joinCluster";
    //退出集群用0
    private final String JOIN_CLUSTER_LEAVE = "0";
    //加入集群用1
    private final String JOIN_CLUSTER_JOIN = "1";

    /**
     * 将集群状态写入monitorJoinCluster.properties
     *
     * @param joinCluster 0 退出集群 1 加入集群
     * @return 1 成功 0 失败
     */
    private String modifyJoinClusterProp(String joinCluster) {
        // Rewrites WEB-INF/monitorJoinCluster.properties with joinClusterType always true,
        // joinCluster set to the given value, and the existing checkdbJspTimeStamp carried over,
        // or 0 when the file is new. The whole file is replaced, so any other keys in it are
        // dropped. Returns 0 when the root is missing, the old file cannot be read, or the write
        // fails.
        String ecologyPath = entityInfo.getEcologyRootDirectory();
        if (ecologyPath != null && new File(ecologyPath).exists()) {
            OutputStreamWriter output = null;
            try {
                String logStr = JOIN_CLUSTER_LEAVE.equals(joinCluster) ? "剥离" : "加入";
                logger.info("开始操作本机集群:" + logStr);
                String checkdbJspLastModifiedTime = "0";
                File monitorJoinClusterFile = new File(ecologyPath, "WEB-INF" + File.separator + "monitorJoinCluster.properties");

                // A directory at that path fails isFile and falls to createNewFile, whose failure
                // throws into the outer catch and returns 0.
                if (monitorJoinClusterFile != null && monitorJoinClusterFile.isFile() && monitorJoinClusterFile.exists()) {
                    FileInputStream input = null;
                    try {
                        input = new FileInputStream(monitorJoinClusterFile);
                        Properties prop = new Properties();
                        prop.load(input);
                        checkdbJspLastModifiedTime = prop.getProperty(checkdbJspTimeStampPropName, "0");
                    } catch (Exception e) {
                        logger.error("操作本机集群失败", e);
                        return "0";
                    } finally {
                        try {
                            if (input != null)
                                input.close();
                        } catch (IOException e) {
                        }
                    }
                } else {
                    monitorJoinClusterFile.createNewFile();
                }

                boolean joinClusterType = true;
                output = new OutputStreamWriter(new FileOutputStream(monitorJoinClusterFile));
                Properties prop = new Properties();
                prop.setProperty(joinClusterTypePropName, String.valueOf(joinClusterType));
                prop.setProperty(checkdbJspTimeStampPropName, checkdbJspLastModifiedTime);
                prop.setProperty(joinClusterPropName, joinCluster);
                // The comment text is written as # lines above the keys and describes each of the
                // three values for anyone editing the file by hand.
                prop.store(output, joinClusterTypePropName + " " + System.getProperty("line.separator") +
                        "       true:use monitor filter control checkdb.jsp Status code." + System.getProperty("line.separator") +
                        "       false:use checkdb.jsp http Status code." + System.getProperty("line.separator") +
                        checkdbJspTimeStampPropName + " " + System.getProperty("line.separator") +
                        "       null or 0:first deployment or checkdb.jsp unexists." + System.getProperty("line.separator") +
                        "       other:  checkdb.jsp last modify time" + System.getProperty("line.separator") +
                        joinClusterPropName + " " + "0:leave cluster, 1:add cluster" + System.getProperty("line.separator") +
                        "       joinClusterType=true: effective" + System.getProperty("line.separator") +
                        "       joinClusterType=false: status");

                logger.info("操作本机集群:" + (joinCluster.equals(JOIN_CLUSTER_LEAVE) ? "剥离" : "加入") + "成功！");
                // Properties.store has already flushed the writer, so the new value is on disk
                // during the 15,000 ms pause taken when leaving. The caller is blocked for that
                // time, and the stream closes in finally afterwards.
                if (joinCluster.equals(JOIN_CLUSTER_LEAVE)) {
                    Thread.sleep(15000);
                }
                return "1";
            } catch (Exception e) {
                logger.error("操作本机集群失败", e);
                return "0";
            } finally {
                try {
                    if (output != null)
                        output.close();
                } catch (IOException e) {
                }
            }
        }
        logger.info("modifyJoinClusterProp failed");
        return "0";
    }

    // 暴露给运维，实时获取自己的剥离状态，返回 0，剥离 1，未剥离
    public Map<String, Object> syncEcologyClusterState_queryLocalRealTime(JSONObject jsonObject) {
        // The payload is 0 when the local node is marked as left and 1 otherwise.
        // loadJoinClusterProp catches its own read errors, so status 0 here needs an unexpected
        // runtime error.
        try {
            return buildResult(1, "syncEcologyClusterState_queryLocalRealTime success", loadJoinClusterProp());
        } catch (Exception e) {
            logger.error("实时获取运维平台自己的ecology集群状态异常", e);
        }
        return buildResult(0, "syncEcologyClusterState_queryLocalRealTime error", null);
    }

    /**
     * Returns 0 only when the file exists and joinCluster is exactly 0. A missing root, a missing
     * file, a read error or any other value gives 1, so the node counts as joined by default.
     */
    private String loadJoinClusterProp() {
        String ecologyPath = entityInfo.getEcologyRootDirectory();
        if (ecologyPath != null && new File(ecologyPath).exists()) {
            File monitorJoinClusterFile = new File(ecologyPath, "WEB-INF" + File.separator + "monitorJoinCluster.properties");

            if (monitorJoinClusterFile != null && monitorJoinClusterFile.exists()) {
                FileInputStream input = null;
                try {
                    input = new FileInputStream(monitorJoinClusterFile);
                    Properties prop = new Properties();
                    prop.load(input);
                    prop.getProperty(joinClusterTypePropName);
                    prop.getProperty(checkdbJspTimeStampPropName);
                    String joinClu = prop.getProperty(joinClusterPropName);
                    if (JOIN_CLUSTER_LEAVE.equals(joinClu)) {
                        return "0";
                    }
                    return "1";
                } catch (Exception e) {
                    return "1";
                } finally {
                    try {
                        if (input != null)
                            input.close();
                    } catch (IOException e) {
                    }
                }
            }
            return "1";
        } else {
            logger.info("loadJoinClusterProp failed");
            return "1";
        }
    }

    /**
     * The payload is the raw pid as an int, 0 when the process is not known to be running.
     */
    public Map<String, Object> getResinPid() {
        return buildResult(1, "getResinPid success", entityPid.getPid());
    }


    /**
     * 返回robot版本信息
     */
    public Map<String, Object> robotVersion() {
        // Reads the version key from conf/monitorVersion.properties under the robot root. A file
        // without the key returns an empty string with status 1, and a missing file returns status
        // 0.
        String versionFilePath = helperRobot.getRobotRootPath() + "/conf/monitorVersion.properties";
        File versionFile = new File(versionFilePath);
        if (!versionFile.exists()) {
            logger.error("monitorVersion.properties not exists : {}", versionFilePath);
            return buildResult(0, "monitorVersion.properties not exists", null);
        }

        Properties prop = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(versionFile);
            prop.load(in);
            String version = prop.getProperty("version", "");
            return buildResult(1, "robotVersion success", version);
        } catch (Exception e) {
            logger.error("read monitorVersion.properties error", e);
            return buildResult(0, "read monitorVersion.properties error", null);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

}
