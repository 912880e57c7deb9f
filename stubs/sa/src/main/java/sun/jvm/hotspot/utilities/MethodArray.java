/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.utilities.MethodArray,
 * the methods of an InstanceKlass.
 */
package sun.jvm.hotspot.utilities;

import java.util.List;

import sun.jvm.hotspot.oops.Method;

public class MethodArray {
    private final List<Method> methods;

    public MethodArray(List<Method> methods) {
        this.methods = methods;
    }

    public int length() {
        return methods.size();
    }

    public Method at(int i) {
        return methods.get(i);
    }
}
