/*
 * Builds a zip of log files on disk and reports its size plus the names of any oversized logs it
 * cut short. createLog resolves a path for each log type from the install root, keeps only the
 * requested types, and walks every date in the range. For each type and date, transition lists
 * candidate paths, and compressbyType adds the files it finds under a date/type folder.
 * createUrgencyLog instead picks files from today's monitor-thread directory by count, by recent
 * minutes or by a time window. The single shared instance holds messageStr, which both entry
 * points reset and compressFile appends to.
 */
package weaver.monitor.robot.em7.action.log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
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
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;

public class SystemLogServer {

	/**
	 * Tokens not listed here are ignored, so a missing "loytype" (sent as "null") yields an empty
	 * map. The token monitorem7 expands to the thread, mem and systemLog entries, and a key absent
	 * from logtype is stored with a null value.
	 */
	private Map<String, String> getLogType(String logTypeStr, Map<String, String> logtype) {
		
		logger.info("getLogType {},{}",logTypeStr,logtype.toString());
		String str;
		Map<String, String> resultmap = new HashMap<String, String>();
		String[] strs = logTypeStr.split(",");
		for(int i = 0; i < strs.length; i++) {
			str = strs[i];
			if(str.equals("monitorem7")) {
				resultmap.put("thread", logtype.get("thread") );
				resultmap.put("mem", logtype.get("mem") );
				resultmap.put("systemLog", logtype.get("systemLog") );
			}
			
			if(str.equals("app")) {
				resultmap.put("app", logtype.get("app") );
			}
			
			if(str.equals("mysql")) {
				resultmap.put("mysql", logtype.get("mysql") );
			}
			
			if(str.equals("openfile")) {
				resultmap.put("openfile", logtype.get("openfile") );
			}
			
			if(str.equals("redis")) {
				resultmap.put("redis", logtype.get("redis") );
			}
			
			if(str.equals("tomcat")) {
				resultmap.put("tomcat", logtype.get("tomcat") );
			}
		}
		
		return resultmap;
	}

