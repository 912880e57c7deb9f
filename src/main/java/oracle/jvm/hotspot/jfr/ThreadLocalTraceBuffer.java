/*
 * Models a singly linked chain of native per-thread trace buffers. Construction reads _buf and
 * _next once, wrapping the buffer as a JFRThreadBuffer and keeping the next pointer. A caller
 * moves along the chain with getNextThreadLocalTraceBuffer until it returns null. write copies the
 * buffer's used bytes to the stream and reports how many bytes were used.
 */
package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class ThreadLocalTraceBuffer extends VMObject {

    private static AddressField bufField;
    private static AddressField nextField;

    private JFRThreadBuffer buffer;
    private Address next;

    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    public ThreadLocalTraceBuffer(Address addr) {
        super(addr);
        // Both pointers are snapshots taken at construction; later updates in the target do not
        // affect this object.
        buffer = new JFRThreadBuffer(bufField.getValue(addr));
        next = nextField.getValue(addr);
    }

    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("ThreadLocalTraceBuffer");
        bufField = type.getAddressField("_buf");
        nextField = type.getAddressField("_next");
    }

    public JFRThreadBuffer getBuffer() {
        return buffer;
    }

    public ThreadLocalTraceBuffer getNextThreadLocalTraceBuffer() {
        if (JFRDebug.SA_JFR_DEBUG) {
            System.out.println("getNextThreadLocalTraceBuffer(): next thread local buffer pointer = " + next);
        }
        // A null _next marks the end of the chain, and each step builds a fresh wrapper instead of
        // reusing one.
        if (next != null) {
            return new ThreadLocalTraceBuffer(next);
        } else {
            return null;
        }
    }

    public int write(JFRStreamWriter sw) {
        JFRThreadBuffer buf = getBuffer();
        int size = (int) buf.usedSize();

        // An empty buffer writes nothing and returns 0. Otherwise the returned count is
        // usedSize(), narrowed to int and taken before the copy.
        if (size == 0) { return 0; }
        sw.write(buf.getBytesAtTop());
        return size;
    }
}
