package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.runtime.VMObjectFactory;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

/**
 * Read-only view of a target-VM GlobalTraceBuffer; buffers are chained through the _next pointer.
 */
public class GlobalTraceBuffer extends VMObject {

    private static AddressField bufField;
    private static AddressField nextField;

    private JFRGlobalBuffer buffer;
    private Address next;

    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    public GlobalTraceBuffer(Address addr) {
        super(addr);

        // _buf and _next are read when the object is constructed, and the getters below return
        // those values.
        buffer = (JFRGlobalBuffer)VMObjectFactory.newObject(JFRGlobalBuffer.class, bufField.getValue(addr));
        next = nextField.getValue(addr);
    }

    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("GlobalTraceBuffer");
        bufField = type.getAddressField("_buf");
        nextField = type.getAddressField("_next");
    }

    public JFRGlobalBuffer getBuffer() {
        return buffer;
    }

    public GlobalTraceBuffer getNextGlobalTraceBuffer() {
        if (JFRDebug.SA_JFR_DEBUG) System.out.println("GlobalTraceBuffer.getNextGlobalTraceBuffer(): next buffer pointer = " + next);
        
        // A null _next ends the chain, and callers walk the list until this returns null.
        if (next != null) {
            return (GlobalTraceBuffer)VMObjectFactory.newObject(GlobalTraceBuffer.class, next);
        } else {
            return null;
        }
    }

    public int write(JFRStreamWriter sw) {
        JFRGlobalBuffer buf = getBuffer();
        int size = (int)buf.usedSize();
        // A buffer with no used bytes writes nothing and returns 0. The used size is narrowed to
        // int.
        if (size == 0) return 0;
        sw.write(buf.getBytesAtStart());
        return size;
    }
}