	/**
	 * Both ends are inclusive, so a start one day before the end gives two entries, and a start
	 * after the end gives none. A date that fails to parse is caught and leaves the list empty.
	 */
	private List<String> getDateList(String startDate, String endDate) {
		List<String> list = new ArrayList<String>();

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date start = sdf.parse(startDate);
			Date end = sdf.parse(endDate);
			Calendar tempStart = Calendar.getInstance();
			tempStart.setTime(start);
			// Calendar steps by whole days and start is re-read from it after each step, so the
			// loop stops once the day passes end.
			while (start.getTime() <= end.getTime()) {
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
	 * Compares against the local date at call time, in the same yyyy-MM-dd form that getDateList
	 * produces.
	 */
	private boolean isToDay(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return date.equals(sdf.format(new Date()));
	}

	/**
	 * Returns paths that may not exist; compressbyType later skips missing ones. Only app and
	 * tomcat list their directory, and an unreadable or missing directory adds nothing for those
	 * keys.
	 */
	public List<String> transition(String key, String path, String date, boolean isToDay) {
		List<String> list = new ArrayList<String>();
		if("mem".equals(key)) {
			list.add(path + File.separator + "memory" + date + ".log");
		} else if ("thread".equals(key)) {
			// Thread output is kept per day under a yyyyMMdd name; it is usually a directory,
			// which compressDir expands.
			list.add(path + File.separator + getDateStr(date));
		} else if("app".equals(key)) {
			File mobileDir = new File(path);
			logger.info("mobileDir {}",path);
			if (mobileDir.exists() && mobileDir.isDirectory()) {
				for (File file : mobileDir.listFiles()) {
					logger.info("mobileDir listFiles {}",file.getAbsolutePath());
					if (!file.isDirectory()) {
						if (file.getName().contains(".log") || file.getName().contains(".zip")) {
							// For today, each matching entry adds the live emobile.log instead of
							// its own name; on other days, only files whose name holds the date
							// are added.
							if (isToDay) {
								list.add(path + File.separator + "emobile.log");
							} else if(file.getName().contains(date)){
								list.add(file.getAbsolutePath());
							} 
						}
					}
					// Runs once for every directory entry, files and subdirectories alike, and
					// adds the dated yyyyMMdd path each time.
					list.add(path + File.separator + getDateStr(date));
				}
			} 
		} else if("tomcat".equals(key)) {
			// Same scan as app, but .out files also qualify, and a name matches on either date
			// form. For today, catalina.out is added.
			File mobileDir = new File(path);
			if (mobileDir.exists() && mobileDir.isDirectory()) {
				for (File file : mobileDir.listFiles()) {
					if (!file.isDirectory()) {
						if (file.getName().contains(".log") || file.getName().contains(".out") || file.getName().contains(".zip")) {
							if (isToDay) {
								list.add(path + File.separator + "catalina.out");
							} else if(file.getName().contains(date) || file.getName().contains(getDateStr(date))) {
								list.add(file.getAbsolutePath());
							} 
						}
					}
					list.add(path + File.separator + getDateStr(date));
				}
			} 
		} else if("mysql".equals(key)) {
			list.add(path + File.separator + "mysqlerr.log");
		} else if("openfile".equals(key)) {
			list.add(path + File.separator + "emessage.log");
		} else if("redis".equals(key)) {
			list.add(path + File.separator + "redis.log");
		}  else if("systemLog".equals(key)) {
			// systemLog is a single fixed file path, so the date does not change it.
			list.add(path);
		}

		return list;
	}

	/**
	 * Converts bytes to KB rounded half-up to two places and switches to M above 1024 KB. For
	 * example, 512000 bytes gives 500.0KB, and 3145728 bytes gives 3072.00 KB, which becomes 3.0M.
	 */
	public String getFileSize(File file) {
		if (!file.exists()) {
			return "0KB";
		}
		long length = file.length();
		BigDecimal b1 = new BigDecimal(Double.toString(length));
		BigDecimal b2 = new BigDecimal(Double.toString(1024));
		BigDecimal b3 = b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP);
		if (b3.floatValue() > 1024) {
			return b3.divide(b2, 2, BigDecimal.ROUND_HALF_UP).floatValue() + "M";
		} else {
			return b3.floatValue() + "KB";
		}
	}

	private String getDateStr(String date) {
		return date.replaceAll("-", "");
	}
	/**
	 * Reset at the start of each createLog or createUrgencyLog call; its contents are appended to
	 * the returned size string.
	 */
	private StringBuilder messageStr = new StringBuilder("");
	/**
	 * Writes one zip entry named baseDir plus the file name. Any failure, including opening a
	 * directory, is swallowed, so a bad file is skipped and the archive goes on.
	 */
	private void compressFile(File file, ZipOutputStream zos, String baseDir) {
		if (!file.exists())
			return;
		RandomAccessFile fileRead = null;
		try {
			fileRead = new RandomAccessFile(file, "r");
			long fileLength = fileRead.length();
			// 超大的 .log 文件只打包末尾部分，并记录文件名
			if(file.getName().endsWith(".log") && fileLength > (1024 * 1024 * 1024 - 4 )) {
				// The name is recorded with a leading 、 separator, then the read skips ahead so
				// that only the last 1073741820 bytes go into the entry.
				messageStr.append("、").append(file.getName());
				fileRead.seek( fileLength - (1024 * 1024 * 1024 - 4));
			} else {
				fileRead.seek(0);
			}
			ZipEntry entry = new ZipEntry(baseDir + file.getName());
			zos.putNextEntry(entry);
			int count;
			byte[] buf = new byte[1024];
			// Copies in 1 KB chunks until end of file; the next putNextEntry or close finishes the
			// entry.
			while ((count = fileRead.read(buf)) != -1) {
				zos.write(buf, 0, count);
			}
			fileRead.close();
		} catch (Exception e1) {
		} finally {
			try {
				if (fileRead != null) {
					fileRead.close();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * True for 192.168.x.x, 172.16–31.x.x, 10.x.x.x (the 10 may follow leading non-digits) and
	 * exactly 127.0.0.1. The match uses find, so the other ranges may appear anywhere in the
	 * string.
	 */
	public static boolean innerIP(String ip) {
		String pattern = "((192\\.168|172\\.([1][6-9]|[2]\\d|3[01]))"
				+ "(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){2}" + "|^(\\D)*10(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){3})";
		Pattern reg = Pattern.compile(pattern);
		Matcher match = reg.matcher(ip);
		return match.find() || ip.equals("127.0.0.1");
	}
	/**
	 * Archives only the direct children, under baseDir plus the directory's own name. Nested
	 * directories reach compressFile, fail to open and are skipped.
	 */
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

	/**
	 * Empty or missing paths are ignored, so transition can return speculative names.
	 */
	private void compressbyType(String src, ZipOutputStream zos, String baseDir) {
				
		if (UtilString.isEmpty(src)) {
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

	public static void main(String[] args) {
	}
	
	/**
	 * Request keys are read as strings via concatenation, so absent values become "null". The
	 * result is "size,names", for example "3.0M,、a.log".
	 */
	public String createLog(Map<String, Object> req,String empRoot,String ip) {
		Map<String, String> logtype  = getLogType(empRoot);
		
		
		String logTypeStr = req.get("loytype") + "";//日志类型，多选
		
		String startStr = req.get("startDate") + "";//开始时间
		String endStr = req.get("endDate") + "";//结束时间

		// Clears truncation notes left by a previous call on the singleton.
		messageStr = new StringBuilder("");
		String outLogPath = helperRobot.getRobotRootPath()+"/collect/monitor-robot-em7/downloadlog/";
		if(!new File(outLogPath).exists()){
			new File(outLogPath).mkdirs();
		}
		outLogPath+=File.separator+ip+"downLog.zip";//压缩包地址
		// Removes any earlier archive for this ip, so the returned size reflects only this run.
		UtilFile.delete(outLogPath);
		
		//通过页面提交的类型参数，和客户机提交的参数取交集
		Map<String, String> logMap = getLogType(logTypeStr,logtype); 
		
		//通过页面提交的时间参数，生成日志列表
		List<String> dates = getDateList(startStr, endStr);
		// The outer loop runs over types and the inner one over dates, so the zip holds one
		// date/type folder tree per match.
		Set<String> keys = logMap.keySet();//分类类型
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outLogPath);
			ZipOutputStream zos = new ZipOutputStream(fos);
			zos.setLevel(1);

			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				for (int i = 0; i < dates.size(); i++) {
					String date = dates.get(i);
					boolean isToDay = isToDay(date);
					// Paths come from the full logtype map; logMap only decides which keys are
					// visited.
					List<String> fileNames = transition(key, logtype.get(key), date, isToDay);
					for (int j = 0; j < fileNames.size(); j++) {
						String fileName = fileNames.get(j);
						String basePath = date+File.separator;//压缩包内目录
						if("mem".equals(key)) {
							basePath+="mem" + File.separator;
						} else if("thread".equals(key)) {
							basePath+="thread" + File.separator;
						} else if("app".equals(key)) {
							basePath+="app" + File.separator;
						} else if("mysql".equals(key)) {
							basePath+="mysql" + File.separator;
						} else if("openfile".equals(key)) {
							basePath+="openfile" + File.separator;
						} else if("redis".equals(key)) {
							basePath+="redis" + File.separator;
						} else if("tomcat".equals(key)) {
							basePath+="tomcat" + File.separator;
						} 
						
						//增加系统日志
						if("systemLog".equals(key)) {
							basePath+="system" + File.separator + "systemLog" + File.separator;
						}
						compressbyType(fileName, zos, basePath);
					}
				}
			}
			// Closing the zip stream writes its central directory and also closes fos.
			try {
				zos.close();
			} catch (Exception e) {
			}
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			logger.error("createLog", e);
		}

		return getFileSize(new File(outLogPath))+","+messageStr;
	}
	
	/**
	 * Only logtype's monitorThread entry is used, joined with today's yyyyMMdd. The archive goes
	 * under ResinPath's getlog/logFile folder, named after ip.
	 */
	public String createUrgencyLog(Map<String, Object> requestBody,Map<String, String> logtype,String ResinPath,String ip) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		String threadPath = logtype.get("monitorThread") + File.separator + sdf.format(date);
		String type = requestBody.get("type") + "";//下载方式
		String numStr = requestBody.get("num") + "";//条数或分钟数
		// An absent or empty num becomes 0; non-numeric text throws NumberFormatException out of
		// this method.
		int num = !"null".equals(numStr) && !"".equals(numStr) ? Integer.parseInt(numStr):0;
		String startTimeStr = requestBody.get("startTime") + "";//时间类型，开始时间
		String endTimeStr = requestBody.get("endTime") + "";//时间类型，结束时间
		
		messageStr = new StringBuilder("");
		
		String outLogPath = ResinPath+ "monitor"+File.separator + "resin" + File.separator + "app" + File.separator + "static" + File.separator 
				+ "getlog" + File.separator + "logFile" ;
		
		if(!new File(outLogPath).exists()){new File(outLogPath).mkdirs();}
		outLogPath+=File.separator+ip+"downLog.zip";//压缩包地址
		
		
		//判断按条数下载还是通过时间下载
		
		List<String> filePath = new ArrayList<String>();
		File file = new File(threadPath);
		// "num" takes the newest num files; "numTime" with a non-zero num takes files changed in
		// the last num minutes. Any other type, or numTime with 0, falls through to the HH:mm
		// window.
		if("num".equals(type)) {
			//按条数下载
			File[] list = sortFile(file);
			//筛选文件
			for(int i = 0; i < num && i < list.length; i++) {
				filePath.add(list[i].getPath());
			}
			
		} else if("numTime".equals(type) && num != 0) {
			filePath = getTimeFile(file,num );
		} else {
			//按时间下载
			Date startTime = null,endTime = null;
			long now = System.currentTimeMillis();
			// Local midnight of the current day in epoch ms. The HH:mm values parse in UTC, as the time
			// into the day, and adding this moves them onto today.
			long dayTime = now - (now + TimeZone.getDefault().getOffset(now)) % (1000 * 60 * 60 * 24);
			try {
				// For example, "08:00" parses in UTC to 28800000 ms; adding local midnight yields
				// 08:00 today.
				startTime = sdf2.parse(startTimeStr);
				endTime = sdf2.parse(endTimeStr);
				// Times that do not parse select no file.
				filePath = getTimeFile(file,new Date(startTime.getTime()+dayTime).getTime(),new Date(endTime.getTime() + dayTime).getTime() );
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outLogPath);
			ZipOutputStream zos = new ZipOutputStream(fos);
			zos.setLevel(1);
			
			for(int j = 0; j < filePath.size(); j++) {
				String fileName = filePath.get(j);
				// Every selected file is added with this prefix directly before its name.
				String basePath = "monitorlog";//压缩包内目录
				
				compressbyType(fileName, zos, basePath);
			}
			
			try {
				zos.close();
			} catch (Exception e) {
			}
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			logger.error("createUrgencyLog", e);
		}

		return getFileSize(new File(outLogPath))+","+messageStr;
	}
	
	/**
	 * Keeps entries whose age is at most num minutes. With num = 5, anything modified within the
	 * last 300000 ms qualifies.
	 */
	private List<String> getTimeFile(File threadPath, int num) {
		List<String> list = new ArrayList<String>();
		File[] files = threadPath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(System.currentTimeMillis() - pathname.lastModified() > num*1000*60L ) {
					return false;
				} else {
					return true;
				}
			}
		});
		// A missing directory lists nothing.
		if (files == null) {
			return list;
		}
		for(File f:files) {
			list.add(f.getPath());
		}
		return list;
	}
	/**
	 * Both bounds are exclusive, so a file modified exactly at start or end is left out.
	 */
	private List<String> getTimeFile(File threadPath, long start, long end) {
		List<String> list = new ArrayList<String>();
		File[] files = threadPath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(pathname.lastModified() < end && pathname.lastModified() > start ) {
					return  true;
				} else {
					return false;
				}
			}
		});
		if (files == null) {
			return list;
		}
		for(File f:files) {
			list.add(f.getPath());
		}
		return list;
	}
	
	/**
	 * A missing directory gives an empty array, so count mode then archives nothing.
	 */
	private File[] sortFile(File file) {
		File[] files =file.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, new Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				// Newer files sort first; comparing the sign of the difference, not casting it,
				// keeps large gaps from overflowing an int.
				long diff = f1.lastModified() - f2.lastModified();
				if (diff > 0)
					return -1;
				else if (diff == 0)
					return 0;
				else
					return 1;// 按修改时间降序
			}

			@Override
			public boolean equals(Object obj) {
				return true;
			}

		});
		return files;
	}
	
	//私有
	private Map<String, String> getLogType(String empRoot) {
		// If empRoot contains the configured empdir, the first layout is used: app logs sit beside
		// empRoot, tomcat logs sit in empRoot/logs, and mysql, openfile and redis are absent.
		// Otherwise every type lives under empRoot/work/logs.
		String empdir = (String) UtilProperties.getInstance().get("empdir");
		String robotRoot = helperRobot.getRobotRootPath();
		final Map<String, String> logtype;
		if(empdir != null && empRoot.contains(empdir)) {
			logtype = new HashMap<String, String>() {
				private static final long serialVersionUID = 1L;
				{
						put("app", new File(empRoot).getParent()+"/work/logs/applog");
						put("thread", robotRoot+"/collect/monitor-robot-em7/thread");
						put("mem", robotRoot+"/collect/monitor-robot-em7/mem");
						put("tomcat", empRoot+"/logs");
						put("systemLog","/var/log/messages");
				}
			};
		} else {
			logtype = new HashMap<String, String>() {
				private static final long serialVersionUID = 1L;
				{
						put("thread", robotRoot+"/collect/monitor-robot-em7/thread");
						put("mem", robotRoot+"/collect/monitor-robot-em7/mem");
						put("app", empRoot+"/work/logs/applog");
						put("mysql", empRoot+"/work/logs/mysqllog");
						put("openfile", empRoot+"/work/logs/openfirelog");
						put("redis", empRoot+"/work/logs/redislog");
						put("tomcat", empRoot+"/work/logs/tomcatlog");
						put("systemLog","/var/log/messages");
				}
			};
		}
		return logtype;
	}
	/**
	 * Resolved when the instance is built and used for the robot root in both output and thread
	 * paths.
	 */
	private HelperRobot helperRobot = HelperRobot.getInstance();
	private static Logger logger=LogManager.getLogger(SystemLogServer.class.getName());
	//静态类
	private static class SystemLogServerHolder {
		/**
		 * Created on the first getInstance call through the holder class's initialization, which
		 * the JVM performs only once.
		 */
		private static final SystemLogServer instance = new SystemLogServer();
	}

	//静态方法
	public static SystemLogServer getInstance() {
		return SystemLogServerHolder.instance;
	}


}
