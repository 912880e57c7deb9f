/*
 * Turns a map, or a list of maps, into JSON text using the json-lib library.
 */
package weaver.monitor.robot.ebridge.util;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class UtilJson {

    public static String toJson(Map<String, Object> map){
        JSONObject json = JSONObject.fromObject(map);
        // Puts the same entries in again after fromObject has already copied them from the map.
        json.putAll(map);
        return json.toString();
    }

    public static String toJson(List<Map<String, Object>> list){
        JSONArray json = new JSONArray();
        json.addAll(list);
        return json.toString();
    }

}
