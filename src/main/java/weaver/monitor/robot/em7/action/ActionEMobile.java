/*
 * Starts, stops and inspects a multi-process server installation whose processes are told apart by
 * "appsvr", "dbsvr", "cachesvr" and "msgsvr" in their command lines. setEMPinfo rebuilds the
 * shared state: it scans running command lines (ps script on Linux; RuntimeUtil, then WMIC, then
 * OSHI on Windows) for pids and the root directory, reads the HTTP port from Tomcat's server.xml,
 * probes that port, and saves port, root and pids to robot-em7.properties. Most public actions
 * call setEMPinfo first, then run scripts or kill commands, or hand the refreshed entity to
 * ActionConf, ActionMem or ActionLog. One lazily built instance serves every call, and all of them
 * share the static EntityEMP.
 */
package weaver.monitor.robot.em7.action;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

import oshi.software.os.OSProcess;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.OshiProcessUtils;
import weaver.monitor.robot.em6.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilHttpClient;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.XmlUtils;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.em7.action.conf.ActionConf;
import weaver.monitor.robot.em7.action.log.ActionLog;
import weaver.monitor.robot.em7.action.mem.ActionMem;
import weaver.monitor.robot.em7.entity.EntityEMP;
import weaver.monitor.robot.em7.entity.EntityStatus;

/**
 * Singleton whose constructor is private, so the only instance comes from getInstance; state lives
 * mostly in static fields shared by every caller.
 */
public class ActionEMobile {

    /**
     * Stays true until parseServerXml finds a matching connector port. While true, every discovery
     * pass reparses server.xml whatever its modification time; after that, a pass reparses only
     * when the file time differs from the recorded one.
     */
    private static boolean frist = true;

    public static void main(String[] args) {
    }

    /**
     * Shared description of the monitored installation (root dir, port, pids, https flag,
     * server.xml time, HTTP code). The constructor seeds it from the properties file, setEMPinfo
     * refreshes it, and other action classes receive this same object.
     */
    private static EntityEMP entityEMP = new EntityEMP();

    /**
     * Any OS other than Linux takes the Windows path.
     */
    public Map<String, Object> start() {
        if (SystemUtils.IS_OS_LINUX) {
            return linuxStart();
        } else {
            return windowsStart();
        }
    }

