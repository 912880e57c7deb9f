/*
 * Reads the target's JfrBuffers struct and dumps its trace buffers into a stream. Each list getter
 * reads a head pointer from target memory, wraps it with VMObjectFactory and keeps it in a static,
 * so the latest call on any instance replaces the cached head for all of them. write_all_buffers
 * drives the dump in a fixed order: global free list, global full list, then the thread-local
 * list. Each list is walked through its next links until a null link, and the byte counts returned
 * by each buffer's write are summed. Field handles are static and stay null until initialize runs,
 * so the list and write methods need the VM-initialized notification to have fired first.
 */
package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.runtime.VMObjectFactory;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

/**
 * View of the target's JfrBuffers: the free and full global buffer lists, plus the thread-local
 * buffer list.
 */
public class JFRBuffers extends VMObject {

    private static AddressField globalTraceBufferFullListField;
    /**
     * Static, not per instance. Overwritten by each globalTraceBufferFullList call.
     */
    private static GlobalTraceBuffer globalTraceBufferFullList;

    private static AddressField globalTraceBufferFreeListField;
    private static GlobalTraceBuffer globalTraceBufferFreeList;

    private static AddressField threadLocalTraceBufferListField;
    private static ThreadLocalTraceBuffer threadLocalTraceBufferList;

    /**
     * Handles for the size and count fields, read as 32-bit ints by getJInt.
     */
    private static Field globalTraceBuffersTotalSizeField;
    private static int globalTraceBuffersTotalSize;
    private static Field globalTraceBuffersElemCountField;
    private static int globalTraceBuffersElemCount;

    private static Field threadLocalTraceBuffersTotalSizeField;
    private static int threadLocalTraceBuffersTotalSize;
    private static Field threadLocalTraceBuffersElemCountField;
    private static int threadLocalTraceBuffersElemCount;

    static {
        // The observer resolves every field handle once the VM reports it is initialized. Until
        // then each handle above is null.
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    public JFRBuffers(Address addr) {
        super(addr);
    }

    /**
     * Field names must match the target's JfrBuffers layout in the type database, or a later
     * getValue or getJInt has no handle to use.
     */
    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("JfrBuffers");

        globalTraceBufferFullListField = type.getAddressField("_global_trace_buffer_full_list");
        globalTraceBufferFreeListField = type.getAddressField("_global_trace_buffer_free_list");
        globalTraceBuffersTotalSizeField = type.getField("_global_trace_buffers_total_size");
        globalTraceBuffersElemCountField = type.getField("_global_trace_buffers_elem_count");
        threadLocalTraceBuffersTotalSizeField = type.getField("_thread_local_trace_buffers_total_size");
        threadLocalTraceBuffersElemCountField = type.getField("_thread_local_trace_buffers_elem_count");
        threadLocalTraceBufferListField = type.getAddressField("_thread_local_trace_buffer_list");
    }

    /**
     * Each call also refreshes the cached size and count statics from the target. This method is
     * the only place they are read.
     */
    public GlobalTraceBuffer globalTraceBufferFullList() {
        globalTraceBuffersTotalSize = globalTraceBuffersTotalSizeField.getJInt(this.addr);
        globalTraceBuffersElemCount = globalTraceBuffersElemCountField.getJInt(this.addr);
        threadLocalTraceBuffersTotalSize = threadLocalTraceBuffersTotalSizeField.getJInt(this.addr);
        threadLocalTraceBuffersElemCount = threadLocalTraceBuffersElemCountField.getJInt(this.addr);
        if (JFRDebug.SA_JFR_DEBUG) System.out.println("GlobalTraceBuffer.globalTraceBufferFullList(): global trace buffer full list address = " + globalTraceBufferFullListField.getValue(this.addr));
        // The write loops below stop when this head, or any next link, comes back null.
        globalTraceBufferFullList = (GlobalTraceBuffer)VMObjectFactory.newObject(GlobalTraceBuffer.class, globalTraceBufferFullListField.getValue(this.addr));
        return globalTraceBufferFullList;
    }

