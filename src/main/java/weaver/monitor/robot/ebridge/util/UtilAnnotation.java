/*
 * Finds the classes in one package that carry a given annotation. The package is located through
 * the context class loader and scanned in one of two ways: as a folder of class files, or as
 * entries in a jar. Each candidate class is loaded and checked with `isDecorative`, which compares
 * its runtime annotations to the requested type. Load failures are printed or skipped, so the scan
 * returns the matches it could find.
 */
package weaver.monitor.robot.ebridge.util;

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


    /**
     * Returns null when the package URL is neither "file" nor "jar". If the package is not on the
     * classpath, `getResource` gives null and the next line throws.
     */
    public static List<Class> filterClassByType(Class<?> annotation, String packageName) {
        List<Class> classes = new ArrayList<>();
        String packagePath = packageName.replace(".", "/");
        URL url = Thread.currentThread().getContextClassLoader().getResource(packagePath);
        String type = url.getProtocol();
        //获取文件路径
        if(type.equalsIgnoreCase("file")){
            // The URI form decodes escapes such as "%20", so the folder is found under any path.
            File packageFile;
            try {
                packageFile = new File(url.toURI());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }

            // Only the top folder is scanned; subfolders, and so subpackages, are skipped.
            File[] classFiles = packageFile.listFiles();
            for (File classFile : classFiles) {
                if(classFile.isDirectory()){
                    continue;
                }
                String fileName = classFile.getName();
                // The name is cut at its first dot, so "Foo.class" gives "Foo" and "Foo$Bar.class"
                // gives the nested class "Foo$Bar".
                fileName = fileName.substring(0, fileName.indexOf("."));
                try {
                    Class<?> _class = Thread.currentThread().getContextClassLoader().loadClass(packageName + "." + fileName);
                    if(isDecorative(annotation, _class)){
                        classes.add(_class);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return classes;
        }
        //获取jar路径
        if(type.equalsIgnoreCase("jar")){
            // A file part such as "file:/C:/lib/app.jar!/weaver/x" loses "!/weaver/x". The rest
            // goes through UtilFile.removePathPrefix with "file:/"; if that fails, the error is
            // printed and the path is kept.
            String path = url.getFile();
            path = path.replaceAll("!/"+packagePath, "");
            try {
                path = UtilFile.removePathPrefix(path, "file:/");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return filterClassFromJar(annotation, packagePath, path);
        }
        return null;
    }


    public static boolean isDecorative(Class<?> annotation, Class<?> _class){
        Annotation[] annotations = _class.getAnnotations();
        for (Annotation anno : annotations) {
            if(anno.annotationType() == annotation){
                return true;
            }
        }
        return false;
    }

    /**
     * Matches entries by name prefix, so classes in subpackages are included here. Replacing "/"
     * with "." keeps the length, so the first-dot index still works: "weaver/a/B.class" becomes
     * "weaver.a.B". Classes that cannot be loaded are skipped silently.
     */
    public static List<Class> filterClassFromJar(Class<?> annotation, String packagePath, String path){
        List<Class> classes = new ArrayList<>();
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(path);
            Enumeration<JarEntry> entrys =
                    jarFile.entries();
            while (entrys.hasMoreElements()) {
                JarEntry entry = entrys.nextElement();
                String entryName = entry.getName();
                if (entryName.endsWith(".class") && entryName.startsWith(packagePath)) {
                    String className = entryName.replace("/",".").substring(0,entryName.indexOf("."));
                    Class _class = null;
                    try {
                        _class = Thread.currentThread().getContextClassLoader().loadClass(className);
                    } catch (ClassNotFoundException e) {
                    }
                    if(_class != null && isDecorative(annotation, _class)){
                        classes.add(_class);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(null != jarFile){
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
