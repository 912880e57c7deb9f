/*
 * Sends signed monitoring requests to a web application's MonitorX endpoints and returns the raw
 * response body. doMonitorXOperationHttp loads the shared salt once and splits a URL into a
 * parameter map. doGetSecurity then checks that the required class files exist and hands off to
 * doGetSecurityForHttpResonse. That method runs every parameter through getMD5Verify, which adds a
 * timestamp, AES-encrypts every value with the salt and appends an MD5 signature. It then issues
 * the GET. All clients except the HTTPS one share one static connection pool, sized once when the
 * class loads.
 */
package weaver.monitor.robot.ecology.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;

import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.SortMap;
import weaver.monitor.robot.core.util.UtilMD5;
import weaver.monitor.robot.em6.util.UtilProperties;
import weaver.monitor.robot.ecology.entity.EntityInfo;

public class ActionBase {
	
	private static Logger logger = LogManager.getLogger(ActionBase.class.getName());
	
	//拼装结果
	public Map<String, Object> buildResult(int status,String msg,Object data) {
		// Builds a fresh mutable map holding exactly the keys status, msg and data; a null data is
		// stored as is.
		Map<String, Object> result = new HashMap<>();  
        result.put("status", status);  
        result.put("msg", msg); 
        result.put("data", data); 
        return result;
	}
    
	private static final String charset = "UTF-8";
	private static final String MXP = "monitorXOperation.jsp";
	/**
	 * Static and shared by every instance; it stays null until doMonitorXOperationHttp reads a
	 * salt property, and getMD5Verify uses whatever value it holds at call time.
	 */
	protected static String securitySalt = null;
	/**
	 * One pool for the whole JVM; each client from getHttpclientPool borrows connections from it.
	 */
	static PoolingHttpClientConnectionManager clientPool = new PoolingHttpClientConnectionManager();  
    private static int defaultMaxTotal;  
    private static int defaultMaxPerRoute = 0;  
    /**
     * These File paths are built once, from the root directory of the first EntityInfo passed to
     * doGetSecurity, and are reused for all later calls.
     */
    private static File filterClassFile = null;
    private static File filterableClassFile = null;
    private static File memInfoClassFile = null;
    private static File memServiceClassFile = null;
    private static File poolServiceClassFile = null;
    static{
        // Both limits fall back to 10 when the property is absent; otherwise the value's string
        // form is parsed, so a non-numeric setting makes class initialization fail.
        defaultMaxTotal = UtilProperties.getInstance().get("httpclient.maxTotal") == null ? 10: Integer.parseInt(UtilProperties.getInstance().get("httpclient.maxTotal") + "");
        defaultMaxPerRoute = UtilProperties.getInstance().get("httpclient.defaultMaxPerRoute") == null ? 10: Integer.parseInt(UtilProperties.getInstance().get("httpclient.defaultMaxPerRoute") + "");  
        clientPool.setMaxTotal(defaultMaxTotal);  
        clientPool.setDefaultMaxPerRoute(defaultMaxPerRoute);  
    } 
    
    /**
     * Builds a new lightweight client on each call, but all of them share clientPool and so share
     * its total and per-route limits.
     */
    public static CloseableHttpClient getHttpclientPool(RequestConfig requestConfig) {  
        return HttpClients.custom().setConnectionManager(clientPool).setDefaultRequestConfig(requestConfig).build();  
    } 
	
	/**
	 * Returns null without any request when the salt cannot be loaded, otherwise whatever
	 * doGetSecurity returns.
	 */
	public  String doMonitorXOperationHttp(EntityInfo entityInfo,String url){
		logger.info("========securitySalt loaded========"+(securitySalt!=null));
		// The salt is read only while it is still null; if the file lacks a salt property it stays
		// null and the file is read again on the next call.
		if(securitySalt==null){
			String monitorSecurityProp = entityInfo.getEcologyRootDirectory() + "/WEB-INF/prop/monitorSecurity.properties";
			File monitorSecurityFile = new File(monitorSecurityProp);
		       	if (!monitorSecurityFile.exists()){
		       		return null;
				}
		       	Properties prop = new Properties();
		    		FileInputStream in = null;
				try {
					in = new FileInputStream(monitorSecurityFile);
					prop.load(in);
					in.close();
				
					securitySalt = prop.getProperty("salt");
					
				} catch (Exception e) {
					logger.error("load monitorSecurityProp error: ",e);
					return null;
				}finally{
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {}
					}
				}
		    }
		
