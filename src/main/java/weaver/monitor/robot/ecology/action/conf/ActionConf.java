/*
 * Edits an application server's configuration so that a Java agent jar and a monitoring servlet
 * filter are loaded, and rewrites port and memory settings on request. loadAgent drives the
 * install: it checks the application root, writes monitorService.info, copies agent JSPs and
 * filter classes into the application, registers MonitorXFilter in WEB-INF/resin-web.xml, and then
 * uses EntityInfo.serverType to pick which startup file gets a -javaagent option. Each
 * startup-file edit first copies the original to a backup and then regenerates the file line by
 * line from that backup, inserting at the last matching line. changeECConf writes an edited copy
 * of the Resin configuration into a timestamped permainfile directory instead of touching the live
 * file. loadAgentStatus only reads whether the agent jar is already named. The single instance is
 * reached through getInstance and shares helperRobot for robot paths.
 */
package weaver.monitor.robot.ecology.action.conf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.XmlUtils;
import weaver.monitor.robot.ecology.action.ActionBase;
import weaver.monitor.robot.ecology.action.ActionECology;
import weaver.monitor.robot.ecology.entity.EntityInfo;

/**
 * Singleton reached through getInstance. Its public instance actions return a result map from
 * buildResult holding a code, a message and optional data. Failures are logged or printed and
 * reported through that map rather than thrown.
 */
public class ActionConf extends ActionBase{
	

