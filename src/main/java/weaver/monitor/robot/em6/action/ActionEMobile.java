/*
 * Keeps one snapshot of the local EMobile Resin server in a shared EntityEMP and exposes
 * operations that act on it; the snapshot holds process ids, root directory, port, HTTPS flag,
 * service name and HTTP status. setEMPinfo refreshes the snapshot. On Linux it runs a ps script;
 * elsewhere it uses jps and the Windows service list. It then reads the port from the Resin
 * config, probes that port locally and saves the values to robot-em6.properties, which the
 * constructor loads on the next start. start and stop launch or kill the server from the snapshot.
 * The agent, dump, log and collect methods refresh it and hand it to ActionConf, ActionMem or
 * ActionLog, and the two download methods return a path only after checking it resolves inside its
 * collect folder.
 */
package weaver.monitor.robot.em6.action;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.em6.action.conf.ActionConf;
import weaver.monitor.robot.em6.action.log.ActionLog;
import weaver.monitor.robot.em6.action.mem.ActionMem;
import weaver.monitor.robot.em6.entity.EntityEMP;
import weaver.monitor.robot.em6.entity.EntityStatus;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilHttpClient;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ebridge.util.WindowsOP;
import weaver.monitor.robot.core.util.XmlUtils;

/**
 * 核心资源收集类
 *
 * weaver.monitor.robot.em6.action.ActionEMobile
 *
 */
public class ActionEMobile extends ActionBase {