    /**
     * Reads the free-list head again on every call. It does not refresh the size and count
     * statics.
     */
    public GlobalTraceBuffer globalTraceBufferFreeList() {
        if (JFRDebug.SA_JFR_DEBUG) System.out.println("GlobalTraceBuffer.globalTraceBufferFreeList(): global trace buffer free list address = " + globalTraceBufferFreeListField.getValue(this.addr));
        globalTraceBufferFreeList = (GlobalTraceBuffer)VMObjectFactory.newObject(GlobalTraceBuffer.class, globalTraceBufferFreeListField.getValue(this.addr));
        return globalTraceBufferFreeList;
    }

    /**
     * Same pattern as the global lists, but the head is wrapped as a ThreadLocalTraceBuffer.
     */
    public ThreadLocalTraceBuffer threadLocalTraceBufferList() {
        if (JFRDebug.SA_JFR_DEBUG) System.out.println("ThreadLocalTraceBuffer.threadLocalTraceBufferList(): thread local trace buffer list address = " + threadLocalTraceBufferListField.getValue(this.addr));
        threadLocalTraceBufferList = (ThreadLocalTraceBuffer)VMObjectFactory.newObject(ThreadLocalTraceBuffer.class, threadLocalTraceBufferListField.getValue(this.addr));
        return threadLocalTraceBufferList;
    }

    /**
     * Global buffers are written before thread-local ones, and their bytes land in the stream in
     * that order.
     */
    public int write_all_buffers(JFRStreamWriter writer) {
        int accumulated_size = 0;
        // The sum is an int. Example: free buffers writing 100 and 0 bytes, one full buffer
        // writing 200 and a thread-local buffer writing 50 give 350.
        accumulated_size += write_all_global_buffers(writer);
        accumulated_size += write_all_thread_local_buffers(writer);
        return accumulated_size;
    }

    /**
     * Free-list buffers are written before full-list buffers. The value returned is the bytes
     * written from both lists.
     */
    public int write_all_global_buffers(JFRStreamWriter writer) {
        int accumulated_size = 0;
        // write() emits nothing for a buffer with no used bytes, so empty free buffers add no
        // output.
        for (GlobalTraceBuffer free_buffer = globalTraceBufferFreeList(); free_buffer != null; free_buffer = free_buffer.getNextGlobalTraceBuffer()) {
            accumulated_size += free_buffer.write(writer);
        }
        // Walking the full list also refreshes the size and count statics, because that walk
        // starts from globalTraceBufferFullList.
        accumulated_size += write_all_full_global_buffers(writer);
        return accumulated_size;
    }

    /**
     * Reads a fresh head from the target on each call. Each buffer's next pointer is fixed when
     * that buffer is wrapped, so the walk follows the links as they were when each buffer was
     * reached.
     */
    public int write_all_full_global_buffers(JFRStreamWriter writer) {
        int accumulated_size = 0;
        for (GlobalTraceBuffer full_buffer = globalTraceBufferFullList(); full_buffer != null; full_buffer = full_buffer.getNextGlobalTraceBuffer()) {
            accumulated_size += full_buffer.write(writer);
        }
        return accumulated_size;
    }

    /**
     * Walks the thread-local list until getNextThreadLocalTraceBuffer returns null.
     */
    public int write_all_thread_local_buffers(JFRStreamWriter writer) {
        int accumulated_size = 0;
        // The loop advances through each buffer's own next-link getter. A null head means no
        // thread-local bytes are written and 0 is returned.
        for (ThreadLocalTraceBuffer thread_local_buffer = threadLocalTraceBufferList(); thread_local_buffer != null; thread_local_buffer = 
                 thread_local_buffer.getNextThreadLocalTraceBuffer()) {
            accumulated_size += thread_local_buffer.write(writer);
        }
        return accumulated_size;
    }
}
