/*
 * Runs a command line through /bin/sh -c and packages the outcome in an XcShellResult. Standard
 * output is read on the calling thread while standard error is read on a second thread. The exit
 * code sets the success flag. The result text is all of standard output followed by all of
 * standard error.
 */
package weaver.monitor.robot.em6.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import weaver.monitor.robot.core.util.XcShellResult;

public class XcShellUtils {

	/**
	 * 执行linux命令，结果是实体类
	 */
	public static XcShellResult doLinuxShell(String cmd) {
		XcShellResult xcShellResult = new XcShellResult();
		Runtime run = Runtime.getRuntime();
		Process process = null;
		StringBuffer succResult = null;
		StringBuffer failResult = null;
		InputStream succ = null;
		InputStream fail = null;
		String sp = System.getProperty("line.separator");
		try {
			// Passing the whole string to the shell lets cmd use pipes, redirection and quoting.
			String[] cmds = {"/bin/sh","-c",cmd};
			process = run.exec(cmds);
			succ = process.getInputStream();
			fail = process.getErrorStream();
            String line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();
            // The error stream is drained on its own thread while the output is read, so a command
            // that fills the error pipe cannot block.
            BufferedReader failBufferedReader = new BufferedReader(new InputStreamReader(fail));
            // failResult is assigned twice, so the lambda cannot capture it. This effectively
            // final alias points at the same buffer.
            StringBuffer failLines = failResult;
            Thread failReader = new Thread(() -> {
            	try {
            		String failLine;
            		while((failLine=failBufferedReader.readLine())!=null){
            			failLines.append(failLine).append(sp);
            		}
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            });
            failReader.start();
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            while((line=succBufferedReader.readLine())!=null){
            	succResult.append(line).append(sp);
            }
            try {
            	// Joining first guarantees every error line is in failResult before it is read
            	// below.
            	failReader.join();
            	int exitCode = process.waitFor();
            	if(exitCode != 0) {
            		xcShellResult.setSuccess(false);
            	} else {
            		xcShellResult.setSuccess(true);
            	}
			} catch (InterruptedException e) {
				System.out.println("命令执行异常:"+cmd);
				e.printStackTrace();
				// Restores the interrupt flag. In this case the method never sets the success
				// flag.
				Thread.currentThread().interrupt();
			}
        }catch (Exception e) {
			e.printStackTrace();
        }finally {
        	try {
        		if(succ != null) {
        			succ.close();
        		}
        		if(fail != null) {
        			fail.close();
        		}
        	} catch (IOException e) {
				e.printStackTrace();
			}
        	if(process != null) {
            	process.destroy();
        	}
        }
		String output = "";
		// Either buffer is still null when exec throws, which gives an empty result.
		if(succResult != null) {
			output += succResult.toString();
		}
		if(failResult != null) {
			output += failResult.toString();
		}
		// Drops one trailing separator, so "a\nb\n" becomes "a\nb".
		if(output.endsWith(sp)) {
			output = output.substring(0,output.lastIndexOf(sp));
		}
		// Removes this exact banner text wherever it appears and leaves its line break in place.
		output = output.replace("Authorized users only. All activities may be monitored and reported.", "");
		xcShellResult.setResult(output);
		return xcShellResult;
	}
}
