/*
 * Serializes a map into a JSON object string, and a list of maps into a JSON array string, using
 * json-lib's net.sf.json types.
 */
package weaver.monitor.robot.em6.util;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class UtilJson {

    public static String toJson(Map<String, Object> map){
        JSONObject json = JSONObject.fromObject(map);
        json.putAll(map);
        return json.toString();
    }

    public static String toJson(List<Map<String, Object>> list){
        JSONArray json = new JSONArray();
        json.addAll(list);
        return json.toString();
    }
}
