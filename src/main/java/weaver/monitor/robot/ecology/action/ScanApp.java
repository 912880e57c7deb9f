/*
 * Finds the running Java application server that hosts the monitored web application, and records
 * its server home, config file, port, URL, root directory, pids and heap size. The static
 * initializer calls initConf once. It loads robot-ecology.properties into ActionECology.properties
 * and entityInfo, rescans through setInfo, and then copies helper pages from the robot's copyFile
 * folder into the application. setInfo gets a Java process listing, sends each line through
 * parseResult to a per-server-type *Modify handler (or through a parse*PID method in manual mode),
 * reads the server's own config for port and root directory, and persists everything with
 * writeInfo2File. All results live in static fields of ActionECology and EntityInfo that the rest
 * of the robot reads, so a later matching line overwrites what an earlier one set.
 */
package weaver.monitor.robot.ecology.action;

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
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.em6.util.XcShellUtils;
import weaver.monitor.robot.core.util.XmlUtils;
import weaver.monitor.robot.ecology.entity.EntityInfo;
import weaver.monitor.robot.ecology.entity.EntityPid;
import weaver.monitor.robot.ebridge.util.WindowsOP;

/**
 * 扫描ecology信息
 *
 */
public class ScanApp {

    private static Logger logger = LogManager.getLogger(ScanApp.class.getName());
    //获取helperRobot对象
    private static HelperRobot helperRobot = HelperRobot.getInstance();
    /**
     * Cleared by the first call to modify, even when its copies fail, so monitorX.conf is dropped
     * into a server home at most once per JVM, even if setInfo later finds another home.
     */
    private static boolean oldmonitor = true;

    /**
     * Only parseResinConf reads and clears this flag. The server.xml path and the WebLogic path
     * always compare against the persisted timestamp, including on their first run.
     */
    private static boolean frist = true;       //首次解析resin配置时忽略文件修改时间判断

    /**
     * Public, and reassigned from the weaver.monitor.robot.manualConfig property on every setInfo
     * call. A missing property becomes the text "null", so only a value equal to "true", ignoring
     * case, turns manual mode on.
     */
    public static boolean manualConfig = false;

    /**
     * Resolved once at class load from the robot's resin home. readConf opens it only when
     * manualConfig is true, and a missing file is ignored by setInfo.
     */
    private static final File manualConfigFile = new File(HelperRobot.getInstance().getRobotResinHome() + File.separator + "app" + File.separator + "manualEnv.properties");

    /**
     * Filled by readConf. Properties.load adds entries without clearing old ones, so a key deleted
     * from manualEnv.properties keeps the value from an earlier load until the JVM restarts.
     */
    private static Properties mcproperties = new Properties();

