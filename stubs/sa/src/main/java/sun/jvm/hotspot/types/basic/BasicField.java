/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: a field of the stand-in VM's type
 * database, read from the AddressSpace at object address + offset, or at its own address if static.
 */
package sun.jvm.hotspot.types.basic;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.types.Field;

public class BasicField implements Field {
    final String name;
    private final long offset;
    private final Address staticAddress;

    BasicField(String name, long offset, Address staticAddress) {
        this.name = name;
        this.offset = offset;
        this.staticAddress = staticAddress;
    }

    Address at(Address addr) {
        if (staticAddress != null) {
            throw new RuntimeException("field " + name + " is static");
        }
        return addr.addOffsetTo(offset);
    }

    Address at() {
        return getStaticFieldAddress();
    }

    public long getOffset() {
        if (staticAddress != null) {
            throw new RuntimeException("field " + name + " is static");
        }
        return offset;
    }

    public Address getStaticFieldAddress() {
        if (staticAddress == null) {
            throw new RuntimeException("field " + name + " is not static");
        }
        return staticAddress;
    }

    public long getJLong(Address addr) {
        return at(addr).getJLongAt(0);
    }

    public int getJInt(Address addr) {
        return at(addr).getJIntAt(0);
    }

    public byte getJByte(Address addr) {
        return at(addr).getJByteAt(0);
    }

    public boolean getJBoolean(Address addr) {
        return at(addr).getJBooleanAt(0);
    }

    public long getJLong() {
        return at().getJLongAt(0);
    }
}
