/*
 * Plain mutable holder for one deployment's settings: where the server's JDK, startup config and
 * home directory live, how the ecology web app is reached (port, scheme, URL, IP, host, context
 * path), its root directory, and a few extra values. Callers fill it through setters and read it
 * back through getters, with no validation in between. Server-kind name constants and two static
 * fields sit beside the per-instance data and are shared by every instance.
 */
package weaver.monitor.robot.ecology.entity;

/**
 * 系统信息实体
 */
public class EntityInfo {

    /**
     * resin的jdk地址
     */
    private String javaExe = null;
    
    /**
     * resin启动配置文件地址 
     */
    private String oriResinConf = null;
    
    /**
     * resin的主目录地址
     */
    private String oriResinHome = null;
    
    /**
     * ecology的端口号
     */
    private String ecologyPort = "80";
    
    /**
     * ecology的访问方式是否为https
     */
    private boolean ecologyHttps = false;
    
    /**
     * ecology的访问地址（类似：http://192.168.0.88:800/）
     */
    private String ecologyUrl = null;
    
    /**
     * ecology的访问ip（192.168.0.88）
     */
    private String ecologyIp = null;
    
    /**
     * ecology的主机名（或者域名）
     */
    private String ecologyHost= null;

    /**
     * ecology的URL访问上下文（如：/hello/a.jsp 里面的 /hello）
     */
    private String ecologyContext = "/";
    
    
    /**
     * ecology的根目录
     */
    private String ecologyRootDirectory = null;
    
    /**
     * ln加密字符串
     */
    private String lnEncryptString = null;

    /**
     * 看门狗端口号
     */
    private String watchdogPort = null;
    /**
     * Resin配置文件lastModify
     */
    private long resinConfLastModify = 0;

    /**
     * Fixed names for the supported application server kinds; they differ in case (SERVER_BES is
     * lowercase, the others are capitalised), so exact string comparisons against them are
     * case-sensitive.
     */
    public final static String SERVER_BES = "bes";
    /**
     * Static, so a value stored here is seen through every EntityInfo and stays null until some
     * caller assigns it; it is separate from the per-instance settings.
     */
    public static String serverType = null;
    public final static String SERVER_TOMCAT = "Tomcat";
    public final static String SERVER_RESIN = "Resin";
    public final static String SERVER_TONG = "Tong";
    public final static String SERVER_WEBLOGIC = "WebLogic";
    public final static String SERVER_APUSIC = "Apusic";
    public final static String SERVER_APUSIC_PLUS = "ApusicPlus";

    /**
     * Kept as raw text; nothing in this class parses or checks it, and it is null until set.
     */
    private String xmx = null;
    /**
     * Also static and null by default, unlike xmx above, which belongs to each instance.
     */
    public static String serverName = null;

    public String getJavaExe() {
        return javaExe;
    }

    /**
     * Like every setter here, stores the argument as given, accepting null or empty text without
     * any check.
     */
    public void setJavaExe(String javaExe) {
        this.javaExe = javaExe;
    }

    public String getOriResinConf() {
        return oriResinConf;
    }

    public void setOriResinConf(String oriResinConf) {
        this.oriResinConf = oriResinConf;
    }

    public String getOriResinHome() {
        return oriResinHome;
    }

    public void setOriResinHome(String oriResinHome) {
        this.oriResinHome = oriResinHome;
    }

    /**
     * Returns the string "80" until a setter replaces it, so a port is available even when none
     * was configured.
     */
    public String getEcologyPort() {
        return ecologyPort;
    }

    public void setEcologyPort(String ecologyPort) {
        this.ecologyPort = ecologyPort;
    }

    /**
     * False unless set, so plain http is the default scheme.
     */
    public boolean isEcologyHttps() {
        return ecologyHttps;
    }

    public void setEcologyHttps(boolean ecologyHttps) {
        this.ecologyHttps = ecologyHttps;
    }

    public String getEcologyUrl() {
        return ecologyUrl;
    }

    public void setEcologyUrl(String ecologyUrl) {
        this.ecologyUrl = ecologyUrl;
    }

    public String getEcologyIp() {
        return ecologyIp;
    }

    public void setEcologyIp(String ecologyIp) {
        this.ecologyIp = ecologyIp;
    }

    public String getEcologyHost() {
		return ecologyHost;
	}

    
	public void setEcologyHost(String ecologyHost) {
		this.ecologyHost = ecologyHost;
	}

	/**
	 * Defaults to "/", the root context, rather than null.
	 */
	public String getEcologyContext() {
        return ecologyContext;
    }

    public void setEcologyContext(String ecologyContext) {
        this.ecologyContext = ecologyContext;
    }

    public String getEcologyRootDirectory() {
        return ecologyRootDirectory;
    }

    public void setEcologyRootDirectory(String ecologyRootDirectory) {
        this.ecologyRootDirectory = ecologyRootDirectory;
    }

    public String getLnEncryptString() {
        return lnEncryptString;
    }

    public void setLnEncryptString(String lnEncryptString) {
        this.lnEncryptString = lnEncryptString;
    }

    public String getWatchdogPort() {
        return watchdogPort;
    }

    public void setWatchdogPort(String watchdogPort) {
        this.watchdogPort = watchdogPort;
    }

	/**
	 * Zero until a caller stores a time; no conversion or file access happens here.
	 */
	public long getResinConfLastModify() {
		return  resinConfLastModify;
	}

	public void setResinConfLastModify(long resinConfLastModify) {
		this.resinConfLastModify = resinConfLastModify;
	}

    public String getXmx() {
        return xmx;
    }

    public void setXmx(String xmx) {
        this.xmx = xmx;
    }
}
