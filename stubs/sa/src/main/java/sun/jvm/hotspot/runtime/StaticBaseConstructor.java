/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.runtime.StaticBaseConstructor,
 * an InstanceConstructor that always makes a view of one class (null for a null address).
 */
package sun.jvm.hotspot.runtime;

import sun.jvm.hotspot.debugger.Address;

public class StaticBaseConstructor<T> extends InstanceConstructor<T> {
    private final Class<T> staticType;

    public StaticBaseConstructor(Class<T> t) {
        staticType = t;
    }

    @SuppressWarnings("unchecked")
    public T instantiateWrapperFor(Address addr) {
        return (T) VMObjectFactory.newObject(staticType, addr);
    }
}
