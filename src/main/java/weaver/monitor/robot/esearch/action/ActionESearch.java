/*
 * Starts, stops and checks a search server process on Linux or Windows, and passes its pids and
 * paths to the conf, memory and log helpers. setESearchinfo is the discovery step. It scans
 * running processes (a ps shell script on Linux; jps -mv plus the Windows service list otherwise)
 * into entityPid and entityInfo. It then parses the server's conf or properties file for port,
 * heap size and web root, and writes the result to conf/robot-esearch.properties, which the
 * private constructor reads back on the next run. The single instance comes from getInstance. Many
 * public methods rescan first, so they act on the pids and paths of the latest scan.
 */
package weaver.monitor.robot.esearch.action;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilHttpClient;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.XmlUtils;
import weaver.monitor.robot.core.watch.WatchProcessThread;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.esearch.action.conf.ActionConf;
import weaver.monitor.robot.esearch.action.log.ActionLog;
import weaver.monitor.robot.esearch.action.mem.ActionMem;
import weaver.monitor.robot.esearch.entity.EntityInfo;
import weaver.monitor.robot.esearch.entity.EntityPid;
import weaver.monitor.robot.esearch.entity.EntityStatus;
import weaver.monitor.robot.ebridge.util.WindowsOP;

/**
 * The constructor is private, so getInstance returns the one instance, and every caller shares its
 * pid and info state.
 */
public class ActionESearch extends ActionBase {
	
	/**
	 * Forces the first parseResinConf call in this JVM to parse even when the file is not newer
	 * than the time restored from the properties file, so restored values are refreshed once. It
	 * is cleared after that first parse passes the existence checks.
	 */
	private static boolean frist = true;
	public static void main(String[] args) {
	}
    
	/**
	 * Replaced by a fresh object on each scan rather than cleared, so a pid missing from the
	 * newest scan does not linger. Volatile makes the new object visible to other threads.
	 */
	private volatile EntityPid entityPid = new EntityPid();
	/**
	 * Kept across scans, so any field a scan does not find keeps its earlier or restored value.
	 */
	private volatile EntityInfo entityInfo = new EntityInfo();
	
	/**
	 * Linux goes to doStartCmd. Windows starts the service named by the static serverName,
	 * scanning first only when that name is still unknown.
	 */
	public Map<String,Object> start() {
		EntityStatus entityStatus = new EntityStatus();
		if(SystemUtils.IS_OS_LINUX){
			return doStartCmd();
		}
		try {
			if(EntityInfo.serverName==null){
				setESearchinfo();
			}
			if(WindowsOP.doService(EntityInfo.serverName, "start")){
				entityStatus.setStatus(1);
				entityStatus.setMsg("启动成功");
				return buildResult(1, "启动成功", entityStatus);
			}
		} catch (Exception e) {
			logger.error("start esearch error : ", e);
		}
		
		// Reached when doService returns false or throws. The outer result still carries 1; the
		// failure is only in entityStatus.
		entityStatus.setStatus(0);
		entityStatus.setMsg("启动失败");
		return buildResult(1, "启动失败", entityStatus);
	}
	
	
	public Map<String,Object> stop() {
		
		EntityStatus entityStatus = new EntityStatus();
		// Refreshes the pids first, so a server started since the last scan is the one stopped.
		setESearchinfo();
		EntityPid entityPid = getPid();
		if(entityPid==null){
			entityStatus.setStatus(1);
			entityStatus.setMsg("进程未启动");
			return buildResult(1, "stop esearch success", entityStatus);
		}
		int pid = entityPid.getPid();
		int watchDogPid = entityPid.getWatchDogPid();
		// On Linux, only pids above zero are killed, both in one kill command when both were
		// found.
		if(SystemUtils.IS_OS_LINUX){
			if(pid>0&&watchDogPid>0){
				killPid(""+pid,""+watchDogPid);
			}else if(pid>0){
				killPid(""+pid);
			}else if(watchDogPid>0){
				killPid(""+watchDogPid);
			}
		}else{
			// On Windows, the service stop comes first and its exceptions are swallowed, so the
			// taskkill of the watchdog and then the server pid still run.
			try {
				if(EntityInfo.serverName==null){
					setESearchinfo();
				}
				WindowsOP.doService(EntityInfo.serverName, "stop");
			} catch (Exception e) { }
			if(watchDogPid>0){
				taskKill(""+watchDogPid);
			}
			if(pid>0){
				taskKill(""+pid);
			}
			int httpdPid = 0 ;
			List<WindowsOP.SCInfo> scInfos = WindowsOP.getScInfos();
			for (WindowsOP.SCInfo scInfo : scInfos) {
				// After the service stop and taskkill, the httpd pid of the service whose home
				// equals the scanned resin home, compared case-insensitively, is killed too.
				if((scInfo.serverhome+File.separator).equalsIgnoreCase(entityInfo.getOriResinHome())){
					httpdPid = scInfo.httpdPid ;
				}
			}
			// Stays 0 when no listed service has a matching home, and then no third kill is
			// issued.
			if(httpdPid>0){
				taskKill(""+httpdPid);
			}
		}
		entityStatus.setStatus(1);
		entityStatus.setMsg("进程停止成功");
		return buildResult(1, "stop esearch success", entityStatus);
	}
	
	
	/**
	 * Returns the object from the latest scan; stop and jstack call it right after setESearchinfo
	 * has replaced it.
	 */
	private EntityPid getPid() {
		return entityPid;
	}


