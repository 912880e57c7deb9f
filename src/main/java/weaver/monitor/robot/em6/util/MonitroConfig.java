/*
 * Resolves the application server's home directory from JVM system properties once and exposes it
 * in the public resinHome field. init returns the single instance, which the holder class creates
 * lazily on the first call. The constructor tries the properties in a fixed order and keeps the
 * first usable value. A candidate counts as unusable when it is empty or contains the text "null".
 */
package weaver.monitor.robot.em6.util;

import java.io.File;

public class MonitroConfig {

    public String resinHome;

    public static MonitroConfig init(){
        return PropertiesUtilHolder.instance;
    }

    /**
     * This class is loaded only when init first reads instance, so the constructor runs once under
     * the JVM's class-initialization locking.
     */
    private static class PropertiesUtilHolder{
        private static final MonitroConfig instance = new MonitroConfig();
    }

    private MonitroConfig() {
        try {
            if(resinHome == null || "".equals(resinHome)){
                // A missing property concatenates to the string "null" plus the separator, which
                // is why each later check looks for "null" and not only for a null reference.
                resinHome = System.getProperties().getProperty("resin.home") + File.separator;
            }
            if(resinHome == null || "".equals(resinHome) || resinHome.contains("null")){
                resinHome = System.getProperties().getProperty("catalina.base") + File.separator;
            }
            if(resinHome == null || "".equals(resinHome) || resinHome.contains("null")){
                resinHome = System.getProperties().getProperty("tongweb.home") + File.separator;
            }
            if(resinHome == null || "".equals(resinHome) || resinHome.contains("null")){
                resinHome = System.getProperties().getProperty("bes.home") + File.separator;
            }
            if(resinHome == null || "".equals(resinHome) || resinHome.contains("null")){
                resinHome = System.getProperties().getProperty("com.apusic.aas.instanceRoot") + File.separator;
                if(resinHome.contains("aas")){
                    // Cuts the path just after the first "aas", so "/opt/apusic/aas/domains/x/"
                    // becomes "/opt/apusic/aas/".
                    resinHome =  resinHome.substring(0,resinHome.indexOf("aas") + 3) + File.separator;
                }
            }
            if(resinHome == null || "".equals(resinHome) || resinHome.contains("null")){
                if(System.getProperties().getProperty("com.apusic.domain.home") != null && System.getProperties().getProperty("com.apusic.domain.home").contains("domains/monitor")){
                    System.out.println("获取到的com.apusic.domain.home的值为-" + System.getProperty("com.apusic.domain.home"));
                    resinHome =  System.getProperties().getProperty("com.apusic.domain.home") + File.separator + "applications" + File.separator;
                }else{
                    // Keeps everything before "domains". If the property is absent this line
                    // throws, the catch prints the error, and resinHome keeps its "null..." value.
                    resinHome =  System.getProperties().getProperty("com.apusic.domain.home").substring(0,System.getProperties().getProperty("com.apusic.domain.home").indexOf("domains"));
                }
            }
            System.out.println("获取到的resinHome的路径为------------------" + resinHome);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