	private static Logger logger = LogManager.getLogger(ActionEMobile.class.getName());
	/**
	 * While true, parseResinConf parses the config even if its modification time is not newer than
	 * the stored one. It is cleared only on the plain-HTTP resin.conf path, so the HTTPS and
	 * resin.properties paths keep reparsing on every call.
	 */
	private static boolean frist = true;
	// 框架helper
	private static HelperRobot helperRobot = HelperRobot.getInstance();
	/**
	 * This is the same Properties object that writeInfo2File later stores back. Keys loaded here
	 * that writeInfo2File does not set are therefore written out again unchanged.
	 */
	private Properties properties = new Properties();
	private ActionEMobile(){
		try {
			// This script is what setEMPinfo runs on Linux; if writing it fails, every later Linux
			// refresh returns early.
			String shellPath = helperRobot.getRobotRootPath() + "/shell/ps_ef_grep_em6.sh";
			UtilShell.getInstance().buildShellFile("ps -ef|grep EMobile",shellPath);
			String path = helperRobot.getRobotRootPath() + "/conf/robot-em6.properties";
			// The file is created first so the load below has something to read on a first run.
			UtilFile.createFile(path);
			InputStream in = null;
			try {
				in=new FileInputStream(new File(path));
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				entityEMP.setPort(properties.getProperty("weaver.monitor.robot.em6.port"));
				entityEMP.setRootDir(properties.getProperty("weaver.monitor.robot.em6.rootDirectory"));
				// An empty saved name becomes null, which makes start() on Windows refresh the
				// snapshot before using the name.
				entityEMP.serverName=StringUtils.defaultIfEmpty(properties.getProperty("weaver.monitor.robot.em6.serverName"), null);
			}catch (Exception e){
				logger.error("ActionEMobile load prop error : ", e);
			}finally {
				try {
					if(in!=null)in.close();
				} catch (IOException e) {
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 单例
	 *
	 * @return ActionEMobile
	 */
	public static ActionEMobile getInstance() {

		// The holder class is initialized on the first call only, so the constructor and its file
		// work run once, lazily.
		return ActionEMobile.ActionEMobileHolder.instance;
	}

	private static class ActionEMobileHolder {

		private static ActionEMobile instance = new ActionEMobile();
	}

	// em6信息
	private volatile EntityEMP entityEMP = new EntityEMP();
	/**
	 * EMobile-info
	 *
	 */
	public Map<String, Object> info() {

		// 重新设置empinfo
		setEMPinfo();
		// The refreshed entity itself is returned as the payload, so callers see every field
		// setEMPinfo just filled.
		return buildResult(1, "get em6 info success", entityEMP);
	}

	/**
	 * 启动EMobile
	 *
	 */
	public Map<String, Object> start() {
		// 执行状态
		EntityStatus entityStatus = new EntityStatus();
		if (SystemUtils.IS_OS_WINDOWS) {
			boolean started = false;
			try{
				if(entityEMP.serverName==null)
					setEMPinfo();
				// Any exception from the service call is swallowed and leaves started false, which
				// leads to the failure branch below.
				started = WindowsOP.doService(entityEMP.serverName,"start");
			}catch(Exception e){

			}
			if (started) {
				entityStatus.setStatus(1);
				entityStatus.setMsg("start em6 success");
				return buildResult(1, "start em6 success", entityStatus);
			}
			// The outer result code stays 1 even on failure; the real outcome is only in
			// entityStatus.
			entityStatus.setStatus(0);
			entityStatus.setMsg("启动失败，未查询到resin根路径");
			return buildResult(1, "启动失败", entityStatus);
		}else {
			// This relies on rootDir from the last refresh or the saved file; start does not
			// refresh on this path. A null rootDir gives the path "null/start.sh", which fails the
			// existence check.
			String shellPath = entityEMP.getRootDir() + "/start.sh";
			File shellFile = new File(shellPath);
			if (!shellFile.exists()) {
				logger.error("start error : shellPath not exists : {} ", shellPath);
				entityStatus.setMsg("start em6 failed " + shellPath + " not found");
				entityStatus.setStatus(0);
				return buildResult(1, "start em6 failed " + shellPath + " not found", entityStatus);
			}
			List<String> cmds = new ArrayList<>();
			cmds.add("sh");
			cmds.add(shellPath);
			// Runs start.sh with the root directory as working directory and 60000 as the timeout
			// argument; its outcome is not checked, so success is reported whenever the script
			// exists.
			UtilShell.getInstance().doLinuxShell(cmds, new File(entityEMP.getRootDir()), "", 60000, "start em6");
			logger.info("start em6 success");
			entityStatus.setMsg("start em6 success");
			entityStatus.setStatus(1);
			return buildResult(1, "start em6 success", entityStatus);
		}
	}

	/**
	 * 停止EMobile
	 *
	 */
	public Map<String, Object> stop() {

		// 执行状态
		EntityStatus entityStatus = new EntityStatus();
		// A fresh scan first, so only pids that are currently found get killed.
		setEMPinfo();
		List<String> cmds = new ArrayList<>();
		cmds.add("kill");
		cmds.add("-9");
		int pid = entityEMP.getPid();
		int watchDogPid = entityEMP.getWatchdogPid();
		if(SystemUtils.IS_OS_LINUX) {
			if (pid > 0)
				cmds.add("" + pid);
			if (watchDogPid > 0)
				cmds.add("" + watchDogPid);
			// Only "kill" and "-9" are left, meaning no pid was found, and the method reports the
			// server as already stopped without running a command.
			if (cmds.size() == 2) {
				entityStatus.setStatus(1);
				entityStatus.setMsg("em6 has stopped...");
				return buildResult(1, "stop em6 success", entityStatus);
			}
			UtilShell.getInstance().doLinuxShell(cmds, null, "", 60000, null);
		}else {
			// This branch covers every non-Linux OS. It stops the service, force-kills the
			// watchdog and then the server pid, and finally kills any httpd process listed for the
			// same root directory.
			try{
				if(EntityEMP.serverName==null)
					setEMPinfo();
				WindowsOP.doService(EntityEMP.serverName,"stop");
			}catch(Exception e){

			}
			if (watchDogPid > 0)
				taskKill(""+watchDogPid);
			if (pid > 0)
				taskKill(""+pid);
			int httpdPid = 0;
			List<WindowsOP.SCInfo> scInfos = WindowsOP.getScInfos();
			for (WindowsOP.SCInfo scInfo : scInfos) {
				// If several services share the root directory, the last match's httpdPid wins.
				if (scInfo.serverhome.equalsIgnoreCase(entityEMP.getRootDir())) {
					httpdPid = scInfo.httpdPid;
				}
			}
			if (httpdPid > 0)
				taskKill("" + httpdPid);
		}

		logger.info("stop em6 success");
		entityStatus.setMsg("stop em6 success");
		entityStatus.setStatus(1);
		return buildResult(1, "stop em6 success", entityStatus);
	}

	/**
	 * 设置EMobile信息
	 *
	 */
	public void setEMPinfo() {
		try {
			if(SystemUtils.IS_OS_LINUX){
				String shellPath = helperRobot.getRobotRootPath() + "/shell/ps_ef_grep_em6.sh";
				// Returning here also skips the config parse, the HTTP probe and the save, leaving
				// the previous port and root directory in place.
				if (!new File(shellPath).exists()) {
					logger.error("setEMPinfo error : shellPath not exists : {} ", shellPath);
					return;
				}
				List<String> cmds = new ArrayList<>();
				cmds.add("sh");
				cmds.add(shellPath);
				// The script output comes back with #monitor# as the separator passed in, and the
				// split below turns it into one entry per ps line, with a 3000 timeout argument.
				String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 3000, "get emp info");
				if (UtilString.isEmpty(result)) {
					logger.error("setEMPinfo error : result is empty");
					return;
				}
				// Both pids are reset first, so a process that is no longer listed ends up as 0
				// instead of a stale id.
				entityEMP.setWatchdogPid(0);
				entityEMP.setPid(0);
				String[] lines = result.split("#monitor#");
				for (String line : lines) {
					if (!UtilString.isEmpty(line) && line.contains("EMobile")) {

						if (line.contains("WatchdogManager")) {
							// In ps -ef output the second column is the PID. For example, "root
							// 1234 1 0 ... WatchdogManager" gives 1234.
							String[] strs = line.split("\\s+");
							if (strs != null && strs.length > 1) {
								int watchdodPid = UtilString.toInt(strs[1]);
								logger.debug("get ecology watchdodPid : {} ", watchdodPid);
								entityEMP.setWatchdogPid(watchdodPid);
							}

						} else if (line.contains("Resin") || line.contains("resin")) {

							String[] strs = line.split("\\s+");
							if (strs != null && strs.length > 1) {
								int pid = UtilString.toInt(strs[1]);
								logger.debug("get ecology pid : {} ", pid);
								entityEMP.setPid(pid);
							}
							// The token after the last "--root-directory" becomes the root. For
							// example, "... Resin --root-directory /opt/EMobile6 ..." gives
							// /opt/EMobile6.
							int index = 0;
							for (int j = 0; j < strs.length; j++) {
								String str = strs[j];
								if (!UtilString.isEmpty(str) && str.contains("--root-directory")) {
									index = j;
								}
							}
							if (index > 0) {
								entityEMP.setRootDir(strs[index + 1].trim());
							}
						}
					}
				}
			}else{
				// Outside Linux, jps -mv from the robot's own JDK lists Java processes with their
				// arguments; parseResult then picks the EMobile Resin lines.
				List<String> cmds = new ArrayList<>();
				String spilter = "#monitor#";
				cmds.add(helperRobot.getRobotJDKPath() + "/bin/jps");
				cmds.add("-mv");
				String result = UtilShell.getInstance().doLinuxShell(cmds, null, spilter, 10000, "get em6 info");
				//初始化
				entityEMP.setWatchdogPid(0);
				entityEMP.setPid(0);
				parseResult(false, result, spilter);
				try{
					// Among services whose lowercased name contains "emobile" but not "esearch", a
					// RUNNING one sets the static server name. If none is running, the earlier
					// name is kept.
					WindowsOP.saveWeaverSer();
					logger.info("Eobile getScInfos{}",WindowsOP.getScInfos());
					for (WindowsOP.SCInfo scInfo : WindowsOP.getScInfos()) {
						String serverNameLower = scInfo.serverName.toLowerCase();
						if (serverNameLower.contains("emobile")&&!(serverNameLower.contains("esearch"))) {
							System.out.println("emobile Server==>"+scInfo);
							if(scInfo.status.contains("RUNNING"))
								EntityEMP.serverName = scInfo.serverName;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// The port comes from the Resin config after the root directory is known, so the probe
			// below uses the current root's port.
			parseResinConf();
			String port = entityEMP.getPort();
			String code = null;
			if(!UtilString.isEmpty(port)) {
				String curl = (EntityEMP.ishttps?"https":"http") + "://127.0.0.1:" + port;
				Map<String, Object> resp = UtilHttpClient.doPostAndCode(curl, null, "utf-8");
				if (resp != null && !resp.isEmpty()) {
					// The code is stored as text; a response map without a code entry yields the
					// string "null".
					code = resp.get("code") + "";
					logger.debug("get em6 http code {} ", code);
				}
			}
			// With no port or no response the code is stored as null, so a server that failed the
			// probe is not reported with an old code.
			entityEMP.setHttpCode(code);
			writeInfo2File();
		} catch (Throwable throwable) {
			// Any failure, including Errors, is printed and swallowed, so callers always get back
			// the entity in whatever state it reached.
			throwable.printStackTrace();
		}

	}
	/**
	 * Each line goes to resinModify; the property read below only changes which lines are passed
	 * on. resinModify applies its own EMobile/Resin filter anyway.
	 */
	private void parseResult(boolean isLinux,String result,String spilter) {
		if (UtilString.isEmpty(result)) {
			return;
		}
		String[] lines = result.split(spilter);
		if (lines == null || lines.length == 0) {
			return;
		}
		logger.debug("============================" + result);
		for (int i = 0; i < lines.length; i++) {
			try {
				String line = lines[i];
				String linelower = line.toLowerCase();
				String servertype = UtilProperties.getInstance().get("weaver.moniotr.robot.server.ecology.type") + "";
				servertype = servertype.toLowerCase();
				// In "resin" mode every line is handed on; otherwise the line must already look
				// like an EMobile Resin process. A missing property reads as "null" and takes the
				// second path.
				if ("resin".equals(servertype)) {
					resinModify(line, isLinux, result, spilter);
				} else if ((line.contains("Resin") || line.contains("resin")) && line.toLowerCase().contains("emobile") && !line.contains("ESearch")
						&& (!linelower.contains("monitor") || linelower.contains("permainagent"))) {
					resinModify(line, isLinux, result, spilter);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Accepts a line only if it mentions Resin and the case-sensitive "EMobile", not ESearch, and
	 * either no "monitor" or "permainagent". It also marks the static server type as Resin.
	 */
	private void resinModify(String line,boolean isLinux,String result,String spilter){
		String linelower = line.toLowerCase();
		if ((line.contains("Resin") || line.contains("resin")) && line.contains("EMobile") && !line.contains("ESearch")
				&& (!linelower.contains("monitor") || linelower.contains("permainagent")) ) {
			EntityEMP.serverType="Resin";
			if (line.contains("WatchdogManager")) {
				String[] strs = line.split("\\s+");
				if (strs != null && strs.length > 1) {
					// jps output starts with the pid, so column 0 is used off Linux; ps -ef puts
					// it in column 1.
					int watchdodPid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
					logger.debug("get em6 watchdodPid : {} ", watchdodPid);
					entityEMP.setWatchdogPid(watchdodPid);
				}

			} else {

				String[] strs = line.split("\\s+");
				if (strs != null && strs.length > 1) {
					int pid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
					logger.debug("get em6 pid : {} ", pid);
					entityEMP.setPid(pid);
				}
				int index = 0;
				for (int j = 0; j < strs.length; j++) {
					String str = strs[j];
					if (!UtilString.isEmpty(str) && str.contains("--root-directory")) {
						index = j;
					}
				}
				if (index > 0) {
					String resinHome = strs[index + 1].trim();
					// On Windows a leading slash is dropped, so "/D:/EMobile6" becomes
					// "D:/EMobile6" and matches the service home compared in stop().
					if (!UtilString.isEmpty(resinHome) && !isLinux && resinHome.startsWith("/")) {
						resinHome = resinHome.substring(1, resinHome.length());
					}
					entityEMP.setRootDir(resinHome);
				}
			}
		}
	}
	private void taskKill(String pid) {
		List<String> cmds = new ArrayList<>();
		String spilter = "#monitor#";
		cmds.add("taskkill");
		cmds.add("/f");
		cmds.add("/pid");
		cmds.add(pid);
		// Runs taskkill with /f against the given pid, with a 10000 timeout argument; its output
		// is not used.
		UtilShell.getInstance().doLinuxShell(cmds, null, spilter, 10000, "get ecology info");
	}

	/**
	 * 解析resin.conf或resin.properties中的端口
	 *
	 */
	private void parseResinConf() {
		String resinConf = entityEMP.getRootDir() + "/conf/resin.conf";
		if (UtilString.isEmpty(resinConf)) {
			logger.debug(" do not need parse ResinConf :  resinConf is empty");
			return;
		}
		File resinConfFile = new File(resinConf);
		// If resin.conf is absent, resin.properties in the same conf folder is tried instead.
		if(!resinConfFile.exists()){
			resinConf = entityEMP.getRootDir() + "/conf/resin.properties";
			resinConfFile = new File(resinConf);
		}
		// lastModified gives 0 for a missing file, so once the first pass is over a missing config
		// is skipped here.
		long fileTime = resinConfFile.lastModified();
		if (!frist && fileTime <= entityEMP.getFileTime()) {
			logger.debug(" do not need parse ResinConf : fileTime <= entityEMP.getFileTime()");
			return;
		}
		// The time is stored before the existence and parse checks, so a config that fails to
		// parse is not retried until it changes.
		entityEMP.setFileTime(fileTime);
		if (!resinConfFile.exists()) {
			logger.error("EMOBILE conf error");
			return;
		}
		if(resinConf.endsWith("resin.conf")){
			Document doc = null;
			try{
				doc = XmlUtils.parseXml(resinConfFile);
				// Without a cluster element nothing is read and the previous port stays.
				Element cluster = doc.getRootElement().element("cluster");
				if(cluster == null) return;
				Element server = cluster.element("server");
				List<Element> httpElements = server.elements("http");
				// When the first server has no http child, the first server whose address
				// attribute IPUtil.decideIp accepts is used. If none is accepted, the first server
				// in the cluster is used.
				if(server == null || server.elements("http") == null || server.element("http") == null){
					List<Element> elements = cluster.elements("server");
					for (Element element : elements) {
						try{
							Attribute address = element.attribute("address");
							if(address != null && IPUtil.decideIp(address.getText())){
								server = element;
								break;
							}
						}catch (Exception e){

						}
					}
					if(server == null)
						server = cluster.elements("server").get(0);
					// 使用选中的server的http配置
					httpElements = server.elements("http");
				}
				// The HTTPS property is read for each http element; only the value "1" selects
				// HTTPS mode.
				for (Element httpElement : httpElements) {
					String port = httpElement.attribute("port").getText();
					Element ssl = httpElement.element("jsse-ssl");
					String https = UtilProperties.getInstance().get("weaver.moniotr.robot.server.em6.https") + "";
					logger.info("em6Https" + https);
					if ("1".equals(https)) {//检测https

						// In HTTPS mode each http element with a non-empty jsse-ssl child sets the
						// port and ishttps in turn. The first element without one ends the scan.
						if (ssl != null && ssl.hasContent()) {
							entityEMP.setPort(port.trim());
							entityEMP.ishttps = true;
							logger.info("------------------------setport2-------------------"+port);
						} else {
							return;
						}
					} else {
						logger.info("------------------------setport0-------------------"+port);
						entityEMP.ishttps = false;
						entityEMP.setPort(port.trim());
						// In plain mode the first http element's port is taken and the loop ends
						// there; only this path clears the first-run flag.
						frist = false;
						return;
					}
				}
			}catch (Exception e){
				logger.error("parseResinConf failed : ", e);
			}
			return;
		}
		// 创建读取器
		BufferedReader br = null;
		try {
			// 创建字符串类型读取器
			br = new BufferedReader(new FileReader(resinConf));
			// 初始化行和标志位
			String line = br.readLine();
			int count = 0;
			// 循环读取，获取http端口
			while (line != null) {
				// The scan stops after three lines that start with app.http, counting app.https
				// lines too.
				if (count >= 3) break;
				//过滤空格
				line = line.trim();
				try{
					if(line.startsWith("app.http")) {
						if(!line.startsWith("app.https")) {
							// Only a line with exactly one colon sets the port. For example,
							// "app.http: 8999" gives "8999", while "app.http=8999" is ignored.
							// Among the counted lines, the last matching one wins.
							String[] strs = line.split(":");
							if (strs != null && strs.length == 2) {
								entityEMP.setPort(strs[1].trim());
								entityEMP.ishttps = false;
							}
						}
						count++;
					}
				}finally {
					line = br.readLine();
				}
			}
		} catch (Exception e) {
			logger.error("parseResinConf failed : ", e);
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {

			}
		}

	}

	/**
	 * 将配置数据写入新属性文件
	 *
	 */
	private void writeInfo2File() {
		// The same file the constructor loads; values written here become the defaults on the next
		// start.
		String path = helperRobot.getRobotRootPath() + "/conf/robot-em6.properties";
		UtilFile.createFile(path);
		FileWriter writer = null;
		try {

			// A null port or root directory leaves the previously saved value in place. Pids and
			// the HTTP code are always overwritten, 0 or "null" included.
			if (entityEMP.getPort() != null) {
				properties.setProperty("weaver.monitor.robot.em6.port", entityEMP.getPort());
			}
			if (entityEMP.getRootDir() != null) {
				properties.setProperty("weaver.monitor.robot.em6.rootDirectory", entityEMP.getRootDir());
			}
			properties.setProperty("weaver.monitor.robot.em6.httpCode", entityEMP.getHttpCode() + "");
			properties.setProperty("weaver.monitor.robot.em6.pid", entityEMP.getPid() + "");

			properties.setProperty("weaver.monitor.robot.em6.watchdogPid", entityEMP.getWatchdogPid() + "");
			// With no name, an empty value is written, which the load reads back as no name.
			properties.setProperty("weaver.monitor.robot.em6.serverName", StringUtils.defaultString(EntityEMP.serverName));

			// FileWriter is opened with an explicit UTF-8 charset, matching the UTF-8 reader used
			// in the constructor.
			writer=new FileWriter(path, StandardCharsets.UTF_8);
			properties.store(writer,"持久化配置文件");
		} catch (Exception e) {
			logger.error("writeInfo2File error : ", e);
		}finally {
			try {
				if(writer!=null)writer.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * EMobile-loadAgent
	 *
	 */
	public Map<String, Object> loadAgent() {

		// 重新设置empinfo
		setEMPinfo();
		// 具体加载方法交给ActionConf处理
		return ActionConf.getInstance().loadAgent(entityEMP);
	}

	/**
	 * 查看agent设置
	 *
	 */
	public Map<String, Object> loadAgentStatus() {

		// 重新设置empinfo
		setEMPinfo();
		// The refresh first means ActionConf gets the current pid, root directory and port.
		return ActionConf.getInstance().loadAgentStatus(entityEMP);
	}

	/**
	 * dump: a heap dump of the em6 Resin, zipped in collect/monitor-robot-em6/dump
	 *
	 */
	public Map<String, Object> dump() {

		// 重新设置empinfo
		setEMPinfo();
		// ActionMem works from the pid and root directory of the refresh just done.
		return ActionMem.getInstance().dump(entityEMP);
	}

	/**
	 * 下载dump
	 *
	 * @param fileName
	 */
	public Map<String, Object> dumpload(String fileName) {

		// fileName is appended to the dump folder as given; the check below decides whether the
		// result may be returned.
		String dumpDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em6/dump/";
		String dumpFilePath = dumpDir + fileName;
		// The path is returned only if it resolves inside the dump folder and exists. A name such
		// as "../x" resolves outside and is refused.
		if (isInsideDir(new File(dumpDir), new File(dumpFilePath)) && new File(dumpFilePath).exists()) {
			Map<String, Object> result = new HashMap<>();
			result.put("isDownload", "true");
			result.put("status", 1);
			result.put("msg", "dumpload success");
			result.put("path", dumpFilePath);
			return result;
		} else {
			// Failure uses status 0 with no payload, unlike the success map built above.
			return buildResult(0, "dumpload failed dumpFile not exists", null);
		}
	}

	/**
	 * 删除产生的文件
	 *
	 * @param fileName
	 */
	public Map<String, Object> logsdelete(String fileName) {

		// 重新设置empinfo
		setEMPinfo();
		// 具体加载方法交给ActionLog处理
		return ActionLog.getInstance().logsDelete(fileName, entityEMP.getRootDir());
	}

	/**
	 * 读取log
	 *
	 * @param desc
	 * @param start
	 * @param end
	 */
	public Map<String, Object> logs(String desc, int start, int end) {

		// 重新设置empinfo
		setEMPinfo();
		// 具体加载方法交给ActionLog处理
		return ActionLog.getInstance().logs(desc, start, end, entityEMP.getRootDir());
	}

	/**
	 * jstack
	 *
	 * @return void
	 */
	public void jstack() {
		// 具体加载方法交给ActionLog处理
		ActionLog.getInstance().jstack(entityEMP);
	}

	/**
	 * jstat
	 *
	 * @return void
	 */
	public void jstat() {
		// 具体加载方法交给ActionMem处理
		ActionMem.getInstance().jstat(entityEMP);
	}

	/**
	 * 获取请求信息
	 */
	public Map<String, Object> getConcurrentInfo() {

		// 具体加载方法交给ActionLog处理
		return ActionLog.getInstance().getConcurrentInfo();
	}

	/**
	 * 获取jvm相关数据
	 *
	 */
	public Map<String, Object> mem() {
		// 具体加载方法交给ActionMem处理
		return ActionMem.getInstance().mem();
	}

	/**
	 * Read once when the class is initialized; collect uses this as the key for every AES decrypt.
	 */
	private static final String salt = (String)UtilProperties.getInstance().get("weaver.monitor.robot.salt");

	/**
	 * 日志收集
	 *
	 */
	public Map<String, Object> collect(JSONObject jsonObject) {

		// 重新设置empinfo
		setEMPinfo();
		// 具体加载方法交给ActionLog处理
		String loytype = jsonObject.getString("loytype");
		String startDate = jsonObject.getString("startDate");
		String endDate = jsonObject.getString("endDate");
		String ipStr = jsonObject.getString("ipStr");

		try {
			// All four fields are decrypted with the same salt; any one failing sends the whole
			// request to the error result below.
			loytype = AESCoder.decrypt(loytype, salt);
			startDate = AESCoder.decrypt(startDate, salt);
			endDate = AESCoder.decrypt(endDate, salt);
			ipStr = AESCoder.decrypt(ipStr, salt);

			return ActionLog.getInstance().collect(loytype, startDate, endDate, entityEMP, ipStr);
		}catch (Exception e){
			logger.error("AESCoder.decrypt COLLECT params error ", e);
			// The reply carries only a generic message; the cause goes to the log.
			return buildResult(0, "decrypt COLLECT params error", null);
		}
	}

	/**
	 * 收集后下载
	 *
	 * @param fileName
	 */
	public Map<String, Object> collectLoad(String fileName) {

		String downloadDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em6/downloadlog/";
		String path = downloadDir + fileName;

		// Same containment and existence check as dumpload, here against the downloadlog folder.
		if (!isInsideDir(new File(downloadDir), new File(path)) || !new File(path).exists()) {
			return buildResult(0, "download em6 log failed : downLog is not exists", null);
		}

		Map<String, Object> result = new HashMap<>();
		result.put("isDownload", "true");
		result.put("status", 1);
		result.put("msg", "dumpload success");
		result.put("path", path);
		return result;
	}

	/**
	 * Canonical paths resolve "..", so the check is made on where the file really lies.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops sibling folders from matching. "/r/dump2/a" does not
			// start with "/r/dump/", so it is outside "/r/dump". The folder itself is not counted
			// as inside it.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
