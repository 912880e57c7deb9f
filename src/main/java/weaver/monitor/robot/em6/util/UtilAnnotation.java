/*
 * Finds the classes in a package that carry a given annotation type, starting from the context
 * class loader's resource for the package path. A directory resource is scanned one level deep. A
 * jar resource is turned into a jar file path, and every entry under the package prefix is
 * scanned. Each candidate is loaded and kept only when isDecorative finds the annotation.
 */
package weaver.monitor.robot.em6.util;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import weaver.monitor.robot.core.util.UtilFile;

public class UtilAnnotation {
     
    public static List<Class> filterClassByType(Class<?> clazz, String packageName) {
        List<Class> classes = new ArrayList<Class>();
        String packagePath = packageName.replace(".", "/");
        // A package the loader cannot see gives a null URL, and the next line then throws.
        URL url = Thread.currentThread().getContextClassLoader().getResource(packagePath);
        String type = url.getProtocol();
        if (type.equalsIgnoreCase("file")) {
            File packageFile;
            try {
                packageFile = new File(url.toURI());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
            File[] classFiles = packageFile.listFiles();
            for (File classFile : classFiles) {
                if (classFile.isDirectory()) {//可继续扩展向下递归查找符合条件的类
                	continue;
                };
                String fileName = classFile.getName();
                // Keeps the name up to its first dot, so "Foo.class" becomes "Foo" and
                // "Foo$Bar.class" becomes "Foo$Bar".
                fileName = fileName.substring(0, fileName.indexOf("."));
                Class<?> cls;
                try {
                    cls = Thread.currentThread().getContextClassLoader().loadClass(packageName + "." + fileName);
                    if (UtilAnnotation.isDecorative(clazz, cls)) {
                        classes.add(cls);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return classes;
        } else if (type.equalsIgnoreCase("jar")) {
            String path = url.getFile();
            // The argument is a regular expression. For a URL file such as
            // "file:/C:/app.jar!/weaver/monitor", this leaves "file:/C:/app.jar".
            path = path.replaceAll("!/" + packagePath, "");
            try {
            	path = UtilFile.removePathPrefix(path, "file:/");
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return filterClassFromJar(clazz, packagePath, path);
        }
        // Protocols other than file and jar return null, not an empty list.
        return null;
    }
 
    public static boolean isDecorative(Class<?> clazz, Class<?> cls) {
        // getAnnotations sees only runtime-retained annotations, plus inherited ones marked
        // @Inherited.
        Annotation[] annotations = cls.getAnnotations();
        for (Annotation anno : annotations) {
            if (anno.annotationType() == clazz) { //判断是否包含指定注解
                return true;
            }
        }
        return false;
    }
    /**
     * Returns matches in jar entry order. An error while opening or reading the jar is printed,
     * and the classes found so far are returned.
     */
    public static List<Class> filterClassFromJar(Class<?> clazz,String packagePath, String path) {
        List<Class> classes = new ArrayList<Class>();
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(path);
            
            Enumeration<JarEntry> entrys = jarFile.entries();
            while (entrys.hasMoreElements()) {
                JarEntry entry = entrys.nextElement();
                String entryName = entry.getName();
                // The prefix test also admits entries in subpackages at any depth.
                if (entryName.endsWith(".class") && entryName.startsWith(packagePath)) {
                    // The replace keeps the length, so cutting at the first dot of the original
                    // name drops the extension: "weaver/monitor/A.class" becomes
                    // "weaver.monitor.A".
                    entryName = entryName.replace("/", ".").substring(0, entryName.indexOf("."));
                    // nest model获取不到，产生误差，增加容错处理
                    Class cls = null;
                    try {
                        cls = Thread.currentThread().getContextClassLoader().loadClass(entryName);
                    } catch (ClassNotFoundException e) {
                    }
                    if (cls != null && UtilAnnotation.isDecorative(clazz, cls)) {
                        classes.add(cls);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
           if (null != jarFile){
               try {
                   jarFile.close();
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
        }
        return classes;
    }
}
