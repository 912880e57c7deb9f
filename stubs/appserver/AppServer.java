/*
 * Stand-in for the application servers the robot watches: the OA web application under Resin,
 * EMobile 6 (Resin), ESearch (Resin), EMobile 7 (Tomcat) and EBridge (Tomcat). Those are host
 * programs, not rebuilt here; this one small HTTP server takes their place. The scripts that
 * stubs/appserver/install.sh lays start it detached with the command line each plugin's process
 * scan greps for, through the JDK single-file launcher (JDK classes and AESCoder only):
 *   java -Dresin.home=H [opts] H/lib/AppServer.java com.caucho.boot.WatchdogManager --root-directory H ...
 *       Resin watchdog: starts the server below (same line, class name swapped) and watches it.
 *   java -Dresin.home=H [opts] H/lib/AppServer.java com.caucho.server.resin.Resin --root-directory H ...
 *       Resin server: port from H/conf/resin.conf (<http port>) or H/conf/resin.properties
 *       (app.http : N), web root from the web-app root-directory of resin.conf / resin.xml.
 *   java -Dcatalina.base=B [opts] B/lib/AppServer.java org.apache.catalina.startup.Bootstrap start
 *       Tomcat server: port from the HTTP/1.1 Connector of B/conf/server.xml, web root B/webapps/ROOT.
 * "/" and /join/ln.jsp answer 200 (any method), other paths serve files under the web root.
 * /join/monitorXOperation.jsp checks the signature the robot's ecology ActionBase builds (every
 * value AES-encrypted, decrypted here with the robot's own AESCoder (compiled by install.sh into
 * lib/classes, on the class path), with the salt of <web root>/WEB-INF/prop/monitorSecurity.properties,
 * md5 = MD5(sorted key+value pairs + salt)), refuses a bad one with 403, and answers the ops the
 * robot sends with this JVM's own figures. Pid files go to H/run (Resin) or B/temp (Tomcat).
 */
