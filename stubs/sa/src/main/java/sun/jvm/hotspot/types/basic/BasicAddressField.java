/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: any field of the stand-in VM's type
 * database read as a pointer (Type.getAddressField checks no type).
 */
package sun.jvm.hotspot.types.basic;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.types.AddressField;

public class BasicAddressField implements AddressField {
    private final BasicField field;

    BasicAddressField(BasicField field) {
        this.field = field;
    }

    public Address getValue(Address addr) {
        return field.at(addr).getAddressAt(0);
    }

    public Address getValue() {
        return field.at().getAddressAt(0);
    }

    public long getOffset() {
        return field.getOffset();
    }

    public Address getStaticFieldAddress() {
        return field.getStaticFieldAddress();
    }

    public long getJLong(Address addr) {
        return field.getJLong(addr);
    }

    public int getJInt(Address addr) {
        return field.getJInt(addr);
    }

    public byte getJByte(Address addr) {
        return field.getJByte(addr);
    }

    public boolean getJBoolean(Address addr) {
        return field.getJBoolean(addr);
    }

    public long getJLong() {
        return field.getJLong();
    }
}
