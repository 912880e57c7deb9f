package oracle.jvm.hotspot.jfr;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;

// Simple container for a buffer alias
public class JFRGlobalBuffer {
    // Address of the buffer
    Address buffer;

    Address start;
    Address end;
    Address pos;

    /**
     * Reads three consecutive pointers at addr (start, end, pos), each one address size wide. On a
     * 64-bit target they sit at offsets 0, 8 and 16.
     */
    public JFRGlobalBuffer(Address addr) {
        this.buffer = addr;
        long addressSize = VM.getVM().getAddressSize();
        this.start = buffer.getAddressAt(0*addressSize);
        this.end = buffer.getAddressAt(1*addressSize);
        this.pos = buffer.getAddressAt(2*addressSize);
        if (JFRDebug.SA_JFR_DEBUG) System.out.println("JFRGlobalBuffer(): start=" + start + ", end= " + end + ", pos= " + pos);
    }

    public Address getStart() {
        return start;
    }

    public byte[] getBytesAtStart() {
        int size = (int)usedSize();
        byte[] buffer = new byte[size];

        for (int i = 0; i < size; i++) {
            buffer[i] = start.getJByteAt(i);
        }
        return buffer;
    }

    public Address getEnd() {
        return end;
    }

    public Address getPos() {
        return pos;
    }

    /**
     * Bytes written so far, pos minus start. It is 0 when pos equals start.
     */
    public long usedSize() {
        return pos.minus(start);
    }

    /**
     * Moves only this local copy of pos; target memory is left unchanged.
     */
    public void resetBuffer() {
        pos = start;
    }
}
