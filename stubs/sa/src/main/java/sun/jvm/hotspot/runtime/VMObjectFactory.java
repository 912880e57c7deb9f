/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.runtime.VMObjectFactory.
 * Builds a view through the class's (Address) constructor; a null address gives null.
 */
package sun.jvm.hotspot.runtime;

import java.lang.reflect.InvocationTargetException;

import sun.jvm.hotspot.debugger.Address;

public class VMObjectFactory {
    public static Object newObject(Class clazz, Address addr) {
        if (addr == null) {
            return null;
        }
        try {
            return clazz.getConstructor(Address.class).newInstance(addr);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
