/*
 * Works out the application server's home directory once, when the single instance is built, and
 * keeps it with a trailing separator in `resinHome`. Several system properties are tried in a
 * fixed order until one gives a usable value: resin.home, catalina.base, tongweb.home, bes.home,
 * then the Apusic instance root and finally the Apusic domain home. The chosen path is printed,
 * and any exception during the search is printed rather than thrown.
 */
package weaver.monitor.robot.ebridge.util;

import java.io.File;

public class MonitroConfig {
	public String resinHome;
	
	/**
	 * The holder class is loaded on the first call, so the JVM builds the instance exactly once,
	 * even when several threads call at the same time.
	 */
	public static MonitroConfig init(){
		return PropertiesUtilHolder.instance;
	}
    
	/*
	 * 私有化工具类
	 * 私有内部类单例模式
	 */
    private static class PropertiesUtilHolder{
        private static final MonitroConfig instance = new MonitroConfig();
    }
    
    private MonitroConfig(){
    	try{
	    // An unset property is concatenated as the text "null" plus the separator, so it is the
	    // contains("null") test that moves the search on to the next property.
	    resinHome = System.getProperties().getProperty("resin.home")+File.separator;
	
	    //如果resin用不了，应该是tomcat
	    if(resinHome==null||"".equals(resinHome)||resinHome.contains("null")){
	    	resinHome = System.getProperties().getProperty("catalina.base")+File.separator;
	    }
	    
	    if(resinHome==null||"".equals(resinHome)||resinHome.contains("null")){
	       resinHome = System.getProperties().getProperty("tongweb.home")+File.separator;
	    }
	
	    if(resinHome==null||"".equals(resinHome)||resinHome.contains("null")){
	       resinHome = System.getProperties().getProperty("bes.home")+File.separator;
	    }
	
	    if(resinHome==null||"".equals(resinHome)||resinHome.contains("null")){
	    	resinHome = System.getProperties().getProperty("com.apusic.aas.instanceRoot")+File.separator;
	    	// Keeps the path up to and including the first "aas": "/opt/aas/domains/d1" becomes
	    	// "/opt/aas/". An unset property stays "null" for the domain-home step below.
	    	if(resinHome.contains("aas")){
	    		resinHome = resinHome.substring(0,resinHome.indexOf("aas")+3)+File.separator;
	    	}
	    }
	
	    if(resinHome==null||"".equals(resinHome)||resinHome.contains("null")){
    	 // A domain home under "domains/monitor" gets "applications" appended. Any other value is
    	 // cut just before "domains", so "/opt/apusic/domains/d1" becomes "/opt/apusic/". If the
    	 // property is unset, the else branch throws a NullPointerException that is caught below.
    	 if(System.getProperties().getProperty("com.apusic.domain.home")!=null&&System.getProperties().getProperty("com.apusic.domain.home").contains("domains/monitor")){
    		 System.out.println("获取到的com.apusic.domain.home的值为-"+System.getProperty("com.apusic.domain.home"));
    		 resinHome = System.getProperties().getProperty("com.apusic.domain.home")+File.separator+"applications"+File.separator;
    	 }else{
		     resinHome = System.getProperties().getProperty("com.apusic.domain.home").substring(0,System.getProperties().getProperty("com.apusic.domain.home").indexOf("domains"));
    	 }
		}
	    System.out.println("获取到的resinHome的路径为------------------"+resinHome);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
	
}
