/*
 * Receives one command request as a net.sf.json JSONObject, decrypts its "action" field with AES
 * using a salt read from the robot properties, and routes it through a long if/else chain to the
 * matching ActionECology method or to a service class. Each branch pulls its own parameters from
 * the same request, decrypts them with the same salt and hands them on, and the first branch whose
 * name matches wins. A failed decryption of the action, an empty action or an unknown action comes
 * back through buildResult as a map with status 0, a message and null data. Most branches return
 * whatever map the called action builds, so the shape of the reply depends on the command.
 */
package weaver.monitor.robot.ecology.controller;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.ecology.action.ActionECology;
import weaver.monitor.robot.ecology.constant.ConstantECologyCmd;
import weaver.monitor.robot.ecology.service.CommCacheService;
import weaver.monitor.robot.ecology.service.DelLogService;
import weaver.monitor.robot.ecology.service.PeelOpration;

/**
 * Robot 接收告警中心产生的 Cmd 执行命令， 该类实现 PluginController 接口
 */
public class ControllerECology implements PluginController {

	/**
	 * Read once, when the class is loaded, from the robot properties under
	 * weaver.monitor.robot.salt. Every AESCoder.decrypt call in execute uses it as the key, so the
	 * sender must encrypt the action and every parameter with the same value.
	 */
	private static final String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
	private static Logger logger = LogManager.getLogger(ControllerECology.class.getName());

