/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: a field of C integer type in the
 * stand-in VM's type database.
 */
package sun.jvm.hotspot.types.basic;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.types.CIntegerField;

public class BasicCIntegerField extends BasicField implements CIntegerField {
    private final int size;
    private final boolean unsigned;

    BasicCIntegerField(String name, long offset, Address staticAddress, int size, boolean unsigned) {
        super(name, offset, staticAddress);
        this.size = size;
        this.unsigned = unsigned;
    }

    public long getValue(Address addr) {
        return at(addr).getCIntegerAt(0, size, unsigned);
    }

    public long getValue() {
        return at().getCIntegerAt(0, size, unsigned);
    }
}
