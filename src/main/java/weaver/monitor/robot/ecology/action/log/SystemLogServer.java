/*
 * Builds a zip archive of log and configuration files, either for chosen log categories over a
 * date range or for recent thread-dump files. createLog takes a key-to-path table from the
 * two-string getLogType, keeps the requested keys via the other getLogType, and calls transition
 * for each key and date to get candidate paths. It then streams those paths through compressbyType
 * into one ZipOutputStream; paths that do not exist are skipped. createUrgencyLog selects files
 * from today's monitorThread folder by count, age or time window. Both calls reset the shared
 * messageStr, which gathers the names of truncated .log files and is returned after the archive
 * size.
 */
package weaver.monitor.robot.ecology.action.log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.action.ActionECology;
import weaver.monitor.robot.ecology.action.EcologyLogManager;
import weaver.monitor.robot.ecology.entity.EntityInfo;

public class SystemLogServer {

	public SystemLogServer() {

	}

	/**
	 * 传入类型
	 * @param logTypeStr 日志类型 monitor,Resin,ecology
	 * @param logtype 所有日志类型对应的路径
	 * @return 所选日志类型对应的路径
	 */
	private Map<String,String> getLogType(String logTypeStr, Map<String,String> logtype){
		// Tokens are split on bare commas and compared exactly, so a token with surrounding spaces
		// or different case adds nothing. Tokens that overlap, such as "monitor" and "sql", just
		// overwrite the same key. createLog uses only this map's keys; the paths are read again
		// from the full table.
		Map<String,String> resultmap = new HashMap<>();
		String [] strs = logTypeStr.split(",");
		for(int i=0;i<strs.length;i++) {
			String str = strs[i];
			// The monitor group selects many keys that transition never expands, such as
			// resinProp, resinXml and monitoruserexpbase. Those keys yield an empty path list and
			// add no entries to the archive.
			if(str.equals("monitor")) {
				resultmap.put("thread",logtype.get("thread"));
				resultmap.put("runtime",logtype.get("runtime"));
				resultmap.put("mem",logtype.get("mem"));
				resultmap.put("sql",logtype.get("sql"));
				resultmap.put("conn",logtype.get("conn"));
				resultmap.put("status",logtype.get("status"));
				resultmap.put("monitorevent",logtype.get("monitorevent"));
				resultmap.put("monitorPool",logtype.get("monitorPool"));
				resultmap.put("monitorcpu",logtype.get("monitorcpu"));
				resultmap.put("resinconf",logtype.get("resinconf"));
				resultmap.put("resinProp",logtype.get("resinProp"));
				resultmap.put("resinXml",logtype.get("resinXml"));
				resultmap.put("webxml",logtype.get("webxml"));
				resultmap.put("monitorconcurrent",logtype.get("monitorconcurrent"));
				resultmap.put("monitorconnetwork",logtype.get("monitorconnetwork"));
				resultmap.put("monitoruserexp",logtype.get("monitoruserexp"));
				resultmap.put("monitoruserexpbase",logtype.get("monitoruserexpbase"));
				resultmap.put("monitorsqlana",logtype.get("monitorsqlana"));
				resultmap.put("monitornetstat",logtype.get("monitornetstat"));
				resultmap.put("monitorneEnv",logtype.get("monitorneEnv"));
				resultmap.put("sqlCache",logtype.get("sqlCache"));
				resultmap.put("sqlMem",logtype.get("sqlMem"));
				resultmap.put("monitorRedis",logtype.get("monitorRedis"));
				resultmap.put("ecoloyweaver",logtype.get("ecoloyweaver"));
				resultmap.put("monitorlog",logtype.get("monitorlog"));
				resultmap.put("mobileMem",logtype.get("mobileMem"));
				resultmap.put("mobileThread",logtype.get("mobileThread"));
				resultmap.put("ebridgeMem",logtype.get("ebridgeMem"));
				resultmap.put("ebridgeThread",logtype.get("ebridgeThread"));
				resultmap.put("em7Mem",logtype.get("em7Mem"));
				resultmap.put("em7Thread",logtype.get("em7Thread"));
				resultmap.put("systemLog",logtype.get("systemLog"));
			}
			if(str.equals("monitorThread")) {
				resultmap.put("monitorThread",logtype.get("monitorThread"));
			}
			if(str.equals("Resin")) {
				// The output key is always "Resin", but the path is looked up under the server
				// type's own name. An unrecognised server type adds no entry for this token.
				if(EntityInfo.serverType.equals("Tomcat")){
					resultmap.put("Resin",logtype.get("Tomcat"));
				}else if(EntityInfo.serverType.equals("Resin")){
					resultmap.put("Resin",logtype.get("Resin"));
				}else if(EntityInfo.serverType.equals("Tong")){
					resultmap.put("Resin",logtype.get("Tong"));
				}
			}
			if(str.equals("security")) {
				resultmap.put("security",logtype.get("security"));
			}
			if(str.equals("ecology")) {
				resultmap.put("ecology",logtype.get("ecology"));
			}
			if(str.equals("hrmkq")) {
				resultmap.put("hrmkq",logtype.get("hrmkq"));
			}
			if(str.equals("sql")) {
				resultmap.put("sql",logtype.get("sql"));
				resultmap.put("sqllog",logtype.get("sqllog"));
				resultmap.put("oldsqllog",logtype.get("oldsqllog"));
			}
			if(str.equals("integration")) {
				resultmap.put("integration",logtype.get("integration"));
			}
		}
		return resultmap;
	}

