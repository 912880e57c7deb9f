/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.runtime.InstanceConstructor,
 * what makes the view of an element at an address (used by GrowableArray).
 */
package sun.jvm.hotspot.runtime;

import sun.jvm.hotspot.debugger.Address;

public abstract class InstanceConstructor<T> {
    public abstract T instantiateWrapperFor(Address addr);
}