		String queryString = url.contains("?") ? url.substring(url.indexOf("?")+1):"";
		url = url.contains("?") ? url.substring(0, url.indexOf("?")):url;
		// An empty query splits into one empty item, which has no '=' and adds nothing. Items
		// without '=' (such as "flag") are dropped. Values are kept still URL-encoded, and a
		// repeated key keeps its last value.
		List<String > params = Arrays.asList(queryString.split("&"));
		Map<String, Object> requestParam = new HashMap<>();
		if(params.size()>0){
			params.forEach(item->{
				int i = item.indexOf("=");
				if(i!=-1){
					requestParam.put(item.substring(0, i), item.substring(i+1));
				}
			});
		}
		logger.info("===========requestParam==========="+requestParam+"==="+"url==="+url);
		return doGetSecurity(entityInfo,url,requestParam);
	}
	
	/**
     * 加盐Post
     */
    private static String doPostSecurity(String url, Map<String, Object> requestParam) {
        // Uses 6-second socket and connect timeouts, slightly longer than the 5 seconds used for
        // GET.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(6000).setConnectTimeout(6000).build();
        CloseableHttpClient httpclient = getHttpclientPool(requestConfig);
        try {
            // After signing, the map holds encrypted values plus the time and md5 entries; it is
            // sent as a JSON object body.
            requestParam = getMD5Verify(requestParam);

            logger.debug("doPostSecurity {} param {} ", url, requestParam);

			String content = "{}";
			if (requestParam != null && !requestParam.isEmpty()) {
				JSONObject jsonObject = JSONObject.fromObject(requestParam);
				content = jsonObject.toString();
			}
			logger.debug("doPostSecurity {} param {} ", url, content);

			StringEntity entity = new StringEntity(content, charset);
			entity.setContentEncoding(charset);
			entity.setContentType("application/json");

			// 创建httppost
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(entity);
            httpPost.setConfig(requestConfig);

            httpPost.addHeader("Content-type","application/json; charset=utf-8");
            httpPost.setHeader("Accept", "application/json");
            CloseableHttpResponse response = httpclient.execute(httpPost);
            try {
                // Only a 200 response yields its body; other status codes are logged and fall
                // through to return an empty string.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = response.getEntity();
                    return EntityUtils.toString(httpEntity, Charset.forName(charset));
                } else {
                    logger.warn("doPostSecurity {} response code {} ", url, response.getStatusLine().getStatusCode());
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            logger.error("HTTP Post请求异常:" + url);
            return null;
        }
        // Callers can tell the outcomes apart: a body on 200, an empty string on any other status,
        // and null when an exception occurred.
        return "";
    }

    /**
     * Returns null when a monitorXOperation.jsp URL lacks any required class file or when the GET
     * fails, otherwise the response body for any status code.
     */
    public static String doGetSecurity(EntityInfo entityInfo,String url, Map<String, Object> requestParam) {
    		String classDirName = "classbean";
		// serverType is a static field of EntityInfo. "Tong" and "Tomcat" place classes under
		// WEB-INF/classes; every other value uses the classbean directory.
		if(EntityInfo.serverType.equals("Tong")||EntityInfo.serverType.equals("Tomcat")){
			classDirName = "WEB-INF" + File.separator + "classes";
		}
        if(filterClassFile==null){
        	filterClassFile = new File(entityInfo.getEcologyRootDirectory() + File.separator + classDirName + File.separator + "weaver" + File.separator +
				"filter" + File.separator + "MonitorXFilter.class");
        }
        if(filterableClassFile==null){
        	 filterableClassFile = new File(entityInfo.getEcologyRootDirectory() + File.separator + classDirName + File.separator + "weaver" + File.separator +
   				"filter" + File.separator + "XFilterable.class");
        }
        if(memInfoClassFile==null){
        	 memInfoClassFile = new File(entityInfo.getEcologyRootDirectory() + File.separator + classDirName + File.separator + "weaver" + File.separator +
   				"monitor" + File.separator + "monitorX" + File.separator + "bean" + File.separator + "MemInfo.class");
        }
        if(memServiceClassFile==null){
        	memServiceClassFile = new File(entityInfo.getEcologyRootDirectory() + File.separator + classDirName + File.separator + "weaver" + File.separator +
   				"monitor" + File.separator + "monitorX" + File.separator + "service" + File.separator + "MemService.class");
        }
        if(poolServiceClassFile==null){
        	poolServiceClassFile = new File(entityInfo.getEcologyRootDirectory() + File.separator + classDirName + File.separator + "weaver" + File.separator +
       				"monitor" + File.separator + "monitorX" + File.separator + "service" + File.separator + "PoolService.class");
        }
	      // The class-file check applies only to URLs naming monitorXOperation.jsp. Other URLs go
	      // straight to the request.
	      if(url.contains(MXP)){
	       		boolean filterClassMissing = !filterClassFile.exists();
	    			boolean filterableClassMissing = !filterableClassFile.exists();
	    			boolean memInfoClassMissing = !memInfoClassFile.exists();
	    			boolean memServiceClassMissing = !memServiceClassFile.exists();
	    			boolean poolServiceClassMissing = !poolServiceClassFile.exists();
	    
	    			// If even one of the five files is missing, the request is blocked. The log
	    			// line lists each flag next to its absolute path.
	    			if(filterClassMissing || filterableClassMissing || memInfoClassMissing || memServiceClassMissing || poolServiceClassMissing){
	    				logger.info("接口url：" + url + "缺少class，请求阻断,f1: {} {} f2: {} {} f3: {} {} f4: {} {} f5: {} {}", 
	    				filterClassMissing,     filterClassFile.getAbsolutePath(),
	    				filterableClassMissing, filterableClassFile.getAbsolutePath(),
	    				memInfoClassMissing,    memInfoClassFile.getAbsolutePath(),
	    				memServiceClassMissing, memServiceClassFile.getAbsolutePath(),
	    				poolServiceClassMissing,poolServiceClassFile.getAbsolutePath()
	    				);
	    				return null;
	    			}
	    		}
    	
        HttpResonse httpResonse = doGetSecurityForHttpResonse(url,requestParam);
        return httpResonse == null ? null : httpResonse.entity;
    }
    /**
     * Returns a status code and body pair for any HTTP status, or null when building or executing
     * the request throws.
     */
    public static HttpResonse doGetSecurityForHttpResonse(String url, Map<String, Object> requestParam) {
    	HttpResonse  httpResonse = null;
    	// The same config is set on the request itself, so the 5-second timeouts apply even to the
    	// separately built HTTPS client.
    	RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(5000).build();
        CloseableHttpClient httpclient = getHttpclientPool(requestConfig);
        //URL包含https时，改用单独构建的客户端
        if(-1!=url.indexOf("https")){
        	try {
				//采用系统默认的证书及主机名校验处理https请求
				SSLContext sslContext = SSLContexts.createSystemDefault();

				httpclient = HttpClients.custom().setSSLContext(sslContext).build();
        	} catch (Exception e) {
				e.printStackTrace();
			} 
        }
        StringBuilder params = new StringBuilder("");
        int paramCount = 0;

		requestParam = getMD5Verify(requestParam);

		try {
			// Keys are appended in the signed map's iteration order and only values are
			// URL-encoded: a map {time=X, md5=Y} yields "time=<enc X>&md5=<enc Y>".
			for (String key : requestParam.keySet()) {
				params.append(paramCount == 0 ? "" : "&");
				params.append(key).append("=").append(URLEncoder.encode(requestParam.get(key)+"", charset));
				paramCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        try {
        		HttpGet httpGet = null;
            if("".equals(params)){
            		httpGet = new HttpGet(url);
            }else{
            		httpGet = new HttpGet(url + "?" + params);
            }

            httpGet.setConfig(requestConfig);
            CloseableHttpResponse response = httpclient.execute(httpGet);
            response.setHeader("Content-Type", "application/x-www-form-urlencoded");
            HttpEntity httpEntity = response.getEntity();
            // The body is read fully into a string before the response is closed, whatever the
            // status code.
            httpResonse = new HttpResonse(response.getStatusLine().getStatusCode(),EntityUtils.toString(httpEntity, Charset.forName(charset)));
            response.close();
        } catch (Exception e) {
        		// Logs the URL together with the signed parameter map, so only encrypted values
        		// and the signature appear.
        		logger.error("URL Get请求信息:" + url+"?"+requestParam);
			logger.error("HTTP Get请求异常:" + url+"ERROR:"+e.getMessage());
        }
		if(httpResonse!=null){
			logger.debug("MonitorX requestParam:{},code:{},entity:{}",requestParam,httpResonse.statusCode,httpResonse.entity);
		}else{
			logger.debug("MonitorX requestParam:{} null",requestParam);
		}
        return httpResonse;
    }
    /**
     * Plain mutable holder; entity is the decoded UTF-8 body text, not an HttpEntity.
     */
    public static class HttpResonse{
    	public int statusCode;
    	public String entity;
    	public HttpResonse(int statusCode,String entity) {
			this.statusCode = statusCode;
			this.entity = entity;
		}
    }

	/**
	 * Mutates the caller's map by adding "time", then returns a new map of encrypted values plus
	 * "md5"; a null map is treated as empty.
	 */
	private static Map <String, Object> getMD5Verify(Map<String, Object> requestParam){
		StringBuilder securitytmp = new StringBuilder("");
		requestParam = requestParam==null?new HashMap<>():requestParam;

		//  增加时间戳参数
		long t = System.currentTimeMillis();
		// The time is in whole seconds: 1700000000123 ms becomes "1700000000".
		String timetmp = t / 1000 + "";
		requestParam.put("time", timetmp);

		// 对参数进行加密
		Map<String, Object> tmp = new HashMap<>();
		Set<String> keySet1 = requestParam.keySet();
		Iterator<String> iterator = keySet1.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = requestParam.get(key);
			try {
				// Each value is converted to text ("null" for null) and then encrypted with the
				// salt. If encryption throws for a value, its key is left out of the result and of
				// the signature.
				tmp.put(key, AESCoder.encrypt((value+""), securitySalt));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		requestParam = tmp;

		// 接口签名
		Map<String, Object> map = SortMap.getSortMap(requestParam);
		// The signature input joins each key and encrypted value in the order SortMap returns,
		// then appends the salt: keys a and time give "a<enc a>time<enc time><salt>".
		Set<String> keySet = map.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			securitytmp.append(key).append(map.get(key));
		}
		String MD5String = UtilMD5.MD5(securitytmp.toString() + securitySalt);

		// The md5 entry is added after signing, so it is neither encrypted nor part of its own
		// hash.
		requestParam.put("md5", MD5String);
		return requestParam;
	}
      
}