	/**
	 * Local run harness: points resin.home at a fixed directory and asks changeECConf for port 88
	 * and memory value 7550 on a resin.properties path.
	 */
	public static void main(String[] args) {
		System.setProperty("resin.home", "D:\\weaver\\Resin");
		EntityInfo entityInfo = new EntityInfo();
		entityInfo.setOriResinConf("D:\\weaver\\Resin\\conf\\resin.properties");
		
		getInstance().changeECConf(entityInfo,"88","7550");
	}
	
	
	/**
	 * 修改ECOLOGY启动配置
	 * <p>修改resin配置中的端口和内存参数，结果写入permainfile目录</p>
	 * <p>1.读取resin配置文件</p>
	 * <p>2.替换端口和内存参数</p>
	 */
	public Map<String,Object> changeECConf(EntityInfo entityInfo, String ecologyPort, String ecologyMem){
		File resinConf = null;
		File weaverConf = null;
		Stream<String> confContent = null;
		// Only the suffix of getOriResinConf decides the format; the lines themselves are always
		// read from getOriResinHome()/conf, so both values must describe the same server.
		String resinConfPath = entityInfo.getOriResinConf();
		String resinHome = entityInfo.getOriResinHome();
		
		try {
			//1.读取resin配置文件
			if(resinConfPath.endsWith(".properties")){
				confContent = Files.lines(new File(resinHome + File.separator + "conf" + File.separator + "resin.properties").toPath());
			} else if(resinConfPath.endsWith("conf")){
				confContent = Files.lines(new File(resinHome + File.separator + "conf" + File.separator + "resin.conf").toPath());
			}
			

            
        	List<String> lineContent = null;
        	
        	if(resinConfPath.endsWith(".conf")){//2.修改resin.conf文件
        		String port = "      <http address=\"*\" port=\"" + ecologyPort + "\"/>";
        		// In each matching line, every run of four or more digits is replaced by
        		// ecologyMem. With ecologyMem 7550, <jvm-arg>-Xmx2048m</jvm-arg> becomes
        		// <jvm-arg>-Xmx7550m</jvm-arg>, while -Xmx512m is left alone because 512 has only
        		// three digits. Any <http address line is replaced whole by the fixed port line,
        		// losing its own indentation and attributes.
        		lineContent = confContent.map(
        				fileLine -> fileLine.trim().startsWith("<jvm-arg>-Xmx") == true ? fileLine.replaceAll("[0-9]{4,}", ecologyMem) : fileLine
        		).map(
        				fileLine -> fileLine.trim().startsWith("<jvm-arg>-Xms") == true ? fileLine.replaceAll("[0-9]{4,}", ecologyMem) : fileLine
        		).map(
        				fileLine -> fileLine.trim().startsWith("<http address") == true ? port : fileLine
        		).collect(Collectors.toList());
        	} else if(resinConfPath.endsWith(".properties")){
        		
        		// Matches app.http on the untrimmed line and excludes app.https, which shares the
        		// prefix; with ecologyPort 88 the line becomes app.http, padding and :88. Both
        		// heap values inside jvm_args get the same number, so jvm_args : -Xms2048m
        		// -Xmx4096m becomes -Xms7550m -Xmx7550m.
        		String port = "app.http          :" + ecologyPort;
        		lineContent = confContent.map(
        				fileLine -> fileLine.trim().startsWith("jvm_args") == true ? fileLine.replaceAll("[0-9]{4,}", ecologyMem) : fileLine
        		).map(
        				fileLine -> (fileLine.startsWith("app.http") && !fileLine.startsWith("app.https")) ? port : fileLine
        		).collect(Collectors.toList());
        	}else {
        		logger.error("获取resin版本失败");
        		return buildResult(0, "修改配置文件失败", null);
        	}
        	
        	if(lineContent == null){
        		logger.error("修改配置文件失败");
        		return buildResult(0, "修改配置文件失败", null);
        	}
			
			//修改后的配置写入带时间戳的目录
			
			DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");  
			String bakname = df.format(LocalDateTime.now());
			// The edited file goes to <home>/permainfile/ec/<yyyyMMddHHmmss>/conf, so each call
			// gets its own directory and the live configuration is not overwritten here; two calls
			// within the same second share a directory.
			File path = new File(resinHome + File.separator + "permainfile" + File.separator+"ec"+ File.separator+ DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()) +File.separator+"conf");
			if(!path.isDirectory()) {
			   path.mkdirs();
			}
			if(resinConfPath.endsWith(".properties")){
				resinConf = new File(path + File.separator + "resin.properties");
			} else if(resinConfPath.endsWith(".conf")){
				resinConf = new File(path + File.separator + "resin.conf");
			}
			
			// weaver-pf.conf sits one level up, beside the conf directory, and holds a single
			// CREATE| marker line followed by the server home and "conf".
			weaverConf = new File(path.getParent() + File.separator + "weaver-pf.conf");
			
			
	        BufferedWriter bw = null;
	        try {
	        	// Each output file gets its own writer; a write failure is only logged, so the
	        	// method still returns code 1.
	        	bw = new BufferedWriter(new FileWriter(resinConf));
	        	for(String line : lineContent){
	        		bw.write(line);
			        bw.newLine();
	        	}
		        bw.flush();
		        bw.close();
	        } catch (IOException e) {
	            logger.error(e);
	        } finally {
	            if(bw != null)
		            try {
		                bw.close();
		            } catch (IOException e) {
		            	logger.error(e);
		            }
	        }
	        try {
	        	bw = new BufferedWriter(new FileWriter(weaverConf));
		        bw.write("CREATE|" + resinHome + "conf");
		        bw.flush();
		        bw.close();
	        } catch (IOException e) {
	            logger.error(e);
	        } finally {
	            if(bw != null)
		            try {
		                bw.close();
		            } catch (IOException e) {
		            	logger.error(e);
		            }
	        }

		} catch (IOException e) {
			// Only the IOException from Files.lines lands here and yields code 0. The finally
			// block closes that stream, which keeps the file open until closed.
			logger.error("获取配置文件失败" + e);
			return buildResult(0, "获取配置文件失败", null);
		} finally {
			if (confContent != null) {
				confContent.close();
			}
		}
		return buildResult(1, "修改成功", null);
		
		
	}
	
	
	/**
	 * Reports, without changing anything, whether the agent jar name already appears in the
	 * server's JVM arguments. A .properties file is treated as the version-4 format and anything
	 * else as version 3, and the boolean from existResinConf becomes the result data.
	 */
	public Map<String,Object> loadAgentStatus(EntityInfo entityInfo){
		
		String path = entityInfo.getOriResinConf();
		File resinconfFile = new File(path);
		if (!UtilString.isEmpty(path) && resinconfFile != null && resinconfFile.exists()) {
			
			int resinV = path.endsWith(".properties") ? 4 : 3;
			
			return buildResult(1, "get load agent status", existResinConf(resinconfFile,JARNAME,resinV));	
			
		} else {
			return buildResult(0, "resinconfFile is not exits", null);
		}
		
		
		
	}
	
	
	/**
	 * Stores the service name MONITOR_ROBOT and the robot's own server home as a properties file,
	 * monitorService.info, in the server home, replacing it on each call. createNewFile does
	 * nothing harmful when the file already exists, and any error is only printed.
	 */
	private void wirteMonitorStartProp(EntityInfo entityInfo) {
		try {
			String monitorPath = helperRobot.getRobotResinHome();
			String monitorServiceName = "MONITOR_ROBOT";
			File fileProp = new File(entityInfo.getOriResinHome(), "monitorService.info");
			fileProp.createNewFile();
			if (fileProp.isFile()) {
				Properties prop = new Properties();
				prop.setProperty("monitorService", monitorServiceName);
				prop.setProperty("monitorPath", monitorPath);
				
				OutputStream out = new FileOutputStream(fileProp);
				prop.store(out, "");
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Installs the monitoring agent in a fixed order: application files and the servlet filter go
	 * in first and the startup file is edited last. An early return on a missing configuration
	 * file therefore still leaves the copied files and the filter registration in place. For
	 * Resin, data 1 means the agent was already configured and 0 means it was just written.
	 */
	public Map<String,Object> loadAgent(EntityInfo entityInfo){
		
		String ecologyRoot = entityInfo.getEcologyRootDirectory();
		if (StringUtils.isEmpty(ecologyRoot) || !(new File(ecologyRoot)).exists()) {
			logger.info("LOADAGENT:load failed ecologyRoot not exits");
			return buildResult(0, "load failed ecologyRoot not exits ", null);
		}
		logger.info("LOADAGENT:loadEcologyAgent");
		wirteMonitorStartProp(entityInfo);
		// The agent JSPs are copied before the install_normal tree is merged into the application
		// root, so any file in that tree with the same path replaces them.
		loadEcologyAgent(entityInfo);  
		
		
		String copyFileDir = helperRobot.getRobotRootPath() + File.separator + "copyFile";
		
		try {
			// copyFile/install_normal/ecology mirrors the layout of the application root and is
			// merged into it by fileop. The class files below go into classbean under their
			// package directories, where the filter-class name registered in resin-web.xml points.
			String source = copyFileDir + File.separator + "install_normal" + File.separator + "ecology";
			String aim = new File(entityInfo.getEcologyRootDirectory()).getAbsolutePath();
			fileop(source,aim);
			
			UtilFile.copyFile(copyFileDir + File.separator + "MonitorXFilter.class.local", 
					entityInfo.getEcologyRootDirectory() + File.separator + "classbean" 
					+ File.separator + "weaver" + File.separator + "filter" + File.separator + "MonitorXFilter.class");
			
			UtilFile.copyFile(copyFileDir + File.separator + "XFilterable.class.local",
					entityInfo.getEcologyRootDirectory() + File.separator + "classbean"
					+ File.separator + "weaver" + File.separator + "filter" + File.separator + "XFilterable.class");
			
			UtilFile.copyFile(copyFileDir + File.separator + "MemInfo.class.local",
					entityInfo.getEcologyRootDirectory() + File.separator + "classbean"
					+ File.separator + "weaver" + File.separator + "monitor" + File.separator + "monitorX"
					+ File.separator +"bean"+ File.separator + "MemInfo.class");
			
			UtilFile.copyFile(copyFileDir + File.separator + "MemService.class.local",
					entityInfo.getEcologyRootDirectory() + File.separator + "classbean"
					+ File.separator + "weaver" + File.separator + "monitor" + File.separator + "monitorX"
					+ File.separator +"service"+ File.separator + "MemService.class");
			
			UtilFile.copyFile(copyFileDir + File.separator + "PoolService.class.local",
					entityInfo.getEcologyRootDirectory() + File.separator + "classbean"
					+ File.separator + "weaver" + File.separator + "monitor" + File.separator + "monitorX"
					+ File.separator +"service"+ File.separator + "PoolService.class");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even when the copies above failed, since their exceptions are only printed.
		ecResinWebXml(ecologyRoot);		
		
		logger.info("LOADAGENT:resinconf");
		String path = entityInfo.getOriResinConf();
		File resinconfFile = new File(path);
		if (!UtilString.isEmpty(path) && resinconfFile != null && resinconfFile.exists()) {
			
			// 将要添加的jar包
			String jarpath = helperRobot.getRobotResinHome() + File.separator + "permainagent";			
			File jarDir = new File(jarpath);
			if (jarDir != null && jarDir.exists()) {
				// EntityInfo.serverType is a static value shared by every EntityInfo, so it must
				// be set before this call; an unrecognised value reaches the generic failure
				// return below.
				if (EntityInfo.serverType.equals("Resin")) {
					int resinV = path.endsWith(".properties") ? 4 : 3;		
					// Only the two marker strings from modifyECConf count as success. Any other
					// string, such as an exception message or "unknow exception" when no argument
					// line was found, drops through to the failure return after this chain.
					String result = modifyECConf(resinconfFile,JARNAME,resinV,jarpath,entityInfo);
					
					if ("======================CONF ALREADY EXISTS=====================".equals(result)) {
						logger.info("LOADAGENT:CONF_ALREADY_EXISTS");
						return buildResult(1, "======================CONF ALREADY EXISTS=====================", 1);
					} else if("===========================SUCCESS============================".equals(result)){
						logger.info("LOADAGENT:WRITE_SUCCESS");
						return buildResult(1, "===========================SUCCESS============================", 0);
					}
				} else if (EntityInfo.serverType.equals("Tomcat")) {
					// Tomcat is configured through bin/catalina.sh under the server home. Success
					// is reported even when modifyTomcatConf returned early because the jar was
					// already present.
					File catalinafile = new File(entityInfo.getOriResinHome()+ "/bin/catalina.sh");
					try {
						modifyTomcatConf(catalinafile,JARNAME,jarpath,entityInfo);
						logger.info("LOADAGENT:load success");
						return buildResult(1, "load success", 1);
					}catch(Exception e) {
						logger.error("load failed:", e.getMessage());
						e.printStackTrace();
						return buildResult(1, "load failed unknow error", 0);
					}
				}else if(EntityInfo.serverType.equals("Tong")) {
					// For the "Tong" server type, the agent option goes into
					// bin/external.vmoptions under the server home.
					String vmoptionsPath = entityInfo.getOriResinHome()+ File.separator + "bin" + File.separator +"external.vmoptions";
					File vmoptionsFile = new File(vmoptionsPath);
					try {
						modifyTongConf(vmoptionsFile, JARNAME, jarpath);
						return buildResult(1, "load success", 1);
					} catch (Exception e) {
						e.printStackTrace();
						logger.info("LOADAGENT:load failed unknow error");
						return buildResult(1, "load failed unknow error", 0);
					}
				}
				logger.info("LOADAGENT:load failed unknow error");
				return buildResult(0, "load failed unknow error", null);
				
			} else {
				logger.info("LOADAGENT:permainagent dir is not exits");
				return buildResult(0, "permainagent dir is not exits", null);
			}
		} else {
			logger.info("LOADAGENT:resinconfFile is not exits");
			return buildResult(0, "resinconfFile is not exits", null);
		}
	}
	
    /**
     * Copies a directory recursively, or else a single file, onto targetPath. Errors are printed and
     * not rethrown, so callers cannot tell a failed copy.
     */
    public static void fileop(String sourcePath, String targetPath) {
        File file = new File(sourcePath);
        try {
            File newFile = new File(targetPath);
            File sourceFile = new File(file.getPath());
            // FileUtils.copyDirectory merges the source tree into the target, overwriting files
            // with the same relative path and leaving other target files untouched.
            if (sourceFile.isDirectory()) {
                FileUtils.copyDirectory(sourceFile, newFile);
            }else {
                FileUtils.copyFile(sourceFile, newFile);
            }
        }  catch (IOException e){
            System.out.println("文件替换异常！");
            e.printStackTrace();
        }
    }
	
	
	
	/**
	 * Registers MonitorXFilter in WEB-INF/resin-web.xml unless a filter with that name is already
	 * declared, so repeated installs add no duplicates. When the file is missing or cannot be
	 * parsed nothing is written, and every error is printed rather than thrown.
	 */
	private void ecResinWebXml(String ecologyRoot) {
		try {
			
			logger.info("LOADAGENT:resin-web.xml");
			
			ecologyRoot = ecologyRoot + File.separator + "WEB-INF" + File.separator + "resin-web.xml";
			
			File file = new File(ecologyRoot);
			
			if(file.exists()){
				
				Document document = null;
				try {
					document = XmlUtils.parseXml(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(document != null){
					
					List<Element> elements = document.getRootElement().elements("filter");
					
					if(elements != null){
						
						boolean flag = false;

						// Each existing filter is expected to have a filter-name child. Only the
						// name is compared, so a filter named MonitorXFilter with another class
						// still counts as present.
						for (Element element : elements) {
							String filteName = element.element("filter-name").getText();
							if ("MonitorXFilter".equals(filteName)) {
								flag = true;
								break;
							}
						}
							
						if(!flag){
							Element monitorXFilter = DocumentHelper.createElement("filter");
							Element monitorXFilterName = DocumentHelper.createElement("filter-name");
							monitorXFilterName.setText("MonitorXFilter");
							Element monitorXFilterClass = DocumentHelper.createElement("filter-class");
							monitorXFilterClass.setText("weaver.filter.MonitorXFilter");
							monitorXFilter.add(monitorXFilterName);						
							monitorXFilter.add(monitorXFilterClass);
							
							Element monitorXFilterMapping = DocumentHelper.createElement("filter-mapping");
							Element monitorXFilterName0 = DocumentHelper.createElement("filter-name");
							monitorXFilterName0.setText("MonitorXFilter");
							Element monitorXFilterUrl = DocumentHelper.createElement("url-pattern");
							monitorXFilterUrl.setText("*.jsp");
							monitorXFilterMapping.add(monitorXFilterName0);
							monitorXFilterMapping.add(monitorXFilterUrl);
							Element monitorXFilterMapping1 = DocumentHelper.createElement("filter-mapping");
							Element monitorXFilterName1 = DocumentHelper.createElement("filter-name");
							monitorXFilterName1.setText("MonitorXFilter");
							Element monitorXFilterUrl1 = DocumentHelper.createElement("url-pattern");
							monitorXFilterUrl1.setText("/weaver/*");
							monitorXFilterMapping1.add(monitorXFilterName1);
							monitorXFilterMapping1.add(monitorXFilterUrl1);
							
							Element monitorXFilterMapping2 = DocumentHelper.createElement("filter-mapping");
							Element monitorXFilterName2 = DocumentHelper.createElement("filter-name");
							monitorXFilterName2.setText("MonitorXFilter");
							Element monitorXFilterUrl2 = DocumentHelper.createElement("url-pattern");
							monitorXFilterUrl2.setText("/services/*");
							monitorXFilterMapping2.add(monitorXFilterName2);
							monitorXFilterMapping2.add(monitorXFilterUrl2);
							
							Element monitorXFilterMapping3 = DocumentHelper.createElement("filter-mapping");
							Element monitorXFilterName3 = DocumentHelper.createElement("filter-name");
							monitorXFilterName3.setText("MonitorXFilter");
							Element monitorXFilterUrl3 = DocumentHelper.createElement("url-pattern");
							monitorXFilterUrl3.setText("/api/*");
							monitorXFilterMapping3.add(monitorXFilterName3);
							monitorXFilterMapping3.add(monitorXFilterUrl3);
							
							// All five elements are appended at the end of the root. The new
							// mappings therefore follow the existing ones, and for matching URLs
							// this filter runs after filters already declared.
							document.getRootElement().add(monitorXFilter);
							document.getRootElement().add(monitorXFilterMapping);
							document.getRootElement().add(monitorXFilterMapping1);
							document.getRootElement().add(monitorXFilterMapping2);
							document.getRootElement().add(monitorXFilterMapping3);

							try {
								// Pretty printing with trimmed text reformats the whole file, so
								// the existing whitespace and layout are not preserved.
								OutputFormat format = OutputFormat.createPrettyPrint();
								format.setTrimText(true);
								
								XMLWriter writer = new XMLWriter(new FileOutputStream(ecologyRoot),format);
								writer.write(document);
								writer.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						
						
					}

				}

			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Adds a -javaagent line directly after the last existing line that starts with -javaagent.
	 * When there is no such line, the file is left unchanged and the method returns normally,
	 * which loadAgent reports as success.
	 */
	private void modifyTongConf(File vmoptionsFile, String jarname, String jarpath) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(vmoptionsFile));

		int matchLine = 0;

		String rawLine;
		int lineNo = 0;
		while ((rawLine = reader.readLine()) != null) {
			lineNo++;
            String trimmed = rawLine.trim();
            if (trimmed.startsWith("-javaagent")) {
            	matchLine = lineNo;
            }
		}
		reader.close();
		if (matchLine != 0) {	
			// 备份原conf
			File newconf = new File(vmoptionsFile.getParent() + File.separator + vmoptionsFile.getName() + ".pfbak");
			// The original is copied to external.vmoptions.pfbak first and rebuilt by reading that
			// copy, which is why writing to the original name can truncate it without losing
			// input.
			FileUtils.copyFile(vmoptionsFile, newconf);
			BufferedReader backupReader = new BufferedReader(new FileReader(newconf));	
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(newconf.getParent() + File.separator + "external.vmoptions"))));
			String lineText;
			int linecount = 0;
			while ((lineText = backupReader.readLine()) != null) {
				linecount++;
				if (linecount == matchLine) {
					System.out.println("WRITING CONF...");
					// With jarpath /opt/r/permainagent, this yields
					// -javaagent:/opt/r/permainagent/permainfile-agent-1.0.jar on the line after
					// the match. The embedded \n is a bare line feed on every platform.
					jarname = "-javaagent:" + jarpath + File.separator + jarname;
					writer.println(lineText.concat("\n" + jarname));
					System.out.println(lineText);
				} else {
					writer.println(lineText);
				}
			}
			writer.close();
			backupReader.close();
		}
	}
	
	/**
	 * Installs the agent pieces in the application: copyJar from ActionECology handles the jar,
	 * and each of apmagent.local, fileagent.local and sqlagent.local found in copyFile becomes
	 * join/<name>.jsp. A missing source is skipped silently, while a failed copy is only logged.
	 */
	private void loadEcologyAgent(EntityInfo entityInfo){
		String copyFileDir = helperRobot.getRobotRootPath() + File.separator + "copyFile";
		ActionECology actionECology = ActionECology.getInstance();
		// 复制agent
		actionECology.copyJar(copyFileDir);
		
		
		// copy代理服务
		String[] agentJsps = {"apmagent.local","fileagent.local","sqlagent.local"};
		
		String sourcePath, targetPath;
	
		
		for (String agentJsp : agentJsps) {
			sourcePath = copyFileDir + File.separator + agentJsp;
			targetPath = entityInfo.getEcologyRootDirectory() + File.separator + "join" + File.separator + agentJsp.replace(".local", ".jsp");

			if (new File(sourcePath).exists()) {
				try {
					UtilFile.copyFile(sourcePath, targetPath);
				}catch (Exception e) {
					logger.error( "copy " + agentJsp + " file error ",e);
				}
			}
		}
		
		try {
			File joinFiles = null;
			// Compiled agent pages are deleted from the container's work directory so the new JSP
			// sources are recompiled on the next request; the location depends on serverType. For
			// any other type joinFiles stays null, and that exception, like one from a missing
			// work directory, is swallowed by the empty catch.
			if (EntityInfo.serverType.equals("Tomcat")) {
				joinFiles = new File(entityInfo.getOriResinHome(),"work"+File.separator+"Catalina"+File.separator+"localhost"+File.separator+"ROOT"+File.separator+"org"+File.separator+"apache"+File.separator+"jsp"+File.separator+"join"+File.separator);
			} else if (EntityInfo.serverType.equals("Resin")) {
				joinFiles = new File(entityInfo.getEcologyRootDirectory(),"WEB-INF"+File.separator+"work"+File.separator+"_jsp"+File.separator+"_join"+File.separator);
			}
			
			
			// 删除已编译的代理jsp，使新文件生效
			for (File f : joinFiles.listFiles()) {
				// Matching is by substring of the file name, so every generated file for
				// monitorXOperation, fileagent, sqlagent or apmagent is removed.
				if (f.exists() && f.isFile() && (f.getName().indexOf("monitorXOperation") != -1 || f.getName().indexOf("fileagent") != -1 || f.getName().indexOf("sqlagent") != -1 || f.getName().indexOf("apmagent") != -1)) {
					f.delete();
				}
			}
		} catch(Exception e) {
			
		}

		
	}
	
	/**
	 * Appends the agent option to the last JAVA_OPTS= line of catalina.sh. It returns without
	 * changes as soon as a JAVA_OPTS= line already contains jarName, and also when no such line
	 * exists.
	 */
	private void modifyTomcatConf(File file, String jarName, String jarpath, EntityInfo entityInfo) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		logger.info("EM7CONF:" + file);
		int matchLine = 0;

		String rawLine;
		int lineNo = 0;
		while ((rawLine = reader.readLine()) != null) {
			lineNo++;
            String trimmed = rawLine.trim();

            if (trimmed.startsWith("JAVA_OPTS=") ) {
                if(trimmed.contains(jarName))
                	return;

				matchLine = lineNo;
			}
		}
		if (matchLine != 0) {
			File newconf = new File(file.getParent() + File.separator + "catalina.sh.PFBAK");
			// 将原conf移走
			try	{
				System.out.println(file + "---->" + newconf);
				// The original is copied to catalina.sh.PFBAK and then deleted, and the new
				// catalina.sh is generated from that backup. When the copy fails, the original is
				// kept and the error is only printed.
				FileUtils.copyFile(file, newconf);
				file.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
			BufferedReader backupReader = new BufferedReader(new FileReader(newconf));	
			
			String newFile = newconf.getParent() + File.separator + "catalina.sh";
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(newFile))));
			
			String lineText;
			int linecount = 0;
			while ((lineText = backupReader.readLine()) != null) {
				linecount++;
				if (linecount == matchLine) {
					String  trimmedLine = lineText.trim();
					jarName = "-javaagent:" + jarpath + File.separator + jarName;
					// The matched line is trimmed and its last character, expected to be the
					// closing quote, is dropped before the option and a new quote are added. So
					// JAVA_OPTS="-Xmx2g" becomes JAVA_OPTS="-Xmx2g
					// -javaagent:<jarpath>/permainfile-agent-1.0.jar", and the line's leading
					// indentation is lost.
					writer.println(trimmedLine.substring(0, trimmedLine.length()-1).concat(" "+jarName+"\""));
					
				} else {
					writer.println(lineText);
				}
			}
			writer.close();
			backupReader.close();
			// FileWriter recreated the file after the delete, so chmod 755 restores the execute
			// permission a new file does not get by default.
			UtilShell.getInstance().exeSh("chmod 755 " + newFile);
		}
	}
	
	
	

	/**
	 * Copies the agent jar into the server home and makes sure permainfile and permainfileBackup
	 * exist there. It then adds a -javaagent JVM argument after the last argument line of
	 * resin.conf (resinV 3) or resin.properties (resinV 4). loadAgent matches the returned string
	 * literally, so both marker texts must stay identical in the two places; errors come back as
	 * the exception message.
	 */
	private String modifyECConf(File file, String jarName, int resinV, String jarpath, EntityInfo entityInfo) {

		try {
			FileUtils.copyFile(new File(jarpath + File.separator + jarName), new File(entityInfo.getOriResinHome() + File.separator + jarName));
			File permainfile = new File(entityInfo.getOriResinHome() + File.separator + "permainfile");
			File permainfileBackup = new File(entityInfo.getOriResinHome() + File.separator + "permainfileBackup");
			
			if (!permainfile.exists()) {
				logger.info("LOADAGENT:permainfile not exists ");
				permainfile.mkdir();
			}
			if (!permainfileBackup.exists()) {
				logger.info("LOADAGENT:permainfileBackup not exists ");
				permainfileBackup.mkdir();
			}
		} catch (IOException e) {
			logger.info("LOADAGENT:copyFile error " + jarpath + File.separator + jarName + "--->" + entityInfo.getOriResinHome());
			e.printStackTrace();
			return e.getMessage();
		}
		

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));

			int matchLine = 0;

			String rawLine;
			int lineNo = 0;
			if (resinV == 3) { // 针对resin ver=3
				while ((rawLine = reader.readLine()) != null) {
					lineNo++;
	                String trimmed = rawLine.trim();
	                if (trimmed.startsWith("<jvm-arg>") && trimmed.endsWith("</jvm-arg>")) {
	                    // 9 is the length of <jvm-arg>. The text between the tags is searched for
	                    // jarName, and the first hit returns at once, so an existing agent is not
	                    // added again.
	                    if(trimmed.substring(9, trimmed.length() - 8).contains(jarName)){
	                    	logger.info("LOADAGENT:CONF_ALREADY_EXISTS");
	                    	return "======================CONF ALREADY EXISTS=====================";
	                    }
					
						matchLine = lineNo;
					}
				}
			}
			if (resinV == 4) { // 针对resin ver=4
				while ((rawLine = reader.readLine()) != null) {
					lineNo++;
					String trimmed = rawLine.trim();
					if (trimmed.startsWith("jvm_args")) {
						// substring(8) skips the jvm_args key itself so only its value is
						// searched; the last jvm_args line seen becomes the insertion point.
						if (trimmed.substring(8).contains(jarName)) {
							logger.info("LOADAGENT:CONF_ALREADY_EXISTS");
							return "======================CONF ALREADY EXISTS=====================";
						}
						System.out.println(rawLine);
						matchLine = lineNo;
					}
				}
			}
			if (matchLine != 0) {
				if (resinV == 3) {
					// For version 3, the original is copied to resin.conf.PFBAK and deleted. A new
					// resin.conf is then written from that backup, with a separate <jvm-arg>
					// element on the line after the match, indented by a tab and two spaces.
					File newconf = new File(file.getParent() + File.separator + "resin.conf.PFBAK");
					// 将原conf移走
					try {
						System.out.println(file + "---->" + newconf);
						FileUtils.copyFile(file, newconf);
						file.delete();
					} catch (IOException e) {
						e.printStackTrace();
					}
					BufferedReader backupReader = new BufferedReader(new FileReader(
							newconf));
					String newFile = newconf.getParent() + File.separator
							+ "resin.conf";
					PrintWriter writer = new PrintWriter(new BufferedWriter(
							new FileWriter(new File(newFile))));
					String lineText;
					int linecount = 0;
					while ((lineText = backupReader.readLine()) != null) {
						linecount++;
						if (linecount == matchLine) {
							logger.info("LOADAGENT:WRITING CONF...");
							// The agent path is built from getOriResinHome() and jarName, the home
							// being where this method copied the jar at its start.
							jarName = "-javaagent:" + entityInfo.getOriResinHome() + jarName;
							writer.println(lineText.concat("\n\t  <jvm-arg>"
									+ jarName + "</jvm-arg>"));
							logger.info("LOADAGENT:" + lineText);
						} else {
							writer.println(lineText);
						}
					}
					writer.close();
					backupReader.close();
					UtilShell.getInstance().exeSh("chmod 755 " + newFile);
					return "===========================SUCCESS============================";
				} else if (resinV == 4) {
					// For version 4, the option is appended to the existing jvm_args value instead
					// of adding a line. For example, jvm_args : -Xmx4096m gains a trailing space,
					// -javaagent:, the home and the jar name.
					File newconf = new File(file.getParent() + File.separator
							+ "resin.properties.PFBAK");
					// 将原conf移走
					try {
						System.out.println(file + "---->" + newconf);
						FileUtils.copyFile(file, newconf);
						file.delete();
					} catch (IOException e) {
						e.printStackTrace();
					}
					BufferedReader backupReader = new BufferedReader(new FileReader(
							newconf));

					String newFile = newconf.getParent() + File.separator
							+ "resin.properties";
					PrintWriter writer = new PrintWriter(new BufferedWriter(
							new FileWriter(new File(newFile))));
					String lineText;
					int linecount = 0;
					while ((lineText = backupReader.readLine()) != null) {
						linecount++;
						if (linecount == matchLine) {
							logger.info("LOADAGENT:Console.WRITE_CONF WRITING CONF...");
							jarName = "-javaagent:" + entityInfo.getOriResinHome() + jarName;
							writer.println(lineText.concat(" "+jarName));
							logger.info("LOADAGENT:lineS " + lineText);
						} else {
							writer.println(lineText);
						}
					}
					writer.close();
					backupReader.close();
					UtilShell.getInstance().exeSh("chmod 755 " + newFile);
					return "===========================SUCCESS============================";
				}
			}
			// Reached when no argument line was found or resinV is neither 3 nor 4; loadAgent
			// treats this like any other failure.
			return "unknow exception";
			
		} catch (Exception e) {
			logger.error("LOADAGENT:modifyECConf error : ", e.getMessage());
			e.printStackTrace();
			return e.getMessage();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Overwrites filePath with fileContent plus a trailing newline. It reports success as true and
	 * any failure as false, after logging it.
	 */
	private boolean buildFileConfContent(String filePath, String fileContent) {
		BufferedWriter bw = null;
		try {			
			bw = new BufferedWriter(new FileWriter(new File(filePath), false));
			
			bw.write(fileContent + "\n");
			bw.flush();
			bw.close();
			return true;
		} catch(Exception e) {
			logger.error("buildFileConfContent resin-pf.conf error ",e);
			return false;
		} finally {
			if (bw != null) {
	            try {
	                bw.close();
	            } catch (IOException e) {
	            		
	            }
	        }
		}
		
	}
	
	
	/**
	 * Read-only counterpart of the scan in modifyECConf. It returns true on the first JVM argument
	 * line that names jarName, and false when none does, when resinV is neither 3 nor 4, or when
	 * reading fails.
	 */
	private boolean existResinConf(File file, String jarName, int resinV) {

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			
			String rawLine;

			
			if (resinV == 3) { // 针对resin ver=3
				while ((rawLine = reader.readLine()) != null) {

	                String trimmed = rawLine.trim();
	                if (trimmed.startsWith("<jvm-arg>") && trimmed.endsWith("</jvm-arg>")) {
	                    if(trimmed.substring(9, trimmed.length() - 8).contains(jarName))
					
	                    	return true;
					
					
				}
		    }
			}else if (resinV == 4) { // 针对resin ver=4
				while ((rawLine = reader.readLine()) != null) {
					String trimmed = rawLine.trim();
					if (trimmed.startsWith("jvm_args")) {
						if (trimmed.substring(8).contains(jarName))
						
							return true;
						
					}
				}
			}
			return false;				
			
			} catch (Exception e) {
						logger.error("existResinConf error : ", e);
			} finally {
							try {
								if (reader != null) {
									reader.close();
								}
							} catch (IOException e) {
							}
						}
						return false;



	}
	
	
	
	/**
	 * Shared helper for robot paths: getRobotResinHome gives the directory holding permainagent,
	 * and getRobotRootPath the one holding copyFile.
	 */
	private HelperRobot helperRobot = HelperRobot.getInstance();
	
	/**
	 * Private so that the holder class below creates the only instance.
	 */
	private ActionConf(){}
	
	/**
	 * The holder class is initialised on the first call, so the instance is created lazily and
	 * once, relying on the JVM's class initialisation locking.
	 */
	public static ActionConf getInstance(){
		return ActionConfHolder.instance;
	}
	
	private static class ActionConfHolder{
		private static ActionConf instance = new ActionConf();
	}
	
	private static Logger logger = LogManager.getLogger(ActionConf.class.getName());
    /**
     * Jar file name searched for in startup configurations and placed at the end of every
     * -javaagent option written here.
     */
    private final static String JARNAME = "permainfile-agent-1.0.jar";
	
}