	/**
	 * 接收 Cmd 命令 执行ECOLOGY脚本的方法在 ActionECology 里
	 */
	@Override
	public Map<String, Object> execute(Object object) {
		// The argument must be a net.sf.json JSONObject; any other type throws ClassCastException
		// here, before anything is logged.
		JSONObject jsonObject = (JSONObject) object;
		// 获取命令 START等
		String action = jsonObject.getString("action");
		// Logged before decryption, so the log holds the encrypted form of the action rather than
		// the command name.
		logger.info("ECology-APi:"+action);
		
		// The action is decrypted before the empty check and before dispatch. A decrypt failure
		// ends the request with status 0, and ActionECology is never reached.
		try {
			action =  AESCoder.decrypt(action, salt);
		} catch (Exception e) {
			logger.error("AESCoder.decrypt action error ", e);
			return this.buildResult(0, "AESCoder.decrypt action error", null);
		}
		
		
		// 返回结果为 Map
		if (UtilString.isEmpty(action)) {
			return this.buildResult(0, "Please set the action parameter", null);
		}
		// 获取 执行命令 的类对象
		ActionECology actionECology = ActionECology.getInstance();

		// 根据命令的不同，执行不同的操作， 返回不同的结果
		if (ConstantECologyCmd.START.getName().equalsIgnoreCase(action)) {
			return actionECology.start();
		} else if (ConstantECologyCmd.STOP.getName().equalsIgnoreCase(action)) {
			return actionECology.stop();
		} else if (ConstantECologyCmd.INFO.getName().equalsIgnoreCase(action)) {
			return actionECology.info();
		} else if (ConstantECologyCmd.STATUS.getName().equalsIgnoreCase(action)) {
			return actionECology.status();
		}  else if (ConstantECologyCmd.ACCESS.getName().equalsIgnoreCase(action)) {
			return actionECology.canAccess();
		}else if (ConstantECologyCmd.WEAVERPROP.getName().equalsIgnoreCase(action)) {
			return actionECology.weaverProp();
		} else if (ConstantECologyCmd.MEM.getName().equalsIgnoreCase(action)) {
			return actionECology.mem();
		} else if (ConstantECologyCmd.POOL.getName().equalsIgnoreCase(action)) {
			return actionECology.pool();
		} else if (ConstantECologyCmd.CONN.getName().equalsIgnoreCase(action)) {
			return actionECology.getConcurrentInfo();
		} else if (ConstantECologyCmd.ACCESSLOG.getName().equalsIgnoreCase(action)) {
			return actionECology.accesslog();
		} else if (ConstantECologyCmd.EXP.getName().equalsIgnoreCase(action)) {
			// Only the decryption sits in the try. The exp call after it is outside, so an
			// unchecked exception from exp propagates to the caller of execute instead of becoming
			// a status 0 reply.
			String url = jsonObject.getString("url");
			try {
				url = AESCoder.decrypt(url, salt);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt EXP error ", e);
				return this.buildResult(0, "decrypt EXP params error", null);
			}

			return actionECology.exp(url);
		} else if (ConstantECologyCmd.DISKINFO.getName().equalsIgnoreCase(action)) {
			return actionECology.diskInfo();
		} else if (ConstantECologyCmd.LOGS.getName().equalsIgnoreCase(action)) {

			String desc = jsonObject.getString("desc");
			String start = jsonObject.getString("start");
			String end = jsonObject.getString("end");
			String type = jsonObject.getString("type");

			// One try covers all four decryptions and the logs call. A failure in any of them,
			// including anything thrown by the int conversion of start and end or inside logs, is
			// reported with the same decrypt LOGS message.
			try {
				desc = AESCoder.decrypt(desc, salt);
				start = AESCoder.decrypt(start, salt);
				end = AESCoder.decrypt(end, salt);
				type = AESCoder.decrypt(type, salt);
				return actionECology.logs(desc, UtilString.toInt(start), UtilString.toInt(end), type);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt LOGS params error ", e);
				return this.buildResult(0, "decrypt LOGS params error", null);
			}
		} else if (ConstantECologyCmd.LOGSDELETE.getName().equalsIgnoreCase(action)) {

			String logName = jsonObject.getString("logName");
			String type = jsonObject.getString("type");

			// As with LOGS, the action call sits inside the try, so its exceptions are also
			// reported as a parameter decrypt error.
			try {
				logName = AESCoder.decrypt(logName, salt);
				type = AESCoder.decrypt(type, salt);
				return actionECology.logsDelete(logName, type);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt LOGSDELETE params error ", e);
				return this.buildResult(0, "decrypt LOGSDELETE params error", null);
			}
		} else if (ConstantECologyCmd.DUMP.getName().equalsIgnoreCase(action)) {
			return actionECology.dump();
		} else if (ConstantECologyCmd.DUMPLOAD.getName().equalsIgnoreCase(action)) {
			String fileName = jsonObject.getString("fileName");

			try {
				fileName = AESCoder.decrypt(fileName, salt);
				return actionECology.dumpload(fileName);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt DUMPLOAD params error ", e);
				return this.buildResult(0, "decrypt DUMPLOAD params error", null);
			}
		} else if (ConstantECologyCmd.COLLECT.getName().equalsIgnoreCase(action)) {
			// collect receives the whole request object; no parameter is decrypted here before the
			// call.
			return actionECology.collect(jsonObject);
		} else if (ConstantECologyCmd.COLLECTLOAD.getName().equalsIgnoreCase(action)) {
			String fileName = jsonObject.getString("fileName");

			try {
				fileName = AESCoder.decrypt(fileName, salt);
				return actionECology.collectLoad(fileName);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt COLLECTLOAD params error ", e);
				return this.buildResult(0, "decrypt COLLECTLOAD params error", null);
			}
		} else if (ConstantECologyCmd.RESINCHANGE.getName().equalsIgnoreCase(action)) {
			// Both port and xmx must decrypt before changeECConf runs. If the second fails, the
			// first decrypted value is discarded and changeECConf is not called.
			String port = jsonObject.getString("port");
			String xmx = jsonObject.getString("xmx");

			try {
				port = AESCoder.decrypt(port, salt);
				xmx = AESCoder.decrypt(xmx, salt);
				return actionECology.changeECConf(port, xmx);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt RESINCHANGE params error ", e);
				return this.buildResult(0, "decrypt RESINCHANGE params error", null);
			}
		} else if (ConstantECologyCmd.CPU.getName().equalsIgnoreCase(action)) {
			String minRatio = jsonObject.getString("minRatio");
			try {
				minRatio = AESCoder.decrypt(minRatio, salt);
				return actionECology.cpu(UtilString.toFloat(minRatio));
			} catch (Exception e) {
				logger.error("AESCoder.decrypt CPU params error ", e);
				return this.buildResult(0, "decrypt CPU params error", null);
			}
		} else if (ConstantECologyCmd.KILLTHREADS.getName().equalsIgnoreCase(action)) {
			// urls is passed to killThreads as a single decrypted string; no splitting is done
			// here.
			String urls = jsonObject.getString("urls");
			try {
				urls = AESCoder.decrypt(urls, salt);
				return actionECology.killThreads(urls);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt KILLTHREADS params error ", e);
				return this.buildResult(0, "decrypt KILLTHREADS params error", null);
			}
		} else if (ConstantECologyCmd.COMMCACHE.getName().equalsIgnoreCase(action)) {
			return actionECology.commcache();
		} else if (ConstantECologyCmd.WEBXMLCHECK.getName().equalsIgnoreCase(action)) {
			return actionECology.webxmlcheck();
		} else if (ConstantECologyCmd.DISKCHECK.getName().equalsIgnoreCase(action)) {
			return actionECology.diskCheck();
		} else if (ConstantECologyCmd.LOADAGENT.getName().equalsIgnoreCase(action)) {
			return actionECology.loadAgent();
		} else if (ConstantECologyCmd.LOADAGENTSTATUS.getName().equalsIgnoreCase(action)) {
			return actionECology.loadAgentStatus();
		} else if (ConstantECologyCmd.saveURLProtectStatus.getName().equals(action)) {
			String status = jsonObject.getString("status");
			String commonCount = jsonObject.getString("commonCount");
			String autoStatus = jsonObject.getString("autoStatus");
			String autoNum = jsonObject.getString("autoNum");
			try {
				status = AESCoder.decrypt(status, salt);
				commonCount = AESCoder.decrypt(commonCount, salt);
				autoStatus = AESCoder.decrypt(autoStatus, salt);
				autoNum = AESCoder.decrypt(autoNum, salt);
				return actionECology.saveURLProtectStatus(status,commonCount);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt saveURLProtectStatus params error ", e);
				return this.buildResult(0, "decrypt saveURLProtectStatus params error", null);
			}
		} else if (ConstantECologyCmd.delURLProtect.getName().equals(action)) {
			String url = jsonObject.getString("url");
			try {
				url = AESCoder.decrypt(url, salt);
				return actionECology.delURLProtect(url);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt delURLProtect params error ", e);
				return this.buildResult(0, "decrypt delURLProtect params error", null);
			}
		} else if (ConstantECologyCmd.saveURLProtect.getName().equals(action)) {
			String url = jsonObject.getString("url");
			String count = jsonObject.getString("count");
			try {
				url = AESCoder.decrypt(url, salt);
				count = AESCoder.decrypt(count, salt);
				return actionECology.saveURLProtect(url,count);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt saveURLProtect params error ", e);
				return this.buildResult(0, "decrypt saveURLProtect params error", null);
			}
		} else if (ConstantECologyCmd.getURlProtect.getName().equals(action)) {
			return actionECology.getURlProtect();
		} else if (ConstantECologyCmd.getURlProtectList.getName().equals(action)) {
			return actionECology.getURlProtectList();
		} 
		else if (ConstantECologyCmd.HttpUrl.getName().equals(action)) {
			String url = jsonObject.getString("url");
			try {
				url = AESCoder.decrypt(url, salt);
				return actionECology.HttpUrl(url);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt HttpUrl params error ", e);
				return this.buildResult(0, "decrypt HttpUrl params error", null);
			}
		}
		else if (ConstantECologyCmd.attachAgent.getName().equals(action)) {
			String url = jsonObject.getString("url");
			String jarName = jsonObject.getString("jarName");
			try {
				url = AESCoder.decrypt(url, salt);
				jarName = AESCoder.decrypt(jarName, salt);
				logger.info("attachAgent:url==>"+url);
				// HttpUrl is called first with the decrypted url, and the data entry of its result
				// is turned into a string, so a null entry becomes "null". Only a trimmed response
				// of exactly "0" triggers attachAgent, with an empty first argument and the
				// decrypted jarName. Either way, the reply is status 1 with data "1".
				String resp =  actionECology.HttpUrl(url).get("data")+"";
				logger.info("attachAgent:resp==>"+resp.trim());
				if("0".equals(resp.trim())){
					actionECology.attachAgent("",jarName);
					return buildResult(1, "", "1");
				}else{
					return buildResult(1, "", "1");
				}
			} catch (Exception e) {
				logger.error("AESCoder.decrypt HttpUrl params error ", e);
				return this.buildResult(0, "decrypt HttpUrl params error", null);
			}
		} else if (ConstantECologyCmd.getApmMonitorList.getName().equals(action)) {
			String days = jsonObject.getString("days");
			String name = jsonObject.getString("name");
			String startTimes = jsonObject.getString("startTimes");
			String endTimes = jsonObject.getString("endTimes");
			String menus = jsonObject.getString("menus");
			String start = jsonObject.getString("start");
			String sortProp = jsonObject.getString("sortProp");
			String sort = jsonObject.getString("sort");
			String keys= jsonObject.getString("keys");
			
			// Nine fields are decrypted in the order they were read and then passed positionally.
			// Adding or reordering a field means changing the reads, the decrypts and the argument
			// list together.
			try {
				days = AESCoder.decrypt(days, salt);
				name = AESCoder.decrypt(name, salt);
				startTimes = AESCoder.decrypt(startTimes, salt);
				endTimes = AESCoder.decrypt(endTimes, salt);
				menus = AESCoder.decrypt(menus, salt);
				start = AESCoder.decrypt(start, salt);
				sortProp = AESCoder.decrypt(sortProp, salt);
				sort = AESCoder.decrypt(sort, salt);
				keys = AESCoder.decrypt(keys, salt);

				return actionECology.getApmMonitorList(days,name,startTimes,endTimes,menus,start,sortProp,sort,keys);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt getApmMonitorList params error ", e);
				return this.buildResult(0, "decrypt getApmMonitorList params error", null);
			}
		} else if (ConstantECologyCmd.getSqlList.getName().equals(action)) {
			String days = jsonObject.getString("days");
			String fileName = jsonObject.getString("fileName");
			try {
				days = AESCoder.decrypt(days, salt);
				fileName = AESCoder.decrypt(fileName, salt);
				return actionECology.getSqlList(days,fileName);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt getSqlList params error ", e);
				return this.buildResult(0, "decrypt getSqlList params error", null);
			}
		}  else if (ConstantECologyCmd.interceptMonitor.getName().equals(action)) {
			return actionECology.interceptMonitor(jsonObject);
		} else if (ConstantECologyCmd.getCodePath.getName().equals(action)) {
			return actionECology.getCodePath(jsonObject);
		}  else if (ConstantECologyCmd.getCodeInfo.getName().equals(action)) {
			return actionECology.getCodeInfo(jsonObject);
		}
		else if (ConstantECologyCmd.getShowLogPath.getName().equals(action)) {
			return actionECology.getShowLogPath(jsonObject);
		}  else if (ConstantECologyCmd.getLogInfo.getName().equals(action)) {
			// Unlike the other branches that pass the whole request object, getLogInfo is wrapped
			// so that any exception from it becomes a status 0 reply.
			try {
				return actionECology.getLogInfo(jsonObject);
			} catch (Exception e) {
				logger.error("getLogInfo error", e);
				return this.buildResult(0, "getLogInfo error", null);
			}
		}else if (ConstantECologyCmd.joinCluster.getName().equals(action)) {
			return actionECology.joinCluster(jsonObject);
		}else if ("getAccessTimeWarn".equals(action)) {
			// getAccessTimeWarn and getSuccessRateWarn are matched by literal strings, not enum
			// constants; changeJstackOpen and Peel below work the same way.
			return actionECology.getAccessTimeWarn();
		}else if ("getSuccessRateWarn".equals(action)) {
			return actionECology.getSuccessRateWarn();
		}else if (ConstantECologyCmd.syncEcologyClusterState_queryLocalRealTime.getName().equals(action)) {
			return actionECology.syncEcologyClusterState_queryLocalRealTime(jsonObject);
		} else if (ConstantECologyCmd.getResinPid.getName().equals(action)) {
			return actionECology.getResinPid();
		} else if (ConstantECologyCmd.DELOG.getName().equals(action)) {
			// optString returns an empty string instead of throwing when a key is absent, so a
			// missing field reaches decrypt rather than failing at lookup.
			String delLogLastTime = jsonObject.optString("delLogLastTime");
			String maxlogSzie = jsonObject.optString("maxlogSzie");
			try {
				delLogLastTime = AESCoder.decrypt(delLogLastTime, salt);
				maxlogSzie = AESCoder.decrypt(maxlogSzie, salt);
			} catch (Exception e) {
				logger.error(e);
				return this.buildResult(0, "AESCoder.decrypt action error", null);
			}
			// delLog runs outside the try and receives the ActionECology instance obtained above,
			// together with the two decrypted values.
			return DelLogService.delLog(delLogLastTime,maxlogSzie,actionECology);
		} else if (ConstantECologyCmd.SQLCache.getName().equals(action)) {
			// SQLCache and SQLCacheSet are handled by CommCacheService rather than ActionECology.
			return CommCacheService.getCommCache();
		}else if ("changeJstackOpen".equals(action)) {
			String jstackOpen = jsonObject.getString("jstackOpen");
			// Logs the value before decryption, so the log shows what was received on the wire.
			logger.info("changeJstackOpen jstackOpen=" + jstackOpen);
			try {
				jstackOpen = AESCoder.decrypt(jstackOpen, salt);
			} catch(Exception ex) {
				// 解密失败时沿用原始值
			}
			// The value, decrypted or not, is stored and then written out with saveProp. isOpen is
			// read back from the properties, so the reply shows what was actually stored. This
			// reply carries isOpen and succeed keys instead of the status, msg and data that
			// buildResult produces.
			UtilProperties.getInstance().setProperty("jstackOpen", jstackOpen);
			UtilProperties.getInstance().saveProp();
			Map<String,Object> data = new HashMap<>();
			data.put("isOpen",UtilProperties.getInstance().get("jstackOpen"));
			data.put("succeed", true);
			return data;
		} else if (ConstantECologyCmd.SQLCacheSet.getName().equals(action)) {
			String isOpen = jsonObject.getString("isOpen");
			try {
				isOpen = AESCoder.decrypt(isOpen, salt);
				return CommCacheService.changeCommCache(isOpen);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt action error ", e);
				return this.buildResult(0, "AESCoder.decrypt action error", null);
			}
		} else if ("Peel".equals(action)) {
			String scriptPath = jsonObject.getString("scriptPath");
			String ip = jsonObject.getString("ip");
			// scriptPath and ip are decrypted in separate tries so that the error message names
			// which one failed.
			try {
				scriptPath = AESCoder.decrypt(scriptPath, salt);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt scriptPath error ", e);
				return this.buildResult(0, "AESCoder.decrypt scriptPath error", null);
			}
			try {
				ip = AESCoder.decrypt(ip, salt);
			} catch (Exception e) {
				logger.error("AESCoder.decrypt peelip error ", e);
				return this.buildResult(0, "AESCoder.decrypt peelip error", null);
			}
			// The result of PeelOpration.peel is wrapped as data with status 1.
			return this.buildResult(1, "",PeelOpration.peel(ip,scriptPath));
		}
		else if (ConstantECologyCmd.robotVersion.getName().equals(action)) {
			return actionECology.robotVersion();
		}
		
		// 返回未支持该命令
		return this.buildResult(0, "The Action : " + action + " is not supported", null);
	}

	/**
	 * 封装统一的输出结果格式
	 * 
	 * @param status 状态 0为脚本执行失败，非0为脚本执行成功
	 * @param msg    执行异常信息
	 * @param data   执行结果信息
	 * @return 结果Map
	 */
	private Map<String, Object> buildResult(int status, String msg, Object data) {
		// Every reply built here has exactly the keys status, msg and data, in a new HashMap per
		// call; data may be null.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", status);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}

}
