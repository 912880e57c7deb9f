/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.types.
 * AddressField, a pointer field; a null pointer reads as null.
 */
package sun.jvm.hotspot.types;

import sun.jvm.hotspot.debugger.Address;

public interface AddressField extends Field {
    Address getValue(Address addr);

    Address getValue();
}