	/**
	 * Joins most values to their file names with File.separator later in transition. ResinPath is
	 * used both with a separator ("logs"/"log") and directly before "conf", so the conf entries
	 * need ResinPath to end in a separator, e.g. "d:/weaver/Resin/" gives
	 * "d:/weaver/Resin/conf/resin.conf". ecoloyweaver ends in a separator because transition
	 * appends file names to it directly.
	 */
	private Map<String, String> getLogType(String ecologyPath, String ResinPath) {
		String robotDir = helperRobot.getRobotRootPath();
		return new HashMap<String, String>(){
			// The anonymous HashMap subclass fills itself in an instance initializer; HashMap is
			// Serializable, hence the serialVersionUID.
			private static final long serialVersionUID = 1L;
			{put("thread",EcologyLogManager.getInstance().getEcologyLogPath()+"thread");
			put("runtime",EcologyLogManager.getInstance().getEcologyLogPath()+"runtime_log");
			put("mem",EcologyLogManager.getInstance().getEcologyLogPath()+"mem");
			put("ecology",EcologyLogManager.getInstance().getOnlyEcologyLogPath());
			put("hrmkq",EcologyLogManager.getInstance().getEcologyLogPath()+"hrmkq");
			put("conn",EcologyLogManager.getInstance().getEcologyLogPath()+"conn");
			put("status",EcologyLogManager.getInstance().getEcologyLogPath()+"status");
			put("sql",EcologyLogManager.getInstance().getEcologyLogPath()+"sql");
			put("sqllog",EcologyLogManager.getInstance().getEcologyWebInfPath()+"sqllog");
			put("oldsqllog",new File(ActionECology.entityInfo.getEcologyRootDirectory(),"sqllog").getAbsolutePath());
			put("webxml",EcologyLogManager.getInstance().getEcologyWebInfPath()+"web.xml");
			put("security",EcologyLogManager.getInstance().getEcologyWebInfPath()+"securitylog");
			// serverType is read when the table is built, so an unmatched type leaves "Resin" out
			// of the table.
			if(EntityInfo.serverType.equals("Tomcat")) {
				put("Resin",ResinPath + File.separator + "logs");
			}else if(EntityInfo.serverType.equals("Resin")){
				put("Resin",ResinPath + File.separator + "log");
			}else if(EntityInfo.serverType.equals("Tong")) {
				put("Resin",ResinPath + File.separator + "logs");
			}
			put("integration",EcologyLogManager.getInstance().getEcologyLogPath()+"integration");
			put("sqlCache",EcologyLogManager.getInstance().getEcologyWebInfPath() + "prop"+File.separator+"initCache.properties");
			put("sqlMem",EcologyLogManager.getInstance().getEcologyLogPath()+"sqlMem");
			//增加 pool cpu
			put("monitorPool",robotDir + File.separator+"collect"+File.separator+"monitor-robot-ecology"+File.separator+"pool");
			put("monitorcpu",robotDir + File.separator+"collect"+File.separator+"monitor-robot-server"+File.separator+"cpu");
			put("monitorThread",robotDir + File.separator+"collect"+File.separator+"monitor-robot-ecology"+File.separator+"thread");

			//系统日志
			put("systemLog","/var"+File.separator+"log"+File.separator+"messages");
			put("resinconf",ResinPath + "conf" + File.separator + "resin.conf");
			put("resinProp",ResinPath + "conf" + File.separator + "resin.properties");
			put("resinXml",ResinPath + "conf" + File.separator + "resin.xml");
			put("ecoloyweaver",EcologyLogManager.getInstance().getEcologyWebInfPath()+"prop"+File.separator);
			}
		};
	}

