/*
 * Collects memory data for the em7 application server process, picked from the entity's pid list
 * as the first entry tagged "appsvr". dump runs jmap to write a heap dump, zips it and removes the
 * raw file. jstat runs jstat -gcutil on the same process, parses its eleven columns into a fresh
 * EntityMem, publishes it through a volatile field and appends the raw line to a per-day log. mem
 * only returns the last published reading, which is an empty EntityMem after any jstat failure.
 * One shared instance comes from the holder class.
 */
package weaver.monitor.robot.em7.action.mem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.em6.util.UtilDate;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.em7.entity.EntityEMP;
import weaver.monitor.robot.em7.entity.EntityMem;

/**
 * em7监测机器人-mem监测
 *
 */
public class ActionMem extends ActionBase{
	
	 /**
	 * 
	 * <li> @Description: em7内存dump,将dump结果压缩保存，重命名输出
	 * @return
	 */
	 public Map<String , Object> dump(EntityEMP entityEMP) {
		try{ //生成的dump文件,格式为: java_$pid_MMddHHmm.hprof
			String dir = helperRobot.getRobotRootPath()+"/collect/monitor-robot-em7/dump/";
			File dumpPath = new File(dir);
			if(!dumpPath.isDirectory()){
				dumpPath.mkdirs();
			}
			// Earlier .hprof files and any file whose name ends in "zip" are deleted first, so the
			// directory keeps only the newest archive.
			for (File oldDump : dumpPath.listFiles()) {
				if(oldDump.getName().endsWith("zip")||oldDump.getName().endsWith(".hprof")){
					logger.info("<delete file>: "+oldDump.getAbsolutePath());
					oldDump.delete();
				}
			}
			
			List<String[]> pids = entityEMP.getPids();
			if(pids==null||pids.isEmpty()){
				return buildResult(0, "dump failed : pid == 0", null);
			}
			int pid=0;
			
			// The first entry whose second element is "appsvr" wins; if none matches, pid stays 0
			// and the call fails below.
			for (String[] pidArr : pids) {
				if("appsvr".equals(pidArr[1])){
					pid = UtilString.toInt(pidArr[0]);
					break;
				}
			}
			if(pid==0){
				return buildResult(0, "dump failed : pid == 0", null);
			}
			// For pid 1234 at 14:30 on 5 March the name is java_pid1234_03051430.hprof; the
			// pattern has no year or seconds.
			File file = new File(dir,"java_pid"+pid+"_"+new SimpleDateFormat("MMddHHmm").format(new Date())+".hprof");
			
			/**
			 * 调用jmap接口生成dump文件
			 */
			long startTime = System.currentTimeMillis();
			logger.info("start dump file");
			//生成file文件
			String dumpName = doDump(pid, file, entityEMP);
			// The string returned by doDump is only logged; success is judged below by whether the
			// dump file exists.
			logger.info("end dump file {} spend {} s ",dumpName,(System.currentTimeMillis() - startTime)/1000);
			
			// The zip is written beside the dump as <name>.hprof.zip, and the result carries the
			// zip's name followed by its size in parentheses.
			if(file!=null&&file.exists()){
				dumpName = file.getPath() + ".zip";
				File dumpFileZip = new File(dumpName);
				try{
					UtilZip.toZip(file, dumpFileZip);
					dumpName = dumpFileZip.getName();
					dumpName+="("+UtilFile.calculateSize(dumpFileZip.length())+")";
					// The raw dump is removed only after zipping succeeds; if zipping throws, the
					// .hprof stays until the next dump clears the directory.
					FileUtils.forceDelete(file);
				}catch(Exception e){
					logger.error("zip em7 dump error",e);
					return buildResult(0, "zip em7 dump error", e.getMessage());
				}
				logger.info("dump em7 success file name is {} ",dumpName);
				return buildResult(1, "dump em7 success", dumpName);
			}else{
				return buildResult(0, "dump em7 failed", null);
			}
			
		}catch(Exception e){
			logger.error("dump em7 error",e);
			return buildResult(0, "dump em7 error", e.getMessage());
		}		
    }
	
	/**
	 * 
	 * <li> @Description: 执行em7 dump
	 * @param pid
	 * @param dumpFile
	 * @param entityEMP
	 * @return
	 */
	private String doDump(int pid,File dumpFile,EntityEMP entityEMP){
		// Builds "jmap -dump:format=b,file=<absolute path> <pid>" from the robot's JDK and runs it
		// in the entity's root directory, with a timeout of 1000*60*30 = 1,800,000 ms.
		List<String> cmds = new ArrayList<String>();
		cmds.add(helperRobot.getRobotJDKPath()+"/bin/jmap");
		cmds.add("-dump:format=b,file="+dumpFile.getAbsolutePath());
		cmds.add(pid+"");
		//执行dump,超时时间为30分钟
		return UtilShell.getInstance().doLinuxShell(cmds,new File(entityEMP.getRootDir()),"",1000L*60*30,"dump em7");
	}
	
	/**
	 * volatile so that mem sees the latest reference assigned by jstat; every failure path in
	 * jstat replaces it with an empty EntityMem.
	 */
	private volatile EntityMem entityMem = new EntityMem(); //结果内存结构体
	
	/**
     * em7内存监测（jstat -gcutil pid 结果解析）
     * @return
     */
    public Map<String , Object> mem() {
    	// Does not run jstat itself; the reading is only as fresh as the last jstat call.
    	return buildResult(1, "mem em7 success", entityMem);
    }
    
