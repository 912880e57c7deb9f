/*
 * Controls a local Tomcat-based eBridge service for a monitoring robot: it starts and stops it
 * through scripts, finds its processes, root directory and HTTP port, and checks its health over
 * HTTP. setEbridgeinfo is the central refresh step. It scans processes (a ps script on Linux, a
 * JVM listing on Windows), records pids and the root directory in the shared entityEBridge,
 * reparses conf/server.xml when it has changed, and saves the port and root to
 * robot-ebridge.properties. Many public actions call it first and then pass entityEBridge to
 * ActionConf or ActionLog. The single instance is built lazily; its constructor reloads the saved
 * port and root so start has a directory before any scan.
 */
package weaver.monitor.robot.ebridge.action;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.ebridge.action.conf.ActionConf;
import weaver.monitor.robot.ebridge.action.log.ActionLog;
import weaver.monitor.robot.ebridge.entity.EntityEBridge;
import weaver.monitor.robot.ebridge.entity.EntityStatus;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.ebridge.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilHttpClient;
import weaver.monitor.robot.ebridge.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.XmlUtils;

public class ActionEBridge extends ActionBase{

	/**
	 * Static flag shared by all refreshes. It stays true until server.xml has been parsed once and
	 * forces that first parse whatever file time is recorded. The Linux branch of setEbridgeinfo
	 * clears it after parsing, and parseServerXml clears it whenever it accepts a connector.
	 */
	private static boolean frist=true;

	/**
	 * Does not refresh first, so it relies on the root directory loaded by the constructor or by
	 * an earlier scan. On Linux it runs restart.sh from the parent of the root, e.g.
	 * /opt/eb/tomcat gives /opt/eb/restart.sh; otherwise it runs the start batch through
	 * batDoTomcat. The success result is built once the command is issued, and the script's output
	 * is not inspected.
	 */
	public Map<String, Object> start() {
		EntityStatus entityStatus = new EntityStatus();
		if( SystemUtils.IS_OS_LINUX ) {
			String rootDir = entityEBridge.getRootDir();
			String shellPath = new File(rootDir).getParent()+"/restart.sh";

			File shellFile = new File(shellPath);
			if (!shellFile.exists()) {
				logger.error("setEbridgeInfo error : shellPath not exists : {} ", shellPath);
				entityStatus.setMsg("start ebridge failed restart.sh not found");
				entityStatus.setStatus(0);
				// The outer result code stays 1, while the entity carries status 0 and the failure
				// message.
				return buildResult(1, "start ebridge failed restart.sh not found", entityStatus);
			}

			UtilShell.getInstance().exeSh("sh "+shellPath);
		}else{
			this.batDoTomcat("start");
		}

		logger.info("start ebridge success");
		entityStatus.setMsg("start ebridge success");
		entityStatus.setStatus(1);
		return buildResult(1, "start ebridge success", entityStatus);
	}

	public Map<String, Object> stop() {
		EntityStatus entityStatus = new EntityStatus();
		// Refreshes first so the kill list holds the processes running now rather than stale pids.
		this.setEbridgeinfo();

		if( SystemUtils.IS_OS_LINUX ) {
			List<String[]> pids = entityEBridge.getPids();
			if (pids == null || pids.isEmpty()) {
				entityStatus.setMsg("stop ebridge success");
				entityStatus.setStatus(1);
				return buildResult(1, "stop ebridge failed: get pids is empty", entityStatus);
			}
			// Builds one kill -9 call for every recorded pid, and pids can hold mysqld and
			// mysqld_safe entries as well as tomcat. For example,
			// [["123","tomcat"],["45","mysqld"]] gives "kill -9 123 45", run with a 60 s timeout.
			List<String> cmds = new ArrayList<>();
			cmds.add("kill");
			cmds.add("-9");
			for (String[] pid : pids) {
				cmds.add(pid[0]);
			}
			UtilShell.getInstance().doLinuxShell(cmds,null,"",60000L,null);
		}else{
			this.batDoTomcat("stop");
		}

		logger.info("stop ebridge success");
		entityStatus.setMsg("stop ebridge success");
		entityStatus.setStatus(1);
		return buildResult(1, "stop ebridge success", entityStatus);
	}

