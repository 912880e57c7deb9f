/*
 * Starts and stops the application server the monitor watches (Resin, Tong, bes, Apusic or
 * Tomcat), branching on the host OS. doStartCmd first clears Resin's resin-data directory and
 * refreshes the agent jar from the robot's copyFile directory. On Windows it then starts the named
 * service through WindowsOP; on Linux it runs a server-specific shell script through linuxHttpd.
 * stop force-kills the recorded server and watchdog pids, and on Windows it also stops the service
 * and kills the matching httpd process. Both methods read the static
 * EntityInfo.serverType/serverName and ActionECology.entityInfo/entityPid, so those must be filled
 * in before either is called.
 */
package weaver.monitor.robot.ecology.action;

import cn.hutool.core.io.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.ecology.entity.EntityInfo;
import weaver.monitor.robot.ecology.entity.EntityPid;
import weaver.monitor.robot.ecology.entity.EntityStatus;
import weaver.monitor.robot.ebridge.util.WindowsOP;

// 服务启停
public class ActionServerOperation extends ActionBase{

	/**
	 * Holder idiom: the instance is created only when getInstance first loads
	 * ActionServerOperationHolder, and JVM class initialisation guarantees exactly one instance.
	 */
	public static ActionServerOperation getInstance() {
	    return ActionServerOperation.ActionServerOperationHolder.instance;
	}

	private static class ActionServerOperationHolder {
	    private static ActionServerOperation instance  = new ActionServerOperation();
	}

    private static Logger logger = LogManager.getLogger(ActionServerOperation.class.getName());
    private static HelperRobot helperRobot = HelperRobot.getInstance();

	// 启动服务
	public Map<String, Object> doStartCmd() {
		// Only for Resin, the resin-data directory under the original resin home is deleted before
		// starting. Any Throwable, including a null serverType, is printed and ignored so the
		// start still proceeds.
		try {
			if(EntityInfo.serverType.equals("Resin")) {
				File resin_data_dir = new File(ActionECology.entityInfo.getOriResinHome(), "resin-data");
				if(resin_data_dir.exists() && resin_data_dir.isDirectory() && resin_data_dir.getAbsolutePath().contains("resin-data")) {
					FileUtils.deleteDirectory(resin_data_dir);
				}
			}
		}catch(Throwable e) {
			e.printStackTrace();
		}

		//weaver/weaverAgent
		File weaverAgentTargetDir = new File(ActionECology.entityInfo.getEcologyRootDirectory(), "weaverAgent");
		File agentFile = new File(weaverAgentTargetDir, "agent-runtime-1.0.jar");
		String copyFileDir = helperRobot.getRobotRootPath()+ File.separator + "copyFile";
		File newFile = new File(copyFileDir, "agent-runtime-1.0.jar");

		// Agent refresh: if the target jar is missing and a bundled copy exists, it is copied.
		// Otherwise, if the bundled copy is newer by modification time, it overwrites the target
		// and an empty newVersionMark.properties marker is created beside it.
		if(!agentFile.exists() && newFile.exists()){
			FileUtil.copy(newFile,agentFile,true);
		} else{
			if(newFile.exists()) {
				if (newFile.lastModified() > agentFile.lastModified()) {  // 新版本
					FileUtil.copy(newFile,agentFile,true);
					logger.info("=11=========weaverAgentTargetDir=========,{}", weaverAgentTargetDir.getAbsolutePath());
					File newVersionMark = new File(weaverAgentTargetDir.getAbsolutePath(), "newVersionMark.properties");
					if (!newVersionMark.exists()) {
						try {
							newVersionMark.createNewFile();
						} catch (IOException e) {
							// A failure to create the marker aborts doStartCmd before the server
							// is started.
							throw new RuntimeException(e);
						}
					}
				}
			}
		}

		// OS:Windows
		if(SystemUtils.IS_OS_WINDOWS) {
			EntityStatus entityStatus = new EntityStatus();
		    try {
		        String serverName = EntityInfo.serverName;
		        // When no service name is known yet, ScanApp.setInfo() is called and the static
		        // name is read again.
		        if(serverName == null) {
		            ScanApp.setInfo();
		            serverName = EntityInfo.serverName;
		        }
				WindowsOP.doService(serverName, "start");
				entityStatus.setStatus(1);
				entityStatus.setMsg("启动成功");
				// The result code passed to buildResult is 1 on every path here; the real outcome
				// is carried by EntityStatus status 1 or 0.
				return buildResult(1, "启动成功", entityStatus);
		    }catch(Exception e) {
				entityStatus.setStatus(0);
				entityStatus.setMsg("启动失败");
				return buildResult(1, "启动失败", entityStatus);
		    }
		} else {
			EntityStatus entityStatus = new EntityStatus();
			String resinHome = ActionECology.entityInfo.getOriResinHome();
			// On Linux an empty resin home ends the start with status 0 before any script is run.
			if (UtilString.isEmpty(resinHome)) {
				logger.info("doStartCmd failed : resinHome is empty");
				entityStatus.setStatus(0);
				entityStatus.setMsg("启动失败，未查询到resin根路径");
				return buildResult(1, "启动失败，未查询到resin根路径", entityStatus);
			}
			// linuxHttpd returns null for every failure (non-Linux OS, blank inputs, unsupported
			// action or any exception). Any non-null output, even an empty string, counts as
			// success, so a non-Windows, non-Linux host always reports failure.
			if (linuxHttpd("start") == null) {
				entityStatus.setStatus(0);
				entityStatus.setMsg("启动失败");
				return buildResult(1, "启动失败", entityStatus);
			}
			entityStatus.setStatus(1);
			entityStatus.setMsg("启动成功");
			return buildResult(1, "启动成功", entityStatus);
		}
		
	}
	
