package weaver.monitor.selfagent;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;

/**
 * 在应用启动前将 WEB-INF/lib 中小体积 Jar 包（<512字节）迁移到 lib_old 目录。
 *
 * - 迁移目标目录: <agent.jar 所在目录>/lib_old
 * - 判定阈值: 文件大小 < 512 字节
 * - 日志输出: 每个迁移的文件与结果统计
 * - 异常处理: 任何异常都吞掉（仅日志），不阻塞主进程
 */
public class PrestartAgent {

    private static final long SIZE_THRESHOLD = 512L; // 512 bytes

    /**
     * Catches Throwable because anything escaping premain stops the JVM from starting; errors are
     * only logged.
     */
    public static void premain(String agentArgs) {
        try {
            System.out.println("[PrestartAgent] Agent started. Args: " + agentArgs);
            doRelocateSmallJars();
        } catch (Throwable t) {
            // 非阻断：仅打印日志，绝不影响主进程
            System.out.println("[PrestartAgent] Agent execution failed, will NOT block main process.");
            t.printStackTrace();
        }
    }

    private static void doRelocateSmallJars() {
        File agentJarDir = getAgentJarDirectory();
        if(agentJarDir==null){
            System.out.println("[PrestartAgent] Unable to determine agent jar directory. Skip.");
            return;
        }

        System.out.println("[PrestartAgent] agent jar directory "+agentJarDir.getAbsolutePath());

        // Resolved against the agent's own directory, not the working directory.
        File webInfLib = new File(agentJarDir, "WEB-INF/lib");
        if (!webInfLib.exists() || !webInfLib.isDirectory()) {
            System.out.println("[PrestartAgent] Directory not found: " + webInfLib.getAbsolutePath() + ". Skip.");
            return;
        }

        File libOld = new File(agentJarDir, "lib_old");
        if (!libOld.exists()) {
            boolean created = libOld.mkdirs();
            if (!created) {
                System.out.println("[PrestartAgent] Failed to create directory: " + libOld.getAbsolutePath());
                return;
            } else {
                System.out.println("[PrestartAgent] Created directory: " + libOld.getAbsolutePath());
            }
        }

        File[] jars = webInfLib.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Case-insensitive, so .JAR files are also matched.
                return name.toLowerCase().endsWith(".jar");
            }
        });

        // listFiles returns null on an I/O error, which is treated like an empty directory.
        if (jars == null || jars.length == 0) {
            System.out.println("[PrestartAgent] No jar files found in " + webInfLib.getAbsolutePath());
            return;
        }

        int movedCount = 0;
        for (File jar : jars) {
            // Strict less-than, so a jar of exactly 512 bytes stays. Directories named *.jar are
            // skipped.
            if (jar.isFile() && jar.length() < SIZE_THRESHOLD) {
                Path source = jar.toPath();
                // The .old suffix means the moved file no longer ends in .jar. REPLACE_EXISTING
                // overwrites a copy left by an earlier run.
                Path target = new File(libOld, jar.getName()+".old").toPath();
                // 移动后原文件不存在，需提前记录大小
                long size = jar.length();
                try {
                    // A failed move is logged and the loop goes on; only successful moves are
                    // counted.
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("[PrestartAgent] Moved " + jar.getName() + " (" + size + " bytes) -> " + libOld.getAbsolutePath());
                    movedCount++;
                } catch (IOException e) {
                    System.out.println("[PrestartAgent] Failed to move " + jar.getName());
                    e.printStackTrace();
                }
            }
        }

        System.out.println("[PrestartAgent] Done. Moved " + movedCount + " jar(s).");
    }

    /**
     * 获取 agent.jar 所在目录。
     * - 若运行于文件系统 jar 中，返回其父目录
     * - 若从类目录(未打包)启动，返回类路径根目录
     */
    private static File getAgentJarDirectory() {
        try {
            CodeSource codeSource = PrestartAgent.class.getProtectionDomain().getCodeSource();
            if (codeSource == null) {
                return null;
            }
            String path = codeSource.getLocation().getPath();
            // URL paths are percent-encoded (a space is %20) and keep '+' as is, so decode before
            // building a File, with '+' escaped so the form decoder leaves it a plus.
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8.name());
            File agentJar = new File(path);

            // A jar location gives its parent directory; a class directory is used as is.
            if (agentJar.isFile()) {
                return agentJar.getParentFile();
            } else {
                // 未打包时直接返回该目录
                return agentJar;
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 一般不会失败，兜底
            System.out.println("[PrestartAgent] UTF-8 not supported");
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            System.out.println("[PrestartAgent] Failed to get agent jar directory");
            e.printStackTrace();
            return null;
        }
    }

}