	public Map<String,Object> info() {
		return buildResult(1, "get esearch info success", entityInfo);
	}
	
	/**
	 * Rescans, then reports started only when both the server pid and the watchdog pid are
	 * positive. For example, pid 4120 with watchdog 0 reports status 0. The time is in seconds.
	 */
	public Map<String,Object> status() {
		setESearchinfo();
		EntityStatus entityStatus = new EntityStatus();
		entityStatus.setTime(System.currentTimeMillis()/1000L);
		if(entityPid!=null){
			int pid = entityPid.getPid();
			int watchDogPid = entityPid.getWatchDogPid();
			if(pid>0&&watchDogPid>0){
				entityStatus.setStatus(1);
				entityStatus.setMsg("进程已启动");
				return buildResult(1, "status esearch success", entityStatus);
			}
		}
		entityStatus.setStatus(0);
		entityStatus.setMsg("未启动");
		return buildResult(1, "status esearch success", entityStatus);
	}
	
	/**
	 * Force-kills one Windows pid with taskkill through UtilShell, with a 10 second limit; the
	 * command output is not used.
	 */
	private void taskKill(String pid){
		List<String> cmds = new ArrayList<>() ; 
		String spilter = "#monitor#";
		cmds.add("taskkill") ; 
		cmds.add("/f") ; 
		cmds.add("/pid") ; 
		cmds.add(pid) ; 
		UtilShell.getInstance().doLinuxShell(cmds, null,spilter, 10*1000L,"get ecology info") ; 
	}
	
