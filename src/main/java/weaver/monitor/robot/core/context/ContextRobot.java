/*
 * Runs the robot as one process: main starts the Quartz scheduler, then loads the plugin
 * controllers, then reads JSON command lines from standard input. Each line is routed by its
 * plugin field to a controller, and the returned map is printed as one JSON line. The singleton
 * instance holds the shared plugin map, task pool and scheduler. Scheduling and registration are
 * synchronized and can be called again. main registers the plugins before reading any command, so
 * handle sees the full map.
 */
package weaver.monitor.robot.core.context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.task.impl.TaskNormalFactory;
import weaver.monitor.robot.em6.util.UtilAnnotation;

/**
 * 机器人上下文与启动入口：调度各插件的定时任务，注册各插件的 PluginController，
 * 从标准输入逐行读取告警中心的命令（JSON），交给对应插件执行并逐行输出结果（JSON）
 */
public class ContextRobot {

	private static Logger logger = LogManager.getLogger(ContextRobot.class.getName());

	/**
	 * 插件名与其 PluginController 实现类
	 */
	private static final String[][] PLUGINS = {
			{ "ecology", "weaver.monitor.robot.ecology.controller.ControllerECology" },
			{ "em6", "weaver.monitor.robot.em6.controller.ControllerEM6" },
			{ "em7", "weaver.monitor.robot.em7.controller.ControllerEM7" },
			{ "ebridge", "weaver.monitor.robot.ebridge.controller.ControllerEBridge" },
			{ "esearch", "weaver.monitor.robot.esearch.controller.ControllerESearch" },
			{ "server", "weaver.monitor.robot.server.controller.ControllerServer" } };

	/**
	 * 定时任务（@AnnotationJob）所在的包
	 */
	private static final String[] JOB_PACKAGES = { "weaver.monitor.robot.dellog.job", "weaver.monitor.robot.ecology.job",
			"weaver.monitor.robot.em6.job", "weaver.monitor.robot.em7.job", "weaver.monitor.robot.ebridge.job",
			"weaver.monitor.robot.esearch.job", "weaver.monitor.robot.server.job" };

	private static final ContextRobot instance = new ContextRobot();

	private final TaskNormalFactory taskNormalFactory = new TaskNormalFactory();

	/**
	 * Keyed by plugin name in PLUGINS order; only classes that loaded and were constructed appear,
	 * so an absent key means an unknown or failed plugin.
	 */
	private final Map<String, PluginController> plugins = new LinkedHashMap<String, PluginController>();

	/**
	 * Stays null until startScheduler first gets the default scheduler; later calls return it
	 * unchanged.
	 */
	private Scheduler scheduler;

	public static ContextRobot getInstance() {
		return instance;
	}

	public TaskNormalFactory getTaskNormalFactory() {
		return taskNormalFactory;
	}

	/**
	 * 注册各插件的 PluginController
	 */
	public synchronized void registerPlugins() {
		for (String[] plugin : PLUGINS) {
			// Names already present are skipped, so calling again retries only the plugins that
			// failed before.
			if (plugins.containsKey(plugin[0])) {
				continue;
			}
			try {
				Class<?> cls = Class.forName(plugin[1]);
				// Each class needs an accessible no-argument constructor and must implement
				// PluginController; any Throwable, such as a missing class or a failing cast, is
				// logged and the remaining plugins still load.
				plugins.put(plugin[0], (PluginController) cls.getDeclaredConstructor().newInstance());
			} catch (Throwable e) {
				logger.error("register plugin " + plugin[0] + " error", e);
			}
		}
		logger.info("plugins registered: " + plugins.keySet());
	}

	/**
	 * 启动 Quartz，按注解调度每个 @AnnotationJob 类；任务类在此初始化（如 JobDelLog 的启动清理）
	 */
	@SuppressWarnings("unchecked")
	public synchronized Scheduler startScheduler() throws Exception {
		if (scheduler != null) {
			return scheduler;
		}
		scheduler = StdSchedulerFactory.getDefaultScheduler();
		Set<Class> jobs = new LinkedHashSet<Class>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (String pkg : JOB_PACKAGES) {
			// A package with no resource on the context class loader is skipped before scanning,
			// so plugins absent from the classpath add no jobs.
			if (loader.getResource(pkg.replace(".", "/")) == null) {
				continue;
			}
			List<Class> found = UtilAnnotation.filterClassByType(AnnotationJob.class, pkg);
			if (found != null) {
				// The LinkedHashSet drops classes found twice and keeps discovery order for
				// scheduling.
				jobs.addAll(found);
			}
		}
		for (Class cls : jobs) {
			// Passing true forces static initialization even if scanning already loaded the class
			// without initializing it.
			Class.forName(cls.getName(), true, loader);
			AnnotationJob job = (AnnotationJob) cls.getAnnotation(AnnotationJob.class);
			// The annotation's ids become the Quartz job and trigger keys; an invalid cron
			// expression makes cronSchedule throw out of startScheduler.
			scheduler.scheduleJob(JobBuilder.newJob((Class<? extends Job>) cls).withIdentity(job.jobId(), job.jobGroupId()).build(),
					TriggerBuilder.newTrigger().withIdentity(job.triggerId(), job.triggerGroupId())
							.withSchedule(CronScheduleBuilder.cronSchedule(job.cron())).build());
			logger.info("job scheduled: " + cls.getName() + " cron " + job.cron());
		}
		// All jobs are registered before start, so none fire until the whole set is scheduled.
		scheduler.start();
		logger.info("scheduler started with " + jobs.size() + " job(s)");
		return scheduler;
	}

	/**
	 * 执行一行命令：{"plugin":"ecology","action":"加密的命令", ...加密的参数}
	 */
	public Map<String, Object> handle(String line) {
		try {
			// Invalid JSON throws here and, like any controller exception, becomes a status 0
			// reply instead of ending the input loop.
			JSONObject jsonObject = JSONObject.fromObject(line);
			String plugin = jsonObject.optString("plugin");
			PluginController controller = plugins.get(plugin);
			// A missing or unknown plugin field finds no controller and yields status 0 with a
			// message naming it.
			if (controller == null) {
				return buildResult(0, "The plugin : " + plugin + " is not registered");
			}
			return controller.execute(jsonObject);
		} catch (Exception e) {
			logger.error("command error: " + line, e);
			return buildResult(0, "command error: " + e.getMessage());
		}
	}

	/**
	 * Error replies carry status 0, the message and a null data entry.
	 */
	private Map<String, Object> buildResult(int status, String msg) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", status);
		result.put("msg", msg);
		result.put("data", null);
		return result;
	}

	public static void main(String[] args) throws Exception {
		// 标准输出只用于命令结果，其余输出转到标准错误
		PrintStream results = System.out;
		// The original stream is saved first, so stray prints from jobs and plugins go to standard
		// error and cannot corrupt the one-JSON-per-line result channel.
		System.setOut(System.err);
		ContextRobot robot = ContextRobot.getInstance();
		// The scheduler starts before plugins are registered, so jobs may already run while
		// registration is in progress.
		robot.startScheduler();
		robot.registerPlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			// Blank lines produce no output, so replies pair in order with non-blank input lines.
			if (line.trim().isEmpty()) {
				continue;
			}
			results.println(JSONObject.fromObject(robot.handle(line)).toString());
			// Flushing after each reply lets a caller reading the pipe see it at once.
			results.flush();
		}
		logger.info("end of commands, the scheduled jobs keep running");
	}
}
