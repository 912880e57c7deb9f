/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.types.
 * Field. Reads through an object address serve instance fields, reads without one static fields;
 * the wrong kind throws.
 */
package sun.jvm.hotspot.types;

import sun.jvm.hotspot.debugger.Address;

public interface Field {
    long getOffset();

    Address getStaticFieldAddress();

    long getJLong(Address addr);

    int getJInt(Address addr);

    byte getJByte(Address addr);

    boolean getJBoolean(Address addr);

    long getJLong();
}
