/*
 * Finds the running Windows services whose names contain "mobile" and records their configuration
 * and process id in the static list `scInfos`. `saveWeaverSer` drives this: `net start` lists the
 * services, `sc qc` reads each one's start type, binary path, JDK and server home, and a helper
 * batch script supplies the PID. `killServer` looks services up in that list, so it finds nothing
 * until `saveWeaverSer` has run. `killPid` and `doService` wrap `taskkill` and `net <action>`;
 * they return true only when the command exits with code 0.
 */
package weaver.monitor.robot.ebridge.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.watch.WatchProcessThread;

public class WindowsOP {

    /**
     * Filled by `saveWeaverSer` and handed out as the same list object by `getScInfos`, so callers
     * see it cleared and refilled on the next scan.
     */
    private static List<SCInfo>  scInfos = new ArrayList<>();

    public static List<SCInfo> getScInfos() {
        return scInfos;
    }

    private static HelperRobot helperRobot = HelperRobot.getInstance();

    /**
     * Data for one service. `status` starts as RUNNING, and `httpdPid` keeps 99999 when no PID is
     * found.
     */
    public static class SCInfo {
        public static final String RUNNING = "RUNNING";
        public static final String STOPPED = "STOPPED";

        public  String serverName;
        public  String startType;
        public  String exePath;
        public String status=RUNNING;
        public  String jdkhome;
        public  String serverhome;
        public int httpdPid=99999;
        SCInfo(String serverName){
            this.serverName = serverName;
        }

        @Override
        public String toString() {
            return "SCInfo{" +
                    "serverName='" + serverName + '\'' +
                    ", startType='" + startType + '\'' +
                    ", exePath='" + exePath + '\'' +
                    ", status='" + status + '\'' +
                    ", jdkhome='" + jdkhome + '\'' +
                    ", serverhome='" + serverhome + '\'' +
                    ", httpdPid='" + httpdPid + '\'' +
                    '}';
        }
    }


    public static void saveWeaverSer() {
        List<String> outs = scQuery();
        System.out.println("WindowsOP:outs:" + outs);
        List<SCInfo> resinserName = new ArrayList<>();
        if (!outs.isEmpty()) {
            for (String s : outs) {
                String servername = s.trim();
                // The test is a case-insensitive substring match on the trimmed line. The header
                // and footer lines of `net start` are dropped unless they happen to contain
                // "mobile".
                if (servername.toLowerCase().contains("mobile")) {
                    resinserName.add(new SCInfo(servername));
                }
            }

        }
        System.out.println("WindowsOP:resinserName:" + resinserName);
        // The list is cleared only after `net start` has finished, and then refilled service by
        // service.
        scInfos.clear();
        for (  SCInfo scInfo: resinserName) {
            scQc(scInfo);
            List<String> list = getHttpdPid(scInfo);
            if(list==null||list.isEmpty()){
                //未取到pid时保留默认值
            }else{
                // Index 1 is the PID column of the script's "process PID service" line. A
                // non-numeric value throws NumberFormatException out of this method, leaving
                // `scInfos` only partly filled.
                if(!list.get(1).isEmpty()){
                    scInfo.httpdPid =Integer.parseInt(list.get(1));
                }
            }

            scInfos.add(scInfo);

        }
        System.out.println("WindowsOP:scInfos:" + scInfos);
    }


    /**
     * Returns every raw line of `net start`, decoded as GB2312, header lines included. An
     * IOException is printed, and the lines read so far are returned.
     */
    public static List<String> scQuery() {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        List outs = new ArrayList();
        try {
            process = runtime.exec("net start");
            InputStream inputStream = process.getInputStream();
            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
            String line = null;
            while ((line = br.readLine()) != null) {
                outs.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outs;
    }


    /**
     * Fills in the given SCInfo in place and returns it. START_TYPE takes its last token, so
     * "START_TYPE : 2 AUTO_START" gives "AUTO_START".
     */
    public static SCInfo scQc(SCInfo scInfo) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            process = runtime.exec(new String[]{"sc", "qc", scInfo.serverName});
            InputStream inputStream = process.getInputStream();
            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));

