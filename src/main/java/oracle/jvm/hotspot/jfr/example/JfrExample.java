package oracle.jvm.hotspot.jfr.example;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import oracle.jvm.hotspot.jfr.JFR;
import oracle.jvm.hotspot.jfr.JFRStreamWriter;
import oracle.jvm.hotspot.jfr.JFRTypeIDs;
import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.debugger.AddressSpace;
import sun.jvm.hotspot.memory.SymbolTable;
import sun.jvm.hotspot.memory.SystemDictionary;
import sun.jvm.hotspot.oops.InstanceKlass;
import sun.jvm.hotspot.oops.Oop;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.types.basic.BasicType;
import sun.jvm.hotspot.types.basic.BasicTypeDataBase;

/**
 * Example caller of the JFR library on the in-memory stand-in of the JDK 7/8 Serviceability Agent
 * (stubs/sa): it fills a stand-in VM with the in-VM JFR structures the library reads, drives the
 * library in the order a dump tool does, and writes the recording file.
 *
 * <pre>java -cp target/monitor-robot.jar oracle.jvm.hotspot.jfr.example.JfrExample out.jfr</pre>
 */
public class JfrExample {
    // What the example puts into the VM.
    static final long START_MILLIS = 1_700_000_000_000L;
    static final long END_MILLIS = START_MILLIS + 60_000; // the caller's choice: the library has no accessor
    static final long START_TICKS = 5_000_000_000L;
    static final String LOCALE = "en_US";
    static final int TZ_OFFSET = 3_600_000;
    static final String REPOSITORY = "/tmp/2023_11_14_22_13_20_4242";
    /** Raw events in the order the library copies them: global free list, full list, thread-local list. */
    static final byte[][] EVENTS = { event(20, START_TICKS + 10, 1), event(21, START_TICKS + 20, 2),
            event(21, START_TICKS + 30, 3), event(20, START_TICKS + 40, 4), event(22, START_TICKS + 50, 5) };
    /** An event below a thread buffer's top: the VM flushed it already, so it must not be copied. */
    static final byte[] FLUSHED = event(20, START_TICKS + 1, 99);
    static final String[] POOL = { "main", "worker-1", "Reference Handler" };
    static final int POOL_FIRST_ID = 100;
    static final String[] PRODUCERS = { "jvm", "jdk" }; // ids 1, 2
    static final String[] GROUPS = { "system", "main", "workers" }; // ids 1, 2, 3; each the parent of the next
    static final long STRING = 0x10000, LOADER = 0x20000, WORKER = 0x30000; // class trace ids, tag bits clear
    static final int USED = 1, METHOD_USED = 2; // trace id tag bits
    /** Stack traces (id, reached root) and their frames: method id (class id | id number), line, bci, type. */
    static final long[][] TRACE_1 = { { WORKER | 2, 42, 7, 1 }, { WORKER | 1, 10, 3, 0 } };
    static final long[][] TRACE_2049 = { { STRING | 7, 1500, 12, 2 }, { WORKER | 2, 44, 20, 1 }, { WORKER | 1, 11, 9, 0 } };
    static final int BUFFER_SIZE = 256;

    private static AddressSpace mem;

    public static void main(String[] args) throws IOException {
        String path = args.length > 0 ? args[0] : "out.jfr";
        fillVM();
        record(path);
        System.out.println("wrote " + path + " (" + new File(path).length() + " bytes)");
    }

    /** Drives the library in the order a dump tool does, writing the recording to path. */
    public static void record(String path) {
        JFRStreamWriter w = JFR.getJFREventWriter().getStreamWriter();
        w.setFilePath(path);
        w.flush_buffer(); // the VM's unflushed buffer: the chunk header
        JFR.getJFRBuffers().write_all_buffers(w);
        JFR.getJFRConstantPools().write_all_string_pools(w);
        w.beginCheckpointWrite();
        JFR.getJFRStackTraces().write(w); // before the classes: it collects the method ids they select
        JFRTypeIDs.jfrFlushClasses(w);
        JFRTypeIDs.jfrWriteThreadGroups(w);
        w.endCheckpointWrite();
        w.writeDescriptorCheckpoint(JFR.getJFRProducers(), JFR.getLocale(), (int) JFR.getLocaleLen(),
                JFR.getStartMillis(), END_MILLIS, JFR.getTZOffset());
        w.close();
    }