    static {
        // Runs once when the class is first used. Any Throwable is only printed, so loading the
        // class still succeeds, and later callers see whatever state initConf reached before it
        // failed.
        try {
            initConf();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 读取手动配置项的配置文件
     * @throws Exception
     */
    private static void readConf() throws Exception {
        // Loads manualEnv.properties as UTF-8 into mcproperties. If the file is missing, the
        // FileInputStream constructor throws before the try, so there is no reader to close.
        // setInfo swallows that and reads whatever mcproperties already held.
        InputStreamReader reader = null;
        reader = new InputStreamReader(new FileInputStream(manualConfigFile), StandardCharsets.UTF_8);
        try {
            mcproperties.load(reader);
        } finally {
            reader.close();
        }
    }



    /**
     * 初始化
     */
    private static void initConf() {
        // Loads the saved scan results, rescans, and then deploys helper files into the
        // application. The same path is rewritten by writeInfo2File, so a restart begins from the
        // last persisted scan. With an empty file, every getProperty below returns null and
        // entityInfo starts with null fields.
        String path = helperRobot.getRobotRootPath() + "/conf/robot-ecology.properties";
        UtilFile.createFile(path);
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            // The shared ActionECology.properties is stored back whole by writeInfo2File, so keys
            // this class never sets (such as ServiceName, read by parseTomcatConf) survive each
            // rewrite.
            ActionECology.properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));

            ActionECology.entityInfo.setJavaExe(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.javaExe"));
            ActionECology.entityInfo.setOriResinConf(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.oriResinConf"));
            ActionECology.entityInfo.setOriResinHome(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.oriResinHome"));
            ActionECology.entityInfo.setEcologyPort(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.ecologyPort"));
            ActionECology.entityInfo.setEcologyHttps(UtilString.toBoolean(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.ecologyHttps")));
            ActionECology.entityInfo.setEcologyUrl(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.ecologyUrl"));
            ActionECology.entityInfo.setEcologyIp(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.ecologyIp"));
            ActionECology.entityInfo.setEcologyHost(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.ecologyHost"));
            ActionECology.entityInfo.setEcologyContext(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.ecologyContext"));
            ActionECology.entityInfo.setEcologyRootDirectory(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.ecologyRootDirectory"));
            ActionECology.entityInfo.setLnEncryptString(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.lnEncryptString"));
            ActionECology.entityInfo.setWatchdogPort(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.watchdogPort"));
            // Restoring the saved modification time lets parseTomcatEcologyInfo and weblogicModify
            // skip re-parsing an unchanged config file across robot restarts.
            ActionECology.entityInfo.setResinConfLastModify(UtilString.toLong(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.resinConfLastModify")));
            ActionECology.entityInfo.setXmx(ActionECology.properties.getProperty("weaver.monitor.robot.ecology.xmx"));
            // serverType and serverName are static fields of EntityInfo, so assigning them here
            // and through any EntityInfo instance elsewhere in this class changes the same value.
            EntityInfo.serverType = ActionECology.properties.getProperty("weaver.monitor.robot.ecology.serverType");
            EntityInfo.serverName = ActionECology.properties.getProperty("weaver.monitor.robot.ecology.serverName");
        } catch (Exception e) {
            logger.error("ActionECology load prop error : ", e);
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        // setInfo runs after the saved values are applied, so the fresh process scan overrides
        // them. Fields the scan does not reach keep the loaded values.
        setInfo();
        String rootDir = ActionECology.entityInfo.getEcologyRootDirectory();
        // Copying needs the root directory that the loaded properties or setInfo supplied. Without
        // an existing directory, nothing is deployed and only an error is logged.
        if (UtilString.isEmpty(rootDir) || !new File(rootDir).exists()) {
            logger.error("ActionECology init error : EcologyRootDirectory not exists");
        } else {

            String joinDir = rootDir + "/join";

            // The skip-check rules file is copied under a different target name into
            // WEB-INF/securityXML. Only the join folder is created explicitly below.
            String webinfDir = rootDir+File.separator+"WEB-INF"+File.separator+"securityXML"+File.separator+"weaver_security_custom_rules_for_skipanycheckMonitor.xml";
            UtilFile.createDirs(joinDir);

            String copyFileDir = helperRobot.getRobotRootPath() + "/copyFile";

            // Each source name carries a variant suffix, and pix is the part replaced by ".jsp" so
            // that each file lands as a plain page. The exact serverType strings below pick the
            // variant. For example, under "Tomcat", "ln.jsp.tomcat.local" is copied to
            // join/ln.jsp.
            String[] fileNames = {"Utils.jsp.local", "monitorXOperation.jsp.local", "monitorSecurity.jsp.local", "ln.jsp.local"};
            String pix = ".jsp.local";
            if ("Tomcat".equals(EntityInfo.serverType)) {
                fileNames = new String[]{"Utils.jsp.tomcat.local", "monitorXOperation.jsp.tomcat.local", "monitorSecurity.jsp.tomcat.local", "ln.jsp.tomcat.local"};
                pix = ".jsp.tomcat.local";
            }else if("Tong".equals(EntityInfo.serverType) || "WebLogic".equals(EntityInfo.serverType) || "Apusic".equals(EntityInfo.serverType) || "ApusicPlus".equals(EntityInfo.serverType) || "bes".equals(EntityInfo.serverType)){
                fileNames = new String[]{"Utils.jsp.tong.local", "monitorXOperation.jsp.tong.local", "monitorSecurity.jsp.tong.local", "ln.jsp.tong.local"};
                pix = ".jsp.tong.local";
            }


            // Each copy has its own try, so one missing or failing source only logs an error and
            // the remaining files are still copied.
            for (String fileName : fileNames) {
                String monitorXOperationPath = copyFileDir + File.separator + fileName;
                File monitorXOperationFile = new File(monitorXOperationPath);
                String monitorXOperationTargetPath = joinDir + File.separator + fileName.replace(pix, ".jsp");

                try {
                    UtilFile.copyFile(monitorXOperationPath, monitorXOperationTargetPath);
                } catch (Exception e) {
                    logger.error("copy " + fileName + " file error ", e);
                }
            }
            String sxmlPath = copyFileDir+File.separator+"weaver_security_custom_rules_for_skipanycheck.xml";
            try{
                UtilFile.copyFile(sxmlPath,webinfDir);
            }catch (Exception e){
                logger.error("copy weaver_security_custom_rules_for_skipanycheck.xml file error ", e);
            }

            try {
                // The agent pages are optional. Each one is copied only when its source exists,
                // with ".local" turned into ".jsp", so sqlagent.local becomes join/sqlagent.jsp.
                // The outer catch drops any other failure silently.
                String[] agentJsps = {"apmagent.local", "fileagent.local", "sqlagent.local"};
                for (String agentJsp : agentJsps) {
                    String sourcePath = copyFileDir + File.separator + agentJsp;
                    String targetPath = ActionECology.entityInfo.getEcologyRootDirectory() + File.separator + "join" + File.separator + agentJsp.replace(".local", ".jsp");
                    if (new File(sourcePath).exists()) {
                        try {
                            UtilFile.copyFile(sourcePath, targetPath);
                        } catch (Exception e) {
                            logger.error("copy " + agentJsp + " file error ", e);
                        }
                    }
                }
            } catch (Exception ignore){

            }
        }
    }

    /**
     * 获取应用信息
     */
    public static void setInfo() {
        // Rescans the host and refreshes all shared fields. It is public, and initConf calls it
        // before deploying files. Manual mode takes paths from manualEnv.properties and uses the
        // listing only for pids. Otherwise the listing decides type, pid, home and java path.
        // Afterwards the server config is parsed, the URL is rebuilt and the results are
        // persisted, but only when a server home is known.
        try {
            // Appending "" turns a missing value into the text "null", which Boolean.parseBoolean
            // maps to false. parseBoolean never throws, so the inner catch is never reached.
            String mc = UtilProperties.getInstance().get("weaver.monitor.robot.manualConfig") + "";
            try {
                manualConfig = Boolean.parseBoolean(mc);
            } catch (Exception e) {
            }
            logger.debug("setInfo======001");
            // The two platforms differ in where the pid sits: ps -ef style lines put it in the
            // second whitespace-separated field, while jps lines put it first. This is why
            // parseResult receives an isLinux flag.
            if (SystemUtils.IS_OS_LINUX) {
                String psefgrepjava = helperRobot.getRobotRootPath() + "/shell/ps_ef_grep_java.sh";

                logger.info(helperRobot.getRobotRootPath() + "/shell/ps_ef_grep_java.sh路径");
                // Without the script, the whole scan is abandoned, even when isSm would have run
                // ps directly. entityPid is not reset, nothing is persisted, and the salt file
                // step below is skipped.
                if (!new File(psefgrepjava).exists()) {
                    logger.warn("ps_ef_grep_java.sh not exists");
                    return;
                }
                List<String> cmds = new ArrayList<>();
                // UtilShell receives this marker and the parsers split its output on it, so the
                // value used to build the result and the value used to split it must stay the
                // same.
                String spilter = "#monitor#";
                cmds.add("sh");
                cmds.add(psefgrepjava);
                logger.debug("setInfo======002" +psefgrepjava);
                String result = "";

                String isSm = (String) UtilProperties.getInstance().get("isSm");
                // The command output from XcShellUtils is not joined with spilter, so every
                // parser switches to splitting on "\n" when isSm contains "true".
                if(isSm!=null&&isSm.equals("true")){
                    logger.info("开始查ecology进程。。");
                    result = XcShellUtils.doLinuxShell("ps -ef|grep java |grep -v grep").getResult();
                    logger.info("isSm=ture，通过命令查ecology进程");
                }else{
                    logger.info("执行脚本查ecology进程");
                    result = UtilShell.getInstance().doLinuxShell(cmds, null, spilter, 10000L, "get ecology info");
                }
                // A new EntityPid for each scan means a pid from an earlier scan does not survive
                // when no line matches this time. Every parser writes into this instance.
                ActionECology.entityPid = new EntityPid();
                if (manualConfig) {
                    try {
                        readConf();
                    } catch (Exception e) {
                    }

                    // Each key missing from manualEnv.properties sets its field to null, replacing
                    // the value initConf loaded. The URL below is built from the port loaded
                    // earlier and may be rebuilt further down.
                    ActionECology.entityInfo.setEcologyRootDirectory(mcproperties.getProperty("ecologyRootDirectory"));
                    ActionECology.entityInfo.setOriResinConf(mcproperties.getProperty("oriServerConf"));
                    ActionECology.entityInfo.setOriResinHome(mcproperties.getProperty("oriServerHome"));
                    ActionECology.entityInfo.setEcologyUrl("http://"+IPUtil.getInnerIp()+":"+ ActionECology.entityInfo.getEcologyPort());
                    logger.info("ecology的访问路径为http://"+IPUtil.getInnerIp()+":"+ ActionECology.entityInfo.getEcologyPort());
                    // Only the four listed types have a manual pid parser. Any other or missing
                    // type leaves the pid at the EntityPid default.
                    String servertype = (UtilProperties.getInstance().get("weaver.moniotr.robot.server.ecology.type") + "").toLowerCase();
                    if ("resin".equals(servertype)) {
                        parseResinPID(ActionECology.entityPid, result, spilter);
                    } else if ("tomcat".equals(servertype)) {
                        parseTomcatPID(ActionECology.entityPid, result, spilter);
                    } else if ("tong".equals(servertype)) {
                        parseTongPID(ActionECology.entityPid, result, spilter);
                    } else if ("weblogic".equals(servertype)) {
                        parseWebLogicPID(ActionECology.entityPid, result, spilter);
                    }
                } else {
                    // true makes every handler read the pid from strs[1] instead of strs[0].
                    parseResult(true, result, spilter);
                }
            } else if (SystemUtils.IS_OS_WINDOWS) {
                List<String> cmds = new ArrayList<>();
                String spilter = "#monitor#";
                // jps from the robot's own JDK prints "pid mainclass args" per line. -m adds the
                // main arguments and -v adds the JVM flags, such as --root-directory and
                // -Dcatalina.home, that the handlers look for.
                cmds.add(helperRobot.getRobotJDKPath() + "/bin/jps");
                cmds.add("-mv");
                String result = UtilShell.getInstance().doLinuxShell(cmds, null, spilter, 10000L, "get ecology info");
                ActionECology.entityPid = new EntityPid();
                /**
                 * 设置ecology watchdog pid为0
                 */
                ActionECology.entityPid.setWatchDogPid(0);
                parseResult(false, result, spilter);
                // After the process scan, the service list sets serverName. Every service whose
                // home contains "resin" but neither "mobile" nor "search", and whose status
                // contains RUNNING, assigns it, so the last such service in the list wins.
                WindowsOP.saveWeaverSer();
                for (WindowsOP.SCInfo scInfo : WindowsOP.getScInfos()) {
                    String tmpserverhome = scInfo.serverhome.toLowerCase();
                    if (tmpserverhome.contains("resin") && !tmpserverhome.contains("mobile") && !tmpserverhome.contains("search")) {
                        if (scInfo.status.contains("RUNNING"))
                            EntityInfo.serverName = scInfo.serverName;
                    }
                }
            }

            // This is whatever the scan or the loaded properties left behind. When both gave
            // nothing, config parsing, the URL rebuild and persistence are all skipped.
            String resinHome = ActionECology.entityInfo.getOriResinHome();
            logger.debug("============================resinHome===" + resinHome);

            String resinConf = null;
            if (resinHome != null) {
                // Tong and WebLogic configs are already parsed inside tongModify and
                // weblogicModify during the process scan, and with no type yet the configured
                // paths stay. For any other type than Tomcat or Resin, resinConf stays null and is
                // stored as the conf path below.
                if (EntityInfo.serverType != null && !EntityInfo.serverType.equals("Tong") && !EntityInfo.serverType.equals("WebLogic")) {

                    ActionECology.entityInfo.setOriResinHome(resinHome);
                    // Called only for types other than "Tong" and "WebLogic". Because of
                    // oldmonitor, it copies monitorX.conf only on the first call in this JVM.
                    modify(resinHome);

                    if ("Tomcat".equals(EntityInfo.serverType)) {
                        // The connector settings come from conf/server.xml. For "Resin",
                        // resin.conf is preferred and resin.properties is the fallback;
                        // parseResinConf later tells the two apart by the .conf suffix.
                        resinConf = resinHome + File.separator + "conf" + File.separator + "server.xml";
                    } else if ("Resin".equals(EntityInfo.serverType)) {
                        resinConf = resinHome + "/conf/resin.conf";
                        File resinConfFile = new File(resinConf);
                        if (!resinConfFile.exists()) {
                            resinConf = resinHome + "/conf/resin.properties";
                        }
                        logger.debug("============================resinConf===" + resinConf);
                    }



                    ActionECology.entityInfo.setOriResinConf(resinConf);
                    //解析resin.properties/resin.conf/resin.xml文件
                    if ("Tomcat".equals(EntityInfo.serverType)) {
                        parseTomcatEcologyInfo();
                    } else if ("Resin".equals(EntityInfo.serverType)) {
                        parseResinConf();
                    }
                }
                // A missing property gives the text "null", which is treated like an empty suffix.
                // Otherwise the suffix is appended verbatim, so port 8080 with suffix "/login"
                // gives a URL ending in ":8080/login".
                String suffix = UtilProperties.getInstance().get("weaver.monitor.robot.server.ecology.suffix") + "";
                if ("".equals(suffix) || "null".equals(suffix)) {
                    suffix = "";
                }
                // This rebuild runs for every server type and replaces any URL the type-specific
                // parsers built. The stored https flag picks the scheme.
                if (ActionECology.entityInfo.isEcologyHttps()) {
                    ActionECology.entityInfo.setEcologyUrl("https://" + IPUtil.getInnerIp() + ":" + ActionECology.entityInfo.getEcologyPort() + suffix);
                } else {
                    ActionECology.entityInfo.setEcologyUrl("http://" + IPUtil.getInnerIp() + ":" + ActionECology.entityInfo.getEcologyPort() + suffix);
                }
                logger.debug("============================writeINFO");
                // Persistence happens only inside this branch, so a scan that yields no server
                // home leaves robot-ecology.properties untouched.
                writeInfo2File();
            }

            String ecologyRoot = ActionECology.entityInfo.getEcologyRootDirectory();
            // The salt file is generated only once. When monitorSecurity.properties already
            // exists, it is left alone and ActionECology.securitySalt is not set here.
            if (ecologyRoot != null) {
                String monitorSecurityProp = ecologyRoot + "/WEB-INF/prop/monitorSecurity.properties";
                File monitorSecurityFile = new File(monitorSecurityProp);
                if (!monitorSecurityFile.exists()) {
                    UtilFile.createFile(monitorSecurityFile);
                    FileWriter writer = null;
                    try {
                        writer = new FileWriter(monitorSecurityFile);
                        // A random UUID without dashes has 32 hex characters, and the first 16 of
                        // them become the salt. It is written as a single "salt=" line.
                        String uuid = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
                        ActionECology.securitySalt = uuid;
                        writer.write("salt=" + uuid);
                        writer.flush();
                    } catch (Exception e) {
                        logger.error("create monitorSecurity file error", e);
                    } finally {
                        if (writer != null) try {
                            writer.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure ends setInfo with only a stack trace. Fields set earlier in this run
            // stay as they are, and persistence may not have happened.
            e.printStackTrace();
        }

    }

    /**
     * The manual-mode pid lookup for WebLogic. It keeps lines containing weblogic.home that are
     * not excluded, and for each one sets serverType, the pid from the second field and the java
     * path. When several lines match, the last one wins.
     */
    private static void parseWebLogicPID(EntityPid entityPid, String result, String spilter) {
        if (UtilString.isEmpty(result))
            return;
        String[] lines = result.split(spilter);
        final String isSm = (String) UtilProperties.getInstance().get("isSm");
        if(isSm!=null&&!isSm.equals("") && isSm.contains("true")){
            lines = result.split("\n");
        }
        // split removes trailing empty strings, so a result made only of separators, such as
        // "#monitor#", gives an empty array and the method returns here.
        if (lines == null || lines.length == 0)
            return;
        logger.debug("============================" + result);
        for (int i = 0, len = lines.length; i < len; i++) {
            try {
                String line = lines[i];
                String linelower = line.toLowerCase();
                if (!linelower.contains("weblogic.home"))
                    continue;
                // Because && binds tighter than ||, the "monitor" exclusion is lifted when the
                // line also contains "permainagent". Every other listed word excludes the line
                // unconditionally.
                if (linelower.contains("tomcat")
                        || linelower.contains("/emp")
                        || linelower.contains("ebridge")
                        || linelower.contains("emobile")
                        || linelower.contains("esearch")
                        || linelower.contains("fanruan")
                        || linelower.contains("monitor") && !linelower.contains("permainagent")
                ) {
                    continue;
                }

                logger.debug("ecology scan rs" + line);

                try {
                    // serverType is static, so assigning it through the instance is the same as
                    // assigning EntityInfo.serverType.
                    ActionECology.entityInfo.serverType = "WebLogic";
                    String[] strs = line.split("\\s+");
                    if (strs != null && strs.length > 1) {
                        // In ps -ef output the user comes first and the pid second, hence strs[1].
                        // UtilString.toInt decides what a non-numeric field becomes.
                        int pid = UtilString.toInt(strs[1]);
                        logger.debug("get ecology pid : {} ", pid);
                        entityPid.setPid(pid);
                    }

                    for (String str : strs) {
                        if (!UtilString.isEmpty(str)) {
                            // Only a token ending exactly in /bin/java is taken as the executable.
                            // A bare "java" or a "java.exe" path does not match.
                            if (str.endsWith("/bin/java")) {
                                ActionECology.entityInfo.setJavaExe(str.trim());
                                logger.debug("=============setJavaExe===============" + str.trim());
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The manual-mode pid lookup for "Tong". It works like parseWebLogicPID for lines containing
     * thorbootstrap, with a longer exclusion list and an optional mark property that a line must
     * contain.
     */
    private static void parseTongPID(EntityPid entityPid, String result, String spilter) {
        if (UtilString.isEmpty(result))
            return;
        String[] lines = result.split(spilter);
        final String isSm = (String) UtilProperties.getInstance().get("isSm");
        if(isSm!=null&&!isSm.equals("") && isSm.contains("true")){
            lines = result.split("\n");
        }
        if (lines == null || lines.length == 0)
            return;
        logger.debug("============================" + result);
        final String mark = (String) UtilProperties.getInstance().get("mark");
        for (int i = 0, len = lines.length; i < len; i++) {
            try {
                String line = lines[i];
                String linelower = line.toLowerCase();
                if (!linelower.contains("thorbootstrap"))
                    continue;
                if (linelower.contains("tomcat")
                        || linelower.contains("_es")      //可能是ESearch
                        || linelower.contains("_em")   // 可能是EMobile
                        || linelower.contains("domain001")
                        || linelower.contains("/emp")
                        || linelower.contains("ebridge")
                        || linelower.contains("emobile")
                        || linelower.contains("esearch")
                        || linelower.contains("fanruan")
                        || linelower.contains("monitor") && !linelower.contains("permainagent")    //不能有monitor的路径
                        || linelower.contains("/em7")
                        || linelower.contains("weisou")) {                 // 不识别起名为weisou的中间件
                    continue;
                }
                // A null mark becomes "", which every string contains, so without the property
                // this check filters nothing.
                if (!linelower.contains(mark == null ? "" : mark)) {
                    // 如果有自定义的配置项时，只有包含才识别
                    continue;
                }
                logger.debug("ecology scan rs" + line);
                try {
                    ActionECology.entityInfo.serverType = "Tong";
                    String[] strs = line.split("\\s+");
                    if (strs != null && strs.length > 1) {
                        int pid = UtilString.toInt(strs[1]);
                        logger.debug("get ecology pid : {} ", pid);
                        entityPid.setPid(pid);
                    }

                    for (String str : strs) {
                        if (!UtilString.isEmpty(str)) {
                            if (str.endsWith("/bin/java")) {
                                ActionECology.entityInfo.setJavaExe(str.trim());
                                logger.debug("=============setJavaExe===============" + str.trim());

                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The manual-mode pid lookup for "Tomcat". A line must contain both bootstrap and tomcat and
     * none of the excluded words. Unlike tomcatModify, it does not read catalina.home, because
     * manual mode takes the home from manualEnv.properties.
     */
    private static void parseTomcatPID(EntityPid entityPid, String result, String spilter) {
        if (UtilString.isEmpty(result))
            return;
        String[] lines = result.split(spilter);
        final String isSm = (String) UtilProperties.getInstance().get("isSm");
        if(isSm!=null&&!isSm.equals("") && isSm.contains("true")){
            lines = result.split("\n");
        }
        if (lines == null || lines.length == 0)
            return;
        logger.debug("============================" + result);
        for (int i = 0, len = lines.length; i < len; i++) {
            try {
                String line = lines[i];
                String linelower = line.toLowerCase();
                if (linelower.contains("bootstrap") && linelower.contains("tomcat")
                        && !linelower.contains("/emp")
                        && !linelower.contains("ebridge")
                        && !linelower.contains("emobile")
                        && !linelower.contains("esearch")
                        && !linelower.contains("fanruan")
                        && !(linelower.contains("monitor") && !linelower.contains("permainagent"))
                ) {
                    logger.debug("ecology scan rs" + line);
                    ActionECology.entityInfo.serverType = "Tomcat";
                    String[] strs = line.split("\\s+");
                    if (strs != null && strs.length > 1) {
                        int pid = UtilString.toInt(strs[1]);
                        logger.debug("get ecology pid : {} ", pid);
                        entityPid.setPid(pid);
                    }

                    for (String str : strs) {
                        if (!UtilString.isEmpty(str)) {
                            if (str.endsWith("/bin/java")) {
                                ActionECology.entityInfo.setJavaExe(str.trim());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The manual-mode pid lookup for "Resin". The "Resin"/"resin", "EMobile" and "ESearch" tests
     * run on the raw line and are case-sensitive. A WatchdogManager line sets the watchdog pid;
     * any other match sets the main pid.
     */
    private static void parseResinPID(EntityPid entityPid, String result, String spilter) {
        if (UtilString.isEmpty(result))
            return;
        String[] lines = result.split(spilter);
        final String isSm = (String) UtilProperties.getInstance().get("isSm");
        if(isSm!=null&&!isSm.equals("") && isSm.contains("true")){
            lines = result.split("\n");
        }
        if (lines == null || lines.length == 0)
            return;
        logger.debug("============================" + result);
        // An optional property. Lines containing its text are skipped before they can set a pid.
        String filter = String.valueOf(UtilProperties.getInstance().get("weaver.moniotr.robot.server.filter"));
        for (int i = 0, len = lines.length; i < len; i++) {
            try {
                String line = lines[i];
                String linelower = line.toLowerCase();
                if ((line.contains("Resin") || line.contains("resin"))
                        && !line.contains("EMobile")
                        && !line.contains("ESearch")
                        && !(linelower.contains("monitor") && !linelower.contains("permainagent"))   //不能有monitor的路径
                        && !linelower.contains("/kg")
                        && !line.contains("grep")
                        && (filter == null || !line.contains(filter))
                        ) {
                    ActionECology.entityInfo.serverType = "Resin";
                    logger.debug("ecology scan rs" + line);
                    if (line.contains("WatchdogManager")) {
                        String[] strs = line.split("\\s+");
                        if (strs != null && strs.length > 1) {
                            int watchdodPid = UtilString.toInt(strs[1]);
                            logger.debug("get ecology watchdodPid : {} ", watchdodPid);
                            entityPid.setWatchDogPid(watchdodPid);
                        }
                    } else {
                        String[] strs = line.split("\\s+");
                        if (strs != null && strs.length > 1) {
                            int pid = UtilString.toInt(strs[1]);
                            logger.debug("get ecology pid : {} ", pid);
                            entityPid.setPid(pid);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the robot's monitorX.conf into the server home and into its monitor/resin subfolder.
     * Both copies share one try, so if the first fails the second is not attempted.
     */
    private static void modify(String resinHome) {
        try {
            if (oldmonitor) {
                try {
                    String confPath = resinHome + File.separator + "monitorX.conf";
                    // The literal that starts with "/" follows File.separator, which gives a
                    // doubled separator on Linux; the file system treats it as one.
                    String monitorConfPath = resinHome + File.separator + "/monitor/resin/monitorX.conf";
                    String copyFileDir = helperRobot.getRobotRootPath() + "/copyFile";

                    UtilFile.copyFile(copyFileDir + File.separator + "monitorX.conf", confPath);
                    UtilFile.copyFile(copyFileDir + File.separator + "monitorX.conf", monitorConfPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                oldmonitor = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends every listing line to a handler. With a configured server type, all lines go to that
     * type's *Modify method, which applies its own filter. With no type, the line's content
     * decides, checking "Resin", then tomcat bootstrap, then thorbootstrap, in that order.
     */
    private static void parseResult(boolean isLinux, String result, String spilter) {
        if (UtilString.isEmpty(result)) {
            logger.info("ps -ef|grep java查询为空");
            return;
        }
        // The two data sources join lines differently, so the split is redone on "\n" below when
        // isSm applies.
        String[] lines = result.split(spilter);

        final String isSm = (String) UtilProperties.getInstance().get("isSm");
        if(isSm!=null&&!isSm.equals("") && isSm.contains("true")){
            lines = result.split("\n");
        }

        // split removes trailing empty strings, so a result consisting only of separators produces
        // an empty array and nothing is parsed.
        if (lines == null || lines.length == 0)
            return;
        logger.debug("result============================");
        for (int i = 0, len = lines.length; i < len; i++) {
            try {

                String line = lines[i];
                String linelower = line.toLowerCase();
                // The type and filter properties are looked up again for every line, so a change
                // to them during a scan takes effect on the next line.
                String servertype = (UtilProperties.getInstance().get("weaver.moniotr.robot.server.ecology.type") + "").toLowerCase();
                logger.info(servertype+"saafafa");
                String filter = String.valueOf(UtilProperties.getInstance().get("weaver.moniotr.robot.server.filter"));
                // Lines containing the configured filter text are dropped before any handler sees
                // them.
                if (filter != null && line.contains(filter))
                    continue;
                if ("resin".equals(servertype)) {
                    resinModify(line,isLinux,result,spilter);
                } else if ("tomcat".equals(servertype)) {
                    tomcatModify(line,isLinux,result,spilter);
                } else if ("tong".equals(servertype)) {
                    logger.info("Preparing to obtain ecology信息");
                    tongModify(line,isLinux,result,spilter);
                } else if ("bes".equals(servertype)) {
                    besModify(line,isLinux,result,spilter);
                } else if ("apusic".equals(servertype)) {
                    logger.info("开始获取金蝶v9的ecology信息");
                    apusicModify(line,isLinux,result,spilter);
                } else if ("apusicplus".equals(servertype)) {
                    logger.info("开始获取金蝶v10的ecology信息");
                    apusicPlusModify(line,isLinux,result,spilter);
                } else if ("weblogic".equals(servertype)) {
                    // The content-based branches below recognise only "Resin", "Tomcat" and "Tong"
                    // lines. WebLogic, BES and both Apusic variants are detected only when the
                    // type property names them.
                    weblogicModify(line,isLinux,result,spilter);
                } else if ((line.contains("Resin") || line.contains("resin"))
                        && !line.contains("EMobile")
                        && !line.contains("ESearch")
                        && !(linelower.contains("monitor") && !linelower.contains("permainagent"))) {
                    resinModify(line,isLinux,result,spilter);
                } else if (linelower.contains("bootstrap") && linelower.contains("tomcat")
                        && !linelower.contains("/emp")
                        && !linelower.contains("ebridge")
                        && !linelower.contains("emobile")
                        && !linelower.contains("esearch")
                        && !linelower.contains("fanruan")
                        && !(linelower.contains("monitor") && !linelower.contains("permainagent"))) {
                    tomcatModify(line,isLinux,result,spilter);
                } else if (linelower.contains("thorbootstrap") && !linelower.contains("tomcat")
                        && !linelower.contains("/emp")
                        && !linelower.contains("ebridge")
                        && !linelower.contains("emobile")
                        && !linelower.contains("esearch")
                        && !linelower.contains("fanruan")
                        && !(linelower.contains("monitor") && !linelower.contains("permainagent"))) {
                    tongModify(line,isLinux,result,spilter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A WebLogic line with "adminserver" supplies the watchdog pid. Any other matching line
     * supplies the pid, the java path, and, through -Dweblogic.home, the domain location,
     * config.xml path, port and root directory.
     */
    private static void weblogicModify(String line,boolean isLinux,String result,String spilter) {
        String linelower = line.toLowerCase();
        if(linelower.contains("weblogic.home")
                && !line.contains("EMobile")
                && !line.contains("ESearch")
                && !(linelower.contains("monitor") && !linelower.contains("permainagent"))){
            EntityInfo.serverType = "WebLogic";
            // The raw line is tested here, not linelower, so only a lowercase "adminserver" marks
            // the admin process.
            if(line.contains("adminserver")){
                String[] strs = line.split("\\s+");
                if (strs != null && strs.length > 1) {
                    int watchdodPid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
                    logger.debug("get ecology watchdodPid : {} ", watchdodPid);
                    ActionECology.entityPid.setWatchDogPid(watchdodPid);
                }
            }else{
                String[] strs = line.split("\\s+");
                if(strs!=null && strs.length > 1){
                    int pid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
                    logger.debug("get ecology pid : {} ", pid);
                    ActionECology.entityPid.setPid(pid);
                }

                for (int j = 0, subLength = strs.length; j < subLength; j++) {
                    String str = strs[j];
                    if(!UtilString.isEmpty(str)) {
                        if(str.contains("-Dweblogic.home")){
                            String weblogic = str.replace("-Dweblogic.home=","");
                            // Keeps the path up to and including "Middleware" (10 characters) and
                            // looks for domain-registry.xml there. For example,
                            // /u01/Middleware/wlserver/server has "Middleware" at index 5, and
                            // cutting at 15 gives /u01/Middleware/domain-registry.xml.
                            String registry = weblogic.substring(0,weblogic.indexOf("Middleware")+10) + File.separator + "domain-registry.xml";
                            try{
                                // Becomes null when the registry file does not exist. When parsing
                                // throws, the -Dweblogic.home value is kept.
                                weblogic = parseWEblogicRegistry(registry);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            String weblogicconf = weblogic + File.separator + "config" + File.separator + "config.xml";
                            ActionECology.entityInfo.setOriResinHome(weblogic);
                            ActionECology.entityInfo.setOriResinConf(weblogicconf);
                            String[] parseApp = parseWebLogicConf(weblogicconf);
                            // parseWebLogicConf returns null when config.xml has no server
                            // element. That leaves port and root directory null, and the URL ends
                            // in ":null".
                            ActionECology.entityInfo.setEcologyPort(parseApp!=null?parseApp[0]:null);
                            ActionECology.entityInfo.setEcologyRootDirectory(parseApp!=null?parseApp[1]:null);
                            ActionECology.entityInfo.setEcologyUrl("http://"+ IPUtil.getInnerIp()+":"+(parseApp!=null?parseApp[0]:null));
                            // The values above are stored before this check, so it only decides
                            // whether the newer time is recorded. Returning here ends the whole
                            // method, so any /bin/java token later in the line is not examined.
                            long fileTime = new File(weblogicconf).lastModified();
                            if (fileTime <= ActionECology.entityInfo.getResinConfLastModify()) {
                                logger.debug(" do not need parse ResinConf : fileTime <= entityInfo.getResinConfLastModify()");
                                return;
                            }
                            ActionECology.entityInfo.setResinConfLastModify(fileTime);
                            }

                        if(str.endsWith("/bin/java")){
                            ActionECology.entityInfo.setJavaExe(str.trim());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns {port, source path, ""} from a WebLogic config.xml. The first server not named
     * AdminServer gives the port. Only the first app-deployment is checked, and only when it is
     * named "ecology"; a bare relative source path "ecology" is resolved against the stored home.
     * Returns null with no servers, and a partly filled array when parsing throws.
     */
    private static String[] parseWebLogicConf(String xml) {
        String[] result = new String[]{"", "", ""};
        try{
            Document doc = XmlUtils.parseXml(new File(xml));
            Element rootElement = doc.getRootElement();
            List<Element> servers = rootElement.elements("server");
            if(servers == null || servers.isEmpty()){
                return null;
            }
            String ecologyServerName = null;
            for(Element server : servers){
                Element name = server.element("name");
                if("AdminServer".equals(name.getText().trim())){
                    continue;
                }
                ecologyServerName = name.getText().trim();
                String port = server.element("listen-port").getText().trim();
                result[0] = port;
                break;
            }

            Element app = rootElement.element("app-deployment");
            if(ecologyServerName != null && "ecology".equals(app.element("name").getTextTrim())){
                String dir = app.element("source-path").getTextTrim();
                if("ecology".equals(dir)){
                    dir = ActionECology.entityInfo.getOriResinHome() + File.separator + dir;
                }
                result[1] = dir;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the trimmed location attribute of the first domain element, or null when the file is
     * missing. A missing domain element or attribute throws, and weblogicModify catches that.
     */
    public static String parseWEblogicRegistry(String registry) throws Exception{
        File registryXml = new File(registry);
        if(!registryXml.exists())
            return null;
        Document doc = XmlUtils.parseXml(registryXml);
        Element rootElement = doc.getRootElement();
        Element domain = rootElement.element("domain");
        String location = domain.attribute("location").getText().trim();
        System.out.println("==================WEBLOGGIC====================="+location);
        return location;
    }

    /**
     * The "Resin" handler for both dispatch paths. It repeats parseResult's filter and also
     * excludes "/kg" and "grep" lines, so the grep command in the ps listing is ignored. A
     * WatchdogManager line sets the watchdog pid; the server line sets the pid, the java path and
     * the home.
     */
    private static void resinModify(String line,boolean isLinux,String result,String spilter) {
        String linelower = line.toLowerCase();
        if ((line.contains("Resin") || line.contains("resin"))
        && !line.contains("EMobile")
        && !line.contains("ESearch")
        && !(linelower.contains("monitor") && !linelower.contains("permainagent"))
        && !linelower.contains("/kg")
        && !linelower.contains("grep")) {
        ActionECology.entityInfo.serverType = "Resin";
        if (line.contains("WatchdogManager")) {
            String[] strs = line.split("\\s+");
            if (strs != null && strs.length > 1) {
                int watchdodPid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
                logger.debug("get ecology watchdodPid : {} ", watchdodPid);
                ActionECology.entityPid.setWatchDogPid(watchdodPid);
            }
        } else {
            String[] strs = line.split("\\s+");
            if (strs != null && strs.length > 1) {
                int pid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
                logger.debug("get ecology pid : {} ", pid);
                ActionECology.entityPid.setPid(pid);
            }
            // index 0 is treated as "flag not found", which is safe because the first token is the
            // command, not the flag. When the flag repeats, the last occurrence wins.
            int index = 0;
            for (int j = 0, subLength = strs.length; j < subLength; j++) {
                String str = strs[j];
                if (!UtilString.isEmpty(str)) {
                    if (str.contains("--root-directory")) {
                        index = j;
                    }
                    if (str.endsWith("/bin/java")) {
                        ActionECology.entityInfo.setJavaExe(str.trim());
                    }

                }
            }
            // 多个root-directory 时取最后一个
            if (index > 0) {
                // The home is the token after the flag, so "--root-directory /opt/resin" gives
                // /opt/resin. If the flag is the last token, this index is out of range and the
                // exception goes to parseResult's catch.
                String resinHome = strs[index + 1].trim();
                if (!UtilString.isEmpty(resinHome)) {
                    // On Windows a leading slash is dropped, so "/D:/resin" becomes "D:/resin".
                    if (!isLinux && resinHome.startsWith("/")) {
                        resinHome = resinHome.substring(1, resinHome.length());
                    }
                }
                ActionECology.entityInfo.setOriResinHome(resinHome);
            }
        }
    }
}
    /**
     * The "Tomcat" handler for both dispatch paths. It sets the type, the pid and the java path,
     * and takes the server home from the token containing catalina.home=, so
     * -Dcatalina.home=/opt/tomcat gives /opt/tomcat.
     */
    private static void tomcatModify(String line,boolean isLinux,String result,String spilter) {
        String linelower = line.toLowerCase();
        if (linelower.contains("bootstrap") && linelower.contains("tomcat")
                && !linelower.contains("/emp")
                && !linelower.contains("ebridge")
                && !linelower.contains("emobile")
                && !linelower.contains("esearch")
                && !linelower.contains("fanruan")
                && !(linelower.contains("monitor") && !linelower.contains("permainagent"))) {
            ActionECology.entityInfo.serverType = "Tomcat";
            String[] strs = line.split("\\s+");
            if (strs != null && strs.length > 1) {
                int pid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
                logger.debug("get ecology pid : {} ", pid);
                ActionECology.entityPid.setPid(pid);
            }

            for (String str : strs) {

                if (!UtilString.isEmpty(str)) {
                    if (str.contains("catalina.home=")) {
                        ActionECology.entityInfo.setOriResinHome(str.split("=")[1]);
                    }
                    if (str.endsWith("/bin/java")) {
                        ActionECology.entityInfo.setJavaExe(str.trim());
                    }
                }
            }
        }
    }
    /**
     * Matches only when weaver.oa.bes.home is set and its lowercased value appears in the line.
     * The configured home, not anything read from the line, becomes the server home before
     * parseBesEcologyInfo reads conf/server.config. Failures are printed and the line is skipped.
     */
    private static void besModify(String line,boolean isLinux,String result,String spilter) {
        String linelower = line.toLowerCase();
        final String mark = (String) UtilProperties.getInstance().get("weaver.oa.bes.home");
        logger.info("手动设置的oa路径为" + mark);
        if (null != mark) {
            if (linelower.contains(mark.toLowerCase())) {
                try {
                    ActionECology.entityInfo.serverType = "Bes";
                    String[] strs = line.split("\\s+");
                    if (strs != null && strs.length > 1) {
                        int pid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
                        logger.debug("get ecology pid : {} ", pid);
                        ActionECology.entityPid.setPid(pid);
                    }

                    for (String str : strs) {
                        if (!UtilString.isEmpty(str)) {
                            if (str.endsWith("/bin/java")) {
                                ActionECology.entityInfo.setJavaExe(str.trim());
                                logger.debug("=============setJavaExe===============" + str.trim());
                            }
                        }
                    }
                    ActionECology.entityInfo.setOriResinHome(mark);
                    //获取ecology信息
                    parseBesEcologyInfo(ActionECology.entityInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * 通过exe home目录找到其安装应用的路径
     *
     * @param entityInfo
     * @throws Exception
     */
    private static void parseBesEcologyInfo(EntityInfo entityInfo) throws Exception {
        // 获得exe可执行程序的安装发布目录
        String bes = entityInfo.getOriResinHome();
        // Uses the home that besModify just stored and reads conf/server.config beneath it for the
        // port and the application location.
        logger.info("oa用的宝蓝德的路径为" + bes);
        //利用目标配置文件
        String besConfig = bes + File.separator + "conf" + File.separator + "server.config";
        // 解析config文件，获取所需的值.[0]port.[1]location
        String[] parseApp = parseBesConf(besConfig);
        entityInfo.setOriResinConf(besConfig);
        logger.debug("=============BesConfig===============" + besConfig);
        // parseBesConf returns null when a required element is missing, but an array of empty
        // strings when parsing throws, so the port may end up null or "".
        entityInfo.setEcologyPort(parseApp != null ? parseApp[0] : null);
        entityInfo.setEcologyRootDirectory(parseApp != null ? parseApp[1] : null);
        entityInfo.setEcologyUrl("http://" + IPUtil.getInnerIp() + ":" + (parseApp != null ? parseApp[0] : null));
        logger.debug("=============entityInfo===============" + entityInfo.toString());

    }

    private static void tongModify(String line,boolean isLinux,String result,String spilter) {
        String linelower = line.toLowerCase();
        final String mark = (String) UtilProperties.getInstance().get("mark");
        if (linelower.contains("thorbootstrap") && !linelower.contains("_es") && !linelower.contains("_em")
                && !linelower.contains("tomcat") && !linelower.contains("domain001") && !linelower.contains("/emp")
                && !linelower.contains("ebridge") && !linelower.contains("emobile") && !linelower.contains("esearch")
                && !linelower.contains("weisou") && !linelower.contains("fanruan") && !linelower.contains("monitor3")
                && !(linelower.contains("monitor-") && !linelower.contains("permainagent"))
                && !linelower.contains("/em7") && linelower.contains(mark == null ? "" : mark)) {
            try {
                ActionECology.entityInfo.serverType = "Tong";
                String[] strs = line.split("\\s+");
                if (strs != null && strs.length > 1) {
                    int pid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
                    logger.debug("get ecology pid : {} ", pid);
                    ActionECology.entityPid.setPid(pid);
                }

                for (String str : strs) {
                    if (!UtilString.isEmpty(str)) {
                        if (str.endsWith("/bin/java")) {
                            ActionECology.entityInfo.setJavaExe(str.trim());
                            logger.debug("=============setJavaExe===============" + str.trim());
                        }
                    }
                }
                String tonghome = parseTongExeHome(line);
                logger.debug("=============tonghome===============" + tonghome);
                ActionECology.entityInfo.setOriResinHome(tonghome);
                //获取ecology信息
                parseTongEcologyInfo(ActionECology.entityInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从进程命令行的java.security.policy参数中截取东方通安装目录
     */
    private static String parseTongExeHome(String strCmd) {
        // Takes the text after -Djava.security.policy= and, when more tokens follow, cuts at the
        // first "conf". For example, "=/opt/tw/conf/a.policy -Dx" gives "/opt/tw/". Without the
        // flag, the whole line is searched for "conf".
        String appExeHome = strCmd.contains("-Djava.security.policy=") ? strCmd.split("-Djava.security.policy=")[1] : strCmd;
        return appExeHome.contains(" ") ? appExeHome.substring(0, appExeHome.indexOf("conf")) : appExeHome;
    }

    /**
     * 通过exe home目录找到其安装应用的路径
     *
     * @param entityInfo
     * @throws Exception
     */
    private static void parseTongEcologyInfo(EntityInfo entityInfo) throws Exception {
        // 获得exe可执行程序的安装发布目录
        String tong = entityInfo.getOriResinHome();
        //利用目标配置文件
        String tongConfig = tong + File.separator + "conf" + File.separator + "tongweb.xml";
        // The home from parseTongExeHome usually ends with a separator, so this path contains a
        // doubled separator, which the file system accepts.
        logger.info("tongweb.xml===" + tongConfig);
        // 解析config文件，获取所需的值.[0]port.[1]location
        String[] parseApp = parseTongConf(tongConfig);
        entityInfo.setOriResinConf(tongConfig);
        logger.debug("=============tongConfig===============" + tongConfig);
        entityInfo.setEcologyPort(parseApp != null ? parseApp[0] : null);
        entityInfo.setEcologyRootDirectory(parseApp != null ? parseApp[1] : null);
        entityInfo.setEcologyUrl("http://" + IPUtil.getInnerIp() + ":" + (parseApp != null ? parseApp[0] : null));
        logger.debug("=============entityInfo===============" + entityInfo.toString());
        logger.info(parseApp[0]+""+parseApp[1]+"4141415v");
    }

    /**
     * 获取自定义端口
     * @param serverConfigPath
     * @return
     */
    private static String getSystemBesPortMsg(String serverConfigPath){
        // A fallback for a placeholder port. It returns the value attribute of the system-property
        // whose name is http-listener-1_port, or "" when none matches or parsing fails.
        logger.info("----宝兰德集群，自定义路径获取端口信息：---");
        try{
            Document doc = XmlUtils.parseXml(new File(serverConfigPath));
            Element rootElement = doc.getRootElement();
            List<Element> systempros = rootElement.elements("system-property");
            if (systempros == null || systempros.size() < 1)
                return "";
            Attribute name = null;
            Attribute value = null;
            for (Element element : systempros) {
                name = element.attribute("name");
                value = element.attribute("value");
                if ("http-listener-1_port".equals(name.getText().trim())) {//ecology
                    return value.getValue();
                }
            }
        }catch (Exception e){
            logger.info("----解析宝兰德集群自定义路径出现错误："+e.getMessage());
        }

        return "";
    }

    /**
     * Returns {http port, location, https port} from server.config. http-listener-1 gives the port
     * and https-listener gives result[2]. The first web-module whose name is one of the listed
     * names, equals weaver.oa.name, or contains "e9_" gives the location. Returns null when a
     * section is missing.
     */
    private static String[] parseBesConf(String xml) {
        logger.info("--------parseBesConf---:configPath:"+xml);
        String[] result = new String[]{"", "", ""};
        Document doc = null;
        try {
            doc = XmlUtils.parseXml(new File(xml));

            Element rootElement = doc.getRootElement();
            Element server = rootElement.element("web-container");
            if (server == null) {
                return null;
            }
            List<Element> listeners = server.elements("http-listener");
            if (listeners == null || listeners.isEmpty()) {
                return null;
            }
            Attribute name = null;
            for (Element listener : listeners) {
                name = listener.attribute("name");
                if ("http-listener-1".equals(name.getText().trim())) {//ecology
                    String port = listener.attribute("port").getText().trim();
                    // A port value containing "$" or "http", such as a "${...}" reference, is not
                    // a number, so it is replaced by the matching system-property value, or by ""
                    // when none is found.
                    if(null!=port && (port.contains("$") || port.contains("http"))){
                        port = getSystemBesPortMsg(xml);
                    }
                    result[0] = port;
                } else if ("https-listener".equals(name.getText().trim())) {//ecology https
                    String https = listener.attribute("port").getText().trim();
                    result[2] = https;
                }
            }
            Element apps = rootElement.element("applications");
            if (apps == null) {
                return null;
            }
            List<Element> webapps = apps.elements("web-module");
            if (webapps == null || webapps.isEmpty()) {
                return null;
            }
            Attribute name1 = null;
            String dir = "";
            String oaName = "";
            // Without weaver.oa.name, oaName stays "" and matches only a web-module whose name is
            // empty after trimming.
            if(null!=(String) UtilProperties.getInstance().get("weaver.oa.name")){
                oaName = (String) UtilProperties.getInstance().get("weaver.oa.name");
            }
            for (Element webapp : webapps) {
                name1 = webapp.attribute("name");
                if ("ecology".equals(name1.getText().trim()) || "oa".equals(name1.getText().trim()) || "ecology01".equals(name1.getText().trim())
                        || "ecology02".equals(name1.getText().trim()) || oaName.equals(name1.getText().trim()) || name1.getText().trim().contains("e9_")) {
                    dir = webapp.attribute("location").getText().trim();
                    result[1] = dir;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info(">>>>parseBesConf:"+Arrays.toString(result));
        return result;
    }

    /**
     * Returns {http port, location, https port} from tongweb.xml. It uses the listeners named
     * tong-http-listener and tong-https-listener and the web-app named exactly "ecology". Returns
     * null when a section is missing, and a partly filled array when parsing throws.
     */
    private static String[] parseTongConf(String xml) {
        String[] result = new String[]{"", "", ""};
        Document doc = null;
        try {
            doc = XmlUtils.parseXml(new File(xml));

            Element rootElement = doc.getRootElement();
            Element server = rootElement.element("server");
            if (server == null) {
                return null;
            }
            Element container = server.element("web-container");
            if (container == null) {
                return null;
            }
            List<Element> listeners = container.elements("http-listener");
            if (listeners == null || listeners.isEmpty()) {
                return null;
            }
            Attribute name = null;
            for (Element listener : listeners) {
                name = listener.attribute("name");
                if ("tong-http-listener".equals(name.getText().trim())) {//ecology
                    String port = listener.attribute("port").getText().trim();
                    result[0] = port;
                } else if ("tong-https-listener".equals(name.getText().trim())) {//ecology https
                    String https = listener.attribute("port").getText().trim();
                    result[2] = https;
                }
            }
            Element apps = rootElement.element("apps");
            if (apps == null) {
                return null;
            }
            List<Element> webapps = apps.elements("web-app");
            if (webapps == null || webapps.isEmpty()) {
                return null;
            }
            Attribute name1 = null;
            String dir = "";
            for (Element webapp : webapps) {
                name1 = webapp.attribute("name");
                if ("ecology".equals(name1.getText().trim())) {
                    dir = webapp.attribute("location").getText().trim();
                    result[1] = dir;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The version-9 "apusic" handler. A line must contain "apusic", none of the excluded words,
     * and the configured weaver.oa.apusic.home when one is set. Here any "monitor" excludes the
     * line, with no permainagent exception. The else branch only logs which exclusion a rejected
     * line hit.
     */
    private static void apusicModify(String line,boolean isLinux,String result,String spilter) {
        String linelower = line.toLowerCase();
        final String mark = (String) UtilProperties.getInstance().get("weaver.oa.apusic.home");
        logger.info("手动配置的金蝶路径为"+mark);
        try {
            if (linelower.contains("apusic") && !linelower.contains("tomcat") && !linelower.contains("monitor") //中间件必须含有apusic
                    && !linelower.contains("weisou") && !linelower.contains("em7") && !linelower.contains("emp")
                    && !linelower.contains("emobile") && !linelower.contains("esearch") && !linelower.contains("ebridge")
                    && linelower.contains(mark == null ? "" :  mark.toLowerCase())) {
                // 手动配置的路径必须含有该路径值才识别
                ActionECology.entityInfo.serverType = "apusic";
                logger.info("检测到中间件类型为金蝶v9");
                EntityInfo entityInfo = ActionECology.entityInfo;
                ActionECology.entityInfo.serverType = "apusic";
                String[] strs = line.split("\\s+");
                if (strs != null && strs.length > 1) {
                    int pid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
                    logger.debug("get ecology pid : {}", pid);
                    ActionECology.entityPid.setPid(pid);
                }

                for (String str : strs) {
                    if (UtilString.isEmpty(str)) {
                        continue;
                    }
                    // A JRE-only path is just logged. It still ends in /bin/java, so the next
                    // check stores it as the java executable.
                    if (str.endsWith("/jre/bin/java")) {
                        logger.debug("jdk不完整，请联系操作系统厂商安装完整jdk，确保javac -version可以正常显示");
                    }
                    if (str.endsWith("/bin/java")) {
                        ActionECology.entityInfo.setJavaExe(str.trim());
                        logger.debug("=============setJavaExe===============" + str.trim());

                    }

                }

                String apusichome = parseApusicExeHome(line);
                // The home read from the line is used unless the property is non-empty, in which
                // case the configured path wins. A separator is appended in both cases.
                ActionECology.entityInfo.setOriResinHome(apusichome + File.separator);
                if (mark != null && !"".equals(mark)) {
                    ActionECology.entityInfo.setOriResinHome(mark + File.separator);
                }
                logger.info("检测到apusichome的路径为" + ActionECology.entityInfo.getOriResinHome());
                parseApusicEcologyInfo(ActionECology.entityInfo);
            } else {
                if (linelower.contains("tomcat")) {
                    logger.info("包含了tomcat");
                }
                if (linelower.contains("monitor")) {
                    logger.info("包含了monitor");

                }
                if (linelower.contains("weisou")) {
                    logger.info("包含了weisou");
                }
                if (linelower.contains("em7") || linelower.contains("ebuilder")) {
                    logger.info("包含了em7或ebuilder");
                }
                if (linelower.contains("emp") || linelower.contains("emobile") || linelower.contains("esearch")) {
                    logger.info("包含了emp或emobile或esearch");
                }
                if(!linelower.contains(mark==null ? "" : mark.toLowerCase())){
                    logger.info("不包含mark值");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the value after -Dcom.apusic.domain.home= up to the next space. For example,
     * "=/opt/ap/d1 -Dx" gives /opt/ap/d1. Without the flag, it returns the line up to its first
     * space.
     */
    private static String parseApusicExeHome(String strCmd) {
        String appExeHome = strCmd.contains("-Dcom.apusic.domain.home=") ? strCmd.split("-Dcom.apusic.domain.home=")[1] : strCmd;
        return appExeHome.contains(" ") ? appExeHome.substring(0, appExeHome.indexOf(" ")) : appExeHome;
    }
    /**
     * Reads config/apusic.conf under the stored home for the port, and lets parseApusicConf find
     * the root directory in config/server.xml.
     */
    private static void parseApusicEcologyInfo(EntityInfo entityInfo) throws Exception {
        // 获得exe可执行程序的安装发布目录
        String apusic = entityInfo.getOriResinHome();
        //利用目标配置文件 apusic.conf
        String apusicConfig = apusic + File.separator + "config" + File.separator + "apusic.conf";
        // 解析config文件，获取所需的值.[0]port.[1]location
        String[] parseApp = parseApusicConf(apusicConfig);
        entityInfo.setOriResinConf(apusicConfig);
        logger.debug("============apusicConifg============" + apusicConfig);
        entityInfo.setEcologyPort(parseApp != null ? parseApp[0] : null);
        entityInfo.setEcologyRootDirectory(parseApp != null ? parseApp[1] : null);
        entityInfo.setEcologyUrl("http://" + IPUtil.getInnerIp() + ":" + (parseApp != null ? parseApp[0] : null));
        logger.debug("=================entityInfo===============" + entityInfo.toString());
    }
    /**
     * Reads two files. In the xml argument, each SERVICE whose CLASS is com.apusic.net.Muxer gives
     * its first ATTRIBUTE named port, and a later Muxer overwrites an earlier one. In
     * config/server.xml under the stored home, the first application whose name contains "ecology"
     * gives result[1] from its base attribute.
     */
    private static String[] parseApusicConf(String xml) {
        String serverhome = ActionECology.entityInfo.getOriResinHome();
        File serverxmlFile = null;
        // The server.xml location is fixed before parsing. It is skipped only when the home is ""
        // or the text "null".
        if (!"".equals(serverhome) && !"null".equals(serverhome)) {
            serverxmlFile = new File(serverhome + File.separator + "config" + File.separator + "server.xml");
        }
        String[] result = new String[]{"", "", ""};
        Document doc = null;
        try {
            doc = XmlUtils.parseXml(new File(xml));

            Element rootElement = doc.getRootElement();
            List<Element> services = rootElement.elements("SERVICE");
            if (services == null || services.isEmpty()) {
                return null;
            }
            Attribute clazz = null;
            String port = "";
            for (Element service : services) {
                clazz = service.attribute("CLASS");
                if ("com.apusic.net.Muxer".equals(clazz.getText().trim())) {//ecology
                    Attribute attribute_name = null;
                    Attribute attribute_value = null;
                    List<Element> attributes = service.elements("ATTRIBUTE");

                    for (Element attribute : attributes) {
                        attribute_name = attribute.attribute("NAME");
                        if ("port".equals(attribute_name.getText().trim().toLowerCase())) {
                            attribute_value = attribute.attribute("VALUE");
                            port = attribute_value.getText().trim();
                            logger.info("获取到的ecology的port=" + port);
                            break;
                        }

                    }
                }
            }
            result[0] = port;

            if (serverxmlFile != null) {
                Document doc1 = XmlUtils.parseXml(serverxmlFile);
                Element rootElement1 = doc1.getRootElement();
                List<Element> applications = rootElement1.elements("application");
                for (Element app : applications) {
                    Attribute name = app.attribute("name");
                    if (name.getText().trim().toLowerCase().contains("ecology")) {
                        Attribute base = app.attribute("base");
                        result[1] = base.getText().trim();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }
    /**
     * The version-10 "apusicPlus" handler. A line must contain apusic.aas.instanceroot and none of
     * the excluded words. The "monitor-" exclusion here does not catch a plain "monitor" path.
     * When weaver.oa.apusic.home is present, it replaces the instance root read from the line.
     */
    private static void apusicPlusModify(String line,boolean isLinux,String result,String spilter) {
        String linelower = line.toLowerCase();
        final String mark = (String) UtilProperties.getInstance().get("weaver.oa.apusic.home");
        try {
            if (linelower.contains("apusic") && linelower.contains("apusic.aas.instanceroot")
                    && !linelower.contains("apusicmonitor") && !linelower.contains("tomcat")
                    && !linelower.contains("monitor-") && !linelower.contains("weisou") && !linelower.contains("em7")
                    && !linelower.contains("emp") && !linelower.contains("emobile") && !linelower.contains("esearch")
                    && !linelower.contains("ebridge")
                    && linelower.contains(mark == null ? "" : mark.toLowerCase())) {


                ActionECology.entityInfo.serverType = "apusicPlus";

                String[] strs = line.split("\\s+");
                if (strs != null && strs.length > 1) {
                    int pid = isLinux ? UtilString.toInt(strs[1]) : UtilString.toInt(strs[0]);
                    logger.debug("get ecology pid : {}", pid);
                    ActionECology.entityPid.setPid(pid);
                }

                for (String str : strs) {
                    if (UtilString.isEmpty(str)) {
                        continue;
                    }
                    if (str.endsWith("/jre/bin/java")) {
                        logger.debug("jdk不完整，请联系操作系统厂商安装完整jdk，确保javac -version可以正常显示");
                    }
                    if (str.endsWith("/bin/java")) {
                        ActionECology.entityInfo.setJavaExe(str.trim());
                        logger.debug("=============setJavaExe===============" + str.trim());

                    }

                }

                String apusicPlushome = parseApusicPlusExeHome(line);
                ActionECology.entityInfo.setOriResinHome(apusicPlushome + File.separator);
                if (mark != null) {
                    ActionECology.entityInfo.setOriResinHome(mark + File.separator);
                }
                parseApusicPlusEcologyInfo(ActionECology.entityInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the value after apusic.aas.instanceRoot= up to the next space. For example,
     * "=/opt/as/d1 -Dx" gives /opt/as/d1. The split is case-sensitive on the key.
     */
    private static String parseApusicPlusExeHome(String strCmd) {
        String appExeHome = strCmd.contains("apusic.aas.instanceRoot=") ? strCmd.split("apusic.aas.instanceRoot=")[1] : strCmd;
        return appExeHome.contains(" ") ? appExeHome.substring(0, appExeHome.indexOf(" ")) : appExeHome;
    }
    /**
     * Reads config/domain.xml under the stored home. Both port and root directory come from the
     * same file through parseApusicPlusConf.
     */
    private static void parseApusicPlusEcologyInfo(EntityInfo entityInfo) throws Exception {
        // 获得exe可执行程序的安装发布目录
        String apusic = entityInfo.getOriResinHome();
        //利用目标配置文件
        String apusicConfig = apusic + File.separator + "config" + File.separator + "domain.xml";
        // 解析config文件，获取所需的值.[0]port.[1]location
        String[] parseApp = parseApusicPlusConf(apusicConfig);
        entityInfo.setOriResinConf(apusicConfig);
        logger.debug("============apusicConifg============" + apusicConfig);
        entityInfo.setEcologyPort(parseApp != null ? parseApp[0] : null);
        entityInfo.setEcologyRootDirectory(parseApp != null ? parseApp[1] : null);
        entityInfo.setEcologyUrl("http://" + IPUtil.getInnerIp() + ":" + (parseApp != null ? parseApp[0] : null));
        logger.debug("=================entityInfo===============" + entityInfo.toString());

    }
    /**
     * Walks configs/config/network-config/network-listeners for the http-listener-1 port and the
     * applications element for the location. A missing element anywhere along that chain throws,
     * and the method returns the array of empty strings. When several applications contain
     * "ecology", the last one wins.
     */
    private static String[] parseApusicPlusConf(String xml) {
        String[] result = new String[]{"", "", ""};
        try {
            Document doc = XmlUtils.parseXml(new File(xml));
            Element rootElement = doc.getRootElement();
            //1、获取port
            List<Element> portServices = rootElement.element("configs").element("config").element("network-config").element("network-listeners").elements();
            //2、获取ecology dir
            List<Element> ecologyServices = rootElement.element("applications").elements();
            if (portServices == null || portServices.isEmpty()) {
                logger.info("======解析金蝶V10配置文件：" + xml + "//无法获取port位置信息");
                return null;
            }
            if (ecologyServices == null || ecologyServices.isEmpty()) {
                logger.info("======解析金蝶V10配置文件：" + xml + "//无法获取ecology位置信息");
                return null;
            }
            String port = "";
            Attribute name = null;
            for (Element element : portServices) {
                name = element.attribute("name");
                if ("http-listener-1".equals(name.getText().trim())) {//ecology
                    port = element.attribute("port").getText().trim();
                }
            }
            result[0] = port;
            //==========获取ecology目录==========
            String ecologyDir = "";
            for (Element element : ecologyServices) {
                name = element.attribute("name");
                if (name.getText().trim().contains("ecology")) {
                    ecologyDir = element.attribute("location").getText().trim();
                    if (ecologyDir.length() > 0) {
                        // A location with a prefix before a colon keeps only what follows the
                        // first colon, so "file:/opt/app/" becomes "/opt/app/". A colon at index 0
                        // leaves the value unchanged.
                        if (ecologyDir.contains(":")) {
                            if (ecologyDir.indexOf(":") > 0) {
                                ecologyDir = ecologyDir.substring(ecologyDir.indexOf(":") + 1, ecologyDir.length());
                            }
                        }
                    }
                }
            }
            result[1] = ecologyDir;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Copies entityInfo back into the shared properties and stores the whole set to the file
     * initConf reads. A null field skips its setProperty, so the previously loaded value for that
     * key is written again.
     */
    private static void writeInfo2File() {
        String path = helperRobot.getRobotRootPath() + "/conf/robot-ecology.properties";
        UtilFile.createFile(path);
        FileWriter writer = null;
        try {
            if (ActionECology.entityInfo.getJavaExe() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.javaExe", "" + ActionECology.entityInfo.getJavaExe());
            if (ActionECology.entityInfo.getOriResinConf() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.oriResinConf", "" + ActionECology.entityInfo.getOriResinConf());
            if (ActionECology.entityInfo.getOriResinHome() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.oriResinHome", "" + ActionECology.entityInfo.getOriResinHome());
            if (ActionECology.entityInfo.getEcologyPort() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.ecologyPort", "" + ActionECology.entityInfo.getEcologyPort());
            if (ActionECology.entityInfo.getEcologyUrl() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.ecologyUrl", "" + ActionECology.entityInfo.getEcologyUrl());
            if (ActionECology.entityInfo.getEcologyIp() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.ecologyIp", "" + ActionECology.entityInfo.getEcologyIp());
            if (ActionECology.entityInfo.getEcologyHost() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.ecologyHost", "" + ActionECology.entityInfo.getEcologyHost());
            if (ActionECology.entityInfo.getEcologyContext() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.ecologyContext", "" + ActionECology.entityInfo.getEcologyContext());
            if (ActionECology.entityInfo.getEcologyRootDirectory() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.ecologyRootDirectory", "" + ActionECology.entityInfo.getEcologyRootDirectory());
            if (ActionECology.entityInfo.getLnEncryptString() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.lnEncryptString", "" + ActionECology.entityInfo.getLnEncryptString());
            if (ActionECology.entityInfo.getWatchdogPort() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.watchdogPort", "" + ActionECology.entityInfo.getWatchdogPort());

            if (EntityInfo.serverType != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.serverType", "" + EntityInfo.serverType);

            // These entries are always written, so a scan that found nothing persists the
            // EntityPid defaults. A null xmx or serverName is not stored, so it loads back as null.
            ActionECology.properties.setProperty("weaver.monitor.robot.ecology.pid", "" + ActionECology.entityPid.getPid());
            ActionECology.properties.setProperty("weaver.monitor.robot.ecology.watchDogPid", "" + ActionECology.entityPid.getWatchDogPid());
            ActionECology.properties.setProperty("weaver.monitor.robot.ecology.ecologyHttps", "" + ActionECology.entityInfo.isEcologyHttps());
            ActionECology.properties.setProperty("weaver.monitor.robot.ecology.resinConfLastModify", "" + ActionECology.entityInfo.getResinConfLastModify());
            if (ActionECology.entityInfo.getXmx() != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.xmx", "" + ActionECology.entityInfo.getXmx());
            if (EntityInfo.serverName != null)
                ActionECology.properties.setProperty("weaver.monitor.robot.ecology.serverName", "" + EntityInfo.serverName);
            // The UTF-8 writer matches the UTF-8 reader in initConf, so values outside ASCII load
            // back unchanged.
            writer = new FileWriter(path, StandardCharsets.UTF_8);
            ActionECology.properties.store(writer, "持久化配置文件");
        } catch (Exception e) {
            logger.error("writeInfo2File error : ", e);
        } finally {
            try {
                if (null != writer)
                    writer.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 解析tomcat配置
     */
    private static void parseTomcatEcologyInfo() {
        // Reads the stored server.xml only when it exists and its lastModified is newer than the
        // saved time. When the two times are equal, the method returns early and the loaded port,
        // https flag and URL stay as they were.
        String tomcatconf = ActionECology.entityInfo.getOriResinConf();
        if (UtilString.isEmpty(tomcatconf)) {
            logger.debug(" do not need parse ResinConf :  resinConf is empty");
            return;
        }
        File resinConfFile = new File(tomcatconf);
        //判断文件存不存在 或最新的修改时间小于持久化中的修改时间，就不做解析处理
        if (!resinConfFile.exists()) {
            logger.debug(" do not need parse ResinConf : resinConfFile not exists");
            return;
        }

        long fileTime = resinConfFile.lastModified();
        if (fileTime <= ActionECology.entityInfo.getResinConfLastModify()) {
            logger.debug(" do not need parse ResinConf : fileTime <= entityInfo.getResinConfLastModify()");
            return;
        }
        // The time is recorded before parsing, so a parse that yields nothing is not retried until
        // the file changes again.
        ActionECology.entityInfo.setResinConfLastModify(fileTime);

        String[] parseApp = parseTomcatConf(tomcatconf);
        ActionECology.entityInfo.setEcologyRootDirectory(parseApp != null ? parseApp[1] : null);
        String ecHttps=(String) UtilProperties.getInstance().get("weaver.monitor.robot.ecology.ecologyHttps");
        // Any non-blank value of this property other than "false" switches to HTTPS. The port
        // then comes from parseApp[2], which is the redirectPort or the NIO connector port.
        if (StringUtils.isNotBlank(ecHttps) && !"false".equalsIgnoreCase(ecHttps.trim())) {
            //是https
            ActionECology.entityInfo.setEcologyHttps(true);
            ActionECology.entityInfo.setEcologyPort(parseApp != null ? parseApp[2] : null);
            ActionECology.entityInfo.setEcologyUrl("https://" + IPUtil.getInnerIp() + ":" + (parseApp != null ? parseApp[2] : null));
        } else {
            // Falls back to parseApp[2] when no HTTP/1.1 port was found. For example, with only an
            // Http11NioProtocol connector on 8443, the port is 8443 and the URL still uses http. A
            // null parseApp leaves the port null.
            String port = null;

            try {
                if (parseApp != null) {
                    port = parseApp[0];
                    if (StringUtils.isBlank(port)) {
                        port = parseApp[2];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ActionECology.entityInfo.setEcologyHttps(false);
            ActionECology.entityInfo.setEcologyPort(port);
            ActionECology.entityInfo.setEcologyUrl("http://" + IPUtil.getInnerIp() + ":" + port);
        }
    }

    /**
     * Returns {http port, docBase, https port}. With one Service, that service is used. With
     * several, it takes the first whose name contains Catalina and, when ServiceName is set in the
     * saved properties, equals it exactly. A chosen service without Catalina in its name gives
     * null. Only the first Context under Engine/Host supplies docBase.
     */
    public static String[] parseTomcatConf(String xml) {
        String[] result = new String[]{"", "", ""};
        Document doc = null;

        File resinConfFile = new File(xml);
        try {
            doc = XmlUtils.parseXml(resinConfFile);
            Element server = doc.getRootElement();
            if (server == null) {
                logger.error("parseServerXml error : server == null ");
                return null;
            }
            List<Element> services = server.elements("Service");
            if (services == null || services.size() < 1) {
                return null;
            }
            Element service = null;
            // services 不为空
            logger.info("parseTomcatConf services: {}", services.size());
            if (services.size() == 1) {
                service = services.get(0);
            } else {
                for (Element s : services) {
                    if (!s.attribute("name").getText().trim().contains("Catalina")) {
                        continue;
                    } else {
                        logger.info("parseTomcatConf ServiceName:{}", ActionECology.properties.getProperty("ServiceName"));
                        if (StringUtils.isNotBlank(ActionECology.properties.getProperty("ServiceName"))) {
                            logger.info("parseTomcatConf name :{}", s.attribute("name").getText().trim());
                            if (s.attribute("name").getText().trim().equals(ActionECology.properties.getProperty("ServiceName"))) {
                                service = s;
                                break;
                            }
                        } else {
                            service = s;
                            break;
                        }
                    }
                }
            }
            if (service == null) {
                logger.info("parseTomcatConf service null");
                return null;
            }
            logger.info("parseTomcatConf service,{}", service.getText());
            Attribute catalina = service.attribute("name");
            if (!catalina.getText().trim().contains("Catalina")) {
                return null;
            }
            List<Element> connectors = service.elements("Connector");
            if (connectors != null && !connectors.isEmpty()) {
                Attribute protocol = null;
                for (Element connector : connectors) {
                    protocol = connector.attribute("protocol");
                    // An HTTP/1.1 connector gives port and redirectPort. When more than one
                    // matches, the last one in document order wins.
                    if ("HTTP/1.1".equals(protocol.getText().trim())) {
                        String port = connector.attributeValue("port");
                        String https = connector.attributeValue("redirectPort");
                        if (port != null) {
                            result[0] = port;
                        }
                        if (https != null) {
                            result[2] = https;
                        }
                    }
                    // An NIO connector that comes after an HTTP/1.1 connector replaces its
                    // redirectPort in result[2].
                    if ("org.apache.coyote.http11.Http11NioProtocol".equals(protocol.getText().trim())) {
                        String https = connector.attributeValue("port");
                        if (https != null) {
                            result[2] = https;
                        }
                    }
                }
            }
            Element engine = service.element("Engine");
            if (engine != null) {
                Element host = engine.element("Host");
                if (host != null) {
                    List<Element> contexts = host.elements("Context");
                    for (Element context : contexts) {
                        if (context == null) {
                            continue;
                        }
                        String dir = context.attributeValue("docBase").trim();
                        result[1] = dir;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info("parseTomcatConf result:{}", Arrays.asList(result));
        return result;

    }

    /**
     * 解析resin配置
     */
    private static void parseResinConf() {
        // Fills port, https flag, heap size and root directory from the stored resin config. After
        // the first run in this JVM, an unchanged file (time not newer than the saved one) is
        // skipped. Setting frist false and recording the time both happen before parsing.
        String resinConf = ActionECology.entityInfo.getOriResinConf();
        if (UtilString.isEmpty(resinConf)) {
            logger.debug(" do not need parse ResinConf :  resinConf is empty");
            return;
        }

        File resinConfFile = new File(resinConf);
        //判断文件存不存在 或最新的修改时间小于持久化中的修改时间，就不做解析处理
        if (!resinConfFile.exists()) {
            logger.debug(" do not need parse ResinConf : resinConfFile not exists");
            return;
        }

        long fileTime = resinConfFile.lastModified();
        if ((!frist) && fileTime <= ActionECology.entityInfo.getResinConfLastModify()) {
            logger.debug(" do not need parse ResinConf : fileTime <= entityInfo.getResinConfLastModify()");
            return;
        }
        frist = false;
        ActionECology.entityInfo.setResinConfLastModify(fileTime);

        // A ".conf" file is parsed as XML. Otherwise the ".properties" file is scanned for port
        // and heap, and its sibling ".xml" is read for the root directory.
        if (resinConf.endsWith(".conf")) {
            Document doc = null;
            try {
                doc = XmlUtils.parseXml(resinConfFile);
                Element cluster = doc.getRootElement().element("cluster");
                if (cluster == null)
                    return;
                Element server = cluster.element("server-default");
                // With no http element in server-default, the first server whose address
                // IPUtil.decideIp accepts is used. If server-default is missing too and nothing
                // matches, the first server is used. If server-default exists but nothing matches,
                // it stays selected and no port is found.
                if (server == null || server.elements("http") == null || server.element("http") == null) {
                    List<Element> servers = cluster.elements("server");
                    for (Element s : servers) {
                        try {
                            Attribute address = s.attribute("address");
                            if (address != null && IPUtil.decideIp(address.getText())) {
                                server = s;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (server == null)
                        server = servers.get(0);
                }
                List<Element> httpElements = server.elements("http");
                Attribute portAttr = null;
                // A plain http element sets its port and stops the loop. One with jsse-ssl content
                // sets an https port but the loop continues, so https 8443 followed by http 8080
                // ends as port 8080 without https.
                for (Element httpElement : httpElements) {
                    portAttr = httpElement.attribute("port");
                    String port = portAttr.getText();
                    Element ssl = httpElement.element("jsse-ssl");
                    if (ssl == null || !ssl.hasContent()) {//http
                        logger.info("-----------------setEcologyhttp-------------" + port);
                        ActionECology.entityInfo.setEcologyPort(port.trim());
                        ActionECology.entityInfo.setEcologyHttps(false);
                        break;
                    } else {//是https
                        logger.info("-----------------setEcologyHttps-------------" + port);
                        ActionECology.entityInfo.setEcologyPort(port.trim());
                        ActionECology.entityInfo.setEcologyHttps(true);
                    }
                }
                logger.info("-----------------setEcologyhttpport-------------" + ActionECology.entityInfo.getEcologyPort());
                List<Element> jvmArgElemnts = server.elements("jvm-arg");
                for (Element jvmArgElemnt : jvmArgElemnts) {
                    String jvmArgText = jvmArgElemnt.getTextTrim();
                    // The unit is kept, so "-Xmx2048m" stores "2048m".
                    if (jvmArgText.startsWith("-Xmx")) {
                        ActionECology.entityInfo.setXmx(jvmArgText.substring(4));
                        break;
                    }
                }
                Element host = cluster.element("host");
                if (host == null)
                    return;
                List<Element> webApps = host.elements("web-app");
                if (webApps.size() > 0) {
                    // When scan.web-app.id is set and a web-app has that id, that web-app is used;
                    // otherwise the first web-app is used. Its root-directory attribute becomes
                    // the root directory.
                    final String webAppId = (String) UtilProperties.getInstance().get("scan.web-app.id");
                    Element webApp = webApps.get(0);
                    if (StringUtils.isNotBlank(webAppId)) {
                        List<Element> findElements = webApps.stream().filter(w -> w.attributeValue("id").equals(webAppId)).collect(Collectors.toList());
                        if (!findElements.isEmpty()) {
                            webApp = findElements.get(0);
                        }
                    }
                    Attribute rootDirectory = webApp.attribute("root-directory");
                    ActionECology.entityInfo.setEcologyRootDirectory(rootDirectory.getText().trim());
                }

            } catch (Exception e) {
                logger.error("parseResinConf failed : ", e);
            }
        } else {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(resinConf));
                String line = br.readLine();
                int count = 0;
                // Reading stops once three lines have been counted. Every app.http* line,
                // app.https included, and every jvm_args line counts. For example, "app.http :
                // 8080" splits on ":" into exactly two parts and gives port 8080.
                while (line != null && count < 3) {
                    line = line.trim();
                    if (line.startsWith("app.http")) {
                        if (!line.startsWith("app.https")) {
                            String[] strs = line.split(":");
                            if (strs != null && strs.length == 2) {
                                ActionECology.entityInfo.setEcologyPort(strs[1].trim());
                                ActionECology.entityInfo.setEcologyHttps(false);
                            }
                        }
                        count++;
                    }
                    if (line.startsWith("jvm_args")) {
                        // For example, "jvm_args : -Xmx2048m -Xms512m" matches "-Xmx2048", and the
                        // stored heap is "2048m".
                        Pattern p = Pattern.compile("-Xmx\\d+");
                        Matcher m = p.matcher(line);
                        if (m.find()) {
                            ActionECology.entityInfo.setXmx(m.group().substring(4) + "m");
                        }
                        count++;
                    }
                    line = br.readLine();
                }
            } catch (Exception e) {
                logger.error("parseResinConf failed : ", e);
            } finally {
                try {
                    if (null != br)
                        br.close();
                } catch (IOException e) {
                }
            }


            // Only a cluster with id "app" is searched. The method returns at the first such
            // cluster that has no host or that has web-apps. A cluster with a host but no web-apps
            // lets the loop go on to the next cluster.
            File resinXml = new File(resinConf.replace(".properties", ".xml"));
            if (!resinXml.exists())
                return;
            Document doc = null;
            try {
                doc = XmlUtils.parseXml(resinXml);

                List<Element> clusters = doc.getRootElement().elements("cluster");
                if (clusters == null || clusters.isEmpty())
                    return;
                for (Element cluster : clusters) {
                    Attribute idAttr = cluster.attribute("id");
                    if ("app".equals(idAttr.getText().trim())) {
                        Element host = cluster.element("host");
                        if (host == null)
                            return;
                        List<Element> webApps = host.elements("web-app");
                        if (webApps.size() > 0) {
                            final String webAppId = (String) UtilProperties.getInstance().get("scan.web-app.id");
                            Element webApp = webApps.get(0);
                            if (StringUtils.isNotBlank(webAppId)) {
                                List<Element> findElements = webApps.stream().filter(w -> w.attributeValue("id").equals(webAppId)).collect(Collectors.toList());
                                if (!findElements.isEmpty()) {
                                    webApp = findElements.get(0);
                                }
                            }
                            Attribute rootDirectory = webApp.attribute("root-directory");
                            ActionECology.entityInfo.setEcologyRootDirectory(rootDirectory.getText().trim());
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("parseResinXml failed : ", e);
            }
        }
    }
}
