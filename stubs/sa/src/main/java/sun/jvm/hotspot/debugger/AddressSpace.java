/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8 (sun.jvm.hotspot.*), used by the JFR
 * library (oracle.jvm.hotspot.jfr). Not an SA class itself: it is the stand-in VM's memory, a 64-bit
 * little-endian address space that a program fills block by block and the SA views read back.
 */
package sun.jvm.hotspot.debugger;

import java.util.Arrays;

public class AddressSpace {
    public static final int ADDRESS_SIZE = 8;

    // Blocks start well above 0, so that no block has the null address.
    private final long base = 0x7f0000001000L;
    private byte[] mem = new byte[1 << 16];
    private int top;

    /** A zeroed block of size bytes, aligned to 8. */
    public Address allocate(long size) {
        top = (top + 7) & ~7;
        Address a = new Address(this, base + top);
        top += (int) Math.max(size, 1);
        if (top > mem.length) {
            mem = Arrays.copyOf(mem, Math.max(top, mem.length * 2));
        }
        return a;
    }

    /** A block holding a copy of bytes. */
    public Address allocate(byte[] bytes) {
        Address a = allocate(bytes.length);
        System.arraycopy(bytes, 0, mem, index(a.value, bytes.length), bytes.length);
        return a;
    }

    long read(long addr, int size) {
        int i = index(addr, size);
        long v = 0;
        for (int k = size - 1; k >= 0; k--) {
            v = (v << 8) | (mem[i + k] & 0xff);
        }
        return v;
    }

    void write(long addr, int size, long value) {
        int i = index(addr, size);
        for (int k = 0; k < size; k++) {
            mem[i + k] = (byte) (value >>> (8 * k));
        }
    }

    private int index(long addr, int size) {
        if (addr < base || addr + size > base + top) {
            throw new RuntimeException("unmapped address 0x" + Long.toHexString(addr));
        }
        return (int) (addr - base);
    }
}