    /**
     * 
     * <li> @Description:jstat监测脚本
     * @param entityEMP
     */
    public void jstat(EntityEMP entityEMP) {
    	List<String[]> pids = entityEMP.getPids();
    	if(pids==null||pids.isEmpty()){
    		logger.info("jstat failed : pid == 0");
    		entityMem = new EntityMem(); 
    		return;
    	}
		int pid=0;
		
		for (String[] pidArr : pids) {
			if("appsvr".equals(pidArr[1])){
				pid = UtilString.toInt(pidArr[0]);
				break;
			}
		}
		
		if(pid==0){
			logger.info("jstat failed : pid == 0");
			entityMem = new EntityMem();
			return;
		}
    	
    	long currentTime = System.currentTimeMillis(); //系统时间 毫秒数
    	//储存JSTAT文件目录
    	String jstatFileDir = helperRobot.getRobotRootPath() + "/collect/monitor-robot-em7/mem";
     	UtilFile.createDirs(jstatFileDir);

    	String jstat=helperRobot.getRobotJDKPath()+"/bin/jstat";
    	List<String> cmds = new ArrayList<String>();
    	cmds.add(jstat);
    	cmds.add("-gcutil");
    	cmds.add(pid+"");
     	//监控脚本
    	String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 3000L,"jstat -gcutil "+pid);
    	
    	if (UtilString.isEmpty(result)) {
			logger.info("jstat failed : UtilShell result == null");
			entityMem = new EntityMem();
			return;
		}
    	//解析内存
		String[] lines = result.split("#monitor#");
    	if(lines!=null&&lines.length==2){
    		//按格式解析数据  000.00  002.88 000.00  009.12  092.48  070.00      2    0.033     0    0.000    0.033
    		String[] tmps = lines[1].trim().split("\\s+");
    		// jstat -gcutil prints eleven columns (S0 S1 E O M CCS YGC YGCT FGC FGCT GCT); any
    		// other count resets the reading.
    		if(tmps.length==11){
    			// A fresh reading, published whole below, so mem() never hands out a half-updated one.
    			EntityMem entityMem = new EntityMem();
    			// This timestamp is taken after the command, in seconds, while the log file name
    			// and log line use currentTime, taken before the command ran.
    			entityMem.setCurrentTime(System.currentTimeMillis()/1000); //当前监测时间 单位：秒
    			entityMem.setS0(UtilString.toDouble(tmps[0]));//S0 Heap上的 Survivor space 0 区已使用空间的百分比
    			entityMem.setS1(UtilString.toDouble(tmps[1]));//S1 Heap上的 Survivor space 1 区已使用空间的百分比
    			entityMem.setE(UtilString.toDouble(tmps[2]));//E  Heap上的 Eden space 区已使用空间的百分比
    			entityMem.setO(UtilString.toDouble(tmps[3]));//O  Heap上的 Old space 区已使用空间的百分比
    			entityMem.setM(UtilString.toDouble(tmps[4]));//M Meta space 区已使用空间的百分比
    			entityMem.setCCS(UtilString.toDouble(tmps[5]));//CCS  Compressed class space 区已使用空间的百分比
    			entityMem.setYGC(UtilString.toInt(tmps[6]));//YGC 从应用程序开始执行到jstat命令执行的时刻为止一共发生Minor GC的次数
    			entityMem.setYGCT(UtilString.toDouble(tmps[7]));//YGCT 从应用程序开始执行到jstat命令执行的时刻为止Minor GC所用的时间（单位是秒）
    			entityMem.setFGC(UtilString.toInt(tmps[8]));//FGC 从应用程序开始执行到jstat命令执行的时刻为止一共发生Full GC的次数
    			entityMem.setFGCT(UtilString.toDouble(tmps[9]));//FGCT 从应用程序开始执行到jstat命令执行的时刻为止Full GC所用的时间（单位是秒）
    			entityMem.setGCT(UtilString.toDouble(tmps[10]));//GCT 从应用程序开始执行到jstat命令执行的时刻为止GC的总时间（minor+full）（单位是秒）
    			this.entityMem = entityMem;
    			
    			// Files are named memory<yyyy-MM-dd>.log and opened in append mode, so each
    			// successful run adds one line to that day's file.
    			String jstatFile = jstatFileDir + "/memory"+UtilDate.formateDate(currentTime, "yyyy-MM-dd")+".log";
    			//将数据写入文件，以天为单位
				BufferedWriter bw=null;
				try{
					bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(jstatFile),true)));
					// Each record is the capture time, a tab and the raw jstat data line, ended by
					// a bare "\r".
					bw.write(UtilDate.formateDate(currentTime, "yyyy-MM-dd HH:mm:ss") +"\t"+ lines[1] + "\r");
				}catch(Exception e){
					logger.error("write jstat result error :",e);
				}finally{
					if(bw!=null){
						try {
							// A failure while closing is ignored; the reading was already
							// published above.
							bw.close();
						} catch (IOException e) {
						}
					}
				}
    		}else{
    			entityMem = new EntityMem();
    		}
    	}else{
    		logger.info("jstat failed : UtilShell result lines length != 2");
    		entityMem = new EntityMem();
    	}
    }
   
	
	/**
	 * Supplies the robot root path and JDK path used by both dump and jstat.
	 */
	private HelperRobot helperRobot = HelperRobot.getInstance();
	
	/**
	 * The private constructor keeps getInstance as the only way to obtain the shared instance.
	 */
	private ActionMem(){}
	
	public static ActionMem getInstance(){
		return ActionMemHolder.instance;
	}
	
	private static class ActionMemHolder{
		/**
		 * The holder class is initialised on the first getInstance call, which creates the single
		 * instance then.
		 */
		private static ActionMem instance = new ActionMem();
	}
	
	private static Logger logger = LogManager.getLogger(ActionMem.class.getName());

}
