/*
 * Stand-in for the central alarm server that commands robots (not part of this project).
 * Reads plain command lines such as {"plugin":"server","action":"getCpu"} on standard input, encrypts every
 * field but "plugin" with the robot's AESCoder and the salt of HOME/app/conf/robot.properties, and writes the
 * encrypted lines to standard output, for the robot to read:
 *   java -cp target/monitor-robot.jar stubs/alarm/AlarmCenter.java HOME < commands | java -Dresin.home=HOME -jar target/monitor-robot.jar
 * A line "sleep N" waits N seconds before the next command (for commands that need collected data).
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import net.sf.json.JSONObject;
import weaver.monitor.robot.core.util.AESCoder;

public class AlarmCenter {

	public static void main(String[] args) throws Exception {
		String home = args.length > 0 ? args[0] : ".";
		Properties robot = new Properties();
		try (FileInputStream in = new FileInputStream(home + "/app/conf/robot.properties")) {
			robot.load(in);
		}
		String salt = robot.getProperty("weaver.monitor.robot.salt");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("sleep ")) {
				Thread.sleep(1000L * Integer.parseInt(line.substring(6).trim()));
				continue;
			}
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			JSONObject plain = JSONObject.fromObject(line);
			JSONObject command = new JSONObject();
			for (Object key : plain.keySet()) {
				String value = plain.getString((String) key);
				command.put(key, "plugin".equals(key) ? value : AESCoder.encrypt(value, salt));
			}
			System.out.println(command);
			System.out.flush();
		}
	}
}
