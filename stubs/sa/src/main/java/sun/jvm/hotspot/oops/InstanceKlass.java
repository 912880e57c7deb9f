/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.oops.InstanceKlass, an
 * instance class of the stand-in VM with its methods.
 */
package sun.jvm.hotspot.oops;

import java.util.ArrayList;
import java.util.List;

import sun.jvm.hotspot.utilities.MethodArray;

public class InstanceKlass extends Klass {
    private final List<Method> methods = new ArrayList<>();

    public InstanceKlass(Symbol name, long traceID, long accessFlags, int layoutHelper) {
        super(name, traceID, accessFlags, layoutHelper);
    }

    /** Declares a method of this class; idNum is its ConstMethod id number. */
    public Method addMethod(Symbol name, Symbol signature, long accessFlags, long idNum) {
        Method m = new Method(this, name, signature, accessFlags, new ConstMethod(idNum));
        methods.add(m);
        return m;
    }

    public MethodArray getMethods() {
        return new MethodArray(methods);
    }
}
