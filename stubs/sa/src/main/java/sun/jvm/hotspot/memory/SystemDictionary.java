/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.memory.SystemDictionary,
 * the loaded classes of the stand-in VM. A program adds each class with its defining loader (null
 * for the boot loader); initiating-loader entries are not modelled, so both visitors see each class
 * once, the second one together with its loader.
 */
package sun.jvm.hotspot.memory;

import java.util.ArrayList;
import java.util.List;

import sun.jvm.hotspot.oops.Klass;
import sun.jvm.hotspot.oops.Oop;

public class SystemDictionary {
    public interface ClassVisitor {
        void visit(Klass k);
    }

    public interface ClassAndLoaderVisitor {
        void visit(Klass k, Oop loader);
    }

    private final List<Klass> classes = new ArrayList<>();
    private final List<Oop> loaders = new ArrayList<>();

    public void addClass(Klass k, Oop loader) {
        classes.add(k);
        loaders.add(loader);
    }

    public void classesDo(ClassVisitor v) {
        for (Klass k : classes) {
            v.visit(k);
        }
    }

    public void classesDo(ClassAndLoaderVisitor v) {
        for (int i = 0; i < classes.size(); i++) {
            v.visit(classes.get(i), loaders.get(i));
        }
    }
}