	/**
	 * 获取日志名称
	 * @param key 日志类型
	 * @return 需要收集的文件或目录路径
	 */
	public List<String> transition(String key, String path, String date, boolean isToDay) {
		List<String> list = new ArrayList<>();
		if("thread".equals(key)) {//调用跟路径获取所有日志
			list.add(path+File.separator+date);
		}else if("mem".equals(key)){
			list.add(path+File.separator+"memory_"+date+".log");
		}else if("conn".equals(key)) {
			list.add(path+File.separator+"conn_"+date+".log");
		}else if("status".equals(key)) {
			list.add(path+File.separator+"status_"+date+".log");
		}else if("webxml".equals(key)) {
			list.add(path);
		}else if("sqlMem".equals(key)) {
			list.add(path + File.separator + date +".log");
		}else if("ecology".equals(key)) {
			logger.info("-----FS1111"+key);
			// On today's date the whole "ecology" subdirectory is listed. For past days three
			// archive or log variants are listed, and only those that exist get archived.
			if(isToDay) {
				logger.info("-----FS222222");
				list.add(path + File.separator + "ecology");
			}else {
				list.add(path + File.separator + "ecology_"+getDateStr(date)+".log.gz");
				list.add(path + File.separator + "ecology_"+getDateStr(date)+".log");
				list.add(path + File.separator + "ecology_"+getDateStr(date)+".zip");
			}
		}else if("hrmkq".equals(key)) {
			if(isToDay) {
				list.add(path + File.separator + "hrmkq.log");
			}else {
				//指定日期
				File historyFile = new File(path + File.separator + "hrmkq.log_" + getDateStr(date) + ".zip");
				File historyFile_gz = new File(path + File.separator + "hrmkq.log_" + getDateStr(date) + ".gz");
				if(historyFile.exists()) {
					logger.info("----3333-----"+historyFile.getAbsoluteFile());
					list.add(historyFile.getAbsolutePath());
				}else if(historyFile_gz.exists()) {
					list.add(historyFile_gz.getAbsolutePath());
				}else {
					logger.info("----3333-----"+path + File.separator + "hrmkq_"+getDateStr(date)+".log");
					list.add(path + File.separator + "hrmkq_"+getDateStr(date)+".log");
					list.add(path + File.separator + "hrmkq_"+getDateStr(date)+".zip");
				}
			}
		}else if("sql".equals(key)) {//调用跟路径获取所有日志
			list.add(path + File.separator + "sqlcount_"+date+".log");
			list.add(path + File.separator + "sqltime_"+date+".log");
		}else if("integration".equals(key)) {
			if(isToDay) {
				list.add(path + File.separator + "integration.log");
			}else {
				//指定日期
				File historyFile = new File(path + File.separator + "integration_"+ getDateStr(date) +".zip");
				File historyFile_log_zip = new File(path + File.separator + "integration_"+ getDateStr(date) +".log.zip");
				File historyFile_gz = new File(path + File.separator + "integration_"+ getDateStr(date) +".log.gz");
				File historyFileLog = new File(path + File.separator + "integration.log_"+ getDateStr(date) +".log.gz");
				// The .zip name is always listed first and may be listed again below. A repeated
				// path writes no second entry: ZipOutputStream rejects a duplicate entry name with
				// a ZipException, which compressFile swallows.
				list.add(path + File.separator + "integration_"+ getDateStr(date) +".zip");
				if(historyFile.exists()) {
					logger.info("----3333-----"+path + File.separator + "integration_"+ getDateStr(date) +".zip");
					list.add(path + File.separator + "integration_"+ getDateStr(date) +".zip");
				}else if(historyFile_log_zip.exists()) {
					logger.info("----3333-----"+path + File.separator + "integration_"+ getDateStr(date) +".log.zip");
					list.add(path + File.separator + "integration_"+ getDateStr(date) +".log.zip");
				}else if(historyFile_gz.exists()) {
					list.add(path + File.separator + "integration_"+ getDateStr(date) +".log.gz");
					list.add(path + File.separator + "hrmkq.log_" + getDateStr(date) + ".zip");
				}else if(historyFileLog.exists()) {
					list.add(path + File.separator + "integration.log_"+ getDateStr(date) +".log.gz");
				}else {
					logger.info("----3333-----"+path + File.separator + "integration.log_"+ getDateStr(date) +".log");
					list.add(path + File.separator + "integration_"+ getDateStr(date) +".log");
					list.add(path + File.separator + "integration_"+ getDateStr(date) +".zip");
				}
			    list.add(path + File.separator + "integration.log_"+ getDateStr(date) +".log");
			    list.add(path + File.separator + "integration_"+ getDateStr(date) +".zip");
			}
		}else if("security".equals(key) && isToDay) {
			list.add(path + File.separator + "systemRunInfo"+date+".log" );
			list.add(path + File.separator + "systemSecurity"+date+".log");
		}else if("security".equals(key) && !isToDay) {
			// Past security logs are stored under year/month/day folders, e.g.
			// "systemRunInfo/yyyy/MM/dd/systemRunInfoyyyy-MM-dd.zip". This needs a date with three
			// dash-separated parts, which getDateList always produces.
			String [] dateList = date.split("-");
			list.add(path + File.separator + "systemRunInfo" + File.separator + dateList[0] + File.separator + dateList[1] + File.separator
					+ dateList[2] + File.separator + "systemRunInfo"+date+".zip" );
			list.add(path + File.separator + "systemSecurity" + File.separator + dateList[0] + File.separator + dateList[1] + File.separator
					+ dateList[2] + File.separator + "systemSecurity"+date+".zip" );
		}else if("Resin".equals(key)) {//调用跟路径获取所有日志
			if(isToDay) {
				if(EntityInfo.serverType.equals("Resin")) {
					list.add(path + File.separator + "stdout.log");
					list.add(path + File.separator + "stderr.log");
				}else if(EntityInfo.serverType.equals("Tong")) {
					list.add(path + File.separator + "server.log");
				}else if(EntityInfo.serverType.equals("Tomcat")) {
					list.add(path + File.separator + "catalina.out");
				}
			}else {
				if(EntityInfo.serverType.equals("Resin")) {
					list.add(path + File.separator + "stdout-"+getDateStr(date)+".log.gz");
					list.add(path + File.separator + "stderr-"+getDateStr(date)+".log.gz");
				}else if(EntityInfo.serverType.equals("Tong")) {
					list.add(path + File.separator + "server_"+date+".zip");
					
					list.add(path + File.separator + "server_"+date+"_1.log");
				}else if(EntityInfo.serverType.equals("Tomcat")) {
					list.add(path + File.separator + "catalina."+date+".log");
				}
			}
			// For Resin the directory is also scanned. Every watchdog log is added for each date.
			// A jvm- file is added when its rotated name carries the compact date, as in
			// "jvm-x.log.yyyyMMdd.gz", and the plain "jvm-x.log" is added only for today. If path
			// is not a listable directory, listFiles gives null and the resulting exception is
			// caught, leaving the fixed names already added.
			if(EntityInfo.serverType.equals("Resin")) {
				try {
					//获取jvm和watchdog的值
					String jvmDateStr = getDateStr(date);
					for(File f : new File(path).listFiles()) {
						String fileName = f.getName();
						//watchdog日志全部添加
						if(fileName.trim().contains("watchdog") && fileName.contains(".log")) {
							
							list.add(f.getAbsolutePath());
						}else if(fileName.startsWith("jvm-")) {
							if(fileName.matches("jvm-" + ".*\\.log\\." + jvmDateStr + "\\..*")) {//jvm-xxx.log.yyyyMMdd.xx
								
								list.add(f.getAbsolutePath());
							}else if(isToDay && fileName.matches("jvm-" + ".*\\.log")) {//jvm-xxx.log
								
								list.add(f.getAbsolutePath());
							}
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}else if(EntityInfo.serverType.equals("Tomcat")){
				list.add(path + File.separator + "host-manager."+date+".log");
				list.add(path + File.separator + "localhost."+date+".log");
				list.add(path + File.separator + "localhost_access_log."+date+".txt");
			}
		}else if("sqllog".equals(key)) {
			// On today's date every file under the tree, at any depth, whose name contains the
			// dashed date is added. The dated yyyy/MM/dd folder is listed for every date.
			File sqllogs = new File(path + File.separator);
			if(isToDay) {
				if(sqllogs.exists() && sqllogs.isDirectory()) {
					List<File> fileList = new ArrayList<>();
					findFileList(sqllogs, fileList);
					for(File file : fileList) {
						if(file.getName().contains(date)) {
							list.add(file.getAbsolutePath());
						}
					}
				}
			}
			list.add(path + File.separator + getSqlPathByDate(date));
		}else if("oldsqllog".equals(key)){
			//添加app下sqllog日志
			File sqllogs = new File(path + File.separator);
			logger.info("oldSqlLog:{}",sqllogs.getAbsoluteFile());
			if(isToDay) {
				if(sqllogs.exists() && sqllogs.isDirectory()) {
					List<File> fileList = new ArrayList<>();
					findFileList(sqllogs, fileList);
					for(File file : fileList) {
						if(file.getName().contains(date)) {
							list.add(file.getAbsolutePath());
						}
					}
				}
			}
			list.add(path + File.separator + getSqlPathByDate(date));
		}else if("monitorevent".equals(key)) {

		}else if("monitorPool".equals(key)){
			list.add(path + File.separator + "pool_"+getDateStr(date)+"_ecology.log");
			list.add(path + File.separator + "pool_"+getDateStr(date)+"_ecology.zip");
		}else if("monitorlog".equals(key)){
			if(isToDay) {
				list.add(path+File.separator+"stdout.log");
				list.add(path+File.separator+"stderr.log");
			}else {
				list.add(path+File.separator+"stdout-"+getDateStr(date)+".log.gz");
				list.add(path+File.separator+"stderr-"+getDateStr(date)+".log.gz");
			}
		}else if("monitorconcurrent".equals(key)) {
		}else if("monitorcpu".equals(key)) {
			list.add(path + File.separator + "cpu_"+getDateStr(date)+".log");
			list.add(path + File.separator + "cpu_"+getDateStr(date)+".zip");
		}
		if("monitorThread".equals(key)) {//调用跟路径获取所有日志
			list.add(path+File.separator+getDateStr(date));
		}


		if("monitorsqlana".equals(key)) {
			
		}
		if("monitornetstat".equals(key)) {
			
		}else if("monitorneEnv".equals(key)) {
			list.add(path);
		}else if("sqlCache".equals(key)) {
			list.add(path);
		}
		if("monitorconnetwork".equals(key)) {
			list.add(path + File.separator + "network_"+date+".log");
		}
		if("monitoruserexp".equals(key)) {
			list.add(path + File.separator + "userexp_" + getDateStr(date) + ".log");
		}
		else if("resinconf".equals(key)){
			list.add(path);
		}
		else if("ecoloyweaver".equals(key)){
			// Writes a copy of weaver.properties with the password masked into the same prop
			// folder, then lists only that copy. The original file never enters the archive.
			dealWidthWeaverProp(path + "weaver.properties",new File(path + "weaversecurity.properties"));
			list.add(path+"weaversecurity.properties");// 已屏蔽数据库密码的副本
		}
		//redis参数
		else if("monitorRedis".equals(key)) {
		}else if("mobileMem".equals(key)) {
			list.add(path + File.separator + "mem_" + getDateStr(date) + ".log");
		}else if("mobileThread".equals(key)) {
			list.add(path + File.separator + getDateStr(date));
		}else if("ebridgeMem".equals(key)) {
			list.add(path + File.separator + "mem_" + getDateStr(date) + ".log");
		}else if("ebridgeThread".equals(key)) {
			list.add(path + File.separator + getDateStr(date));
		}else if("em7Mem".equals(key)) {
			list.add(path + File.separator + "mem_" + getDateStr(date) + ".log");
		}else if("em7Thread".equals(key)) {
			list.add(path + File.separator + getDateStr(date));
		}else if("systemLog".equals(key)) {
			list.add(path);
		}else if("runtime".equals(key)) {
			// The runtime folder name uses underscores, e.g. yyyy-MM-dd becomes yyyy_MM_dd.
			list.add(path + File.separator +getDateStr(date,"_"));
		}

		return list;
	}


	/**
	 * Walks the tree depth first and appends every regular file to the caller's list. Anything
	 * that is not a file is descended into. A missing or non-directory start leaves the list
	 * unchanged.
	 */
	public static void findFileList(File dir, List<File> fileNames) {
		if (!dir.exists() || !dir.isDirectory()) {// 判断是否存在目录
			return;
		}
		String[] files = dir.list();// 读取目录下的所有目录文件信息
		for (int i = 0; i < files.length; i++) {// 遍历目录下所有的文件
			File file = new File(dir,files[i]);
			if (file.isFile()) {// 如果文件
				fileNames.add(file); // 收集文件
			} else {// 如果是目录
				findFileList(file,fileNames);// 再次递归目录下的所有文件
			}
		}
	}


	
	/**
	 * Returns without writing when the source file is missing. Properties.store writes only the
	 * key/value pairs plus a header comment line and a timestamp line, so comments and key order
	 * from the source are not kept. The reader uses the platform default charset.
	 */
	private void dealWidthWeaverProp(String path, File outFile) {
		File file = new File(path);
		if(!file.exists()){
			return ;
		}
		InputStreamReader reader = null ;
		Writer outWriter = null ;
		try{
			if(!file.exists()) {
				file.createNewFile();
			}
			Properties registerProp = new Properties();
			reader = new InputStreamReader(new FileInputStream(file));
			registerProp.load(reader);
			reader.close();
			outWriter = new FileWriter(outFile);
			// Replaces the value of ecology.password whether or not the key was present.
			registerProp.put("ecology.password", "***********");
			registerProp.store(outWriter, "");
			outWriter.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(reader != null){
					reader.close();
				}
				if(outWriter != null){
					outWriter.close();
				}
			}catch(Exception e){
			}
		}
	}

	/**
	 * 根据yyyy-mm-dd 转成 yyyy/mm/dd
	 * @param date
	 * @return
	 */
	private String getSqlPathByDate(String date) {
		// On Unix, yyyy-MM-dd becomes yyyy/MM/dd, matching the dated sqllog folder layout.
		return date.replace("-", File.separator);
	}

	/**
	 * Divides by 1024 with half-up rounding to two decimals, giving KB. Above 1024 KB it divides
	 * once more and reports "M". For example, 1536 bytes gives "1.5KB", and 2,097,152 bytes gives
	 * 2048.00 KB and then "2.0M". The float conversion drops trailing zeros.
	 */
	public String getFileSize(File file) {
		if(!file.exists()){
			return "0KB";
		}
		String value = "KB";
		long length = file.length() ;
		BigDecimal b1 = new BigDecimal(Double.toString(length));
		BigDecimal b2 = new BigDecimal(Double.toString(1024));
		BigDecimal b3 = b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP);
		if(b3.floatValue() > 1024){
			value = "M" ;
			return b3.divide(b2, 2, BigDecimal.ROUND_HALF_UP).floatValue() + value +"" ;
		}else{
			return b3.floatValue()+ value + "" ;
		}
	}

	private String getDateStr(String date,String rp){
		return date.replaceAll("-", rp);
	}

	private String getDateStr(String date){
		return date.replaceAll("-", "");
	}
	
	/**
	 * Each truncated file name is added with a leading "、", so the text after the comma in the
	 * result starts with that separator. createLog and createUrgencyLog reset it on the singleton
	 * at the start of each call.
	 */
	private StringBuilder messageStr = new StringBuilder("");
	private void compressFile(File file, ZipOutputStream zos, String baseDir) {
        if (!file.exists() ) {
        	return ;
        }
		// Only files whose names end in ".log" are truncated. Above 1024³−4 bytes it seeks so that
		// exactly the last 1,073,741,820 bytes are copied; for example, a 1,073,741,900-byte file
		// seeks to 80. The entry name is baseDir plus the bare file name. The next putNextEntry or
		// close ends the entry. Any failure on this file is dropped, and the archive continues
		// with the remaining paths.
		try (RandomAccessFile fileRead = new RandomAccessFile(file, "r")) {
			long fileLength = fileRead.length();
			//日志超1G,只取后面1G日志
			if(file.getName().endsWith(".log")) {
				if(fileLength > 1024 * 1024 * 1024 - 4) {
					messageStr.append("、").append(file.getName());
					fileRead.seek(fileLength - 1024*1024*1024 + 4);
				}else {
					fileRead.seek(0);
				}
			}else {
				fileRead.seek(0);
			}
			ZipEntry entry = new ZipEntry(baseDir + file.getName());
			zos.putNextEntry(entry);
			byte[] buf = new byte[1024];
			int hasRead;
			while ((hasRead = fileRead.read(buf)) != -1) {
				zos.write(buf, 0, hasRead);
			}
		} catch (Exception e) {
		}
	}     

	
	/**
	 * 判断是否为内网
	 * @param ip
	 * @return
	 */
	 public static boolean innerIP(String ip)
	 {
	   String pattern= "((192\\.168|172\\.([1][6-9]|[2]\\d|3[01]))(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){2}|^(\\D)*10(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){3})";
	   Pattern reg = Pattern.compile(pattern);
	   Matcher match = reg.matcher(ip);
	   return match.find() || "127.0.0.1".equals(ip);
	 }

	private void compressDir(File dir, ZipOutputStream zos, String baseDir) {
		if (!dir.exists()) {
			return;
		}

		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			compressFile(file, zos, baseDir + dir.getName() + File.separator);
		}
	}

