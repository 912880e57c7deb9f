/*
 * Serves a monitoring robot's operations on a bridge service. It lists and deletes files in the
 * service's logs directory, with paging and sorting. It takes a jmap heap dump of the service's
 * tomcat process and zips it. It runs jstack and jstat to refresh cached thread and memory
 * figures, and it produces or locates a downloadable log bundle. Request-style methods return a
 * map from buildResult with status 1 or 0, while jstack and jstat only update the volatile
 * concurrentInfo and entityMem fields that getConcurrentInfo and mem later return. One shared
 * instance comes from the holder class.
 */
package weaver.monitor.robot.ebridge.action.log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.context.ContextRobot;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.task.Task;
import weaver.monitor.robot.core.task.impl.TaskNormalFactory;
import weaver.monitor.robot.em6.util.UtilDate;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilNet;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.core.watch.CommonLock;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.ebridge.entity.ConcurrentInfo;
import weaver.monitor.robot.ebridge.entity.EntityEBridge;
import weaver.monitor.robot.ebridge.entity.EntityFile;
import weaver.monitor.robot.ebridge.entity.EntityMem;

/**
 * 便携桥日志采集
 */
public class ActionLog extends ActionBase{

    /**
     * Lists every entry of the logs directory, sorts it by the desc code and returns the slice
     * from start up to end. recordsTotal and recordsFiltered both carry the full count, because no
     * filtering is applied.
     */
    public Map<String,Object> logs(String desc, int start, int end,String ebridgeRoot) {
        if(ebridgeRoot == null || !new File(ebridgeRoot).exists()){
            logger.info("logs ebridge error: start >= end");
            return buildResult(0,"delete ebridge logs error: ebridgeRoot not exists",null);
        }
        if(start >= end){
            logger.info("logs ebridge error: start >= end");
            return buildResult(0,"logs ebridge error: start >= end",null);
        }
        List<EntityFile> data = new ArrayList<>();
        // Subdirectories are listed as entries too, and a missing logs directory just yields an
        // empty list.
        File file = new File(ebridgeRoot+"/logs/");
        if(file != null && file.exists()){
            File[] files = file.listFiles();
            for(int i=0;i< files.length;i++){
                EntityFile entityFile = new EntityFile();
                entityFile.setFileName(files[i].getName());
                entityFile.setFileCount(files[i].length());
                data.add(entityFile);
            }
        }

        // Codes 1 and 2 sort by name ascending or descending, and 3 and 4 by size ascending or
        // descending. Any other value keeps the order that listFiles returned, which File does not
        // guarantee.
        if("1".equals(desc)){
            data.sort(Comparator.comparing(EntityFile::getFileName));
        } else if("2".equals(desc)){
            data.sort(Comparator.comparing(EntityFile::getFileName).reversed());
        } else if("3".equals(desc)){
            data.sort(Comparator.comparing(EntityFile::getFileCount));
        } else if("4".equals(desc)){
            data.sort(Comparator.comparing(EntityFile::getFileCount).reversed());
        }
        int dataSize = data.size();
        Map<String,Object> result = new HashMap<>();
        result.put("recordsTotal",dataSize);
        result.put("recordsFiltered",dataSize);
        // Example: with 5 entries, start 3 and end 10, end is clamped to 5 and entries 3 and 4 are
        // returned. With start 6, the clamped end 5 is not above start, so data is null.
        if(end > dataSize){
            end = dataSize;
        }
        if(end <= start){
            result.put("data",null);
        } else {
            // start must not be negative, since subList throws for a negative index. The returned
            // list is a view over data.
            result.put("data",data.subList(start,end));
        }

        return buildResult(1,"logs ebridge success",result);
    }

