/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.debugger.Address, an
 * address in the stand-in VM's AddressSpace. As in SA, a null pointer is a Java null: getAddressAt
 * gives null for 0, and hashCode is the address narrowed to int.
 */
package sun.jvm.hotspot.debugger;

public class Address {
    private final AddressSpace space;
    final long value;

    Address(AddressSpace space, long value) {
        this.space = space;
        this.value = value;
    }

    public Address getAddressAt(long offset) {
        long v = space.read(value + offset, AddressSpace.ADDRESS_SIZE);
        return v == 0 ? null : new Address(space, v);
    }

    public byte getJByteAt(long offset) {
        return (byte) space.read(value + offset, 1);
    }

    public boolean getJBooleanAt(long offset) {
        return space.read(value + offset, 1) != 0;
    }

    public int getJIntAt(long offset) {
        return (int) space.read(value + offset, 4);
    }

    public long getJLongAt(long offset) {
        return space.read(value + offset, 8);
    }

    /** A C integer of size bytes, sign-extended unless unsigned. */
    public long getCIntegerAt(long offset, long size, boolean isUnsigned) {
        long v = space.read(value + offset, (int) size);
        int shift = 64 - 8 * (int) size;
        return isUnsigned || shift == 0 ? v : (v << shift) >> shift;
    }

    public Address addOffsetTo(long offset) {
        return new Address(space, value + offset);
    }

    public long minus(Address arg) {
        return value - (arg == null ? 0 : arg.value);
    }

    public void setJByteAt(long offset, byte v) {
        space.write(value + offset, 1, v);
    }

    public void setJIntAt(long offset, int v) {
        space.write(value + offset, 4, v);
    }

    public void setJLongAt(long offset, long v) {
        space.write(value + offset, 8, v);
    }

    public void setCIntegerAt(long offset, long size, long v) {
        space.write(value + offset, (int) size, v);
    }

    public void setAddressAt(long offset, Address v) {
        space.write(value + offset, AddressSpace.ADDRESS_SIZE, v == null ? 0 : v.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Address && ((Address) o).space == space && ((Address) o).value == value;
    }

    @Override
    public int hashCode() {
        return (int) value;
    }

    @Override
    public String toString() {
        return "0x" + Long.toHexString(value);
    }
}