	/**
	 * Shared state holding root dir, port, pids, server.xml time and HTTP code. It is updated in
	 * place by setEbridgeinfo and parseServerXml and handed by reference to ActionConf and
	 * ActionLog.
	 */
	private volatile EntityEBridge entityEBridge = new EntityEBridge();

	public Map<String, Object> info() {
		this.setEbridgeinfo();
		return buildResult(1, "get ebridge info success", entityEBridge);
	}

	//动态获取信息
	public void setEbridgeinfo() {
		// Any Throwable is caught below, so callers go on with whatever entityEBridge already
		// holds. Early returns also skip writeInfo2File, so the file is saved only after a full
		// scan.
		try {
			if (SystemUtils.IS_OS_LINUX) {
				String keyword = "ebridge";
				// The script wraps "ps -ef|grep ebridge". It is rebuilt if it was deleted, and the
				// scan is abandoned if it still cannot be found.
				String shellPath = helperRobot.getRobotRootPath() + "/shell/ps_ef_grep_ebridge.sh";
				File shell = new File(shellPath);
				if (!shell.exists()) {
					UtilShell.getInstance().buildShellFile("ps -ef|grep " + keyword, shellPath);
				}
				if (!shell.exists()) {
					logger.error("setEbridgeinfo error : shellPath not exists : {} ", shellPath);
					return;
				}

				List<String> cmds = new ArrayList<>();
				cmds.add("sh");
				cmds.add(shellPath);
				// The output lines come back joined by the "#monitor#" separator so they can be
				// split apart again; the call has a 3 s timeout.
				String result = UtilShell.getInstance().doLinuxShell(cmds, null, shellSep, 3000L, "get ebridge info");
				if (UtilString.isEmpty(result)) {
					logger.error("setEbridgeinfo error : result is empty");
					return;
				}
				List<String[]> pids = new ArrayList<>();
				String[] lines = result.split(shellSep);
				logger.debug("EBRIDGE-INFO:lines"+lines);
				for (String line : lines) {
					if (UtilString.isEmpty(line))
						continue;
					// Each matching line is typed by the first hit among mysqld_safe, mysqld and
					// tomcat. The order matters because "mysqld_safe" also contains "mysqld".
					// Lines with no type, such as the grep command itself, are skipped.
					if (line.contains(keyword)) {
						String type = null;
						if (line.contains("mysqld_safe")) {
							type = "mysqld_safe";
						} else if (line.contains("mysqld")) {
							type = "mysqld";
						} else if (line.contains("tomcat")) {
							type = "tomcat";
						}
						logger.debug("EBRIDGE-INFO:line"+line);
						logger.debug("EBRIDGE-INFO:type"+type);
						if (type == null)
							continue;
						// In ps -ef output the columns are UID, PID, PPID and so on, so strs[1] is
						// the pid. For example, "root 1234 1 0 ... tomcat" yields "1234".
						String[] strs = line.split("\\s+");
						if (strs != null && strs.length > 2) {
							pids.add(new String[]{strs[1].trim(), type});
						}
						// The root is taken from the first -Dcatalina.base or -Dcatalina.home
						// token. A value that itself contains '=' splits into more than two parts
						// and is ignored.
						if ("tomcat".equals(type)) {
							for (String str : strs) {
								if (str.contains("-Dcatalina.base") || str.contains("-Dcatalina.home")) {
									String[] tmps = str.split("=");
									if (tmps != null && tmps.length == 2) {
										this.entityEBridge.setRootDir(tmps[1].trim());
										break;
									}
								}
							}
						}
					}
				}
				logger.debug("EBRIDGE-INFO:pids"+pids);
				this.entityEBridge.setPids(pids);

				String rootDir = entityEBridge.getRootDir();
				if (UtilString.isEmpty(rootDir)) {
					logger.warn("get ebridge root dir error");
					return;
				}
				String serverXmlPath = rootDir + "/conf/server.xml";
				File serverXML = new File(serverXmlPath);
				if (!serverXML.exists()) {
					logger.warn("get ebridge server xml error , serverXML is not exists :  {}", serverXmlPath);
					return;
				}

				// server.xml is reparsed only on the first call or when its lastModified differs
				// from the recorded time. The first parse does not record the time, so the next
				// call compares against the previously held value and normally parses once more.
				if (frist) {
					this.parseServerXml(serverXML);
					frist = false;
				} else {
					long recordTime = entityEBridge.getFileTime();
					long fileTime = serverXML.lastModified();
					if (fileTime != recordTime) {
						this.parseServerXml(serverXML);
						entityEBridge.setFileTime(fileTime);
					}
				}
				String port = entityEBridge.getPort();

				//付加设置获取ebridge的健康状态
				String curl = (EntityEBridge.ishttps ? "https" : "http") + "://127.0.0.1:" + port;
				logger.info("---------------http-------------"+curl);
				entityEBridge.setHttpCode(UtilHttpClient.getStautsForGet(curl, "") + "");
			} else if (SystemUtils.IS_OS_WINDOWS) {

				//重新扫描Java进程命令行
				RuntimeUtil.setScanJavaCmdInfo(RuntimeUtil.getJPSMV());
				List<String[]> pids = new ArrayList<>();
				for (String cmdStr : RuntimeUtil.getScanJavaCmdInfo().split(System.lineSeparator())) {
					String cmdStrTmp = cmdStr.toLowerCase();
					// A line with no space makes substring throw, and the outer catch then ends
					// the whole refresh.
					String pid = cmdStr.substring(0, cmdStr.indexOf(" "));
					// Keeps tomcat processes that mention ebridge and drops any whose command line
					// holds a separator followed by "emp".
					if (cmdStrTmp.contains("ebridge") && cmdStrTmp.contains("tomcat") && !cmdStrTmp.contains(File.separator + "emp")) {//非EMP服务
						String ebridgeHome = parseEbridgeExeHome(cmdStr);
						// Empty roots and roots containing a space are skipped.
						if (!ebridgeHome.equals("") && !ebridgeHome.contains(" ")) {
							this.entityEBridge.setRootDir(ebridgeHome);
							File serverXML = new File(ebridgeHome + File.separator + "conf" + File.separator + "server.xml");
							long recordTime = entityEBridge.getFileTime();
							long fileTime = serverXML.lastModified();
							// Unlike the Linux branch, the file time is recorded for every match.
							// If several processes match, each adds a pid, and the last one
							// decides the root, port and HTTP code.
							if (frist) {
								parseServerXml(serverXML);
							} else if (fileTime != recordTime) {
								parseServerXml(serverXML);
							}
							entityEBridge.setFileTime(fileTime);
							pids.add(new String[]{pid, "tomcat"});

							String port = entityEBridge.getPort();

							String code = null;
							//付加设置获取ebridge的健康状态
							String curl = (EntityEBridge.ishttps ? "https" : "http") + "://127.0.0.1:" + port;

							// A failed probe is caught here, so the code stays null and null is
							// stored.
							try {
								code = UtilHttpClient.getStautsForGet(curl, "") + "";
							} catch (Exception e) {
								e.printStackTrace();
							}
							entityEBridge.setHttpCode(code);
						}
					}
				}
				this.entityEBridge.setPids(pids);


			}

			this.writeInfo2File();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Returns the text after the first "-Dcatalina.base=" up to the next space; e.g. "12 java
	 * -Dcatalina.base=D:\eb\tomcat -Dx=1" gives "D:\eb\tomcat". Without the flag, the whole line
	 * is cut at its first space, so its leading token is returned.
	 */
	private static String parseEbridgeExeHome(String strCmd) {
		String appExeHome = strCmd.indexOf("-Dcatalina.base=") != -1 ? strCmd.split("-Dcatalina.base=")[1] : strCmd;
		return appExeHome.indexOf(" ") != -1 ? appExeHome.substring(0, appExeHome.indexOf(" ")) : appExeHome;
	}

	/**
	 * Writes the port and root into the properties loaded by the constructor, and only when they
	 * are non-null, so other keys and earlier values survive. The whole set is stored as UTF-8.
	 */
	private void writeInfo2File(){
		String path = helperRobot.getRobotRootPath()+"/conf/robot-ebridge.properties";
		UtilFile.createFile(path);
		FileWriter writer = null;
		try {

			if(this.entityEBridge.getPort()!=null)
				this.properties.setProperty("weaver.monitor.robot.ebridge.port",""+this.entityEBridge.getPort());
			if(this.entityEBridge.getRootDir()!=null)
				this.properties.setProperty("weaver.monitor.robot.ebridge.rootDirectory",""+this.entityEBridge.getRootDir());
			writer = new FileWriter(path, StandardCharsets.UTF_8);
			this.properties.store(writer, "持久化配置文件");
		} catch (Exception e) {
			logger.error("writeInfo2File error : ",e);
		}finally {
			try {
				if(writer!=null){
					writer.close();
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Expects a Server root with a Service named Catalina and Connector children, and keeps the
	 * port of the first connector that fits the HTTPS mode. In plain mode that is the first
	 * HTTP/1.1 connector. In HTTPS mode it is an HTTP/1.1 or Http11NioProtocol connector with
	 * SSLEnabled="true". A missing name or protocol attribute throws, and the catch ends the parse
	 * with the port unchanged.
	 */
	private void parseServerXml(File serverXML) {
		Document doc = null;
		try {
			doc = XmlUtils.parseXml(serverXML);
			Element server = doc.getRootElement();
			if (server == null) {
				logger.error("parseServerXml error : server == null ");
				return;
			}
			Element service = server.element("Service");
			if (service == null) {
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

			// A missing key concatenates to the string "null", so only the value "1" selects
			// HTTPS.
			String https = UtilProperties.getInstance().get("weaver.moniotr.robot.server.ebridge.https")+"";
			if("1".equals(https)){
				EntityEBridge.ishttps=true;
			}else{
				EntityEBridge.ishttps=false;
			}

			for (Element connector : connectors) {

				Attribute protocol = connector.attribute("protocol");
				// 判断非https
				if ("HTTP/1.1".equals(protocol.getText().trim())) {
					String port = connector.attributeValue("port");
					if(!EntityEBridge.ishttps){
						entityEBridge.setPort(port);
						logger.info("parseServerXml success , port is {} ", port);
						frist = false;
						return;
					}
					if ("true".equals(connector.attributeValue("SSLEnabled"))) {
						entityEBridge.setPort(port);
						logger.info("parseServerXml success , port is {} ", port);
						frist = false;
						return;
					}
				}
				// 判断https
				if ("org.apache.coyote.http11.Http11NioProtocol".equals(protocol.getText().trim())) {
					String port = connector.attributeValue("port");
					if(EntityEBridge.ishttps && "true".equals(connector.attributeValue("SSLEnabled"))){
						entityEBridge.setPort(port);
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
	 * Runs <action>ByMonitor.bat on Windows or <action>.sh elsewhere, in the Tomcat home with a
	 * trailing "tomcat" removed. For example, on Windows a root of D:/eb/tomcat becomes D:\eb\,
	 * and the command is D:\eb\ plus a separator plus startByMonitor.bat. It returns "" after the
	 * output ends, or null for a blank action, an unknown root or any error.
	 */
	private String batDoTomcat(String action) {
		if (StringUtils.isBlank(action)) {
			return null;
		}

		String oriTomcatHome = entityEBridge.getRootDir();
		if (StringUtils.isBlank(oriTomcatHome)) {
			return null;
		}
		oriTomcatHome= ActionEBridge.transformPath(oriTomcatHome);
		System.out.println("------------------------------oriTomcatHome--------------------------------"+oriTomcatHome);
		if (oriTomcatHome.endsWith("tomcat")) {
			oriTomcatHome = oriTomcatHome.substring(0, oriTomcatHome.lastIndexOf("tomcat"));
		}
		System.out.println("=============================oriTomcatHome==================================="+oriTomcatHome);
		try {

			logger.info("batDoTomcat, action:{}",action);

			ProcessBuilder builder = new ProcessBuilder();
			builder.directory(new File(oriTomcatHome));
			if (SystemUtils.IS_OS_WINDOWS) {
				// On Windows the working directory is replaced by system32, since the script path
				// is absolute. The ByMonitor copy is regenerated when the original .bat is newer.
				// A missing copy has lastModified 0, so it is created whenever the original
				// exists.
				builder.directory(new File("C:\\Windows\\system32\\"));
				String ac = action;
				action = action + "ByMonitor.bat";
				File oldstartFile = new File(oriTomcatHome + File.separator + ac + ".bat");
				File actionFile = new File(oriTomcatHome + File.separator + action);
				if (oldstartFile.lastModified() > actionFile.lastModified()) {
					createStartScript(ac);
				}
			}
			List<String> startCommand = new ArrayList<String>();

			if (SystemUtils.IS_OS_WINDOWS) {
				startCommand.add(oriTomcatHome + File.separator + action);
			} else {
				startCommand.add(oriTomcatHome + File.separator + action + ".sh");
			}
			builder = builder.command(startCommand);
			builder.redirectErrorStream(true);

			Process p = null;
			InputStream input = null;
			try {
				p = builder.start();
				// A watchdog gets a 10-minute limit. All output is logged until the stream closes,
				// waitFor runs only off Windows, and the finally block destroys the process.
				WatchProcessThread.watch(p,600000L, action + " tomcat-windows");
				input = p.getInputStream();
				String line;

				BufferedReader br = new BufferedReader(new InputStreamReader(input));
				while ((line = br.readLine()) != null) {
					logger.info(line);
				}

				if (!SystemUtils.IS_OS_WINDOWS) {
					p.waitFor();
				}
				return "";
			} finally {
				IOUtils.closeQuietly(input);
				try {
					if (p != null)
						p.destroy();
				} catch (Exception e2) {
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public static String transformPath(String path) {
		String slashRegex = "/+";
		String backslashRegex = "\\\\+";
		String result = path.trim().replaceAll(slashRegex, Matcher.quoteReplacement(File.separator)).replaceAll(backslashRegex, Matcher.quoteReplacement(File.separator));
		if (result.endsWith("/") || result.endsWith("\\"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * Copies <action>.bat to <action>ByMonitor.bat, leaving out lines that normalize to "cd /d
	 * %~dp0" or "pause". The copy therefore neither changes to its own folder nor waits for a
	 * keypress. Spacing is normalized only for the comparison, and kept lines are written
	 * unchanged.
	 */
	private void createStartScript(String action) {
		String oriTomcatHome = entityEBridge.getRootDir();
		oriTomcatHome= ActionEBridge.transformPath(oriTomcatHome);
		if (oriTomcatHome.endsWith("tomcat")) {
			oriTomcatHome = oriTomcatHome.substring(0, oriTomcatHome.lastIndexOf("tomcat"));
		}
		BufferedReader in = null;
		PrintWriter out = null;
		try {
			in = new BufferedReader(new FileReader(oriTomcatHome+File.separator+action+".bat"));
			out = new PrintWriter(new BufferedWriter(new FileWriter(new File(oriTomcatHome+File.separator+action+"ByMonitor.bat"))));
			String line = null;
			while ((line = in.readLine()) != null) {
				String linetemp = line.trim().replaceAll("\\s+", " ");
				if ("cd /d %~dp0".equals(linetemp)) {
					continue;
				}
				if ("pause".equals(linetemp)) {
					continue;
				}
				out.println(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Only reachable through getInstance. It builds the ps script eagerly and loads the saved port
	 * and root; a missing key leaves that value null.
	 */
	private ActionEBridge() {
		String shellPath = helperRobot.getRobotRootPath()+"/shell/ps_ef_grep_ebridge.sh";
		UtilShell.getInstance().buildShellFile("ps -ef|grep ebridge", shellPath);

		String path = helperRobot.getRobotRootPath() + "/conf/robot-ebridge.properties";
		UtilFile.createFile(path);
		InputStream in = null;
		try {
			in = new FileInputStream(new File(path));
			this.properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			this.entityEBridge.setPort(this.properties.getProperty("weaver.monitor.robot.ebridge.port"));
			this.entityEBridge.setRootDir(this.properties.getProperty("weaver.monitor.robot.ebridge.rootDirectory"));
		} catch (Exception e) {
			logger.error("ActionEBridge load prop error : ",e);
		}finally {
			try {
				if(in!=null){
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Instance initializers run before the constructor body, so this is ready for loading even
	 * though it is declared further down.
	 */
	private Properties properties = new Properties();

	private static Logger logger = LogManager.getLogger(ActionEBridge.class.getName());

	private static final String shellSep = "#monitor#";

	private static HelperRobot helperRobot = HelperRobot.getInstance();


	/**
	 * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
	 * initialization makes that creation happen once.
	 */
	private static class ActionEBridgeHolder {
		private static ActionEBridge instance = new ActionEBridge();
	}

	public static ActionEBridge getInstance(){
		return ActionEBridgeHolder.instance;
	}

	public Map<String, Object> loadAgent(){
		this.setEbridgeinfo();
		return ActionConf.getInstance().loadAgent(this.entityEBridge);
	}

	public Map<String, Object> loadAgentStatus(){
		this.setEbridgeinfo();
		return ActionConf.getInstance().loadAgentStatus(this.entityEBridge);
	}

	public Map<String, Object> getConcurrentInfo(){
		return ActionLog.getInstance().getConcurrentInfo();
	}

	/**
	 * The four fields are decrypted with the configured salt before the call to ActionLog. Any
	 * decryption or collect failure returns a status 0 result.
	 */
	public Map<String, Object> collect(JSONObject jsonObject){
		this.setEbridgeinfo();
		String loytype= jsonObject.getString("loytype");
		String startDate= jsonObject.getString("startDate");
		String endDate= jsonObject.getString("endDate");
		String ipStr= jsonObject.getString("ipStr");
		try {
			loytype = AESCoder.decrypt(loytype, salt);
			startDate = AESCoder.decrypt(startDate, salt);
			endDate = AESCoder.decrypt(endDate, salt);
			ipStr= AESCoder.decrypt(ipStr, salt);
			return ActionLog.getInstance().collect(loytype,startDate,endDate,this.entityEBridge,ipStr);
		}catch (Exception e){
			logger.error("AESCoder.decrypt COLLECT params error ",e);
			return buildResult(0, "decrypt COLLECT params error", null);
		}
	}


	public Map<String, Object> collectLoad(String fileName){
		return ActionLog.getInstance().collectLoad(fileName);
	}

	public Map<String, Object> dump(){
		this.setEbridgeinfo();
		return ActionLog.getInstance().dump(this.entityEBridge);
	}

	public Map<String, Object> logs(String desc,int start,int end){
		this.setEbridgeinfo();
		return ActionLog.getInstance().logs(desc,start,end,this.entityEBridge.getRootDir());
	}

	public Map<String, Object> logsdelete(String fileName){
		this.setEbridgeinfo();
		return ActionLog.getInstance().logsDelete(fileName,this.entityEBridge.getRootDir());
	}

	/**
	 * No refresh is needed. The path is returned for download only when the file exists and its
	 * canonical path lies under the dump directory, so a name like "../x" is rejected.
	 */
	public Map<String, Object> dumpload(String fileName){
		String dumpDirPath = helperRobot.getRobotRootPath()+"/collect/monitor-robot-ebridge/dump/";
		String dumpFilePath = dumpDirPath+fileName;
		File dumpFile = new File(dumpFilePath);
		if(isInsideDir(new File(dumpDirPath), dumpFile) && dumpFile.exists()){
			Map<String,Object> result = new HashMap<>();
			result.put("isDownload","true");
			result.put("status",1);
			result.put("msg","dumpload success");
			result.put("path",dumpFilePath);
			return result;
		}else{
			return buildResult(0, "dumpload failed dumpFile not exists", null);
		}
	}

	/**
	 * Compares canonical paths and adds a trailing separator to the base, so a sibling such as
	 * /r/dump2/a does not match the base /r/dump. An IOException counts as outside.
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
	 * Uses entityEBridge as it stands, with no refresh, so its pids come from the last scan.
	 */
	public void jstack(){
		ActionLog.getInstance().jstack(this.entityEBridge);
	}

	public void jstat() {
		ActionLog.getInstance().jstat(this.entityEBridge);
	}

	public Map<String, Object> mem(){
		return ActionLog.getInstance().mem();
	}

	/**
	 * Read once at class initialization from configuration and used only to decrypt the parameters
	 * passed to collect.
	 */
	private static final String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");

}
