/*
 * Parses an XML file into a dom4j Document without validation and without loading the external
 * DTD, so files that reference an unreachable DTD still load.
 */
package weaver.monitor.robot.core.util;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * 解析 xml 配置文件（resin.xml、server.xml、web.xml 等）
 */
public class XmlUtils {

	public static Document parseXml(File file) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setValidation(false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(file);
	}
}