    /** Builds the stand-in VM: its type database, memory, classes and symbols. */
    public static void fillVM() {
        mem = new AddressSpace();
        BasicTypeDataBase db = new BasicTypeDataBase();
        SymbolTable symbols = new SymbolTable(mem);
        SystemDictionary dict = new SystemDictionary();

        Address st = mem.allocate(96); // the statics of class Jfr
        Address pools = mem.allocate(8); // embedded JavaConstantPools
        Address traces = mem.allocate(16 + 8 * 2048); // embedded JfrStackTraceRepository
        BasicType jfr = db.addType("Jfr").addStaticField("_jfr_buffers", st)
                .addStaticField("_jfr_repository", st.addOffsetTo(8)).addStaticField("_jfr_event_writer", st.addOffsetTo(16))
                .addStaticField("_jfr_producers", st.addOffsetTo(24)).addStaticField("_jfr_locale", st.addOffsetTo(32))
                .addStaticCIntegerField("_jfr_locale_len", st.addOffsetTo(40), 8, true)
                .addStaticCIntegerField("_jfr_tz_offset", st.addOffsetTo(48), 4, false)
                .addStaticField("_jfr_start_millis", st.addOffsetTo(56)).addStaticField("_jfr_start_millis_prev", st.addOffsetTo(64))
                .addStaticField("_jfr_start_ticks", st.addOffsetTo(72)).addStaticField("_jfr_start_ticks_prev", st.addOffsetTo(80))
                .addStaticField("_jfr_startup_recording", st.addOffsetTo(88));
        jfr.addStaticField("_java_constant_pools", pools).addStaticField("_jfr_stacktraces", traces);
        st.setAddressAt(32, mem.allocate(LOCALE.getBytes(StandardCharsets.US_ASCII)));
        st.setCIntegerAt(40, 8, LOCALE.length());
        st.setJIntAt(48, TZ_OFFSET);
        st.setJLongAt(56, START_MILLIS);
        st.setJLongAt(64, START_MILLIS - 3_600_000);
        st.setJLongAt(72, START_TICKS);
        st.setJLongAt(80, START_TICKS - 3_600_000_000_000L);

        // The event writer's stream writer, its buffer holding the chunk header the VM has not flushed.
        db.addType("JfrEventWriter").addField("_streamwriter", 0);
        db.addType("streamwriter").addField("_buffer", 0).addCIntegerField("_buffer_size", 8, 8, true)
                .addCIntegerField("_buf_pos", 16, 8, true).addField("_stream_pos", 24);
        db.addType("JfrStreamWriter").addField("_current_checkpoint", 32).addField("_previous_checkpoint", 40)
                .addField("_last_position", 48);
        byte[] header = bytes(out -> { out.writeBytes("FLR\0"); out.writeShort(0); out.writeShort(9); out.writeLong(0); });
        Address sw = mem.allocate(56);
        sw.setAddressAt(0, put(mem.allocate(1024), 0, header));
        sw.setCIntegerAt(8, 8, 1024);
        sw.setCIntegerAt(16, 8, header.length);
        Address ew = mem.allocate(8);
        ew.setAddressAt(0, sw);
        st.setAddressAt(16, ew);

        // Trace buffers: a free list (one used, one empty buffer), a full list, two thread buffers.
        db.addType("JfrBuffers").addField("_global_trace_buffer_full_list", 0).addField("_global_trace_buffer_free_list", 8)
                .addField("_thread_local_trace_buffer_list", 16).addField("_global_trace_buffers_total_size", 24)
                .addField("_global_trace_buffers_elem_count", 28).addField("_thread_local_trace_buffers_total_size", 32)
                .addField("_thread_local_trace_buffers_elem_count", 36);
        db.addType("GlobalTraceBuffer").addField("_buf", 0).addField("_next", 8);
        db.addType("ThreadLocalTraceBuffer").addField("_buf", 0).addField("_next", 8);
        Address buffers = mem.allocate(40);
        buffers.setAddressAt(8, globalBuffer(globalBuffer(null), EVENTS[0]));
        buffers.setAddressAt(0, globalBuffer(null, EVENTS[1], EVENTS[2]));
        buffers.setAddressAt(16, threadBuffer(threadBuffer(null, new byte[0], EVENTS[4]), FLUSHED, EVENTS[3]));
        buffers.setJIntAt(24, 3 * BUFFER_SIZE);
        buffers.setJIntAt(28, 3);
        buffers.setJIntAt(32, 2 * BUFFER_SIZE);
        buffers.setJIntAt(36, 2);
        st.setAddressAt(0, buffers);

        // String pools: one holding POOL, one empty. _data is [int pos][int first id][entries], the next id at pos.
        db.addType("JavaConstantPools").addField("_pools", 0);
        db.addType("JavaConstantPools::JavaStringConstantPool").addField("_data", 0).addField("_next", 8);
        byte[] entries = bytes(out -> {
            for (int i = 0; i < POOL.length; i++) {
                out.writeLong(POOL_FIRST_ID + i);
                out.writeUTF(POOL[i]);
            }
        });
        Address data = put(mem.allocate(8 + entries.length + 4), 8, entries);
        data.setJIntAt(0, 8 + entries.length);
        data.setJIntAt(4, POOL_FIRST_ID);
        data.setJIntAt(8 + entries.length, POOL_FIRST_ID + POOL.length);
        pools.setAddressAt(0, link(data, link(mem.allocate(12), null)));

        // Stack traces: ids 1 and 2049 share hash slot 1.
        db.addType("JfrStackTraceRepository").addField("_next_id", 0).addCIntegerField("_entries", 8, 4, true)
                .addField("_table[TABLE_SIZE]", 24); // the library reads the table from one pointer before this offset
        db.addType("JfrStackTraceRepository::StackTrace").addField("_next", 0).addField("_id", 8).addField("_frames", 16)
                .addCIntegerField("_nr_of_frames", 24, 4, true).addField("_reached_root", 28);
        db.addType("JfrStackFrame").addField("_methodid", 0).addCIntegerField("_line", 8, 4, false)
                .addCIntegerField("_bci", 12, 4, false).addField("_type", 16);
        traces.setJLongAt(0, 2050);
        traces.setJIntAt(8, 2);
        traces.setAddressAt(16 + 8 * 1, stackTrace(stackTrace(null, 2049, false, TRACE_2049), 1, true, TRACE_1));

        // Classes: Object is not tagged, the app loader is tagged as used (it loaded Worker), String and
        // Worker have used methods.
        InstanceKlass object = new InstanceKlass(symbols.intern("java/lang/Object"), 0x40000, 0x21, 16);
        InstanceKlass string = new InstanceKlass(symbols.intern("java/lang/String"), STRING | USED | METHOD_USED, 0x31, 24);
        string.addMethod(symbols.intern("indexOf"), symbols.intern("(I)I"), 0x1, 7);
        string.addMethod(symbols.intern("length"), symbols.intern("()I"), 0x1, 8);
        InstanceKlass loader = new InstanceKlass(symbols.intern("sun/misc/Launcher$AppClassLoader"), LOADER | USED, 0x20, 96);
        InstanceKlass worker = new InstanceKlass(symbols.intern("demo/Worker"), WORKER | USED | METHOD_USED, 0x21, 16);
        worker.addMethod(symbols.intern("run"), symbols.intern("()V"), 0x1, 1);
        worker.addMethod(symbols.intern("work"), symbols.intern("(I)I"), 0x2, 2);
        worker.addMethod(symbols.intern("idle"), symbols.intern("()V"), 0x1, 3);
        dict.addClass(object, null);
        dict.addClass(string, null);
        dict.addClass(loader, null);
        dict.addClass(worker, new Oop(loader));

        // Thread groups: a GrowableArray of entry pointers.
        Address tgids = mem.allocate(8);
        db.addType("JfrTypeIDs").addStaticField("_threadgroupids", tgids);
        db.addType("ThreadGroupIDs").addField("_list", 0);
        db.addType("ThreadGroupIDs::ThreadGroupEntry").addField("_thread_group_id", 0).addField("_parent_group_id", 4)
                .addField("_thread_group_name", 8);
        db.addType("GenericGrowableArray").addCIntegerField("_len", 0, 4, false).addCIntegerField("_max", 4, 4, false);
        db.addType("GrowableArray<int>").addField("_data", 8);
        Address elems = mem.allocate(8 * 4);
        for (int i = 0; i < GROUPS.length; i++) {
            Address e = mem.allocate(16);
            e.setJIntAt(0, i + 1);
            e.setJIntAt(4, i);
            e.setAddressAt(8, cString(GROUPS[i]));
            elems.setAddressAt(8 * i, e);
        }
        Address list = mem.allocate(16);
        list.setJIntAt(0, GROUPS.length);
        list.setJIntAt(4, 4);
        list.setAddressAt(8, elems);
        tgids.setAddressAt(0, link(list, null));

        // Producers: desc holds len bytes (an int id and the name) and sits one byte before desc[1].
        db.addType("JfrProducers").addField("_producers", 0).addCIntegerField("_num_producers", 8, 4, false)
                .addCIntegerField("_totalsize", 12, 4, false);
        db.addType("JfrProducers::Producer").addField("next", 0).addCIntegerField("id", 8, 4, false)
                .addCIntegerField("events", 12, 4, false).addCIntegerField("len", 16, 4, false).addField("desc[1]", 21);
        Address next = null;
        int total = 0;
        for (int i = PRODUCERS.length - 1; i >= 0; i--) {
            int id = i + 1;
            String name = PRODUCERS[i];
            byte[] desc = bytes(out -> { out.writeInt(id); out.writeUTF(name); });
            Address p = put(mem.allocate(20 + desc.length), 20, desc);
            p.setAddressAt(0, next);
            p.setJIntAt(8, id);
            p.setJIntAt(16, desc.length);
            next = p;
            total += desc.length;
        }
        Address producers = mem.allocate(16);
        producers.setAddressAt(0, next);
        producers.setJIntAt(8, PRODUCERS.length);
        producers.setJIntAt(12, total);
        st.setAddressAt(24, producers);

        db.addType("JfrRepository").addField("_repository", 0).addField("_repository_len", 8).addField("_chunk_path", 16)
                .addField("_chunk_path_part", 24);
        Address repo = mem.allocate(32);
        repo.setAddressAt(0, cString(REPOSITORY));
        repo.setJIntAt(8, REPOSITORY.length());
        repo.setAddressAt(16, cString(REPOSITORY + "/2023_11_14_22_13_20.jfr"));
        repo.setAddressAt(24, cString(REPOSITORY + "/2023_11_14_22_13_20.jfr.part"));
        st.setAddressAt(8, repo);

        VM.initialize(db, dict, symbols);
    }

