/*
 * Runs a command line through `/bin/sh -c` and returns an XcShellResult. It holds whether the exit
 * code was 0, and one text made of all stdout followed by all stderr. One trailing line separator
 * is trimmed, and a fixed login-banner sentence is removed from the text.
 */
package weaver.monitor.robot.ebridge.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import weaver.monitor.robot.core.util.XcShellResult;

public class XcShellUtils {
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
            String[] cmds = {"/bin/sh", "-c",  cmd};
            process = run.exec(cmds);
            succ = process.getInputStream();// 得到输入流
            fail = process.getErrorStream();
            String line = "";
            succResult = new StringBuffer();
            failResult = new StringBuffer();
            // stderr is read on its own thread while stdout is read, so a full stderr pipe cannot
            // block the command.
            final StringBuffer failBuffer = failResult;
            final BufferedReader failBufferedReader = new BufferedReader(new InputStreamReader(fail));
            // Reads stderr on its own thread while this thread reads stdout, so a full stderr pipe
            // cannot stall the command.
            Thread failReader = new Thread(() -> {
                try {
                    String failLine;
                    while ((failLine = failBufferedReader.readLine()) != null) {
                        failBuffer.append(failLine).append(sp);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            failReader.start();
            BufferedReader succBufferedReader = new BufferedReader(new InputStreamReader(succ));
            while ((line = succBufferedReader.readLine()) != null) {
                succResult.append(line).append(sp);
            }
            // Waits for the stderr reader to finish, so `failResult` is complete before the exit
            // code is read and the streams are closed.
            failReader.join();
            try {
                // If the wait is interrupted, the message is printed and setSuccess is never
                // called.
                xcShellResult.setSuccess(process.waitFor() == 0 ? true : false);
            } catch (InterruptedException e) {
                System.out.println("命令执行异常:" + cmd);
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (succ != null) {
                    succ.close();
                }
                if (fail != null) {
                    fail.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
        // Stderr is appended after stdout rather than in time order. Only the last separator is
        // removed, so "a\nb\n" becomes "a\nb".
        String result = "";
        if (succResult != null) {
            result += succResult.toString();
        }
        if (failResult != null) {
            result += failResult.toString();
        }
        if(result.endsWith(sp)){
            result = result.substring(0, result.lastIndexOf(sp));
        }
        // Removes this banner sentence wherever it appears in the combined output.
        result = result.replace("Authorized users only. All activities may be monitored and reported.", "");
        xcShellResult.setResult(result);
        return xcShellResult;
    }

}
