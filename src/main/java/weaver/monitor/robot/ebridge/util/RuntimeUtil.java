/*
 * Runs `jps -mv` to list Java processes with their arguments and JVM options, and returns the
 * combined output as one string. It also holds one static string, `scanJavaCmdInfo`, that callers
 * can set and read.
 */
package weaver.monitor.robot.ebridge.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.robot.core.watch.WatchProcessThread;

public class RuntimeUtil {
    /**
     * Shared by every caller through the static getter and setter; nothing in this class assigns
     * it.
     */
    private static String scanJavaCmdInfo;

    public static String getScanJavaCmdInfo() {
        return scanJavaCmdInfo;
    }

    public static void setScanJavaCmdInfo(String scanJavaCmdInfo) {
        RuntimeUtil.scanJavaCmdInfo = scanJavaCmdInfo;
    }

    public static String getJPSMV() {
        ProcessBuilder jpsBuilder = new ProcessBuilder();
        List<String> jpsCommand = new ArrayList<String>();

        // The executable is given as a relative Windows-style path under a JDK\bin folder, not
        // found through PATH.
        jpsCommand.add("JDK\\bin\\jps");
        jpsCommand.add("-mv");

        jpsBuilder.command(jpsCommand);
        jpsBuilder.environment().putAll(System.getenv());

        // Merges stderr into stdout so that the single reader below collects both streams and
        // neither pipe can fill up unread.
        jpsBuilder.redirectErrorStream(true);

        Process p = null;
        InputStream input = null;
        BufferedReader brJps = null;
        String result = "";
        // Any Throwable ends the read quietly, so the caller gets the lines read so far, or "" if
        // the process never started.
        try {
            p = jpsBuilder.start();
            input = p.getInputStream();

            // The process is handed to WatchProcessThread with a 10-second limit before its output
            // is read.
            WatchProcessThread.watch(p,10*1000,"获取javaJps信息");

            brJps = new BufferedReader(new InputStreamReader(input));
            String line = "";
            while ((line = brJps.readLine()) != null) {
                result += line + System.lineSeparator();
            }
        } catch (Throwable e) {
            // 出错时返回已读取的内容
        } finally {
            try{
                if (brJps != null) {
                    brJps.close();
                }
                if (input != null) {
                    input.close();
                }
            }catch (IOException e){

            }
            // Runs after the streams are closed, so the jps process is ended even if reading
            // stopped early.
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }
}
