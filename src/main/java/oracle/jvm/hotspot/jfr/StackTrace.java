/*
 * Reads one native stack-trace record out of the target VM's memory and serializes it to a
 * JFRStreamWriter. Field descriptors are resolved once from the type database when the
 * VM-initialized observer fires, so every accessor and write depend on that having run first.
 * write emits the id, a flag that is the inverse of _reached_root, and the frame count, then walks
 * the contiguous _frames array with a word-aligned stride. Each frame element is wrapped as a
 * JFRStackFrame, which serializes itself.
 */
package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.runtime.VMObjectFactory;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.CIntegerField;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class StackTrace extends VMObject {
    // JfrStackTraceRepository::StackTrace 
    private static Field idField;
    private static Field reachedRootField;
    private static CIntegerField numOfFramesField;
    private static AddressField nextField;
    private static AddressField framesField;

    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    public StackTrace(Address addr) {
        super(addr);
    }

    /**
     * Looks up the nested C++ type by name and caches its field descriptors for all instances; it
     * is synchronized because the observer can fire on a different thread.
     */
    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("JfrStackTraceRepository::StackTrace");
        idField = type.getField("_id");
        reachedRootField = type.getField("_reached_root");
        numOfFramesField = type.getCIntegerField("_nr_of_frames");
        nextField = type.getAddressField("_next");
        framesField = type.getAddressField("_frames");
    }

    public long id() { 
        return idField.getJLong(addr);
    }

    public boolean reachedRoot() { 
        return reachedRootField.getJBoolean(addr);
    }

    public int numOfFrames() {
        // The native counter is narrowed to int here, and the frame loop in write relies on that
        // count.
        return (int) numOfFramesField.getValue(addr);
    }

    public StackTrace next() {  
        return (StackTrace) VMObjectFactory.newObject(StackTrace.class, nextField.getValue(addr));
    }

    public Address frames() { 
        return framesField.getValue(addr);
    }

    // Writes stack trace to the stream writer
    public void write(JFRStreamWriter writer) {

        // stack trace id and flags
        writer.write(id());
        // Writes true when _reached_root is false, so the stored flag has the opposite sense of
        // the native field.
        writer.write(!reachedRoot());

        // No of frames
        int num_of_frames = numOfFrames();
        writer.write(num_of_frames);

        if (JFRDebug.SA_JFR_DEBUG) System.out.println("StackTrace.write(): Number of frames = " + num_of_frames);

        // The stride per frame is FRAME_SIZE rounded up to the word size: with 8-byte words
        // alignUp(17, 8) is 24, so frame 2 starts at frames + 48; with 4-byte words the stride is
        // 20.
        int FRAME_SIZE = 17;
        for(int i=0; i<num_of_frames; i++) {

            // Each frame entry occupies FRAME_SIZE bytes aligned up to the word size
            Address frameAddr = frames().addOffsetTo(i * VM.getVM().alignUp(FRAME_SIZE, VM.getVM().getBytesPerWord()));

            if (JFRDebug.SA_JFR_DEBUG) {
                System.out.println("StackTrace.write(): Frame pointer = " + frameAddr);
            }

            JFRStackFrame frame = (JFRStackFrame) VMObjectFactory.newObject(JFRStackFrame.class, frameAddr);
            frame.write(writer);
        }
    }    
}