            String line = null;
            while ((line = br.readLine()) != null) {
                String tmpline = line.trim();
                if (tmpline.startsWith("START_TYPE")) {
                    scInfo.startType = tmpline.substring(tmpline.lastIndexOf(" ") + 1);
                } else if (tmpline.startsWith("BINARY_PATH_NAME")) {
                    // Skips the first ":" and the space after it. The rest is split on single
                    // spaces, so a path containing spaces is broken into several tokens.
                    tmpline = tmpline.substring(tmpline.indexOf(":") + 2);
                    List<String> tmplsit = Arrays.asList(tmpline.split(" "));
                    for(int i = 0; i< tmplsit.size(); i++){
                        // Each flag takes the next token with its quotes stripped. For
                        // `"D:\Resin\resin.exe" -java-home "D:\JDK"`, jdkhome becomes D:\JDK.
                        if("-java-home".equals(tmplsit.get(i))){
                            scInfo.jdkhome=tmplsit.get(i+1).replaceAll("\"","");
                        }
                        if("-resin-home".equals(tmplsit.get(i))){
                            scInfo.serverhome=tmplsit.get(i+1).replaceAll("\"","");
                        }
                    }
                    scInfo.exePath=tmplsit.get(0).replaceAll("\"","");
                    if(scInfo.serverhome==null||"".equals(scInfo.serverhome)){
                        // Without -resin-home, the server home becomes the folder of the
                        // executable, so D:\Resin\resin.exe gives D:\Resin.
                        scInfo.serverhome=scInfo.exePath.substring(0,scInfo.exePath.lastIndexOf("\\"));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scInfo;
    }

    /**
     * Runs shell/getHttpdPid.bat under the robot root with the service name. It returns the split
     * tokens of the first output line whose process name appears inside `exePath`, or null if no
     * line matches or anything is thrown.
     */
    private static List<String> getHttpdPid(SCInfo scInfo) {
        try {
            ProcessBuilder serviceNameBuilder = new ProcessBuilder();
            List<String> result = new ArrayList<>();
            List<String> command = new ArrayList<String>();
            command.add(helperRobot.getRobotRootPath() + "/shell/getHttpdPid.bat");
            command.add(scInfo.serverName);
            serviceNameBuilder.command(command);
            serviceNameBuilder.environment().putAll(System.getenv());
            serviceNameBuilder.redirectErrorStream(true);
            Process p = null;
            InputStream input = null;
            try {
                p = serviceNameBuilder.start();
                input = p.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(input, "gb2312"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // 每行格式: 进程名 PID 服务名
                    result = Arrays.asList(line.split("\\s+"));

                    // A line with leading whitespace splits into an empty first token, which this
                    // check skips.
                    if (StringUtils.isNotEmpty(result.get(0))) {
                        //大概有这么一种可能，进程名[是]服务名的子集；
                        if (scInfo.exePath.contains(result.get(0))) {
                            return result;
                        }
                    }
                }
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {

                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return  null;
    }

    /**
     * Looks the PID up afresh through the script instead of using the stored `httpdPid`. If
     * several entries share the name, the last one wins. Returns false for an empty name, a name
     * not in `scInfos`, or no matching script line.
     */
    public static boolean killServer(String servername) {
        if(StringUtils.isEmpty(servername)){
            System.out.println("WINDOWSOP-killServer-ERR001"  );
            return  false;
        }
        List<String> list = new ArrayList<>();
        for(SCInfo scInfo:scInfos){
            if(scInfo.serverName.equals(servername)){
                list =getHttpdPid(scInfo);
            }
        }
        if(list!=null&&!list.isEmpty()){
           return killPid(list.get(1));
        }

      return  false;
    }

    /**
     * Force-kills the PID with `taskkill /F` and prints its output. The output is read fully
     * before `waitFor`, so the pipe cannot fill and stall the command.
     */
    public static boolean killPid(String pid) {
        try {
            ProcessBuilder serviceNameBuilder = new ProcessBuilder();
            List<String> command = new ArrayList<String>();
            command.add("taskkill");
            command.add("/F");
            command.add("/pid");
            command.add(pid);
            serviceNameBuilder.command(command);
            serviceNameBuilder.environment().putAll(System.getenv());
            serviceNameBuilder.redirectErrorStream(true);
            Process p = null;
            InputStream input = null;
            try {
                p = serviceNameBuilder.start();
                input = p.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(input, "gb2312"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                }
                return p.waitFor() == 0;
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {

                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return  false;
    }
    /**
     * Passes `action` as the `net` subcommand, for example "start" or "stop". Does nothing on
     * non-Windows systems or with a blank name. The process gets a 10-minute watch, and its output
     * is read in the platform charset instead of GB2312. Any Throwable is printed and gives false.
     */
    public static boolean doService(String serviceName, String action) {
        if (StringUtils.isBlank(serviceName) || !SystemUtils.IS_OS_WINDOWS) {
            return false;
        }

        try {
            System.out.println("doService, serviceName: {" + serviceName + "}, action: {" + action + "}");

            ProcessBuilder serviceNameBuilder = new ProcessBuilder();

            List<String> command = new ArrayList<String>();
            command.add("net");
            command.add(action);
            command.add(serviceName);

            serviceNameBuilder.command(command);
            serviceNameBuilder.environment().putAll(System.getenv());
            serviceNameBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            try {
                p = serviceNameBuilder.start();

                WatchProcessThread.watch(p,10*60*1000,action+" windows服务-"+serviceName);

                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                }
                return p.waitFor() == 0;
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    if (p != null) {
                        p.destroy();
                    }
                } catch (Exception e) {

                }
            }
        } catch (Throwable t) {
            System.out.println("doService error, serviceName: {" + serviceName + "}, action: {" + action + "}" + ", msg: {" + t.getMessage() + "}");
        }

        return false;
    }


}
