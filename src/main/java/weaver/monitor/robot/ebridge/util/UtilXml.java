/*
 * Reads nothing: it ignores both arguments and always returns null.
 */
package weaver.monitor.robot.ebridge.util;

public class UtilXml {


    public static String read(String filePath, String xpath) {
        return null;
    }
}