import weaver.monitor.robot.core.util.AESCoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppServer {
	static Path webRoot;
	static final Map<Thread, String> CURRENT = new ConcurrentHashMap<>();   // request thread -> url it serves
	static final Deque<Map<String, Object>> ACCESS = new ConcurrentLinkedDeque<>();
	static final AtomicLong REFUSED = new AtomicLong();
	// URL protection (ecology ops saveURLProtectStatus/saveURLProtect...): when on, a path serves at most its own
	// count (else the common count) of requests at once, others get 503; interceptMonitor keeps the settings it is given
	static volatile String protectStatus = "0", protectCommonCount = "0";
	static final Map<String, String> PROTECT = new ConcurrentSkipListMap<>();
	static final Map<String, String> INTERCEPT = new ConcurrentSkipListMap<>();
	static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(8, 8, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(100),
			(r, e) -> { REFUSED.incrementAndGet(); throw new RejectedExecutionException("pool full"); });

	public static void main(String[] argv) throws Exception {
		List<String> args = Arrays.asList(argv);
		int i = args.lastIndexOf("--root-directory");
		Path home = i >= 0 && i + 1 < args.size() ? Path.of(args.get(i + 1)).toAbsolutePath() : null;
		int port;
		Path run;
		if (home != null) {   // Resin layout
			run = home.resolve("run");
			if (args.contains("com.caucho.boot.WatchdogManager")) {
				watchdog(home, run);
				return;
			}
			Path conf = home.resolve("conf/resin.conf");
			if (Files.exists(conf)) {
				Document d = xml(conf);
				port = Integer.parseInt(attr(d, "http", "port"));
				webRoot = root(home, attr(d, "web-app", "root-directory"));
			} else {
				Matcher m = Pattern.compile("(?m)^\\s*app\\.http\\s*:\\s*(\\d+)").matcher(Files.readString(home.resolve("conf/resin.properties")));
				if (!m.find()) throw new IllegalStateException("no app.http in conf/resin.properties");
				port = Integer.parseInt(m.group(1));
				Path xml = home.resolve("conf/resin.xml");
				webRoot = Files.exists(xml) ? root(home, attr(xml(xml), "web-app", "root-directory")) : null;
			}
		} else {   // Tomcat layout
			Path base = Path.of(System.getProperty("catalina.base", ".")).toAbsolutePath();
			run = base.resolve("temp");
			NodeList cs = xml(base.resolve("conf/server.xml")).getElementsByTagName("Connector");
			String p = null;
			for (int k = 0; k < cs.getLength() && p == null; k++) {
				Element c = (Element) cs.item(k);
				if (c.getAttribute("protocol").isEmpty() || "HTTP/1.1".equals(c.getAttribute("protocol"))) p = c.getAttribute("port");
			}
			if (p == null) throw new IllegalStateException("no HTTP/1.1 Connector in conf/server.xml");
			port = Integer.parseInt(p);
			webRoot = base.resolve("webapps/ROOT");
		}
		String wd = System.getProperty("appserver.watchdog");
		if (wd != null) {   // a Resin server exits when its watchdog is gone
			Thread t = new Thread(() -> {
				while (ProcessHandle.of(Long.parseLong(wd)).map(ProcessHandle::isAlive).orElse(false)) sleep(1000);
				System.out.println(new Date() + " watchdog " + wd + " gone, exiting");
				System.exit(0);
			});
			t.setDaemon(true);
			t.start();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
		server.createContext("/", AppServer::handle);
		server.setExecutor(POOL);
		server.start();
		pidFile(run, "server.pid");
		System.out.println(new Date() + " AppServer stand-in pid " + ProcessHandle.current().pid() + " listening on " + port + ", web root " + webRoot);
	}

	/** Resin watchdog: runs the server with the same command line, class name swapped, until it exits. */
	static void watchdog(Path home, Path run) throws Exception {
		ProcessHandle.Info me = ProcessHandle.current().info();
		List<String> cmd = new ArrayList<>(List.of(me.command().get(), "-Dappserver.watchdog=" + ProcessHandle.current().pid()));
		for (String a : me.arguments().get()) cmd.add(a.equals("com.caucho.boot.WatchdogManager") ? "com.caucho.server.resin.Resin" : a);
		Files.createDirectories(home.resolve("log"));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("log/jvm-app-0.log").toFile())).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		pidFile(run, "watchdog.pid");
		System.out.println(new Date() + " watchdog " + ProcessHandle.current().pid() + " started server " + p.pid());
		int code = p.waitFor();
		System.out.println(new Date() + " server " + p.pid() + " exited with " + code);
		System.exit(code);
	}

	static void handle(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		long t0 = System.currentTimeMillis();
		int code = 500;
		CURRENT.put(Thread.currentThread(), path);
		try (ex) {
			byte[] body;
			String type = "text/html; charset=UTF-8";
			if (path.equals("/join/monitorXOperation.jsp")) {
				Object[] r = monitorX(ex.getRequestURI().getRawQuery());
				code = (Integer) r[0];
				body = json(r[1]).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=UTF-8";
			} else if ("1".equals(protectStatus) && CURRENT.values().stream().filter(path::equals).count()
					> Long.parseLong(PROTECT.getOrDefault(path, protectCommonCount).trim())) {
				code = 503;
				body = "url protected".getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/") || path.equals("/join/ln.jsp")) {
				code = 200;
				body = ("<html><body>AppServer stand-in " + ProcessHandle.current().pid() + "</body></html>").getBytes(StandardCharsets.UTF_8);
			} else {
				Path f = webRoot == null ? null : webRoot.resolve(path.substring(1)).normalize();
				boolean ok = f != null && f.startsWith(webRoot) && Files.isRegularFile(f);
				code = ok ? 200 : 404;
				body = ok ? Files.readAllBytes(f) : "not found".getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD");
			ex.sendResponseHeaders(code, none ? -1 : body.length);
			if (!none) ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CURRENT.remove(Thread.currentThread());
			long cost = System.currentTimeMillis() - t0;
			System.out.println(new Date(t0) + " " + ex.getRequestMethod() + " " + path + " " + code + " " + cost + "ms");
			if (!path.endsWith("monitorXOperation.jsp")) {
				ACCESS.addLast(new LinkedHashMap<>(Map.of("time", t0, "url", path, "cost", cost, "code", code)));
				while (ACCESS.size() > 1000) ACCESS.pollFirst();
			}
		}
	}

	/** Checks the signature, then answers the op; returns {http code, answer}. */
	static Object[] monitorX(String rawQuery) throws Exception {
		Map<String, String> q = new TreeMap<>();
		for (String kv : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) q.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
		}
		Path prop = webRoot == null ? null : webRoot.resolve("WEB-INF/prop/monitorSecurity.properties");
		if (prop == null || !Files.exists(prop)) return new Object[] {500, Map.of("status", 0, "msg", "no monitorSecurity.properties")};
		Properties sp = new Properties();
		try (var in = Files.newInputStream(prop)) { sp.load(in); }
		String salt = sp.getProperty("salt");
		String md5 = q.remove("md5");
		StringBuilder sb = new StringBuilder();
		q.forEach((k, v) -> sb.append(k).append(v));
		byte[] dg = MessageDigest.getInstance("MD5").digest((sb + salt).getBytes(StandardCharsets.UTF_8));
		if (md5 == null || !md5.equalsIgnoreCase(String.format("%032x", new java.math.BigInteger(1, dg))))
			return new Object[] {403, Map.of("status", 0, "msg", "bad signature")};
		Map<String, String> p = new HashMap<>();
		for (Map.Entry<String, String> e : q.entrySet())
			p.put(e.getKey(), AESCoder.decrypt(e.getValue(), salt));
		String op = String.valueOf(p.get("op"));
		Map<String, Object> r = new LinkedHashMap<>();
		switch (op) {
		case "getCurrentMemInfo": {
			Runtime rt = Runtime.getRuntime();
			var mx = ManagementFactory.getMemoryMXBean();
			r.put("maxMemory", rt.maxMemory()); r.put("totalMemory", rt.totalMemory()); r.put("freeMemory", rt.freeMemory());
			r.put("usedMemory", rt.totalMemory() - rt.freeMemory()); r.put("heapUsed", mx.getHeapMemoryUsage().getUsed());
			r.put("nonHeapUsed", mx.getNonHeapMemoryUsage().getUsed()); r.put("time", System.currentTimeMillis());
			return new Object[] {200, r};
		}
		case "getCpuDataMax": {   // per thread, percent of one CPU over a 500 ms sample, at least minRatio
			double min = p.get("minRatio") == null ? 0 : Double.parseDouble(p.get("minRatio"));
			ThreadMXBean tb = ManagementFactory.getThreadMXBean();
			Map<Long, Long> before = new HashMap<>();
			for (long id : tb.getAllThreadIds()) before.put(id, tb.getThreadCpuTime(id));
			long w0 = System.nanoTime();
			sleep(500);
			long wall = System.nanoTime() - w0;
			List<Map<String, Object>> data = new ArrayList<>();
			for (ThreadInfo ti : tb.getThreadInfo(tb.getAllThreadIds())) {
				if (ti == null || !before.containsKey(ti.getThreadId())) continue;
				double ratio = Math.round((tb.getThreadCpuTime(ti.getThreadId()) - before.get(ti.getThreadId())) * 10000.0 / wall) / 100.0;
				if (ratio < min) continue;
				Map<String, Object> t = new LinkedHashMap<>();
				t.put("threadId", ti.getThreadId()); t.put("threadName", ti.getThreadName()); t.put("state", ti.getThreadState().name());
				t.put("cpuRatio", ratio); t.put("url", urlOf(ti.getThreadId()));
				data.add(t);
			}
			data.sort((a, b) -> Double.compare((Double) b.get("cpuRatio"), (Double) a.get("cpuRatio")));
			r.put("time", System.currentTimeMillis()); r.put("minRatio", min); r.put("data", data);
			return new Object[] {200, r};
		}
		case "killThreadsByUrl": {   // interrupts the request threads serving one of the urls
			List<String> urls = Arrays.asList(String.valueOf(p.get("threadUrls")).split(","));
			List<String> killed = new ArrayList<>();
			CURRENT.forEach((t, u) -> { if (urls.contains(u) && t != Thread.currentThread()) { t.interrupt(); killed.add(t.getName() + " " + u); } });
			r.put("killed", killed.size()); r.put("threads", killed);
			return new Object[] {200, r};
		}
		case "getPoolConNum": {   // the stand-in's request pool, under the alias of the ecology pool
			Map<String, Object> s = new LinkedHashMap<>();
			s.put("snapshotDate", System.currentTimeMillis()); s.put("active", POOL.getActiveCount());
			s.put("available", POOL.getMaximumPoolSize() - POOL.getActiveCount()); s.put("max", POOL.getMaximumPoolSize());
			s.put("served", POOL.getCompletedTaskCount()); s.put("refused", REFUSED.get());
			s.put("startDate", ManagementFactory.getRuntimeMXBean().getStartTime());
			r.put("ecology", s);
			return new Object[] {200, r};
		}
		case "getMonitorXaccessLog": {   // accesses after lastStatus; lastStatus moves to the newest
			long last = p.get("lastStatus") == null ? 0 : Long.parseLong(p.get("lastStatus").trim());
			List<Map<String, Object>> data = new ArrayList<>();
			for (Map<String, Object> a : ACCESS) if ((Long) a.get("time") > last) data.add(a);
			r.put("lastStatus", String.valueOf(data.isEmpty() ? last : (Long) data.get(data.size() - 1).get("time")));
			r.put("data", data);
			return new Object[] {200, r};
		}
		case "getAccessTimeWarn":     // per url of the access record: count, average and longest time (ms), slowest first
		case "getSuccessRateWarn": {  // per url: count, answers under 400 and their percentage, lowest first
			Map<String, List<Map<String, Object>>> byUrl = new TreeMap<>();
			for (Map<String, Object> a : ACCESS) byUrl.computeIfAbsent((String) a.get("url"), k -> new ArrayList<>()).add(a);
			List<Map<String, Object>> data = new ArrayList<>();
			byUrl.forEach((url, l) -> {
				Map<String, Object> t = new LinkedHashMap<>();
				t.put("url", url); t.put("count", l.size());
				if (op.equals("getAccessTimeWarn")) {
					t.put("avgTime", l.stream().mapToLong(a -> (Long) a.get("cost")).sum() / l.size());
					t.put("maxTime", l.stream().mapToLong(a -> (Long) a.get("cost")).max().getAsLong());
				} else {
					long ok = l.stream().filter(a -> (Integer) a.get("code") < 400).count();
					t.put("successCount", ok); t.put("successRate", Math.round(ok * 10000.0 / l.size()) / 100.0);
				}
				data.add(t);
			});
			data.sort(op.equals("getAccessTimeWarn") ? (a, b) -> Long.compare((Long) b.get("avgTime"), (Long) a.get("avgTime"))
					: (a, b) -> Double.compare((Double) a.get("successRate"), (Double) b.get("successRate")));
			r.put("time", System.currentTimeMillis()); r.put("data", data);
			return new Object[] {200, r};
		}
		case "saveURLProtectStatus":   // then answers as getURlProtect
			protectStatus = String.valueOf(p.get("status")); protectCommonCount = String.valueOf(p.get("commonCount"));
		case "getURlProtect":
			r.put("status", protectStatus); r.put("commonCount", protectCommonCount);
			return new Object[] {200, r};
		case "saveURLProtect":
			PROTECT.put(String.valueOf(p.get("url")), String.valueOf(p.get("count")));
			r.put("url", p.get("url")); r.put("count", p.get("count"));
			return new Object[] {200, r};
		case "delURLProtect":
			r.put("url", p.get("url")); r.put("deleted", PROTECT.remove(String.valueOf(p.get("url"))) != null);
			return new Object[] {200, r};
		case "getURlProtectList": {
			List<Map<String, Object>> data = new ArrayList<>();
			PROTECT.forEach((u, n) -> {
				Map<String, Object> t = new LinkedHashMap<>();
				t.put("url", u); t.put("count", n);
				data.add(t);
			});
			r.put("data", data);
			return new Object[] {200, r};
		}
		case "interceptMonitor":
			p.forEach((k, v) -> { if (!List.of("op", "dataType", "time").contains(k)) INTERCEPT.put(k, v); });
			r.putAll(INTERCEPT);
			return new Object[] {200, r};
		default:
			return new Object[] {400, Map.of("status", 0, "msg", "unknown op " + op)};
		}
	}

	static String urlOf(long threadId) {
		for (Map.Entry<Thread, String> e : CURRENT.entrySet()) if (e.getKey().getId() == threadId) return e.getValue();
		return "";
	}

	static String json(Object o) {
		if (o instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			((Map<?, ?>) o).forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
			return j.toString();
		}
		if (o instanceof Collection) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			((Collection<?>) o).forEach(v -> j.add(json(v)));
			return j.toString();
		}
		if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	static Document xml(Path f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
	}

	static String attr(Document d, String tag, String name) {
		NodeList l = d.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : ((Element) l.item(0)).getAttribute(name);
	}

	static Path root(Path home, String dir) {
		return dir == null || dir.isEmpty() ? null : home.resolve(dir).normalize();
	}

	static void pidFile(Path dir, String name) throws Exception {
		Files.createDirectories(dir);
		File f = dir.resolve(name).toFile();
		Files.writeString(f.toPath(), ProcessHandle.current().pid() + "\n");
		f.deleteOnExit();
	}

	static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
