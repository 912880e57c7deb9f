/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.runtime.VMObject, the
 * base of views of VM objects; two views are equal when they are of one class at one address.
 */
package sun.jvm.hotspot.runtime;

import sun.jvm.hotspot.debugger.Address;

public class VMObject {
    protected Address addr;

    public VMObject(Address addr) {
        this.addr = addr;
    }

    public Address getAddress() {
        return addr;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && addr.equals(((VMObject) o).addr);
    }

    @Override
    public int hashCode() {
        return addr.hashCode();
    }
}