    /**
     * Runs <root>/startByMonitor.bat, regenerated from start.bat when that file is newer, and logs
     * the merged output until the script exits. It returns status 1 after the exit whatever the
     * exit code is; only a blank root or an exception gives status 0.
     */
    private Map<String, Object> windowsStart() {
        EntityStatus entityStatus = new EntityStatus();

        // The "service name" is only the root directory, used in log lines and in the watcher
        // label.
        String serviceName = entityEMP.getRootDir();
        if (StringUtils.isBlank(serviceName)) {
            entityStatus.setStatus(0); //0 未知 1 启动 2 停止
            return buildResult(0, "start em7 false", entityStatus);
        }
        String ac = "start";

        String action = ac+"ByMonitor.bat";
        String em7Path =  entityEMP.getRootDir();

        // Cuts the root after its last "emp", e.g. "C:\emp\appsvr\tomcat" becomes "C:\emp", so the
        // scripts are looked up at the installation top.
        if(em7Path.contains("emp")){
        	em7Path = em7Path.substring(0, em7Path.lastIndexOf("emp") + 3);
        }
        
        File oldstartFile = new File(em7Path + File.separator + ac + ".bat");
        File actionFile = new File(em7Path + File.separator + action);
        // File.lastModified gives 0 for a missing file, so an existing start.bat causes the
        // derived script to be created on first use, and an edited start.bat causes it to be
        // rebuilt. When start.bat is missing the test is false and nothing is generated.
        if(oldstartFile.lastModified() >  actionFile.lastModified()){
        	createStartScript( em7Path, ac);
        }
        
        
        try {
            logger.info("doService, serviceName: {}, action: {}" + em7Path, serviceName, action);
            ProcessBuilder serviceNameBuilder = new ProcessBuilder();
            
            // The working directory is System32, not the installation, so the derived script
            // depends on the absolute CURRENT_DIR that createStartScript writes into it.
            serviceNameBuilder.directory(new File("C:\\Windows\\system32"));
            List<String> command = new ArrayList<String>();
            command.add(em7Path + File.separator+ action);
            serviceNameBuilder.command(command);
            serviceNameBuilder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;

            try {
                p = serviceNameBuilder.start();

                String line;
                // Registers the process with WatchProcessThread under a 10-minute limit (10 × 60 ×
                // 1000 = 600,000 ms) and a label naming the script and root.
                WatchProcessThread.watch(p, 10 * 60 * 1000L, action + " windows服务-" + serviceName);

                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                boolean flag = false;
                // Reads the merged output to its end; readLine returns null only after the script
                // closes its output, so this loop lasts as long as the script does.
                while ((line = br.readLine()) != null) {
                	logger.info("============startem7============" + line);
                }

                p.waitFor();

                entityStatus.setStatus(1); //0 未知 1 启动 2 停止
                return buildResult(1, "start em7 success", entityStatus);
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
            // Any Throwable, including a script that cannot be started, ends up in the status-0
            // result below.
            logger.error("doService error, serviceName: {}, action: {}, msg: {}", serviceName, action, t.getMessage());
        }

        entityStatus.setMsg("start em7 false");
        entityStatus.setStatus(0); //0 未知 1 启动 2 停止
        return buildResult(0, "start em7 false", entityStatus);
    }
    
    /**
     * Copies <action>.bat to <action>ByMonitor.bat one line at a time and changes only a few
     * lines. Lines are matched after trimming and collapsing whitespace, e.g. "  cd   /d  %~dp0 "
     * matches "cd /d %~dp0" and is dropped. Every other line is written unchanged. Exceptions are
     * printed and swallowed.
     */
    private void  createStartScript( String em7Path,String action) {
		BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(em7Path + File.separator + action+ ".bat"));
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(new File(em7Path + File.separator + action+"ByMonitor.bat"))));
				
				String line;
				while ((line = in.readLine()) != null) {
					String linetemp = line.trim().replaceAll("\\s+"," ");
					// Drops the line that switches to the script's own folder and the line that
					// pauses for a key.
					if ("cd /d %~dp0".equals(linetemp)||"pause".equals(linetemp)) {
						continue;
					}
					// Pins CURRENT_DIR to the absolute installation path, e.g. set
					// "CURRENT_DIR=C:\emp", so the copy works from the System32 working directory.
					if (linetemp.startsWith("set \"CURRENT_DIR=")) {
						out.println("set \"CURRENT_DIR="+em7Path+"\"");
						continue;
					}
					out.println(line);
				}
				
				out.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
    }

    /**
     * Runs <root>/start.sh with the root as working directory and reports status 1 once the script
     * exits, whatever its exit code. A blank root or an exception gives status 0.
     */
    private Map<String, Object> linuxStart() {
        EntityStatus entityStatus = new EntityStatus();
        String resinHome = entityEMP.getRootDir();
        String empdir =  (String) UtilProperties.getInstance().get("empdir");
        if (StringUtils.isBlank(resinHome)) {
            return buildResult(0, "start em7 failed rootDir is empty", entityStatus);
        }
        // Without empdir, a root containing "emp" is trimmed to end at its last "emp", e.g.
        // "/opt/emp/appsvr/tomcat" becomes "/opt/emp". Otherwise the stored root is used as is.
        if(StringUtils.isBlank(empdir)&&!(resinHome.endsWith("emp"))&&resinHome.contains("emp")){
        	resinHome = resinHome.substring(0, resinHome.lastIndexOf("emp") + 3);
        }
        //加上路径否则bat会执行命令行的当前路径
        try {
            ProcessBuilder builder = new ProcessBuilder();
            // The script runs in the installation directory, so its relative paths resolve there.
            builder.directory(new File(resinHome));
            List<String> startCommand = new ArrayList<String>();
            if (SystemUtils.IS_OS_LINUX) {
                startCommand.add(resinHome + File.separator + "start.sh");
            }
            builder = builder.command(startCommand);
            builder.redirectErrorStream(true);

            Process p = null;
            InputStream input = null;
            try {
                p = builder.start();

                // Same 10-minute (600,000 ms) watcher registration as on Windows, with a Linux
                // label.
                WatchProcessThread.watch(p, 10 * 60 * 1000L, "start emobile-linux");

                input = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                String line = null;
                logger.info("start emobile:"+resinHome + File.separator + "start.sh");
                while ((line = br.readLine()) != null) {
                    logger.info("start emobile:"+line);
                }

                // Called after the output ends, so it returns almost at once and only collects the
                // exit.
                p.waitFor();

                logger.info("start em7 success");
                entityStatus.setMsg("start em7 success");
                entityStatus.setStatus(1); //0 未知 1 启动 2 停止
                return buildResult(1, "start em7 success", entityStatus);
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
            logger.error("startMobile error, msg: {}", t.getMessage());
        }

        entityStatus.setMsg("start em7 failed start_emp.sh not found");
        entityStatus.setStatus(0); //0 未知 1 启动 2 停止
        return buildResult(0, "start em7 failed start_emp.sh not found", entityStatus);
    }
    
    
    /**
     * Refreshes the pid list, then runs "taskkill /pid <pid> -f" for each entry through exeCmd.
     * exeCmd waits at most 3 s per pid. The result is status 1 whatever each call returned, and an
     * empty pid list simply kills nothing.
     */
    private Map<String, Object> windowsStop() {
        EntityStatus entityStatus = new EntityStatus();
        this.setEMPinfo();

        for (String[] pid : entityEMP.getPids()) {
            exeCmd(new String[]{"taskkill", "/pid", pid[0], "-f"}, "C:\\Windows\\System32");
        }


        entityStatus.setMsg("stop em7 true");
        entityStatus.setStatus(1); //0 未知 1 启动 2 停止
        logger.info("stop em7 true");

        return buildResult(1, "stop em7 true", entityStatus);
    }
    
    /**
     * Starts the command in the given directory and waits up to 3,000 ms for it. It returns true
     * whenever starting and waiting raised no exception, even if the command is still running
     * after the wait. The finally block then destroys the process, so a command slower than 3 s is
     * cut off. The GBK reader is opened but its output is never read.
     */
    private boolean exeCmd(String[] cmds, String dir) {
    	ProcessBuilder builder = new ProcessBuilder();
    	Process p = null;
    	InputStream input = null;
    	BufferedReader br = null;
    	try {
    		builder = new ProcessBuilder(cmds);
    		builder.directory(new File(dir));
    		builder.redirectErrorStream(true);
    		p = builder.start();
    		br = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
			p.waitFor(3000, TimeUnit.MILLISECONDS);
			
			logger.info("执行{}完成",Arrays.stream(cmds).collect(Collectors.toList()));
    		return true;
		} catch (Exception e) {
			logger.error("exeCmd error:", e);
			return false;
		}finally {
    		try {
    			if(br != null) {
    				br.close();
    			}
    			if(input != null) {
    				input.close();
    			}
    			if(p != null) {
    				p.destroy();
    			}
    		}catch (Exception e) {
    			
			}
    	}
	}


    /**
     * Picks one of two layouts. If the root contains the configured empdir, the result is
     * <root>/bin/shutdown.sh or .bat. Otherwise it is stop.sh or .bat two levels above the root,
     * e.g. "/opt/emp/appsvr/tomcat" gives "/opt/emp/stop.sh".
     */
    private String getStopScriptPath(boolean isLinux) {
        String empdir =  (String) UtilProperties.getInstance().get("empdir");
        String emphome = entityEMP.getRootDir();
      	File f = new File(emphome);
        if(empdir != null && emphome.contains(empdir) ){
        	if (isLinux == true){
    			return emphome + File.separator + "bin" + File.separator + "shutdown.sh";
    		} else {
    			return emphome + File.separator + "bin" + File.separator + "shutdown.bat";
    		}
        }else{
        	if (isLinux == true){
    			return new File(f.getParent()).getParent() + File.separator + "stop.sh";
    		} else {
    			return new File(f.getParent()).getParent() + File.separator + "stop.bat";
    		}
        }
        
    }
    
    /**
     * Same layout choice as getStopScriptPath, but in the empdir layout Windows takes startup.bat
     * two levels above the root instead of from bin. The other layout gives start.sh or .bat two
     * levels up, e.g. "/opt/emp/appsvr/tomcat" gives "/opt/emp/start.bat".
     */
    private String getStartScriptPath(boolean isLinux) {
        String empdir =  (String) UtilProperties.getInstance().get("empdir");
        String emphome = entityEMP.getRootDir();
      	File f = new File(emphome);
        if(empdir != null &&emphome.contains(empdir) ){
        	if (isLinux == true){
    			return emphome + File.separator + "bin" + File.separator + "startup.sh";
    		} else {
    			return new File(f.getParent()).getParent() + File.separator + "startup.bat";
    		}
        }else{
        	if (isLinux == true){
    			return new File(f.getParent()).getParent() + File.separator + "start.sh";
    		} else {
    			return new File(f.getParent()).getParent() + File.separator + "start.bat";
    		}
        }
        
    }

    /**
     * Refreshes pids, then sends all of them in a single "kill -9 <pid> <pid> …" command. After
     * that it runs "sh <root>/stop.sh" from the root so the installation's own stop steps also
     * run. Each shell call gets a 60,000 ms limit, and the shell outputs are only logged.
     */
    private Map<String, Object> linuxStop() {
        EntityStatus entityStatus = new EntityStatus();
        this.setEMPinfo();

        List<String[]> pids = entityEMP.getPids();
        // With no pids found, neither the kill nor stop.sh runs.
        if (pids == null || pids.isEmpty()) {
            entityStatus.setMsg("stop em7 success");
            entityStatus.setStatus(1); //0 未知 1 启动 2 停止
            return buildResult(1, "stop em7 failed: get pids is empty", entityStatus);
        }

        List<String> cmds = new ArrayList<>();
        cmds.add("kill");
        cmds.add("-9");
        for (String[] pid : pids) {
            cmds.add(pid[0]);
        }
        String rs = UtilShell.getInstance().doLinuxShell(cmds, null, "", 60 * 1000, null);
        logger.info("stop em7 cmds:{},rs:{}", cmds, rs);
        
        List<String> cmds1 = new ArrayList<>();
        cmds1.add("sh");
        cmds1.add(new File(entityEMP.getRootDir(), "stop.sh").getAbsolutePath());
        String rs1 = UtilShell.getInstance().doLinuxShell(cmds1, new File(entityEMP.getRootDir()), "", 60 * 1000, null);
        logger.info("stop em7 cmds1:{},rs1:{}", cmds1, rs1);

        logger.info("stop em7 success");

        entityStatus.setMsg("stop em7 success");
        entityStatus.setStatus(1); //0 未知 1 启动 2 停止

        return buildResult(1, "stop em7 success", entityStatus);
    }

    /**
     * Returns the shared entity object itself as data, so callers see later refreshes through the
     * same object.
     */
    public Map<String, Object> info() {
        this.setEMPinfo();
        return buildResult(1, "get emp info success", entityEMP);
    }

    /**
     * Rebuilds the entity from what is running now, then probes the port and persists the result.
     * On Linux the process list comes from a ps script. On Windows it comes from RuntimeUtil
     * first, then WMIC, then OSHI when too few pids turn up. Every Throwable is printed and
     * swallowed, so callers always get the entity in whatever state the pass reached.
     */
    public void setEMPinfo() {
        try {
            String empdir =  (String) UtilProperties.getInstance().get("empdir");
            if (SystemUtils.IS_OS_LINUX) {
                logger.debug("setEMPinfo=========001");
                // Without this script the pass returns early, leaving the entity and the
                // properties file unchanged.
                String shellPath = helperRobot.getRobotRootPath() + "/shell/ps_ef_grep_emp.sh";
                if (!new File(shellPath).exists()) {
                    logger.error("setEMPinfo error : shellPath not exists : {} ", shellPath);
                    return;
                }
                List<String> cmds = new ArrayList<>();
                cmds.add("sh");
                cmds.add(shellPath);
                // "#monitor#" is passed to the shell helper, and the same marker is used below to
                // split the result into one entry per process line.
                String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 3000, "get emp info");
                if (UtilString.isEmpty(result)) {
                    logger.error("setEMPinfo error : result is empty");
                    return;
                }

                List<String[]> pids = new ArrayList<>();
                String[] lines = result.split("#monitor#");
                for (String line : lines) {
                    if (UtilString.isEmpty(line) || !line.contains("emp")) {
                        continue;
                    }
                    // Field 1 after whitespace splitting is taken as the pid, matching ps -ef
                    // order (UID, PID, …).
                    String[] strs = line.split("\\s+");

                    if ((line.contains("dbsvr") || line.contains("cachesvr") || line.contains("appsvr") || line.contains("msgsvr"))) {

                        // Type checks run in order cachesvr, appsvr, msgsvr, falling back to
                        // dbsvr. A line mentioning both cachesvr and appsvr is therefore tagged
                        // cachesvr, and its root is still read below because the root check only
                        // looks for "appsvr".
                        String type = "dbsvr";

                        if (line.contains("cachesvr")) {
                            type = "cachesvr";
                        } else if (line.contains("appsvr")) {
                            type = "appsvr";
                        } else if (line.contains("msgsvr")) {
                            type = "msgsvr";
                        }

                        if (strs != null && strs.length > 2) {
                            pids.add(new String[]{strs[1].trim(), type});
                        }
                        // Takes the root from the catalina.base value up to "/appsvr", e.g.
                        // "-Dcatalina.base=/opt/emp/appsvr/tomcat" gives "/opt/emp". A line
                        // without that option throws on index [1] and is skipped by the catch.
                        if(line.contains("appsvr") && strs != null && strs.length > 7){
                        	String rootDir = null;
                        	try {
                        		rootDir = line.split("-Dcatalina.base=")[1].split("/appsvr")[0]; 
                            } catch (Exception e) {
                            	e.printStackTrace();
	                    		continue;
							}
	                    	entityEMP.setRootDir(rootDir);
                        }

                    } else if((empdir != null && line.contains(empdir)) && !line.contains("openfire") && !line.contains("resin") && !line.contains("grep")){

                        String resinHome = parseEM7ExeHome(line);
                        if(resinHome.equals("")  && resinHome.contains(" ") ) continue;
                        logger.debug("em7rootPath 1:{}", resinHome);
                        entityEMP.setRootDir(resinHome);
                        File serverXML = new File(resinHome + File.separator + "conf" + File.separator + "server.xml");
                        long recordTime = entityEMP.getFileTime();
                        long fileTime = serverXML.lastModified();
                        if(frist){
	    					parseServerXml(serverXML);
	    				}else if (fileTime != recordTime) {
	    					parseServerXml(serverXML);
	    				}
                        entityEMP.setFileTime(fileTime);

                        pids.add(new String[]{strs[1].trim(), "appsvr"});

                    }
                }
                // Replaces the whole list, even with an empty one, so pids of processes that have
                // stopped do not carry over between passes.
                entityEMP.setPids(pids);

                String rootDir = entityEMP.getRootDir();
                logger.debug("em7rootPath 2:{}", rootDir);
                if (UtilString.isEmpty(rootDir)) {
                    logger.warn("get emp root dir error");
                    return;
                }

                // Default layout keeps server.xml under appsvr/tomcat; the empdir layout keeps it
                // under the root itself.
                String serverXmlPath = rootDir + File.separator + "appsvr" + File.separator + "tomcat" + File.separator + "conf" + File.separator + "server.xml";
                if(empdir != null && rootDir.contains(empdir) ){
                	serverXmlPath = rootDir + File.separator  + "conf" + File.separator + "server.xml";
                }
                File serverXML = new File(serverXmlPath);
                if (!serverXML.exists()) {
                    logger.warn("get emp server xml error , serverXML is not exists :  {}", serverXmlPath);
                    return;
                }

                long recordTime = entityEMP.getFileTime();
                long fileTime = serverXML.lastModified();
                // If the loop above has just parsed this same file and recorded its time, this
                // check does nothing unless no port has been found yet.
                if(frist){
					parseServerXml(serverXML);
				}else if (fileTime != recordTime) {
					parseServerXml(serverXML);
				}
                entityEMP.setFileTime(fileTime);

                //获取端口状态 
                String port = entityEMP.getPort();
                String code = null;
            	//获取本地ip配置
            	String em7IpChoose = (String) UtilProperties.getInstance().get("em7IpChoose");
            	String host = "://"+IPUtil.getInnerIp() + ":";
            	
                String curl = (EntityEMP.ishttps ? "https" : "http") + (em7IpChoose == null ? "://127.0.0.1:" : host )  + port;
                code = UtilHttpClient.getStautsForGet(curl, "") + "";
                entityEMP.setHttpCode(code);
            } else {
                // Windows path: reads the Java command lines gathered by RuntimeUtil, one process
                // per line, and classifies them below.
                RuntimeUtil.setScanJavaCmdInfo(RuntimeUtil.getJPSMV());
                RuntimeUtil.getScanJavaCmdInfo();
                String getAllJavaCmd = RuntimeUtil.getScanJavaCmdInfo();
                logger.info("scanApp===>" + getAllJavaCmd);

                List<String[]> pids = new ArrayList<>();
                // Marker for an installation in its own folder, e.g. empdir "emp2" gives "\emp2\"
                // on Windows. The matching below compares it with lowercased command lines.
                String eplatformflag = File.separator + UtilProperties.getInstance().get("empdir") + File.separator;//适配多em服务
                for (String cmdStr : getAllJavaCmd.split(System.lineSeparator())) {
                  String cmdStrTmp = cmdStr.toLowerCase();
                  // Each line is taken to start with the pid followed by a space; a line without one (an
                  // empty output) is taken whole.
                  String pid = cmdStr.indexOf(" ") == -1 ? cmdStr : cmdStr.substring(0, cmdStr.indexOf(" "));
                  // Checks run on the lowercased line, so matching ignores case. Each branch needs
                  // "tomcat" and skips "ebridge". appsvr is checked first, then dbsvr, cachesvr
                  // and msgsvr, then the empdir marker, and only the first matching branch records
                  // the pid.
                  if (cmdStrTmp.contains("appsvr") && cmdStrTmp.contains("tomcat") && !cmdStrTmp.contains("ebridge")){//使用cmdStrTmp判断是否为em一类
                      String resinHome = parseEM7ExeHome(cmdStr);
                      if(resinHome.equals("")  && resinHome.contains(" ") ) continue;
                      //tomcat目录时取其上两级目录作为根目录
                      String tomcatPath = resinHome;
                      File empFile = new File(resinHome);
                      // A catalina.base ending in "tomcat" is moved two levels up, e.g.
                      // "D:\emp\appsvr\tomcat" gives "D:\emp". server.xml is still read from the
                      // tomcat folder.
                      if("tomcat".equals(empFile.getName())){
                    	  resinHome = empFile.getParentFile().getParent();
                      }

                      entityEMP.setRootDir(resinHome);
                      logger.info("entityEMP==>" + entityEMP);
                      File serverXML = new File(tomcatPath + File.separator + "conf" + File.separator + "server.xml");
                      long recordTime = entityEMP.getFileTime();
                      long fileTime = serverXML.lastModified();
                      if(frist){//只需要解析一次
                      	parseServerXml(serverXML);
                      }else if (fileTime != recordTime) {
                      	parseServerXml(serverXML);
                      }
                      entityEMP.setFileTime(fileTime);
                      pids.add(new String[]{pid, "appsvr"});
                  } else if(cmdStrTmp.contains("dbsvr") && cmdStrTmp.contains("tomcat") && !cmdStrTmp.contains("ebridge") ){
                      pids.add(new String[]{pid, "dbsvr"});
                  } else if(cmdStrTmp.contains("cachesvr")  && cmdStrTmp.contains("tomcat") && !cmdStrTmp.contains("ebridge")){
                      pids.add(new String[]{pid, "cachesvr"});
                  }else if(cmdStrTmp.contains("msgsvr") && cmdStrTmp.contains("tomcat") && !cmdStrTmp.contains("ebridge")){
                      pids.add(new String[]{pid, "msgsvr"});
                  }else if(UtilProperties.getInstance().get("empdir") != null &&  cmdStrTmp.contains(eplatformflag) && cmdStrTmp.contains("tomcat") && !cmdStrTmp.contains("ebridge")){//适配多em服务
                      logger.info("empdir--->,{}", UtilProperties.getInstance().get("empdir"));
                      String resinHome = parseEM7ExeHome(cmdStr);
                      if(resinHome.equals("")  && resinHome.contains(" ") ) continue;

                      File empFile = new File(resinHome);
                      if("tomcat".equals(empFile.getName())){
                      	  resinHome = empFile.getParentFile().getParent();
                      }
                      entityEMP.setRootDir(resinHome);
                      File serverXML = new File(resinHome + File.separator + "conf" + File.separator + "server.xml");
                      long recordTime = entityEMP.getFileTime();
                      long fileTime = serverXML.lastModified();
                      if(frist){
  	    					parseServerXml(serverXML);
  	    				}else if (fileTime != recordTime) {
  	    					parseServerXml(serverXML);
  	    				}
                      entityEMP.setFileTime(fileTime);
                      pids.add(new String[]{pid, "appsvr"});
                  }
                  // Stored after every line, so the entity holds the full list once the loop ends.
                  entityEMP.setPids(pids);
                     logger.info("em7---pids--{}",pids);
              }

                // Fewer than two pids makes the pass look again through WMIC output. The line
                // after each CommandLine= line is read as that process's ProcessId=<n> line. A
                // process whose command line mentions several types is added once for each type.
                if (pids.size() < 2) {
                    String wmicRs = getWMIC();
                    List<String> wmicALl = Arrays.asList(wmicRs.split(System.lineSeparator()));
                    List<String[]> wmicPids = new ArrayList<>();

                    for (int i = 0; i < wmicALl.size() ; i++) {
                        String wml = wmicALl.get(i).toLowerCase();
                        if (wml.startsWith("commandline=")) {
                            wml = wml.replace("commandline=", "");
                            logger.info("em7---wml--{}",wml);
                            String wmPid = null;
                            if (i + 1 < wmicALl.size()) {
                                // A following line without "=" throws here and ends the whole pass
                                // in the outer catch, so the port probe and the file write are
                                // skipped.
                                wmPid = wmicALl.get(i + 1).trim().split("=")[1];
                            }
                            logger.info("em7---wmPid--{}",wmPid);
                            if (wml.contains("appsvr")){
                                wmicPids.add(new String[]{wmPid, "appsvr"});
                            }
                            if (wml.contains("cachesvr")){
                                wmicPids.add(new String[]{wmPid, "cachesvr"});
                            }
                            if (wml.contains("msgsvr")){
                                wmicPids.add(new String[]{wmPid, "msgsvr"});
                            }
                            if (wml.contains("dbsvr")){
                                wmicPids.add(new String[]{wmPid, "dbsvr"});
                            }
                        }
                    }
                    // Last fallback: OSHI's full process list, matched on raw command lines, so
                    // this check is case-sensitive.
                    if (wmicPids.size() == 0) {
                        List<OSProcess> processes = OshiProcessUtils.getRealOperatingSystem().getProcesses();
                        for (OSProcess process : processes) {
                            if (process.getCommandLine().contains("appsvr")) {
                                wmicPids.add(new String[]{String.valueOf(process.getProcessID()), "appsvr"});
                            }
                            if (process.getCommandLine().contains("cachesvr")) {
                                wmicPids.add(new String[]{String.valueOf(process.getProcessID()), "cachesvr"});
                            }
                            if (process.getCommandLine().contains("msgsvr")) {
                                wmicPids.add(new String[]{String.valueOf(process.getProcessID()), "msgsvr"});
                            }
                            if (process.getCommandLine().contains("dbsvr")) {
                                wmicPids.add(new String[]{String.valueOf(process.getProcessID()), "dbsvr"});
                            }
                        }
                    }
                    // The earlier list of zero or one pid stays in place unless a fallback found
                    // something.
                    if (wmicPids.size() > 0) {
                        entityEMP.setPids(wmicPids);
                    }
                }

                //获取端口状态
                String port = entityEMP.getPort();
                String code = null;
                
            	//获取本地ip配置
            	String em7IpChoose = (String) UtilProperties.getInstance().get("em7IpChoose");
            	String host = "://"+IPUtil.getInnerIp() + ":";
                String curl = (entityEMP.ishttps ? "https" : "http") + (em7IpChoose == null ? "://127.0.0.1:" : host ) + port;
                logger.info("em7---entityEMP-url-{}",curl);
                // A failed probe is caught here, so httpCode becomes null and the properties file
                // is still written.
                try {
                    code = UtilHttpClient.getStautsForGet(curl, "") + "";
				} catch (Exception e) {
					e.printStackTrace();
				}
                entityEMP.setHttpCode(code);
                logger.info("em7---entityEMP--{}",entityEMP.toString());
            }
            // Runs only when no early return above fired.
            writeInfo2File();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Lists processes through wmic in /value form and keeps only lines mentioning tomcat6.exe,
     * tomcat9.exe, java, processid or \emp, ignoring case. Kept lines are joined with the platform
     * line separator. ProcessId lines are always kept, so each kept CommandLine line is followed
     * by its pid line, which setEMPinfo relies on. Any failure yields whatever was collected so
     * far, or "".
     */
    public static String getWMIC () {
    	Map<String, String> m = System.getenv();
    	String[] cmd = new String[]{"cmd.exe", "/C", "wmic.exe process get processid,caption,commandline /value"};
    	List<String> envlist = new ArrayList<String>();
    	for (String key : m.keySet()) {
    		//跳过包含monitor自带jre路径的PATH
			if ("PATH".equals(key) && m.get("PATH").contains("monitor") && (m.get("PATH").contains("win64") || m.get("PATH").contains("win32"))) {
				continue;
    		}
    		envlist.add(key + "=" + m.get(key));
    	}
    	String result = "";
    	Process process = null;
		BufferedReader reader = null;
		InputStream input = null;
        try {
         	process = Runtime.getRuntime().exec(cmd, envlist.toArray(new String[envlist.size()]), new File("C:\\Windows\\System32"));
         	
         	input = process.getInputStream();
 			reader = new BufferedReader(new InputStreamReader(input));
 			String line = null;
 			while ((line = reader.readLine()) != null) {
 				String ltmp = line.trim().toLowerCase();
 				if (ltmp.contains("tomcat6.exe") || 
 						ltmp.contains("tomcat9.exe") || 
 						ltmp.contains("java") || 
 						ltmp.contains("processid") || 
 						ltmp.contains("\\emp")) {
 					result = result + line + System.lineSeparator();
				} else {
					continue;
				}
 			}
 			
 			process.getOutputStream().close();
 			process.waitFor();
        } catch (Exception e) {
			e.printStackTrace();
    	} finally {
    		try {
    			reader.close();
    		} catch (Exception ex) {
    			
    		}
    		
    		try {
    			input.close();
    		}catch (Exception ex) {
    			
    		}
    		
    		try {
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return result;
  }

    //返回http端口、docBase目录、https端口
    public static String[] parseTomcatConf(String xml) {

        String[] result = new String[]{"","",""};
        Document doc = null;
        File resinConfFile = new File(xml);
        try {
            doc = XmlUtils.parseXml(resinConfFile);
            Element server = doc.getRootElement();
            if (null == server) {
                logger.error("parseServerXml error : server == null ");
                return null;
            }

            Element service = server.element("Service");
            if (null == service) {
                return null;
            }
            Attribute catalina = service.attribute("name");
            if (!"Catalina".equals(catalina.getText().trim())) {
                return null;
            }

            List<Element> connectors = service.elements("Connector");
            if (connectors != null && !connectors.isEmpty()) {
                for (Element connector : connectors) {
                    Attribute protocol = connector.attribute("protocol");

                    // The first HTTP/1.1 connector supplies the http port and redirectPort and
                    // ends the scan. An NIO connector placed before it sets only the https slot,
                    // which a non-null redirectPort then overwrites.
                    if ("HTTP/1.1".equals(protocol.getText().trim())) {
                        String port = connector.attributeValue("port");
                        String https = connector.attributeValue("redirectPort");
                        if (port != null) {
                            result[0] = port;
                        }

                        if (https != null) {
                            result[2] = https;
                        }
                        break;
                    } else if ("org.apache.coyote.http11.Http11NioProtocol".equals(protocol.getText().trim())) {
                        String https = connector.attributeValue("port");
                        if (https != null) {
                            result[2] = https;
                        }
                    }
                }
            }

            Element engine = service.element("Engine");
            if (engine != null) {
                Element host = engine.element("Host");
                if (host != null) {
                    Element context = host.element("Context");
                    if (context != null) {
                        // docBase comes from the first Context under the first Host of the Engine.
                        result[1] = context.attributeValue("docBase").trim();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 解析jvm启动参数，返回catalina.base路径
     *
     * @param strCmd
     * @return
     */
    private static String parseEM7ExeHome(String strCmd) {
        // Takes the catalina.base value up to the first space, e.g. "java
        // -Dcatalina.base=/opt/emp/appsvr/tomcat -Xmx1g" gives "/opt/emp/appsvr/tomcat". A path
        // containing a space is cut at that space. Without the option the line's first token comes
        // back, e.g. "1234 java …" gives "1234".
        String appExeHome = strCmd.indexOf("-Dcatalina.base=") != -1 ? strCmd.split("-Dcatalina.base=")[1] : strCmd;
        return appExeHome.indexOf(" ") != -1 ? appExeHome.substring(0 , appExeHome.indexOf(" ")) : appExeHome;
    }

    public Map<String, Object> register() {
        return null;
    }

    /**
     * Common response shape used by the actions here: status (1 success, 0 failure), msg and data.
     */
    private Map<String, Object> buildResult(int status, String msg, Object data) {

        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);

        return result;
    }

    /**
     * Static fields initialize in textual order when the class loads. The instance is built later
     * through the holder, so logger and helperRobot are already set when the constructor runs.
     */
    private static Logger logger = LogManager.getLogger(ActionEMobile.class.getName());
    private static HelperRobot helperRobot = HelperRobot.getInstance();
    /**
     * In-memory copy of robot-em7.properties. writeInfo2File only ever sets keys in it and never
     * removes any, so a pids[i] key written when there were more pids stays in the file.
     */
    private Properties properties = new Properties();

    /**
     * Makes sure the properties file exists, loads it as UTF-8 and seeds port and root dir.
     * Missing keys give null. A load error is logged and the entity keeps its earlier values.
     */
    private ActionEMobile() {
        String path = helperRobot.getRobotRootPath() + "/conf/robot-em7.properties";
        UtilFile.createFile(path);

        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            entityEMP.setPort(properties.getProperty("weaver.monitor.robot.em7.port"));
            entityEMP.setRootDir(properties.getProperty("weaver.monitor.robot.em7.rootDirectory"));
        } catch (Exception e) {
            logger.error("ActionEMobile load prop error : ", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {}
        }

    }

    /**
     * Holder idiom: the instance is built on the first call, and JVM class initialization makes
     * that single construction thread-safe.
     */
    public static ActionEMobile getInstance() {
        return ActionEMobileHolder.instance;
    }

    public Map<String, Object> stop() {
        if (SystemUtils.IS_OS_LINUX) {
            return linuxStop();
        } else {
            return windowsStop();
        }
    }

    private static class ActionEMobileHolder {
        private static ActionEMobile instance = new ActionEMobile();
    }

    /**
     * Port and root are written only when non-null, so a null keeps the previous stored value.
     * Each pid pair is stored as text like "[1234, appsvr]" under pids[0], pids[1], and so on. The
     * whole file is then rewritten.
     */
    private void writeInfo2File() {
        String path = helperRobot.getRobotRootPath() + "/conf/robot-em7.properties";
        UtilFile.createFile(path);
        FileWriter writer = null;
        try {
            if (entityEMP.getPort() != null) {
                properties.setProperty("weaver.monitor.robot.em7.port", "" + entityEMP.getPort());
            }
            if (entityEMP.getRootDir() != null) {
                properties.setProperty("weaver.monitor.robot.em7.rootDirectory", "" + entityEMP.getRootDir());
            }
            if (entityEMP.getPids() != null) {
                try {
                	 for (int i = 0; i < entityEMP.getPids().size(); i++) {
                     	properties.setProperty("weaver.monitor.robot.em7.pids["+i+"]", "" + Arrays.toString(entityEMP.getPids().get(i)));
                     }
				} catch (Exception e) {
				}
            }
            writer = new FileWriter(path, StandardCharsets.UTF_8);
            properties.store(writer, "持久化配置文件");
        } catch (Exception e) {
            logger.error("writeInfo2File error : ", e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Finds the port to probe. Https mode comes from a property: "1" turns it on, any other value
     * turns it off. Connectors are scanned in order: in http mode the first HTTP/1.1 connector
     * wins. In https mode the first HTTP/1.1 or Http11NioProtocol connector with SSLEnabled="true"
     * wins. A match stores the port, clears frist and returns; with no match both stay as they
     * were, so the next pass reparses the file.
     */
    private void parseServerXml(File serverXML) {
        Document doc = null;
        try {
            doc = XmlUtils.parseXml(serverXML);
            Element server = doc.getRootElement();
            if (null == server) {
                logger.error("parseServerXml error : server == null ");
                return;
            }

            Element service = server.element("Service");
            if (null == service) {
                logger.error("parseServerXml error : server/service == null ");
                return;
            }
            Attribute catalina = service.attribute("name");
            if (!"Catalina".equals(catalina.getText().trim())) {
                logger.error("parseServerXml error : server/service name != Catalina");
                return;
            }

            List<Element> connectors = service.elements("Connector");
            if (connectors == null || connectors.isEmpty()) {
                logger.error("parseServerXml error : server/service/connectors == null ");
                return;
            }
            
            //根据配置决定是否使用https
            String https = UtilProperties.getInstance().get("weaver.moniotr.robot.server.em7.https")+"";
          	if("1".equals(https)){
          		entityEMP.ishttps = true;
          	}else{
          		entityEMP.ishttps = false;
          	}

            for (Element connector : connectors) {
                // A connector without a protocol attribute makes getText throw, and the catch
                // below ends the scan.
                Attribute protocol = connector.attribute("protocol");

                if ("HTTP/1.1".equals(protocol.getText().trim())) {
                    String port = connector.attributeValue("port");
                    if (!entityEMP.ishttps) {
                        entityEMP.setPort(port);
                        logger.info("parseServerXml success , port is {} ", port);
                        frist = false;
                        return;
                    } else if("true".equals(connector.attributeValue("SSLEnabled"))){
                        entityEMP.setPort(port);
                        logger.info("parseServerXml success , port is {} ", port);
                        frist = false;
                        return;
                    }

                } else if ("org.apache.coyote.http11.Http11NioProtocol".equals(protocol.getText().trim())) {

                    String port = connector.attributeValue("port");
                    if (entityEMP.ishttps && "true".equals(connector.attributeValue("SSLEnabled"))) {
                        entityEMP.setPort(port);
                        logger.info("parseServerXml success , port is {} ", port);
                        frist = false;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("parse server xml failed : ", e);
        }

    }

    /**
     * Each delegating action below refreshes the entity first, so the other action classes get
     * current pids, root and port.
     */
    public Map<String, Object> loadAgent() {
        this.setEMPinfo();
        return ActionConf.getInstance().loadAgent(entityEMP);
    }

    public Map<String, Object> loadAgentStatus() {
        this.setEMPinfo();
        return ActionConf.getInstance().loadAgentStatus(entityEMP);
    }

    public Map<String, Object> dump() {
        this.setEMPinfo();
        return ActionMem.getInstance().dump(entityEMP);
    }

    /**
     * Returns the file's path with isDownload="true" only if the file exists and resolves strictly
     * inside the dump directory. A name such as "../../conf/robot-em7.properties" resolves outside
     * the directory and gets the failure result.
     */
    public Map<String, Object> dumpload(String fileName) {

        String dumpDirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em7/dump/";
        String dumpFilePath = dumpDirPath + fileName;
        if (isInsideDir(new File(dumpDirPath), new File(dumpFilePath)) && new File(dumpFilePath).exists()) {
        	Map<String, Object> result = new HashMap<>();
        	result.put("isDownload","true");
        	result.put("status",1);
        	result.put("msg","dumpload success");
        	result.put("path",dumpFilePath);
            return  result;
        } else {
            return buildResult(0, "dumpload failed dumpFile not exists", null);
        }
    }

    /**
     * Compares canonical paths and appends a separator to the base, so "/r/dump2/x" is not counted
     * as inside "/r/dump". The directory itself is not counted as inside either, and a path that
     * cannot be resolved counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes by file name under the freshly discovered root directory.
     */
    public Map<String, Object> logsdelete(String fileName) {
        this.setEMPinfo();
        return ActionLog.getInstance().logsDelete(fileName, entityEMP.getRootDir());
    }

    public Map<String, Object> logs(String desc, int start, int end) {
        this.setEMPinfo();
        return ActionLog.getInstance().logs(desc, start, end, entityEMP.getRootDir());
    }

    /**
     * Uses the entity as it stands, without refreshing it first.
     */
    public void jstack() {
        ActionLog.getInstance().jstack(entityEMP);
    }

    /**
     * Kills leftover jstat processes before starting a new collection.
     */
    public void jstat() {
        killJstat();
        ActionMem.getInstance().jstat(entityEMP);
    }

    public Map<String, Object> getConcurrentInfo() {
        return ActionLog.getInstance().getConcurrentInfo();
    }

    public Map<String, Object> mem() {
        return ActionMem.getInstance().mem();
    }

    /**
     * Read once when the class loads; later changes to the property are not seen.
     */
    private static final String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");

    /**
     * Decrypts the four request fields with the shared salt and forwards them. Any decrypt or
     * collect exception gives status 0 with a decrypt error message.
     */
    public Map<String, Object> collect(JSONObject jsonObject) {
        this.setEMPinfo();

        String loytype = jsonObject.getString("loytype");
        String startDate = jsonObject.getString("startDate");
        String endDate = jsonObject.getString("endDate");
        String ipStr = jsonObject.getString("ipStr");

        try {
            loytype = AESCoder.decrypt(loytype, salt);
            startDate = AESCoder.decrypt(startDate, salt);
            endDate = AESCoder.decrypt(endDate, salt);
            ipStr = AESCoder.decrypt(ipStr, salt);
            return ActionLog.getInstance().collect(loytype, startDate, endDate, entityEMP, ipStr);
        } catch (Exception e) {
            logger.error("AESCoder.decrypt COLLECT params error ", e);
            return buildResult(0, "decrypt COLLECT params error", null);
        }

    }

    public Map<String, Object> collectLoad(String fileName) {
        return ActionLog.getInstance().collectLoad(fileName);
    }

    /**
     * Runs a helper script that kills jstat processes. The script is created only when missing, so
     * changing the command text here does not update an existing file. On Linux it kills processes
     * whose ps line contains both "monitor" and "jstat"; on Windows it kills every jstat.exe. It
     * runs through sh or "cmd /c" with a 2,000 ms limit.
     */
    private void killJstat() {
        String killShellPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "app" + File.separator + "shell" + File.separator + "releaseDf.sh";
        if (SystemUtils.IS_OS_WINDOWS) {
            killShellPath = HelperRobot.getInstance().getRobotResinHome() + File.separator + "app" + File.separator + "shell" + File.separator + "releaseDf.bat";
        }
        if (!new File(killShellPath).exists()) {
            if (SystemUtils.IS_OS_LINUX) {
                createShell(killShellPath, "ps -fe | grep \"monitor\" | grep \"jstat\" | grep -v grep |tr -s \" \"|cut -d\" \" -f2 | xargs kill -9");
            }else {
                createShell(killShellPath, "taskkill /f /im jstat.exe");
            }
        }
        List<String> releaseDf = new ArrayList<>();
        if (SystemUtils.IS_OS_LINUX) {
        	releaseDf.add("sh");
        }else {
        	releaseDf.add("cmd");
            releaseDf.add("/c");
        }
		
        releaseDf.add(killShellPath);
        UtilShell.getInstance().doLinuxShell(releaseDf, null, "#monitor#", 2000, "killjstat");
    }

    /**
     * Writes the command text to the file, then applies UtilFile.power to it. An IOException is
     * swallowed, in which case power is not called.
     */
    private void createShell(String path, String cont) {
        File shell = new File(path);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(shell));
            bw.write(cont);
            bw.flush();
            bw.close();
            UtilFile.power(shell);
        } catch (IOException e) {
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
