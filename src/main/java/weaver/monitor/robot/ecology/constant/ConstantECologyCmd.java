package weaver.monitor.robot.ecology.constant;

/**
 * 举例ecology命令
 */
public enum ConstantECologyCmd {
	//加载监控探针
	LOADAGENT("LOADAGENT",28),
	//加载监控探针状态
	LOADAGENTSTATUS("LOADAGENTSTATUS",37),
	
	//启动ecology
	START("START",1),
	//关闭RESIN
	STOP("STOP",2),
	//获取OA的重启/关闭命令
	INFO("INFO",3),
	//RESIN修改配置
	RESINCHANGE("RESINCHANGE",23),
		
	//状态获取
	STATUS("STATUS",4),
	//通行判断
	ACCESS("ACCESS",13),
	
	//定向告警
	saveURLProtectStatus("saveURLProtectStatus",28),
	//定向告警
	delURLProtect("delURLProtect",29),
	//定向告警
	saveURLProtect("saveURLProtect",30),
	//定向告警
	getURlProtect("getURlProtect",31),
	//定向告警
	getURlProtectList("getURlProtectList",32),
	//HttpURl
	HttpUrl("HttpUrl",33),
	//定向告警
	getApmMonitorList("getApmMonitorList",34),
	//获取超时sql
	getSqlList("getSqlList",35),
	//拦截
	interceptMonitor("interceptMonitor",36),
	
	getCodePath("getCodePath",37),
	getCodeInfo("getCodeInfo",38),
	
	getShowLogPath("getShowLogPath",39),
	getLogInfo("getLogInfo",40),
	joinCluster("joinCluster",41),
	syncEcologyClusterState_queryLocalRealTime("syncEcologyClusterState_queryLocalRealTime",42),
	getResinPid("getResinPid",43),
	attachAgent("attachAgent",44),
		
	//连接分析
	CONN("CONN",14),
	//日志分析
	ACCESSLOG("ACCESSLOG",15),
	//性能分析
	EXP("EXP",16),
	//资源监控
	DISKINFO("DISKINFO",17),
	//OA重要日志分析
	LOGS("LOGS",18),
	//删除ECOLOGY指定日志
	LOGSDELETE("LOGSDELETE",19),
	//DUMP文件获取
	DUMP("DUMP",20),
	//DUMP文件下载
	DUMPLOAD("DUMPLOAD",21),
	//信息收集文件下载
	COLLECTLOAD("COLLECTLOAD",22),
	//一次性获取公共缓存信息
	COMMCACHE("COMMCACHE",25),
	//检测web.xml是否配置监控插件
	WEBXMLCHECK("WEBXMLCHECK",26),
	//磁盘检查
	DISKCHECK("DISKCHECK",27),
		
	//获取e8.propeties
	WEAVERPROP("WEAVERPROP",5),
	//分析JVM内存
	MEM("MEM",6),
	//分析ResinWeb线程池
	POOL("POOL",7),
	//分析CPU百分比
	CPU("CPU",8),
	//杀死线程
	KILLTHREADS("KILLTHREADS",24),
	//分析ResinWeb线程池&JVM进程线程死锁分析
	THREAD("THREAD",9),
	//时区设置
	TIME("TIME",10),
	//信息收集
	COLLECT("COLLECT",11),
	//DUMP文件下载
	DWONLOAD("DWONLOAD",12),
	//获取当前etSummary，etResult缓存数据
	SQLCache("SQLCache",44),
	//设置SQL缓存开关
	SQLCacheSet("SQLCacheSet",46),
	//删除日志
	DELOG("DELOG",45),
	//获取当前robot为最新版本
	robotVersion("robotVersion",47);;
	
	
	private final String name;

    private final int value;

    private ConstantECologyCmd(String name, int value) {
       this.name = name;
       this.value = value;
    }

    public String getName() {
       return name;
    }

    public int getValue() {
      return value;
    }
}