	public Map<String,Object> canAccess() {
		EntityStatus entityStatus = new EntityStatus();
		String scheme = EntityInfo.ishttps?"https":"http";
		String url = scheme+"://127.0.0.1:" + entityInfo.getPort();
		Map<String, Object> resp = UtilHttpClient.doPostAndCode(url, new HashMap<>(), "utf-8");
		if(resp!=null&&!resp.isEmpty()){
			// Relies on the response map holding the status code as an Integer under "code".
			int code = (Integer)resp.get("code");
			if(code==200){
				entityStatus.setStatus(1);
				entityStatus.setMsg("访问正常");
				return buildResult(1, "status esearch success", entityStatus);
			}
		}
		entityStatus.setStatus(0);
		entityStatus.setMsg("访问异常");
		return buildResult(1, "status esearch success", entityStatus);
	}
	
	 
	/**
	 * On Linux, a missing scan script returns before entityPid is replaced, so the previous pids
	 * stay in place and no conf parsing or file write happens.
	 */
	public void setESearchinfo() {
		String resinHome = null;
		if (SystemUtils.IS_OS_LINUX) {
			String shellPath = helperRobot.getRobotRootPath() + "/shell/ps_ef_grep_esearch.sh";
			if (!new File(shellPath).exists()) {
				logger.error("setESearchinfo error : shellPath not exists : {} ", shellPath);
				return;
			}
			List<String> cmds = new ArrayList<>();
			cmds.add("sh");
			cmds.add(shellPath);
			// The script's output lines come back joined by "#monitor#", with a 3 second limit.
			String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 3 * 1000L, "get esearch info");
			// Reset before the emptiness check, so an empty scan result leaves no pids at all.
			entityPid = new EntityPid();
			if (UtilString.isEmpty(result)) {
				logger.error("setESearchinfo error : result is empty");
				return;
			}
			String[] lines = result.split("#monitor#");
			// Fewer than two output lines ends the scan without conf parsing or writing the
			// properties file.
			if (lines == null || lines.length < 2)
				return;
			for (String line : lines) {
				if (line.contains("grep"))
					continue;
				// The second whitespace-separated field is taken as the pid, e.g. "root 2345 1 ...
				// WatchdogManager" gives watchdog pid 2345. When several lines match, the last one
				// wins.
				if (line.contains("WatchdogManager") || StringUtils.containsIgnoreCase(line, "ESearch2/lib/resin.jar")) { // 监控进程, WatchdogManager;
					String[] strs = line.split("\\s+");
					if (strs != null && strs.length > 1) {
						int watchdodPid = UtilString.toInt(strs[1]);
						logger.debug("get esearch watchdodPid : {} ", watchdodPid);
						entityPid.setWatchDogPid(watchdodPid);
					}
				} else { // 服务进程
					String[] strs = line.split("\\s+");
					if (strs != null && strs.length > 1) {
						int pid = UtilString.toInt(strs[1]);
						logger.debug("get esearch pid : {} ", pid);
						entityPid.setPid(pid);
					}
					// The token after "--root-directory" becomes the home. index stays 0 when the
					// flag is absent, so resinHome stays null. A token ending in "/bin/java" is
					// saved as the Java executable.
					int index = 0;
					for (int j = 0; j < strs.length; j++) {
						String str = strs[j];
						if (UtilString.isEmpty(str))
							continue;
						if (str.contains("--root-directory")) {
							index = j;
						}
						if (str.endsWith("/bin/java")) {
							entityInfo.setJavaExe(str.trim());
						}
					}
					if (index > 0) {
						resinHome = strs[index + 1].trim();
					}
				}
			}
		} else {
			
			// On Windows, jps -mv from the robot's JDK lists local JVMs with their pid first and
			// their arguments; parseResult reads pids and the home from it.
			List<String> cmds = new ArrayList<>() ; 
			String spilter = "#monitor#";
			cmds.add(helperRobot.getRobotJDKPath() + "/bin/jps");
			cmds.add("-mv");
			String result = UtilShell.getInstance().doLinuxShell(cmds, null,spilter, 10*1000L,"get esearch info") ; 
	
			entityPid = new EntityPid();
			parseResult(false,result,spilter);
			
			// A service whose lowercased home contains "esearch" but not "mobile" and whose status
			// contains RUNNING supplies the service name and home. The last match wins. When none
			// runs, the home parseResult set from the jps line is kept unchanged, and no conf path
			// is derived here.
			WindowsOP.saveWeaverSer();
			for (WindowsOP.SCInfo scInfo : WindowsOP.getScInfos()) {
				String tmpserverhome = scInfo.serverhome.toLowerCase();
				if (tmpserverhome.contains("esearch") && !tmpserverhome.contains("mobile")) {
					System.out.println("esearch Server==>" + scInfo);
					if(scInfo.status.contains("RUNNING")){
						EntityInfo.serverName = scInfo.serverName ; 
					 	resinHome = scInfo.serverhome ; 
					}
				}
			}
		}
		String resinConf = null ;
		if (resinHome != null) {
			// The trailing separator makes the home comparable with the stored OriResinHome, which
			// was saved with one.
			resinHome += File.separator ; 
			// resin.xml is read again only when resin.properties changes, so its root-directory holds while the home stays
			if (!resinHome.equals(entityInfo.getOriResinHome()) || entityInfo.getRootDir() == null)
				entityInfo.setRootDir(resinHome + "webapps" +File.separator );
			entityInfo.setOriResinHome(resinHome);
			// Prefers conf/resin.conf and otherwise uses conf/resin.properties even if that file
			// is absent; parseResinConf then skips it. For example, home "/opt/es/" gives
			// "/opt/es/conf/resin.conf".
			resinConf = resinHome + "conf" + File.separator + "resin.conf";
			File resinConfFile = new File(resinConf);
			if (!resinConfFile.exists()) {
				resinConf = resinHome + "conf" + File.separator + "resin.properties";
			}
			entityInfo.setOriResinConf(resinConf);
		}
		// Both steps run even when no home was found this time, using the conf path kept from
		// earlier scans.
		parseResinConf();
		writeInfo2File();
	}
	
	/**
	 * Each line is handled inside its own try, so one malformed jps line is printed and skipped
	 * without stopping the rest.
	 */
	private void parseResult(boolean isLinux,String result,String spilter){
		if(UtilString.isEmpty(result)){
			return ; 
		}
		String lines[] = result.split(spilter) ; 
		if(lines==null||lines.length==0){
			return ; 
		}
		logger.debug("============================"+result);
		for (int i = 0; i <lines.length; i++) {
			try{
				String line = lines[i];
				
				String linelower = line.toLowerCase();
				// An unset property concatenates to "null", so only an explicit "resin" setting
				// sends every line straight to resinModify; otherwise lines must mention Resin or
				// resin and pass the same filters here first.
				String servertype = (UtilProperties.getInstance().get("weaver.moniotr.robot.server.ecology.type")+"").toLowerCase();
				if("resin".equals(servertype)){//resin
					resinModify(line,isLinux,result,spilter) ; 
				}else if(line.contains("Resin")||line.contains("resin")){//resin
					if(line.toLowerCase().contains("emobile")){
						continue ; 
					}
					if(!linelower.contains("esearch")){
						continue ; 
					}
					if(linelower.contains("monitor")&&!linelower.contains("permainagent")){ // 过滤monitor本身参数；
						continue ; 
					}
					resinModify(line,isLinux,result,spilter) ; 
				}
			}catch(Exception e){
				e.printStackTrace();				
			}
		}
		
	}
	
	/**
	 * Only lines containing lowercase "resin" are used. Lines mentioning emobile, or lacking
	 * esearch, are dropped, and so are lines mentioning monitor unless they also mention
	 * permainagent.
	 */
	private void resinModify(String line,boolean isLinux,String result,String spilter){
		String linelower = line.toLowerCase();
		if(line.contains("resin")){
			if(linelower.contains("emobile")){
				return ; 
			}
			if(!linelower.contains("esearch")){
				return ; 
			}
			if(linelower.contains("monitor")&&!linelower.contains("permainagent")){ // 过滤monitor本身参数；
				return ; 
			}
			EntityInfo.serverType = "Resin" ; 
			if (line.contains("WatchdogManager")) { // 监控进程, WatchdogManager;
				String[] strs = line.split("\\s+") ; 
				if (strs != null && strs.length > 1) {
					// jps lines start with the pid, so Windows reads field 0 while Linux ps lines
					// read field 1.
					int watchdodPid = isLinux?UtilString.toInt(strs[1]):UtilString.toInt(strs[0]);
					logger.debug("get esearch watchdodPid : {} ", watchdodPid);
					entityPid.setWatchDogPid(watchdodPid);
				}
			} else { // 服务进程
				String[] strs = line.split("\\s+") ; 
				if (strs != null && strs.length > 1) {
					int pid = isLinux?UtilString.toInt(strs[1]):UtilString.toInt(strs[0]);
					logger.debug("get esearch pid : {} ", pid);
					entityPid.setPid(pid);
				}
				int index = 0 ; 
				for (int j = 0; j < strs.length; j++) {
					String str = strs[j] ;
					if (UtilString.isEmpty(str)) continue;
					if (str.contains("--root-directory")) {
						index = j;
					} 
				}
				if (index > 0) { 
					String resinHome = strs[index + 1].trim();
					if(!UtilString.isEmpty(resinHome)){
						// On Windows a leading slash is stripped from the home, e.g. "/D:/search"
						// becomes "D:/search". The path is stored without a trailing separator.
						if(!isLinux){
							if(resinHome.startsWith("/")){
								resinHome = resinHome.substring(1,resinHome.length()) ; 
							}
						}
					}
					entityInfo.setOriResinHome(resinHome);
				}
			}
		}
		
	}
	private void parseResinConf(){
		String resinConf = entityInfo.getOriResinConf();
		if(UtilString.isEmpty(resinConf)){
			logger.debug(" do not need parse ResinConf :  resinConf is empty");
			return ; 
		}
		File resinConfFile = new File(resinConf);
		if(!resinConfFile.exists()){
			logger.debug(" do not need parse ResinConf : resinConfFile not exists");
			return ; 
		}
		long fileTime = resinConfFile.lastModified();
		// Skips files not newer than the last recorded time, except on the first call. The time is
		// stored and the flag cleared before parsing, so a parse that fails is not retried until
		// the file changes again.
		if(!frist&&(fileTime<=entityInfo.getResinConfLastModify())){
			logger.debug(" do not need parse ResinConf : fileTime <= entityInfo.getResinConfLastModify()");
			return ;  
		}
		entityInfo.setResinConfLastModify(fileTime); 
		frist = false ; 
		if(resinConf.endsWith(".conf")){
			Document doc = null;
			try {
				doc = XmlUtils.parseXml(resinConfFile);
				Element resin = doc.getRootElement();
				Element cluster = resin.element("cluster");
				if (cluster == null) {
					return;
				}
				// A server-default with an http child is used directly. Otherwise the first server
				// whose address attribute IPUtil.decideIp accepts is used, and errors on one
				// address are ignored. The first server is used only when there is no
				// server-default at all.
				Element server = cluster.element("server-default");
				if(server==null||server.elements("http")==null||server.element("http")==null){
					List<Element> servers = cluster.elements("server");
					for(Element s:servers){
						try{
							Attribute address = s.attribute("address");
							if(address!=null&&IPUtil.decideIp(address.getText())){
								server = s ;
								break;
							}
						}catch(Exception e){
							
						}
					}
					if(server==null){
						server = servers.get(0) ; 
					}
				}
				List<Element> httpElements = server.elements("http");
				String port = null ; 
				// Each http element overwrites the port, so the last qualifying one wins. With the
				// https property "1", only elements with a non-empty jsse-ssl child set the port
				// and ishttps. Any other value, including unset, takes every element as plain
				// http.
				for (Element e:httpElements) {
					Attribute portAttr = e.attribute("port");
					port = portAttr.getText() ; 
					Element ssl = e.element("jsse-ssl");
					String https = UtilProperties.getInstance().get("weaver.moniotr.robot.server.esearch.https") + "";
					logger.info("esearch" + https);
					if ("1".equals(https)) {
						if(ssl !=null && ssl.hasContent()) {
							entityInfo.setPort(port.trim());
							EntityInfo.ishttps = true ; 
							logger.info("------------------------setport2-------------------"+port);
						}
					} else{
						logger.info("------------------------setport0-------------------"+port);
						EntityInfo.ishttps = false ; 
						entityInfo.setPort(port.trim());
					}
				}
				List<Element> jvmArgElemnts = server.elements("jvm-arg");//jvm-arg -Xms16m
				for (Element jvmArgElemnt:jvmArgElemnts) {
					String jvmArgText = jvmArgElemnt.getTextTrim();
					// Only the first -Xmx argument is used, minus its four-character prefix, e.g.
					// "-Xmx2048m" gives "2048m".
					if(jvmArgText.startsWith("-Xmx")){
						entityInfo.setXmx(jvmArgText.substring(4)) ; 
						break ; 
					}
				}
			} catch (Exception e) {
				logger.error("parseResinConf failed : ", e);
			}
			return;
		}else {
			BufferedReader br = null ;
			int count = 0 ; 
			try {
				br = new BufferedReader(new FileReader(resinConf));
				String line = br.readLine();
				while (line != null) {
					// Reading stops once three matching keys have been seen, e.g. app.http,
					// app.https and jvm_args. An app.https line counts toward the three but never
					// sets the port.
					if(count>=3){
						break ; 
					}
					line = line.trim();
					if(line.startsWith("app.http")){
						if(!line.startsWith("app.https")){
							// Only a line with exactly two colon-separated parts sets the port,
							// e.g. "app.http : 8080" gives "8080".
							String[] strs = line.split(":") ; 
							if(strs!=null&&strs.length==2){
								entityInfo.setPort(strs[1].trim());
							}
						}
						count++ ;
					}
					if(line.startsWith("jvm_args")){ 
						// Only the digits after -Xmx are kept and "m" is appended, e.g.
						// "-Xmx2048m" matches "-Xmx2048" and gives "2048m".
						Pattern p = Pattern.compile("-Xmx\\d+");
						Matcher m = p.matcher(line);
						if(m.find()){
							entityInfo.setXmx(m.group().substring(4)+"m");
						}
						count++ ; 
					}
					line = br.readLine();
				}
			} catch (Exception e) {
				logger.error("parseResinConf failed : ", e);
			}finally {
				try {
					if (null != br) br.close();
				} catch (IOException e) {
				}
			}
			
			// The resin.xml next to the properties file supplies the web root: the root-directory
			// of web-app under host in the cluster with id "app". A missing host or web-app leaves
			// the root unchanged.
			File resinXml = new File(resinConf.replace(".properties", ".xml"));
			if(!resinXml.exists()){
				return ; 
			}
			Document doc = null;
			try {
				doc = XmlUtils.parseXml(resinXml);
				Element resin = doc.getRootElement();
				List<Element> clusters = resin.elements("cluster") ; 
				if(clusters==null||clusters.isEmpty()){
					return ; 
				}
				for (Element cluster : clusters) {
					Attribute idAttr = cluster.attribute("id");
					String id = idAttr.getText().trim() ; 
					if("app".equals(id)){
						Element host = cluster.element("host");
						if(host==null){
							return ; 
						}
						Element webApp = host.element("web-app");
						if(webApp==null){
							return ; 
						}
						Attribute rootDirectory = webApp.attribute("root-directory") ; 
						entityInfo.setRootDir(rootDirectory.getText().trim())  ; 
						return ; 
					}
				}
			} catch (Exception e) {
				logger.error("parseResinXml failed : ", e);
			}
			return ; 
		}
		
	}
	/**
	 * Only non-null fields are copied into the shared Properties object loaded by the constructor,
	 * so keys not found now keep their earlier values in the file. The conf modification time is
	 * always written.
	 */
	private void writeInfo2File(){
		String path = helperRobot.getRobotRootPath() + "/conf/robot-esearch.properties";
		UtilFile.createFile(path);
		FileWriter writer = null ;
		try {
			if(entityInfo.getJavaExe()!=null){
				properties.setProperty("weaver.monitor.robot.esearch.javaExe", ""+ entityInfo.getJavaExe());
			}
			if(entityInfo.getOriResinConf()!=null){
				properties.setProperty("weaver.monitor.robot.esearch.oriResinConf", ""+ entityInfo.getOriResinConf());
			}
			if(entityInfo.getOriResinHome()!=null){
				properties.setProperty("weaver.monitor.robot.esearch.oriResinHome", ""+ entityInfo.getOriResinHome());
			}
			if(entityInfo.getPort()!=null){
				properties.setProperty("weaver.monitor.robot.esearch.esearchPort", ""+ entityInfo.getPort());
			}
			if(entityInfo.getRootDir()!=null){
				properties.setProperty("weaver.monitor.robot.esearch.rootDir", ""+ entityInfo.getRootDir());
			}
			properties.setProperty("weaver.monitor.robot.esearch.resinConfLastModify", ""+ entityInfo.getResinConfLastModify());
			if(entityInfo.getXmx()!=null){
				properties.setProperty("weaver.monitor.robot.esearch.xmx", ""+ entityInfo.getXmx());
			}
			if(EntityInfo.serverName!=null){
				properties.setProperty("weaver.monitor.robot.esearch.serverName", ""+ EntityInfo.serverName);
			}
			// Properties.store rewrites the whole file in UTF-8, with the Chinese text as its
			// header comment.
			writer = new FileWriter(path, StandardCharsets.UTF_8);
			properties.store(writer, "持久化配置文件");
		} catch (Exception e) {
			logger.error("writeInfo2File error : ", e);
		}finally {
			try {
				if (null != writer) writer.close();
			} catch (IOException e) {
			}
		}
	}

	private static Logger logger = LogManager.getLogger(ActionESearch.class.getName());
	private static HelperRobot helperRobot = HelperRobot.getInstance();
	/**
	 * Shared between the constructor, which loads it, and writeInfo2File, which updates and stores
	 * it.
	 */
	private Properties properties = new Properties(); 
	/**
	 * Creates the file if needed, then restores the info fields and the static service name. Keys
	 * missing from the file come back as null from getProperty. A load error is only logged, so
	 * the instance is still built.
	 */
	private ActionESearch() {
		String path = helperRobot.getRobotRootPath() + "/conf/robot-esearch.properties";
		UtilFile.createFile(path);
		InputStream in = null ;
		try {
			in = new FileInputStream(new File(path));
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			entityInfo.setPort(properties.getProperty("weaver.monitor.robot.esearch.esearchPort"));
			entityInfo.setRootDir(properties.getProperty("weaver.monitor.robot.esearch.rootDir"));
			entityInfo.setResinConfLastModify(UtilString.toLong(properties.getProperty("weaver.monitor.robot.esearch.resinConfLastModify")));
			entityInfo.setOriResinHome(properties.getProperty("weaver.monitor.robot.esearch.oriResinHome"));
			entityInfo.setXmx(properties.getProperty("weaver.monitor.robot.esearch.xmx"));
			entityInfo.setOriResinConf(properties.getProperty("weaver.monitor.robot.esearch.oriResinConf"));
			entityInfo.setJavaExe(properties.getProperty("weaver.monitor.robot.esearch.javaExe"));
			EntityInfo.serverName = properties.getProperty("weaver.monitor.robot.esearch.serverName");
		} catch (Exception e) {
			logger.error("ActionESearch load prop error : ",e);
		} finally {
			try {
				if (null != in) in.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static ActionESearch getInstance() {
		return ActionESearchHolder.instance;
	}

	/**
	 * The instance is created when getInstance first touches this holder class, and class
	 * initialization runs it once.
	 */
	private static class ActionESearchHolder {
		private static ActionESearch instance = new ActionESearch();
	}

	public Map<String, Object> loadAgent() {
		setESearchinfo();
		return ActionConf.getInstance().loadAgent(entityInfo);
	}

	public Map<String, Object> loadAgentStatus() {
		setESearchinfo();
		return ActionConf.getInstance().loadAgentStatus(entityInfo);
	}

	/**
	 * Rescans so the memory dump uses the current pids.
	 */
	public Map<String, Object> dump() {
		setESearchinfo();
		return ActionMem.getInstance().dump(entityPid);
	}

	/**
	 * A file counts only if it exists and its canonical path stays inside the dump directory, so a
	 * name such as "../x" is refused. Success returns the path with isDownload "true".
	 */
	public Map<String, Object> dumpload(String fileName) {
		String dumpDirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-esearch/dump/";
		String dumpFilePath = dumpDirPath+fileName;
		File dumpFile = new File(dumpFilePath);
		if(isInsideDir(new File(dumpDirPath), dumpFile) && dumpFile.exists()){
			Map<String, Object> result = new HashMap<>();
			result.put("isDownload", "true");
			result.put("status", 1);
			result.put("msg", "dumpload success");
			result.put("path", dumpFilePath);
			return result;
		}
		return buildResult(0, "dumpload failed dumpFile not exists", null);
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator keeps a sibling such as "/r/dump2/a" from passing as inside
			// "/r/dump". The directory itself, "/r/dump", also fails. An IOException counts as
			// outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public Map<String, Object> logsdelete(String fileName) {
		setESearchinfo();
		return ActionLog.getInstance().logsDelete(fileName,entityInfo.getRootDir());
	}

	public Map<String, Object> logs(String desc, int start, int end) {
		setESearchinfo();
		return ActionLog.getInstance().logs(desc, start, end,entityInfo.getRootDir());
	}

	public void jstack() {
		setESearchinfo();
		ActionLog.getInstance().jstack(getPid());
	}

	/**
	 * No rescan here, so jstat uses the pids of the most recent scan.
	 */
	public void jstat() {
		ActionMem.getInstance().jstat(entityPid);
	}

	public Map<String, Object> getConcurrentInfo() {
		return ActionLog.getInstance().getConcurrentInfo();
	}

	public Map<String, Object> mem() {
		return ActionMem.getInstance().mem();
	}

	/**
	 * All four parameters are AES-decrypted with the salt before the log collection runs. Any
	 * decrypt or collect exception returns status 0.
	 */
	public Map<String, Object> collect(JSONObject jsonObject) {
		setESearchinfo();
		String loytype = jsonObject.getString("loytype");
		String startDate = jsonObject.getString("startDate");
		String endDate = jsonObject.getString("endDate");
		String ipStr = jsonObject.getString("ipStr");
		
		try {
			loytype = AESCoder.decrypt(loytype, salt);
			startDate = AESCoder.decrypt(startDate, salt);
			endDate = AESCoder.decrypt(endDate, salt);
			ipStr = AESCoder.decrypt(ipStr, salt);
			
			return ActionLog.getInstance().collect(loytype, startDate, endDate,entityInfo,ipStr);
			
		} catch (Exception e) {
			logger.error("AESCoder.decrypt COLLECT params error ", e);
			return buildResult(0, "decrypt COLLECT params error", null);
		}
	}
	/**
	 * Read once at class initialization from the robot properties.
	 */
	private final static String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");

	public Map<String, Object> collectLoad(String fileName) {
		return ActionLog.getInstance().collectLoad(fileName);
	}
	
	// copies startresin.sh from the "ulimit -n 65535" line up to get_ESearch_Start_Result()
	private void createStartScript(String oldstartpath, String startpath){
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(oldstartpath));
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(new File(startpath))));
			String line;
			boolean sub = false;
			while ((line = reader.readLine()) != null) {
				// Whitespace is collapsed before comparing, so "ulimit  -n   65535" still matches.
				// The ulimit line is copied, while the function line is not, because the flag is
				// cleared before printing.
				String linetemp = line.trim().replaceAll("\\s+", " ");
				if("ulimit -n 65535".equals(linetemp)){
					sub = true;
				}else if("function get_ESearch_Start_Result()".equals(linetemp))
					sub = false;
				if(sub)
					out.println(line);
			}
			out.close();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recursively grants read and execute to all users (ownerOnly false) and write to the owner
	 * alone on the file and everything below it.
	 */
	private static void power(File file) {
		if (!file.exists()) {
			return;
		}
		file.setReadable(true, false);
		file.setExecutable(true, false);
		file.setWritable(true, true);
		if (file.isDirectory()) {
			List<File> files = new ArrayList<>(Arrays.asList(file.listFiles()));
			files.forEach((childfile) -> {
				power(childfile);
			});
		}
	}
	
	/**
	 * All pids go to one kill -9 with stderr merged into stdout. Output is drained to the debug
	 * log before waitFor, so the child cannot block on a full pipe. A non-zero exit is only
	 * logged.
	 */
	private void killPid(String... pids){
		Process p = null ; 
		InputStream input = null;
		BufferedReader br = null;
		try{
			List<String> cmds = new ArrayList<>() ; 
			cmds.add("kill") ; 
			cmds.add("-9") ; 
			for (String pid : pids) {
				cmds.add(pid) ; 
			}
			ProcessBuilder builder = new ProcessBuilder(cmds);
			builder.redirectErrorStream(true);
			p = builder.start();
			// The process is handed to WatchProcessThread.watch with a 10 minute value.
			WatchProcessThread.watch(p, 10*60*1000L, " kill Ecology Details");
			br = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				logger.debug(line);
			}
			int exitValue = p.waitFor(); 
			if(exitValue!=0){
				logger.info("kill Ecology failed");
			}else{
				logger.info("kill Ecology success");
			}
		}catch(Exception e){
			logger.error("kill Ecology error" , e);
		}finally{
			try {
				if(br!=null){
					br.close();
				}
				if(input!=null){
					input.close();
				}
				if(p!=null){
					p.destroy();
				}
			} catch (Exception e) {
				logger.error("kill Ecology close Process error!", e);
			}
		}
		
	}
	/**
	 * Relies on a home from an earlier scan or from the properties file and does not rescan. The
	 * derived script is created only when absent, so later edits to startresin.sh are not picked
	 * up.
	 */
	private Map<String, Object> doStartCmd() {
		EntityStatus entityStatus = new EntityStatus();
		String resinHome = entityInfo.getOriResinHome() ; 
		if(UtilString.isEmpty(resinHome)){
			logger.info("doStartCmd failed : resinHome is empty") ; 
			entityStatus.setStatus(0);
			entityStatus.setMsg("启动失败，未查询到resin根路径");
			return buildResult(1, "启动失败，未查询到resin根路径", entityStatus);
		}
		String oldstartpath = entityInfo.getOriResinHome()+File.separator+"bin"+File.separator+"startresin.sh";
		String startpath = entityInfo.getOriResinHome()+File.separator+"bin"+File.separator+"startresinByMonitor.sh";
		File startFile = new File(startpath);
		if(!startFile.exists()){
			createStartScript(oldstartpath, startpath);
			power(startFile);
		}
		List<String> cmds = new ArrayList<>() ; 
		cmds.add("sh") ; 
		cmds.add(startpath) ; 
		// Runs from the bin directory with a 60 second limit. Success is reported without checking
		// the script's output.
		UtilShell.getInstance().doLinuxShell(cmds, new File(entityInfo.getOriResinHome()+File.separator+"bin"),"#monitor#", 60*1000L,"start esearch","utf-8") ; 
		entityStatus.setStatus(1);
		entityStatus.setMsg("启动成功");
		return buildResult(1, "启动成功", entityStatus);
	}
	
	
}