	// 停止服务
	public Map<String, Object> stop(){
		EntityStatus entityStatus = new EntityStatus();
        EntityPid entityPid = ActionECology.entityPid;
		// With no recorded pid, nothing is killed and the call reports success with "进程未启动".
		if(entityPid == null){
			entityStatus.setStatus(1);
			entityStatus.setMsg("进程未启动");
			return buildResult(1, "stop ecology success", entityStatus);
		}
		int pid = entityPid.getPid();
		int watchDogPid = entityPid.getWatchDogPid();
		// Only positive pids are passed to kill; when both are positive they are killed in one
		// command. If neither is positive, nothing is killed but success is still returned.
		if(SystemUtils.IS_OS_LINUX) {
			// linux解析
			if(pid > 0 && watchDogPid > 0) {
				killPid(""+pid, ""+watchDogPid);
			}else if(pid > 0) {
				killPid(""+pid);
			}else if(watchDogPid > 0) {
				killPid(""+watchDogPid);
			}
		}else if(SystemUtils.IS_OS_WINDOWS) {
			// windows解析
	        try {
	        	// The service stop is attempted first and its exceptions are swallowed. The
	        	// watchdog is then force-killed before the server pid.
	        	if(EntityInfo.serverName == null) {
	        		ScanApp.setInfo();
	        	}
	        	WindowsOP.doService(EntityInfo.serverName, "stop");
	        }catch(Exception e) {}
			
			if(watchDogPid > 0) {
				taskKill(""+watchDogPid);
			}
			if(pid > 0) {
				taskKill(""+pid);
			}
			// 按resinHome匹配服务的httpd进程
			int sid = 0;
			List<WindowsOP.SCInfo> scInfos = WindowsOP.getScInfos();
			for(WindowsOP.SCInfo scInfo : scInfos) {
				if(scInfo.serverhome.toLowerCase().equals(ActionECology.entityInfo.getOriResinHome().toLowerCase())) {
					sid = scInfo.httpdPid;
				}
			}
			if(sid > 0) {
				taskKill(""+sid);
			}
		}
		// Success is reported whatever the kill commands returned.
		entityStatus.setStatus(1);
		entityStatus.setMsg("进程停止成功");
		return buildResult(1, "stop ecology success", entityStatus);
	}

