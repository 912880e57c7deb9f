/*
 * Has one read method that returns null for every file path and XPath.
 */
package weaver.monitor.robot.em6.util;

public class UtilXml {

    public static String read(String filePath, String xpath) {
        return null;
    }
}
