/*
 * Runs the JDK's jps tool with -mv to list local Java processes with their arguments and JVM
 * flags, and returns the merged output as text. It also holds a static string, scanJavaCmdInfo,
 * that callers set and read through the accessors. getJPSMV does not use it.
 */
package weaver.monitor.robot.em6.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.core.watch.WatchProcessThread;

public class RuntimeUtil {
    private static String scanJavaCmdInfo;

    public static String getScanJavaCmdInfo() {
        return scanJavaCmdInfo;
    }

    public static void setScanJavaCmdInfo(String scanJavaCmdInfo) {
        RuntimeUtil.scanJavaCmdInfo = scanJavaCmdInfo;
    }

    public static String getJPSMV() {
        ProcessBuilder jpsBuilder = new ProcessBuilder();
        List<String> jpsCommand = new ArrayList<>();
        jpsCommand.add("JDK"+ "\\bin\\" + "jps");
        jpsCommand.add("-mv");
        jpsBuilder.command(jpsCommand);

        Map<String,String> envMap = jpsBuilder.environment();
        envMap.putAll(System.getenv());

        // Standard error goes into the same stream, so error text appears in the result and one
        // reader is enough.
        jpsBuilder.redirectErrorStream(true);
        Process p = null;
        InputStream input = null;
        BufferedReader brJps = null;
        String result = "";
        try {
            p = jpsBuilder.start();
            input = p.getInputStream();

            // Hands the process and a 10000 ms limit to WatchProcessThread before any output is
            // read.
            WatchProcessThread.watch(p, 10000, "获取javaJps信息");
            String line = "";
            brJps = new BufferedReader(new InputStreamReader(input));
            // Each line gets the platform line separator appended. On any failure, the text read
            // so far, which may be empty, is returned.
            while((line=brJps.readLine())!=null){
                result += line + System.lineSeparator();
            }
        } catch (Throwable e) {
        } finally{
            try {
                if(brJps!=null){
                    brJps.close();
                }
                if(input!=null){
                    input.close();
                }
            } catch (IOException ignore) {
            }

            try {
                if(p!=null){
                    // The process is destroyed after its streams are closed, so no jps process is
                    // left running.
                    p.destroy();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }
}
