/*
 * Runs external commands as child processes and collects their merged standard and error output as
 * one joined string, and writes executable script files. doLinuxShell starts the process and
 * drains its output on a daemon reader thread into a list guarded by that list's own monitor. It
 * then waits up to the timeout and joins the collected lines. exeSh wraps one command line in
 * /bin/sh -c with a 60-second limit, and callers share one instance through getInstance().
 */
package weaver.monitor.robot.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 执行外部命令与脚本
 */
public class UtilShell {

	private static Logger logger = LogManager.getLogger(UtilShell.class.getName());

	private static final UtilShell instance = new UtilShell();

	public static UtilShell getInstance() {
		return instance;
	}

	public String doLinuxShell(List<String> cmds, File dir, String sep, long timeout, String desc) {
		return doLinuxShell(cmds, dir, sep, timeout, desc, Charset.defaultCharset().name());
	}

	/**
	 * 执行命令，输出（含错误输出）各行以 sep 连接；超时则结束进程，返回已读到的输出
	 */
	public String doLinuxShell(List<String> cmds, File dir, String sep, long timeout, String desc, String charset) {
		List<String> lines = new ArrayList<String>();
		try {
			// Merging error output into standard output lets the single reader thread drain both
			// streams, so the child cannot stall on a full error pipe.
			ProcessBuilder builder = new ProcessBuilder(cmds).redirectErrorStream(true);
			if (dir != null) {
				builder.directory(dir);
			}
			Process process = builder.start();
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), charset))) {
					String line;
					while ((line = in.readLine()) != null) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (Exception ignore) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				logger.warn("shell timeout " + timeout + "ms, destroy: " + (desc == null ? cmds : desc));
				// The descendant list is taken before the parent is destroyed, so processes
				// started by the command are killed as well.
				List<ProcessHandle> children = process.descendants().toList();
				process.destroyForcibly();
				children.forEach(ProcessHandle::destroyForcibly);
			}
			// Waits at most one second for the reader thread; the output read by then is what gets
			// returned.
			reader.join(1000);
		} catch (Exception e) {
			logger.error("shell error: " + (desc == null ? cmds : desc), e);
		}
		// The reader thread may still be adding lines, so joining is done under the same lock. A
		// null sep joins with nothing, and on an exception whatever was read so far is returned,
		// possibly "".
		synchronized (lines) {
			return String.join(sep == null ? "" : sep, lines);
		}
	}

	/**
	 * 写出脚本文件并赋予执行权限
	 */
	public void buildShellFile(String content, String path) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Files.write(file.toPath(), (content + "\n").getBytes(StandardCharsets.UTF_8));
			// Passing false for ownerOnly makes the file executable for all users; any failure is
			// only logged.
			file.setExecutable(true, false);
		} catch (Exception e) {
			logger.error("build shell file error: " + path, e);
		}
	}

	/**
	 * 执行一行命令，如 "chmod 777 f"、"sh x"
	 */
	public String exeSh(String cmd) {
		return doLinuxShell(Arrays.asList("/bin/sh", "-c", cmd), null, System.lineSeparator(), 60000, cmd);
	}
}