	private void compressbyType(String src, ZipOutputStream zos, String baseDir) {
		// Empty, missing and non-file, non-directory paths add nothing, which lets transition list
		// candidates freely.
		if(UtilString.isEmpty(src)) {
			return;
		}
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			return;
		}
		if (srcFile.isFile()) {
			compressFile(srcFile, zos, baseDir);
		} else if (srcFile.isDirectory()) {
			compressDir(srcFile, zos, baseDir);
		}
	}

	/**
	 * Sample run with fixed install paths. It prints "size,truncated-names" for an archive named
	 * after the inner IP.
	 */
	public static void main(String[] args) {
		Map<String,Object> req = new HashMap<String,Object>();
		req.put("loytype", "monitor,monitorThread,Resin");
		req.put("startDate", "2020-02-12");
		req.put("endDate", "2020-02-12");
		String result = SystemLogServer.getInstance().createLog(req,"d:/weaver/ecology/","d:/weaver/Resin/",""+IPUtil.getInnerIp()+"");
		System.out.println(result);
	}
	/**
	 * 是否为同一天
	 * @param date
	 * @return
	 */
	private boolean isToDay(String date) {
		// Compares exact yyyy-MM-dd strings against today in the default time zone. A date that is
		// not zero-padded never counts as today.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String toDay = sdf.format(new Date());
		return date.equals(toDay);
	}

	/**
	 * Missing request values become the text "null" through concatenation. That makes getDateList
	 * fail, so the archive ends up with no entries. Keys read are "loytype", "startDate" and
	 * "endDate".
	 */
	public String createLog(Map<String,Object> req,String ecologyPath, String ResinPath,String ip){
		Map<String, String> logtype = getLogType(ecologyPath,ResinPath);
		String logTypeStr = req.get("loytype") + "";
		String startStr = req.get("startDate") + "";
		String endStr = req.get("endDate") + "";
		messageStr = new StringBuilder("");
		String outLogPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-ecology/downloadlog/";
		if(!new File(outLogPath).exists()) {
			new File(outLogPath).mkdirs();
		}
		outLogPath = outLogPath + File.separator + ip +  "downLog.zip";
		// The previous archive for this IP is deleted first, so its entries never carry over into
		// the new one.
		UtilFile.delete(outLogPath);
		Map<String, String> logMap = getLogType(logTypeStr,logtype);
		// An end date before the start date, or unparsable dates, give an empty list, and the
		// archive then has no entries.
		List<String> dates = getDateList(startStr,endStr);
		logger.info("logMap:{}",logMap);
		Set<String> keys = logMap.keySet();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outLogPath);
			ZipOutputStream zos = new ZipOutputStream(fos);
			// Level 1 chooses the fastest deflate setting over the smallest output.
			zos.setLevel(1);
			for(Iterator<?> it = keys.iterator() ; it.hasNext();){
				String key = (String) it.next();
				for(int i = 0; i < dates.size(); i++) {
				    String date = dates.get(i);
					boolean isToDay = isToDay(date);
					// The path comes from the full table by key; the value in logMap is not used
					// here.
					List<String> fileNames = transition(key,logtype.get(key),date,isToDay);
					for(int j = 0; j < fileNames.size(); j++) {
						String fileName = fileNames.get(j);
						// Each entry goes under its date folder plus an optional per-key
						// subfolder. Keys without a subfolder land directly under the date, e.g.
						// mem gives "yyyy-MM-dd/memory_yyyy-MM-dd.log".
						String basePath = date + File.separator;
						if("sqllog".equals(key)){
							basePath = basePath + "sqllog" + File.separator;
						}
						if("oldsqllog".equals(key)){
							basePath = basePath + "oldsqllog" + File.separator;
						}
						if("hrmkq".equals(key)){
							basePath = basePath + "hrmkq" + File.separator;
						}
						if("monitorevent".equals(key)){
							basePath = basePath + "event" + File.separator;
						}
						if("monitorlog".equals(key)){
							basePath = basePath + "monitorlog" + File.separator;
						}
						if("monitorThread".equals(key)){
							basePath = basePath + "monitorThread" + File.separator;
						}
						if("sqlMem".equals(key)){
							basePath = basePath + "sqlMem" + File.separator;
						}
						
						if("monitorsqlana".equals(key)){
							basePath = basePath + "monitorSqlAna" + File.separator;
						}
						if("monitornetstat".equals(key)){
							basePath = basePath + "monitorNetStat" + File.separator;
						}
						if("monitorRedis".equals(key)) {
							basePath = basePath + "monitorRedis" + File.separator;
						}
						if("mobileMem".equals(key)) {
							basePath = basePath + "mobileMem" + File.separator;
						}
						if("mobileThread".equals(key)) {
							basePath = basePath + "mobileThread" + File.separator;
						}
						if("ebridgeMem".equals(key)) {
							basePath = basePath + "ebridgeMem" + File.separator;
						}
						if("ebridgeThread".equals(key)) {
							basePath = basePath + "ebridgeThread" + File.separator;
						}
						if("em7Mem".equals(key)) {
							basePath = basePath + "em7Mem" + File.separator;
						}
						if("em7Thread".equals(key)) {
							basePath = basePath + "em7Thread" + File.separator;
						}
						if("systemLog".equals(key)) {
							basePath =  basePath +"system" + File.separator +"systemLog"+File.separator;
						}
						if("runtime".equals(key)) {
							basePath =  basePath +"runtime"+File.separator;
						}
						compressbyType(fileName, zos,basePath);
					}
				}
			}
			//关闭输出流
			try{
				// Closing the zip stream writes its central directory, which must happen before
				// the size is measured below.
				zos.close();
			}catch(Exception e){}
			if(fos!=null) {
				fos.close();
			}
		} catch (Exception e) {
			logger.error("createLog", e);
		} finally {
			IOUtils.closeQuietly(fos);
		}
		File outLog = new File(outLogPath);
		// The size is read after the streams are closed, so it reflects the finished archive. A
		// missing file reports "0KB".
		String fileSize = getFileSize(outLog);
		return fileSize + "," + messageStr ;
	}
	
	/**
	 * Only the monitorThread path from logtype is used, and only today's yyyyMMdd folder. A type
	 * of "num" takes the newest num files. "numTime" with a nonzero num takes files modified in
	 * the last num minutes. Any other type reads startTime/endTime as HH:mm for today. A
	 * non-numeric num throws NumberFormatException out of this method.
	 */
	public String createUrgencyLog(Map<String,Object> requestBody,Map<String, String> logtype,String ResinPath,String ip){
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		String threadPath = logtype.get("monitorThread")+ File.separator + sdf.format(date);
		
		String type = requestBody.get("type")+"";
		String numStr = requestBody.get("num")+"";
		
		int num= 0;
		if(!"null".equals(numStr) && !"".equals(numStr)) {
			num = Integer.parseInt(numStr);
		}
		String startTimeStr = requestBody.get("startTime")+"";
		String endTimeStr = requestBody.get("endTime")+"";
		messageStr = new StringBuilder("");
		String outLogPath = ResinPath+"monitor" + File.separator + "resin" +File.separator + "app"+
	              File.separator + "static"+ File.separator +"getlog" +File.separator + "logFile";
		if(!new File(outLogPath).exists()) {
			new File(outLogPath).mkdirs();
		}
		
		// The archive is not deleted first, but FileOutputStream truncates any existing file of
		// this name.
		outLogPath = outLogPath  + File.separator +  ip +  "downLog.zip";
		
		List<String> filePath = new ArrayList<>();
		File file = new File(threadPath);
		// A missing folder for today returns "0KB," with no archive written.
		if(!file.exists()) {
			return "0KB,";
		}
		if("num".equals(type)){
			//按从新到旧排序
			File list [] = sortFile(file);
			int fileSize = list.length;
			// The list is newest first, so num 0 selects nothing and a num larger than the folder
			// takes every entry.
			for(int i=0;i<num && i<fileSize;i++){
				filePath.add(list[i].getPath());
			}
		}else if("numTime".equals(type) && num != 0){
			filePath = getTimeFile(file,num);
		}else {
			Date startTime = null;
			Date endTime = null;
			long now = System.currentTimeMillis();
			// dayTime is the current local midnight. sdf2 parses "HH:mm" in UTC, as the time
			// into the day, so the sum is that local wall time today: "08:30" parses to
			// 30,600,000 ms.
			long dayTime = now - (now + TimeZone.getDefault().getOffset(now)) %(1000*60*60*24);
			try {
				// Both times must be in HH:mm; a parse failure ends the call without an archive.
				startTime = sdf2.parse(startTimeStr);
				endTime = sdf2.parse(endTimeStr);
			} catch (ParseException e) {
				e.printStackTrace();
				return "0KB,";
			}
			// Both bounds are exclusive in getTimeFile, so a file stamped exactly at the start or
			// end time is left out.
			filePath  = getTimeFile(file,new Date(startTime.getTime()+dayTime).getTime(),new Date(endTime.getTime()+dayTime).getTime());
		}
		
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outLogPath);
			ZipOutputStream zos = new ZipOutputStream(fos);
			zos.setLevel(1);
			for(int j = 0; j < filePath.size(); j++) {
				String fileName = filePath.get(j);
				// The base has no trailing separator, so a file "t1" is stored as "monitorlogt1".
				String basePath  = "monitorlog";
				compressbyType(fileName, zos,basePath);
			}
			
			//关闭输出流
			try{
				zos.close();
			}catch(Exception e){}
			if(fos!=null) {
				fos.close();
			}
		} catch (Exception e) {
			logger.error("createUrgencyLog", e);
		}
		File outLog = new File(outLogPath);
		String fileSize = getFileSize(outLog);
		return fileSize + "," + messageStr ;
	}
	
	private List<String> getTimeFile(File threadPath,int num) {
		List<String> list = new ArrayList<>();
		File[] files = threadPath.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				// num minutes become milliseconds; for example, num 5 gives 300,000 ms, so files
				// modified in the last five minutes are kept.
				if(System.currentTimeMillis() - pathname.lastModified() >  num*1000*60L) {
					return false;
				}
				return true;
			}
		});
		for(File f:files) {
			list.add(f.getPath());
		}
		return list;
	}
	private List<String> getTimeFile(File threadPath,long start,long end) {
		List<String> list = new ArrayList<>();
		File[] files = threadPath.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				// Keeps entries whose modification time lies strictly between start and end.
				if(pathname.lastModified() < end && pathname.lastModified() > start) {
					return true;
				}
				return false;
			}
		});
		for(File f:files) {
			list.add(f.getPath());
		}
		return list;
	}
	private File[] sortFile(File file) {
		File[] files =  file.listFiles();
		Arrays.sort(files, new Comparator<File>(){
			@Override
			public int compare(File f1, File f2) {
				// Compares by the sign of the difference rather than casting it to int, so large
				// time gaps cannot flip the order. The newest file comes first, and Arrays.sort
				// keeps equal timestamps in listing order.
				long diff = f1.lastModified() - f2.lastModified();
				if(diff > 0)
					return -1;
				else if(diff==0)
					return 0;
				else
					return 1;
			}
			
			@Override
			public boolean equals(Object obj) {
				return true;
			} 
		});
		return files;
	}

	/**
	 * Both ends are inclusive, so equal start and end give one date. Each step adds one calendar
	 * day and re-formats it, so every entry is zero-padded yyyy-MM-dd. A parse failure returns the
	 * empty list.
	 */
	private List<String> getDateList(String startDate, String endDate) {
        List<String> list = new ArrayList<String>();
        try {
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date start = sdf.parse(startDate);
			Date end = sdf.parse(endDate);
			Calendar tempStart = Calendar.getInstance();
			tempStart.setTime(start);
			while(start.getTime() <= end.getTime()) {
				list.add(sdf.format(tempStart.getTime()));
				tempStart.add(Calendar.DAY_OF_YEAR, 1);
				start = tempStart.getTime();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
    }

	/**
	 * The JVM initialises the holder class once, on the first call, and every caller then shares
	 * this one instance and its messageStr.
	 */
	public static SystemLogServer getInstance(){
		return SystemLogServerHolder.instance;
	}

	/**
	 * Supplies the robot root path used for the collect folders in the path table and for
	 * createLog's output folder.
	 */
	private HelperRobot helperRobot = HelperRobot.getInstance();

	private static Logger logger = LogManager.getLogger(
			SystemLogServer.class.getName());

	private static class SystemLogServerHolder {
		private static final SystemLogServer instance = new SystemLogServer();
	}
}