    /** A raw event: size, type id, ticks, one int value. */
    static byte[] event(int type, long ticks, int value) {
        return bytes(out -> { out.writeInt(20); out.writeInt(type); out.writeLong(ticks); out.writeInt(value); });
    }

    private static Address globalBuffer(Address next, byte[]... events) {
        byte[] used = concat(events);
        Address data = put(mem.allocate(BUFFER_SIZE), 0, used);
        Address buf = mem.allocate(24); // start, end, pos
        buf.setAddressAt(0, data);
        buf.setAddressAt(8, data.addOffsetTo(BUFFER_SIZE));
        buf.setAddressAt(16, data.addOffsetTo(used.length));
        return link(buf, next);
    }

    private static Address threadBuffer(Address next, byte[] flushed, byte[] events) {
        Address data = put(put(mem.allocate(BUFFER_SIZE), 0, flushed), flushed.length, events);
        Address buf = mem.allocate(7 * 8); // words 2..6: start, top, pos, end, used
        buf.setAddressAt(16, data);
        buf.setAddressAt(24, data.addOffsetTo(flushed.length));
        buf.setAddressAt(32, data.addOffsetTo(flushed.length + events.length));
        buf.setAddressAt(40, data.addOffsetTo(BUFFER_SIZE));
        return link(buf, next);
    }