	// Linux启停服务
	private String linuxHttpd(String action) {

		// A null return is the failure signal that doStartCmd checks.
		if (StringUtils.isBlank(action) || !SystemUtils.IS_OS_LINUX)
			return null;

		String javaExe = ActionECology.entityInfo.getJavaExe();
		String oriResinHome = ActionECology.entityInfo.getOriResinHome();
		if(StringUtils.isBlank(javaExe) || StringUtils.isBlank(oriResinHome))
			return null;

		try {
			logger.info("resinHttpd, action:{}", action);
			ProcessBuilder httpdBuilder = new ProcessBuilder();
			// The robot root is the default working directory; the Tong, bes and Apusic start
			// branches replace it with the server's bin directory.
			httpdBuilder.directory(new File(helperRobot.getRobotRootPath()));

			List<String> command = new ArrayList<String>();

			// Tong and Tomcat are matched case-sensitively, bes and apusic after lowercasing. An
			// unrecognised type leaves the command list empty, so ProcessBuilder.start throws, and
			// the catch below returns null.
			if("Tong".equals(EntityInfo.serverType)) { // 东方通
				if("start".equals(action)) {
					httpdBuilder.directory(new File(ActionECology.entityInfo.getOriResinHome() + File.separator + "bin"));
					command.add(ActionECology.entityInfo.getOriResinHome() + File.separator + "bin" + File.separator + "start.sh");
				}else if("stop".equals(action)) { // 关闭
					command.add(new File(oriResinHome, "bin/stopserver.sh").getAbsolutePath());
				} else {
					return null;
				}
			}else if("bes".equals(EntityInfo.serverType.toLowerCase())){ // AppServer-bes
				if("start".equals(action)) {
					httpdBuilder.directory(new File(ActionECology.entityInfo.getOriResinHome() + File.separator + "bin"));
					command.add(ActionECology.entityInfo.getOriResinHome() + File.separator + "bin" + File.separator + "start.sh");
				}else if("stop".equals(action)) { // 关闭
					command.add(new File(oriResinHome, "bin/stop.sh").getAbsolutePath());
				} else {
					return null;
				}
			}else if("apusic".equals(EntityInfo.serverType.toLowerCase())){ // Apusic
				if("start".equals(action)) {
					httpdBuilder.directory(new File(ActionECology.entityInfo.getOriResinHome() + File.separator + "bin"));
					command.add(ActionECology.entityInfo.getOriResinHome() + File.separator + "bin" + File.separator + "start.sh");
				}else if("stop".equals(action)) { // 关闭
					command.add(new File(oriResinHome, "bin/stop.sh").getAbsolutePath());
				} else {
					return null;
				}
			}else if("Tomcat".equals(EntityInfo.serverType)) { // Tomcat
				if("start".equals(action)) {
					command.add(new File(oriResinHome, "bin/startup.sh").getAbsolutePath());
				}else if("stop".equals(action)) { // 关闭
					command.add(new File(oriResinHome, "bin/shutdown.sh").getAbsolutePath());
				} else {
					return null;
				}
			}else if("Resin".equals(EntityInfo.serverType)) { // resin
				// Resin runs the robot's resinHttpd.sh with java path, resin home, extra arguments
				// taken from the server's own start script, and the action last. For example, "sh
				// httpd.sh -conf conf/resin.conf start &" contributes "-conf" and
				// "conf/resin.conf". Any action string is passed through here.
				command.add("sh");
				command.add(helperRobot.getRobotRootPath() + "/shell/resinHttpd.sh");
				command.add(javaExe);
				command.add(oriResinHome);
				List<String> startAttrs = getAttrsInOriStartSh();
				if(startAttrs != null && startAttrs.size() > 0){
					command.addAll(startAttrs);
				}
				logger.info("resinHttpd>>>>>>>>>>>>>>>>" + helperRobot.getRobotRootPath());
				logger.info("resinHttpd>>>>>>>>>>>>>>>>" + javaExe);
				logger.info("resinHttpd>>>>>>>>>>>>>>>>" + oriResinHome);
				if (startAttrs != null && !startAttrs.isEmpty()) {
					for (String startAttr : startAttrs) {
						logger.info("resinHttpd>>>>>>>>>>>>>>>>" + startAttr);
					}
				}
				command.add(action);
			}
			// start stop
			httpdBuilder.command(command);

			// 从CLASSPATH中去掉javamail-项
			Map<String, String> noMonitor = new HashMap<String, String>(System.getenv());
			// The child environment copies the current one, except that CLASSPATH is split on ':'
			// and its first entry containing "javamail-" is dropped. For example,
			// "a.jar:javamail-1.4.jar:b.jar" becomes "a.jar:b.jar".
			for(String key : System.getenv().keySet()) {
				logger.info("ENV=======>" + key + ":" + System.getenv().get(key));
				if("CLASSPATH".equals(key)) {
					List<String> envs = new ArrayList<>(Arrays.asList(System.getenv().get(key).split(":")));
					for(int i = 0;i < envs.size();i++) {
						if(envs.get(i).contains("javamail-")) {
							envs.remove(i);
							break;
						}
					}
					noMonitor.put(key, String.join(":", envs));
					logger.info("ENV---CLASSPATH:{}", noMonitor.get(key));
				}
			}

			// The builder's environment already starts as a copy of System.getenv(), so this
			// effectively replaces only CLASSPATH.
			httpdBuilder.environment().putAll(noMonitor);
			// stderr is merged into stdout so the single reader below drains everything and the
			// script cannot stall on a full error pipe.
			httpdBuilder.redirectErrorStream(true);

			Process p = null;
			InputStream input = null;
			try {
				p = httpdBuilder.start();
				// The watcher is given a limit of 600000 ms (10 minutes), labelled with the
				// action.
				WatchProcessThread.watch(p, 1000 * 60 * 10, action+ " resin-linux");
				input = p.getInputStream();
				StringBuilder result = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(input));
				String line = null;
				// Output is read to end of stream before waitFor. Tong output is only logged and a
				// fixed message is returned. Tomcat returns its output plus a fixed suffix, and
				// other types return the raw output.
				if("Tong".equals(EntityInfo.serverType)) {
					while((line = br.readLine()) != null) {
						logger.info("opServer:" + line);
					}
					result.append("TongWeb server startup");
					p.waitFor();
				}else if("Tomcat".equals(EntityInfo.serverType)) {
					while((line = br.readLine()) != null) {
						logger.info("opServer:" + line);
						result.append(line).append(SystemUtils.LINE_SEPARATOR);
					}
					p.waitFor();
					result.append("Tomcat server startup");
				}else {
					while((line = br.readLine()) != null) {
						logger.info("opServer:" + line);
						result.append(line).append(SystemUtils.LINE_SEPARATOR);
					}
					p.waitFor();
				}
				return result.toString();
			}finally {
				// The stream is closed and the process destroyed on every exit path, including
				// after an exception.
				try {
					if(input != null) input.close();
					if(p != null) p.destroy();
				}catch(Exception e) {}
			}
		} catch (Throwable t) {
			// Only the message is logged, not the stack trace, and null reports the failure.
			logger.error("resinHttpd error, action: {}, msg: {}", action, t.getMessage());
			return null;
		}
	}

	// 得到sh中参数
	private List<String> getAttrsInOriStartSh() {
		// An exactly named startresin.sh (case-insensitive) is preferred. Otherwise the first file
		// in listFiles order whose name contains "start" and ends in ".sh" is used. null means no
		// bin directory or no match.
		String startshHome = ActionECology.entityInfo.getOriResinHome() + "/bin/";
		if(StringUtils.isBlank(startshHome))
			return null;

		File oriResinBinDir = new File(startshHome);

		if(!oriResinBinDir.isDirectory()) {
			return null;
		} else {
			File[] shFiles = oriResinBinDir.listFiles();
			if(shFiles != null) {
				// 优先使用 startresin.sh 作参考
				for(File shFile : shFiles) {
					if(shFile.isFile()) {
						String fname = shFile.getName().toLowerCase();
						if("startresin.sh".equals(fname)) {
							return getAttrsFromSh(shFile);
						}
					}
				}
				for(File shFile : shFiles) {
					if(shFile.isFile()) {
						String fname = shFile.getName().toLowerCase();
						if(fname.indexOf("start") != -1 && fname.endsWith(".sh")) { // 其次使用名称含start的sh文件
							return getAttrsFromSh(shFile);
						}
					}
				}
			}
		}
		return null;
	}

	// sh文件获得参数
	private List<String> getAttrsFromSh(File shFile){
		// The first non-comment line containing "httpd.sh " is used: the tokens after it, minus
		// start/stop/shutdown/kill/status and "&", are returned, possibly as an empty list. null
		// means no such line or a read error.
		if(shFile == null || !shFile.isFile()) return null;
		try {
			List<String> as = new ArrayList<String>();
			List<String> lines = FileUtils.readLines(shFile, "utf-8");
			for(String line : lines){
				if(line != null) {
					line = line.trim();
					if(!line.startsWith("#") && line.indexOf("httpd.sh ") != -1) {
						line = line.substring(line.indexOf("httpd.sh ") + "httpd.sh ".length());
						List<String> oriAss = parseLine(line);
						if(oriAss != null) {
							for(String oriAs : oriAss) {
								if(
										"start".equals(oriAs) ||
												"stop".equals(oriAs) ||
												"shutdown".equals(oriAs) ||
												"kill".equals(oriAs) ||
												"status".equals(oriAs) ||
												"&".equals(oriAs)
								){
									continue;
								}else {
									as.add(oriAs);
								}
							}
							return as;
						}
					}
				}
			}
		}catch(Exception e) {
			return null;
		}
		return null;
	}

	// 转换空格拼接字符串
	private List<String> parseLine(String line){
		// The split is on single spaces, and the empty tokens produced by repeated spaces are
		// dropped, so "a  b" gives ["a","b"]. Tabs are not separators, and quoted arguments
		// containing spaces are split apart.
		String[] cs = line.split(" ");
		List<String> fcs = new ArrayList<String>();
		for(String c : cs) {
			if(c.trim().length() == 0)
				continue;
			else
				fcs.add(c);
		}
		return fcs;
	}

	// Linux关闭服务Detail
	private void killPid(String... pids) {
		// Sends kill -9 with all given pids in one command and logs its output at debug level. A
		// non-zero exit status is only logged, never reported to the caller.
		Process p = null;
		InputStream input = null;
		BufferedReader br = null;
		try {
			List<String> cmds = new ArrayList<String>();
			cmds.add("kill");
			cmds.add("-9");
			for(String pid : pids) {
				cmds.add(pid);
			}
			ProcessBuilder builder = new ProcessBuilder(cmds);
			builder.redirectErrorStream(true);
			p = builder.start();
			WatchProcessThread.watch(p, 1000 * 60 * 10, " kill Ecology Details");
			br = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line = null;
			while((line = br.readLine()) != null) {
				logger.debug(line);
			}
			if(p.waitFor() != 0) {
				logger.info("kill Ecology failed");
			}else {
				logger.info("kill Ecology success");
			}
		}catch(Exception e) {
			logger.error("kill Ecology error", e);
		}finally {
			try {
				if(br != null) br.close();
				if(input != null) input.close();
				if(p != null) p.destroy();
			}catch(Exception e) {
				logger.error("kill Ecology close Process error!", e);
			}
		}
	}

	// windows关闭服务
    // taskkill /f /pid 13332
    private void taskKill(String pid) {
        // Runs taskkill /f /pid through UtilShell's doLinuxShell with a 10-second limit and the
        // given separator. The result is ignored.
        List<String> cmds = new ArrayList<String>();
        String spilter = "#monitor#";
        cmds.add("taskkill");
        cmds.add("/f");
        cmds.add("/pid");
        cmds.add(pid);
        UtilShell.getInstance().doLinuxShell(cmds, null, spilter, 1000 * 10, "get ecology info");
    }
}
