/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.oops.Symbol, a VM symbol
 * stored in the stand-in's AddressSpace as a 2-byte length and UTF-8 bytes. Its identity is its
 * address.
 */
package sun.jvm.hotspot.oops;

import java.nio.charset.StandardCharsets;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.debugger.AddressSpace;
import sun.jvm.hotspot.runtime.VMObject;

public class Symbol extends VMObject {
    public Symbol(Address addr) {
        super(addr);
    }

    public static Symbol create(AddressSpace space, String s) {
        byte[] body = s.getBytes(StandardCharsets.UTF_8);
        Address a = space.allocate(2 + body.length);
        a.setCIntegerAt(0, 2, body.length);
        for (int i = 0; i < body.length; i++) {
            a.setJByteAt(2 + i, body[i]);
        }
        return new Symbol(a);
    }

    public String asString() {
        byte[] body = new byte[(int) addr.getCIntegerAt(0, 2, true)];
        for (int i = 0; i < body.length; i++) {
            body[i] = addr.getJByteAt(2 + i);
        }
        return new String(body, StandardCharsets.UTF_8);
    }
}
