/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.types.
 * CIntegerField, a field of C integer type read with its size and signedness.
 */
package sun.jvm.hotspot.types;

import sun.jvm.hotspot.debugger.Address;

public interface CIntegerField extends Field {
    long getValue(Address addr);

    long getValue();
}
