/*
 * Trims old log files from a server once their combined size passes a limit. The public delLog
 * rebuilds ten directory paths from the entity's server home and the log path from
 * EcologyLogManager into static fields, asks getLogSize for the total of seven of them, and, if
 * the megabyte total exceeds the limit, calls the private delLog on every directory to remove
 * matching files older than the given number of days. Every path travels through those static
 * fields, so they must be assigned before either helper runs.
 */
package weaver.monitor.robot.ecology.service;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.ecology.action.ActionECology;
import weaver.monitor.robot.ecology.action.EcologyLogManager;
import weaver.monitor.robot.ecology.entity.EntityInfo;

public class DelLogService {
    private static Logger logger = LogManager.getLogger(DelLogService.class.getName());
    
    static String ecologyPath;
    static String ResinPath;
    static String ecologylog ;

    static String ecologylogerror;

    static String ecologylogbackup;
    
    static String sqllog ;
    
    static String integrationlog;
    static String meetinglog;
    static String resinlog;
    static String accesslog;
    static String monitorlog;
    static String monitorAccesslog;

    
    
    /**
     * Packs status, msg and data into a fresh map under those three keys; both outcomes of delLog
     * pass status 1 and differ only in msg.
     */
    protected  static Map<String, Object> buildResult(int status, String msg, Object data)
    {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }
	//定时清除日志   dellog
    public static Map<String, Object> delLog( String delLogLastTimeStr,String maxlogSzieStr,ActionECology actionECology) {
    	// delLogLastTimeStr is an age in days and maxlogSzieStr a size limit in megabytes; a
    	// non-numeric value makes parseInt throw, which lands in the catch and returns the failure
    	// message before anything is deleted.
    	try {
    		logger.info("delLog service");
    		EntityInfo entityInfo =  actionECology.getEntityInfo();
    		ecologyPath = entityInfo.getEcologyRootDirectory() ;
    		ResinPath = entityInfo.getOriResinHome();

    		// The error, backup, sql, integration and meeting paths are the ecology log path with
    		// a name appended directly; no separator is added here.
    		ecologylog = EcologyLogManager.getInstance().getEcologyLogPath();
    		ecologylogerror = EcologyLogManager.getInstance().getEcologyLogPath()+"error";
    		ecologylogbackup = EcologyLogManager.getInstance().getEcologyLogPath()+"backup";
    		sqllog = EcologyLogManager.getInstance().getEcologyLogPath()+"sql";
    		integrationlog = EcologyLogManager.getInstance().getEcologyLogPath()+"integration";
    		meetinglog = EcologyLogManager.getInstance().getEcologyLogPath()+"meeting";
    		resinlog =  ResinPath + File.separator + "log";
    		// Appending "" turns a null property value into the text "null", so toLowerCase never
    		// sees null and such a server type matches neither tong nor bes.
    		String servertype = (UtilProperties.getInstance().get("weaver.moniotr.robot.server.ecology.type")+"").toLowerCase();
    		
    		//需要拼接的日志路径,tong与bes
    		if("tong".equals(servertype)||"bes".equals(servertype)) {
    			// Tong and bes keep their server logs under logs instead of log.
    			resinlog =  ResinPath + File.separator + "logs";
    		}
    		// Access logs default to the logs folder; only Tong uses logs/access beneath it.
    		accesslog = ResinPath + File.separator + "logs";
    		if("tong".equals(servertype)) {
    			accesslog = ResinPath + File.separator + "logs" + File.separator + "access";
    		}
    		monitorlog = ResinPath + File.separator + "monitor" +File.separator +"resin"+ File.separator +"log";
    		monitorAccesslog = ResinPath + File.separator + "monitor"+File.separator +"resin" +File.separator + "logs";
    		int delLogLastTime = Integer.parseInt(delLogLastTimeStr);
    		int maxlogSzie = Integer.parseInt(maxlogSzieStr);
    		// Integer division turns bytes into whole megabytes, truncating: 1,572,864,000 bytes
    		// gives 1500, and with a limit of 1500 nothing is deleted because the test below is
    		// strictly greater.
    		long realSize = getLogSize()/1024/1024;
    		logger.info("delLog start lastTime {} maxlogsize {},realSize {}",delLogLastTime,maxlogSzie,realSize);
    		// At or below the limit no file is touched and the success message is still returned.
    		if(realSize>maxlogSzie) {
    			// Every directory is purged with the same day threshold; the error, backup and
    			// meeting directories are purged even though getLogSize does not count them.
    			delLog(ecologylog,delLogLastTime);
    			delLog(ecologylogerror,delLogLastTime);
    			delLog(ecologylogbackup,delLogLastTime);
    			delLog(integrationlog,delLogLastTime);
    			delLog(meetinglog,delLogLastTime);
    			delLog(resinlog,delLogLastTime);
    			delLog(sqllog,delLogLastTime);
    			delLog(accesslog,delLogLastTime);
    			delLog(monitorlog,delLogLastTime);
    			delLog(monitorAccesslog,delLogLastTime);
    		}
       	 } catch (Exception e) {
             logger.error("delLog error", e);
             return buildResult(1, "dellog real false", "");
         }
    	 return buildResult(1, "dellog success", "");
    }  
 	//统计各日志目录的总大小（字节）
    private static long getLogSize() {
    	// Each directory is measured on its own, and one that is missing or unreadable counts as
    	// zero instead of aborting the sum, since every sizeOfDirectory call has its own empty
    	// catch.
    	long ecologylogSize=0,integrationlogSize=0,resinlogsize=0,accesslogsize=0,sqllogSize=0,monitorlogSize=0,monitorAccesslogSize=0;
    	long allLogsize = 0;

    	try {
			ecologylogSize = FileUtils.sizeOfDirectory(new File(ecologylog));
		} catch (Exception e) {
		}
    	try {
			integrationlogSize = FileUtils.sizeOfDirectory(new File(integrationlog));
		} catch (Exception e) {
		}
    	try {
    		resinlogsize = FileUtils.sizeOfDirectory(new File(resinlog));
		} catch (Exception e) {
		}
    	try {
    		accesslogsize = FileUtils.sizeOfDirectory(new File(accesslog));
		} catch (Exception e) {
		}
    	try {
    		sqllogSize = FileUtils.sizeOfDirectory(new File(sqllog));
		} catch (Exception e) {
		}
    	try {
    		monitorlogSize = FileUtils.sizeOfDirectory(new File(monitorlog));
		} catch (Exception e) {
		}
    	try {
    		monitorAccesslogSize = FileUtils.sizeOfDirectory(new File(monitorAccesslog));
		} catch (Exception e) {
		}
    	allLogsize = ecologylogSize+sqllogSize+integrationlogSize+resinlogsize+accesslogsize+monitorlogSize+monitorAccesslogSize;
		return allLogsize;
	}
    /**
     * logDisk is a directory path and date an age in days; files younger than that are kept.
     */
    private static void delLog(String logDisk, int date) {
        logger.info("定时清除日志{},{}", logDisk, date);

        File files = new File(logDisk);
        // Only an existing directory whose path contains "log" is scanned; anything else returns
        // silently.
        if ((files.isDirectory()) && ((logDisk.indexOf("log") != -1))) {

            for (File fs : files.listFiles()) {
                try {
                    String logName = fs.getName();


                    // Candidates are files whose name contains ".log" anywhere, which already
                    // covers ".log.gz", or entries whose name contains ".zip".
                    if (fs.isFile()
                            && (logName.lastIndexOf(".log") != -1 || logName
                            .lastIndexOf(".log.gz") != -1)
                            || logName.lastIndexOf(".zip") != -1) {

                        Date now = new Date();

                        // Age is compared in milliseconds, with long arithmetic from the 1000L
                        // factor; for date 7 the threshold is 604,800,000 ms, so a file last
                        // modified eight days ago is removed and one six days old stays.
                        if (now.getTime() - fs.lastModified() > date * 1000L
                                * 60 * 60 * 24
                        ) {
                            logger.info("定时清除日志,文件："
                                    + fs.getPath()
                                    + "fs.lastModified():"
                                    + fs.lastModified()
                                    + ";now.getTime()" + now.getTime()
                            );
                            fs.delete();// 删除文件
                        }
                    }
                } catch (Exception e) {
                    // A failure on one entry is printed and the loop moves on to the next file.
                    e.printStackTrace();
                }
            }

        }
    }

}