    private static Address stackTrace(Address next, long id, boolean reachedRoot, long[][] frames) {
        Address f = mem.allocate(24L * frames.length);
        for (int i = 0; i < frames.length; i++) {
            f.setJLongAt(24 * i, frames[i][0]);
            f.setJIntAt(24 * i + 8, (int) frames[i][1]);
            f.setJIntAt(24 * i + 12, (int) frames[i][2]);
            f.setJByteAt(24 * i + 16, (byte) frames[i][3]);
        }
        Address t = mem.allocate(32);
        t.setAddressAt(0, next);
        t.setJLongAt(8, id);
        t.setAddressAt(16, f);
        t.setJIntAt(24, frames.length);
        t.setJByteAt(28, (byte) (reachedRoot ? 1 : 0));
        return t;
    }

    /** A two-pointer node: first, then next. */
    private static Address link(Address first, Address next) {
        Address node = mem.allocate(16);
        node.setAddressAt(0, first);
        node.setAddressAt(8, next);
        return node;
    }

    private static Address cString(String s) {
        return mem.allocate((s + "\0").getBytes(StandardCharsets.US_ASCII));
    }

    private static Address put(Address a, int offset, byte[] b) {
        for (int i = 0; i < b.length; i++) {
            a.setJByteAt(offset + i, b[i]);
        }
        return a;
    }

    interface Writes {
        void to(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Writes w) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            w.to(new DataOutputStream(bo));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bo.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        return bytes(out -> { for (byte[] p : parts) out.write(p); });
    }
}