    @SuppressWarnings("WeakerAccess")
    public Map<String,Object> logsDelete(String logNameStr,String ebridgeRoot) {

        if(ebridgeRoot == null || !new File(ebridgeRoot).exists()){
            logger.info("delete ebridge logs error: ebridgeRoot not exists");
            return buildResult(0,"delete ebridge logs error: ebridgeRoot not exists",null);
        }
        String [] logNames = logNameStr.split(",");
        File logDir = new File(ebridgeRoot+"/logs/");

        for(String logName:logNames){
            // The doubled separator and any ".." segments are collapsed by the canonical-path
            // check. A name such as "../x" therefore resolves outside logs and is left alone.
            File file = new File(ebridgeRoot+"/logs/"+File.separator+logName);

            if(isWithin(logDir, file) && file.isFile()){
                file.delete();
            }
        }
        return buildResult(1,"delete ebridge logs success",null);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and requires the base path
     * plus a trailing separator as prefix. That way a sibling such as "logs2" does not match base
     * "logs", and the base itself does not count as inside. Any IOException while resolving counts
     * as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Heap-dumps the first pid entry tagged "tomcat" into the robot's dump directory. It then zips
     * the .hprof, removes the raw file and returns the zip name with its size. Any exception ends
     * as status 0 carrying the exception message.
     */
    public Map<String, Object> dump(EntityEBridge entityEBridge) {
        try {
            String dir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ebridge/dump/";
            File dumpPath = new File(dir);
            if(!dumpPath.isDirectory()) {
                dumpPath.mkdirs();
            }
            // Old zip and hprof files are removed before the pid is checked, so even a call that
            // fails on the pid leaves the directory cleared.
            for (File old : dumpPath.listFiles()) {
                if(old.getName().endsWith("zip") || old.getName().endsWith(".hprof")) {
                    old.delete();
                }
            }
            List<String[]> pids = entityEBridge.getPids();
            if (pids == null || pids.isEmpty()) {
                return buildResult(0, "dump failed : pid == 0", null);
            }
            int pid = 0;
            for (String[] pidArr : pids) {
                if ("tomcat".equals(pidArr[1])) {
                    pid = UtilString.toInt(pidArr[0]);
                    break;
                }
            }
            if (pid == 0) {
                return buildResult(0, "dump failed : pid == 0", null);
            }
            // The name holds the pid and the month, day, hour and minute, so two dumps of one pid
            // within the same minute share a name.
            File file = new File(dir, "java_pid" + pid + "_" + new SimpleDateFormat("MMddHHmm").format(new Date()) + ".hprof");
            long startTime = System.currentTimeMillis();
            logger.info("start dump file");
            String dumpName = doDump(pid,file,entityEBridge);
            logger.info("end dump file {} spend {} s ",dumpName,(System.currentTimeMillis() - startTime)/1000);


            // Success is judged only by the dump file existing, not by the text doDump returned,
            // which is overwritten here.
            if (file != null && file.exists()) {
                dumpName = file.getPath() + ".zip";
                File dumpFileZip = new File(dumpName);
                try {
                    UtilZip.toZip(file,dumpFileZip);
                    dumpName = dumpFileZip.getName();
                    // The result name is the zip file name followed by its size in parentheses.
                    dumpName += "(" + UtilFile.calculateSize(dumpFileZip.length()) + ")";
                    FileUtils.forceDelete(file);
                } catch(Exception e){
                    logger.error("zip ebridge dump error",e);
                    return buildResult(0, "zip ebridge dump error",e.getMessage());
                }
                logger.info("dump ebridge success file name is {} ",dumpName);
                return buildResult(1, "dump ebridge success", dumpName);
            }
            return buildResult(0, "dump ebridge failed", null);
        } catch(Exception e){
            logger.error("dump ebridge error",e);
            return buildResult(0, "dump ebridge error",e.getMessage());
        }

    }

    /**
     * Runs the robot's own jmap in binary format against the pid, with the bridge root directory
     * as working directory and a 1800000 ms (30 minute) argument.
     */
    private String doDump(int pid,File dumpFile,EntityEBridge entityEBridge){
        String jmap = helperRobot.getRobotJDKPath() + "/bin/jmap";
        List<String> cmds = new ArrayList<>();
        cmds.add(jmap);
        cmds.add("-dump:format=b,file=" + dumpFile.getAbsolutePath());
        cmds.add(pid + "");

        return UtilShell.getInstance().doLinuxShell(cmds,new File(entityEBridge.getRootDir()),"",1800000L,"dump ebridge");
    }

    /**
     * Replaced wholesale on each jstack run. Being volatile, readers on other threads see the
     * newest reference.
     */
    private volatile ConcurrentInfo concurrentInfo = new ConcurrentInfo();

    public Map<String,Object> getConcurrentInfo(){
        return buildResult(1,"conn ebridge success",concurrentInfo);
    }

    @SuppressWarnings("WeakerAccess")
    public void jstack(EntityEBridge entityEBridge) {
        CommonLock.lock.lock();
        try {
            if("0".equals(UtilProperties.getInstance().get("jstackOpen"))){
                return;
            }
            List<String[]> pids = entityEBridge.getPids();
            if (pids == null || pids.isEmpty()) {
                logger.info("jstack failed : pid == 0");
                return;
            }
            int pid = 0;
            for (String[] pidArr : pids) {
                if ("tomcat".equals(pidArr[1])) {
                    pid = UtilString.toInt(pidArr[0]);
                    break;
                }
            }
            if (pid == 0) {
                logger.info("jstack failed : pid == 0");
                return;
            }

            long currentTime = System.currentTimeMillis();
            // One directory per day, and one file per run named by hour, minute and second.
            String jstackFileDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ebridge/thread/" + UtilDate.formateDate(currentTime, "yyyyMMdd");
            UtilFile.createDirs(jstackFileDir);
            String jstackFile = jstackFileDir + "/thread" + UtilDate.formateDate(currentTime, "HHmmss") + ".log";
            String jstack = helperRobot.getRobotJDKPath() + "/bin/jstack";
            List<String> cmds = new ArrayList<>();
            cmds.add(jstack);
            cmds.add("-l");
            cmds.add("-F");
            cmds.add(pid + "");
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(cmds);
            builder.environment().putAll(System.getenv());
            // Merging stderr means any error text jstack prints lands in the file and passes
            // through the same parser.
            builder.redirectErrorStream(true);


            // The fresh, empty object is published before parsing, so getConcurrentInfo returns
            // zero values until the setters at the end run.
            concurrentInfo = new ConcurrentInfo();
            int userThreadCount = 0;
            int bizThreadCount = 0;
            int threadCount = 0;
            int deadlockCount = 0;
            int idleThreadCount = 0;
            boolean newThread = false;
            boolean IsHttpThread = false;
            boolean alreadyCountUser = false;
            boolean alreadyCountBiz = false;
            String lastLine = null;
            Date cur = null;
            Process p = null;
            InputStream in = null;
            BufferedReader br = null;
            BufferedWriter bw = null;
            try {
                p = builder.start();
                WatchProcessThread.watch(p, 10000L, "jstack");
                in = p.getInputStream();
                // append is false, so a second run within the same second overwrites the file.
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(jstackFile), false)));
                br = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = br.readLine()) != null) {
                    bw.write(line);
                    bw.newLine();
                    // Only the first line is tried as a "yyyy-MM-dd HH:mm:ss" timestamp. If it
                    // does not parse, the current time is used, and either way cur is set, so
                    // later lines are never parsed.
                    if (cur == null) {
                        try {
                            cur = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(line.trim());
                        } catch (Exception e) {
                        }
                        if (cur == null) {
                            cur = new Date();
                        }
                    }
                    // A line starting with a double quote is a thread header. Each header adds one
                    // to threadCount and resets the per-thread flags.
                    if (line.startsWith("\"")) {
                        // The stack of the previous thread ends here: an http thread with no
                        // weaver frame in it is idle.
                        if (IsHttpThread) {
                            if (!alreadyCountUser && !alreadyCountBiz) {
                                idleThreadCount++;
                            }
                        }
                        // An http thread is one whose quoted name begins with http.
                        IsHttpThread = line.startsWith("\"http");
                        newThread = true;
                        alreadyCountUser = false;
                        alreadyCountBiz = false;
                        threadCount++;
                    } else {
                        newThread = false;
                    }
                    // Header lines are not scanned, so only the stack lines under a header can
                    // mark the thread.
                    if (!newThread) {
                        // The flags count each thread at most once per category. A line containing
                        // weaver.filter also contains "weaver.", so such a thread counts as both
                        // user and biz.
                        if (!alreadyCountUser && line.indexOf("weaver.filter") != -1) {
                            userThreadCount++;
                            alreadyCountUser = true;
                        }
                        if (!alreadyCountBiz && line.indexOf("weaver.") != -1) {
                            bizThreadCount++;
                            alreadyCountBiz = true;
                        }
                    }

                    // lastLine keeps the last non-empty line, where a deadlock summary is read.
                    if (!UtilString.isEmpty(line)) {
                        lastLine = line;
                    }
                }
                // The output ends the stack of the last thread.
                if (IsHttpThread && !alreadyCountUser && !alreadyCountBiz) {
                    idleThreadCount++;
                }
                bw.flush();
                // waitFor comes after the output is fully read, so the process cannot block on a
                // full pipe.
                p.waitFor();
                // Compression runs asynchronously on the task factory, so the .log may still exist
                // when this method returns.
                zip(jstackFile);
                if (lastLine != null) {
                    // Example: for "Found 2 deadlocks." d points at "deadlock" and f at "ound", so
                    // f+4 lands just past "ound" and " 2 " parses to 2. Text that is not an
                    // integer leaves the count at 0. If "ound" sits after "deadlock", substring
                    // throws into the outer catch and none of the setters run.
                    int d = lastLine.indexOf("deadlock");
                    if (d != -1) {
                        int f = lastLine.indexOf("ound");// count sits between "Found" and "deadlock"
                        String numStr = lastLine.substring(f + 4, d);
                        try {
                            deadlockCount = Integer.parseInt(numStr.trim());
                        } catch (Exception e) {

                        }
                    }
                }
                // The counts are written only here, after the whole output has been parsed. An
                // earlier exception leaves the published object with its default values.
                concurrentInfo.setInfoTime(cur);
                concurrentInfo.setUserThreadCount(userThreadCount);
                concurrentInfo.setWeaverThreadCount(bizThreadCount);
                concurrentInfo.setIdleThreadCount(idleThreadCount);
                concurrentInfo.setDeadlockCount(deadlockCount);
                concurrentInfo.setThreadCount(threadCount);
                logger.info("get em7 ConcurrentInfo info userThreadCount : {} ,weaverThreadCount {} :", userThreadCount, bizThreadCount);
            } catch (Exception e) {
                logger.error("em7 jstack error : ", e);
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (bw != null) {
                        bw.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    // destroy ends the jstack process even when reading failed before waitFor.
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t){
            t.printStackTrace();
        } finally {
            CommonLock.lock.unlock();
        }
    }

    /**
     * Compresses in a background task and deletes the .log only if the .zip then exists. A failed
     * compression therefore keeps the original.
     */
    private void zip(final String filePath) {
        if (UtilString.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        TaskNormalFactory taskNormalFactory = ContextRobot.getInstance().getTaskNormalFactory();
        taskNormalFactory.submitTask(new Task() {
            public void run() {
                // String.replace swaps every ".log" in the path, not only the extension.
                String targetFilePath = filePath.replace(".log", ".zip");
                UtilZip.toZip(filePath, targetFilePath, true);
                if (new File(targetFilePath).exists()) {
                    UtilFile.delete(filePath);
                }
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    public synchronized Map<String,Object> collect(String loytype,String startDate,String endDate,EntityEBridge entityEBridge,String ip) {
        Map<String, Object> req = new HashMap<>();
        req.put("loytype", loytype);
        req.put("startDate", startDate);
        req.put("endDate", endDate);

        String ebridgeRoot = entityEBridge.getRootDir();

        if(UtilString.isEmpty(ebridgeRoot)){
            return buildResult(0,"collect ebridge log failed : ebridgeRoot is empty",null);
        }

        logger.debug("collect ebridge log ebridge {} ",ebridgeRoot);
        if(ip.isEmpty()){
            ip = UtilNet.getHostIp();
        }

        String fileSize = SystemLogServer.getInstance().createLog(req, ebridgeRoot, ip.trim());
        logger.debug("collect ebridge log {} ",fileSize);
        // The bundle name is the trimmed ip followed directly by downLog.zip, with no separator.
        // collectLoad later takes this name.
        String path = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ebridge/downloadlog/" + ip.trim() + "downLog.zip";
        if (!new File(path).exists()) {
            return buildResult(0,"collect ebridge log failed : downLog is not exists",null);
        }
        Map<String,Object> result = new HashMap<>();
        result.put("fileName",ip.trim() + "downLog.zip");
        result.put("fileSize",fileSize);

        return buildResult(1,"collect log success",result);

    }

    /**
     * Reset to a new, empty EntityMem on every failed sample, so mem returns empty values after a
     * failure. A successful sample mutates the current object in place.
     */
    private volatile EntityMem entityMem = new EntityMem();

    @SuppressWarnings("WeakerAccess")
    public void jstat(EntityEBridge entityEBridge) {
        List<String[]> pids = entityEBridge.getPids();
        if (pids == null || pids.isEmpty()) {
            logger.info("jstat failed : pid == 0");
            entityMem = new EntityMem();
            return;
        }
        int pid = 0;
        for (String[] pidArr : pids) {
            if ("tomcat".equals(pidArr[1])) {
                pid = UtilString.toInt(pidArr[0]);
                break;
            }
        }
        if (pid == 0) {
            logger.info("jstat failed : pid == 0");
            entityMem = new EntityMem();
            return;
        }
        long currentTime = System.currentTimeMillis();
        String jstatFileDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ebridge/mem";

        UtilFile.createDirs(jstatFileDir);
        String jstat = helperRobot.getRobotJDKPath() + "/bin/jstat";
        List<String> cmds = new ArrayList<>();
        cmds.add(jstat);
        cmds.add("-gcutil");
        cmds.add(pid + "");
        String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 3000L, "jstat -gcutil " + pid);
        if (UtilString.isEmpty(result)) {
            logger.info("jstat failed : UtilShell result == null");
            entityMem = new EntityMem();
            return;
        }
        // The shell output is split on the "#monitor#" marker passed above, and the last piece
        // holds the value row.
        String lines[] = result.split("#monitor#");
        if (lines == null || lines.length == 0) {
            logger.info("jstat failed : UtilShell result lines length != 2");
            entityMem = new EntityMem();
            return;
        }
        String lineContent = lines[lines.length - 1];
        String[] tmps = lineContent.trim().split("\\s+");
        // jstat -gcutil prints eleven columns: S0 S1 E O M CCS YGC YGCT FGC FGCT GCT. Any other
        // count leaves the figures empty.
        if(tmps.length != 11){
            entityMem = new EntityMem();
            return;
        }
        // Time is stored in seconds since the epoch.
        entityMem.setCurrentTime(System.currentTimeMillis() / 1000);
        entityMem.setS0(UtilString.toDouble(tmps[0]));
        entityMem.setS1(UtilString.toDouble(tmps[1]));
        entityMem.setE(UtilString.toDouble(tmps[2]));
        entityMem.setO(UtilString.toDouble(tmps[3]));

        // Indexes 4 and 5, the M and CCS columns, are kept only in the log line written below.
        entityMem.setYGC(UtilString.toInt(tmps[6]));
        entityMem.setYGCT(UtilString.toDouble(tmps[7]));
        entityMem.setFGC(UtilString.toInt(tmps[8]));
        entityMem.setFGCT(UtilString.toDouble(tmps[9]));
        entityMem.setGCT(UtilString.toDouble(tmps[10]));

        // One file per day, opened in append mode. Each record is a timestamp, a tab and the raw
        // value row, ended by a carriage return only.
        String jstatFile = jstatFileDir + "/memory" + UtilDate.formateDate(currentTime, "yyyy-MM-dd") + ".log";
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(jstatFile),true)));
            bw.write(UtilDate.formateDate(currentTime, "yyyy-MM-dd HH:mm:ss") + "\t" + lineContent + "\r");
        } catch (Exception e) {
            logger.error("write jstat result error :",e);
        } finally{
            if(bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }

        }
    }

    /**
     * Private, so getInstance's holder is the only source of the instance.
     */
    private ActionLog(){}

    private HelperRobot helperRobot = HelperRobot.getInstance();

    public static ActionLog getInstance() {
        return ActionLogHolder.instance;
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM makes that
     * creation happen once even under concurrent calls.
     */
    private static class ActionLogHolder {
        private static ActionLog instance = new ActionLog();
    }

    private static Logger logger = LogManager.getLogger(ActionLog.class.getName());

    /**
     * fileName is checked to stay inside the download directory and to exist. The map is built by
     * hand, with isDownload "true" and the full path for the caller to stream, not through
     * buildResult.
     */
    public Map<String,Object> collectLoad(String fileName){
        String downloadDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ebridge/downloadlog/";
        String path = downloadDir + fileName;
        if (!isWithin(new File(downloadDir), new File(path)) || !new File(path).exists()) {
            return buildResult(0,"download ebridge log failed : downLog is not exists",null);
        }

        Map<String,Object> result = new HashMap<>();
        result.put("isDownload","true");
        result.put("status",1);
        result.put("msg","dumpload success");
        result.put("path",path);
        return result;
    }

    /**
     * Returns whatever entityMem the latest jstat run left, empty if it failed.
     */
    public Map<String,Object> mem() {
        return buildResult(1,"info mem succes",entityMem);
    }

}
