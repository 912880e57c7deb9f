/*
 * Runs the example program into a temp file, parses the file back with a hand-written reader and
 * compares every part with the constants the example exposes. read walks the file in a fixed
 * order: the chunk header, then the descriptor at the header's offset, then the checkpoints found
 * by following prev links backwards from the descriptor, then the raw events from byte 16 up to
 * the oldest checkpoint. readSections decodes the last checkpoint's typed sections, and string and
 * check are shared helpers; any inconsistency surfaces as an IOException that fails the test.
 */
package oracle.jvm.hotspot.jfr.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's example run: the recording holds exactly what the example put into the stand-in VM. */
class JfrExampleTest {

    @Test
    void recordingHoldsWhatTheVmHeld(@TempDir Path dir) throws Exception {
        String file = dir.resolve("out.jfr").toString();
        JfrExample.main(new String[] { file });
        Recording r = read(file); // fails on any size, chain or offset that does not add up

        assertEquals("FLR\0", r.magic);
        assertEquals(9, r.minor);
        assertArrayEquals(JfrExample.concat(JfrExample.EVENTS), r.events);
        // read decodes the first checkpoint as a string pool and the last as type sections, so
        // this count of two also fixes how each one was decoded.
        assertEquals(2, r.checkpoints.size());
        Checkpoint pool = r.checkpoints.get(0), types = r.checkpoints.get(1);
        assertEquals(List.of("100 main", "101 worker-1", "102 Reference Handler"), pool.pool);
        // index is the pool's next free id: three entries with ids 100 to 102 leave it at 103.
        assertEquals(103, pool.index);
        assertEquals(List.of("id=1 truncated=false frames=[0x30002:42:7:1, 0x30001:10:3:0]",
                "id=2049 truncated=true frames=[0x10007:1500:12:2, 0x30002:44:20:1, 0x30001:11:9:0]"),
                types.sections.get("STACKTRACE"));
        // CLASS and METHOD rows show symbol text rather than ids because readSections resolves
        // them through the SYMBOL section after every section has been read.
        assertEquals(List.of("id=0x10000 loader=0x0 name=java/lang/String flags=0x31",
                "id=0x20000 loader=0x0 name=sun/misc/Launcher$AppClassLoader flags=0x20",
                "id=0x30000 loader=0x20000 name=demo/Worker flags=0x21"), types.sections.get("CLASS"));
        assertEquals(List.of("id=0x10007 class=0x10000 name=indexOf sig=(I)I flags=0x1",
                "id=0x30001 class=0x30000 name=run sig=()V flags=0x1",
                "id=0x30002 class=0x30000 name=work sig=(I)I flags=0x2"), types.sections.get("METHOD"));
        assertEquals(List.of("java/lang/String", "indexOf", "(I)I", "sun/misc/Launcher$AppClassLoader", "demo/Worker",
                "run", "()V", "work"), types.sections.get("SYMBOL"));
        assertEquals(List.of("id=1 parent=0 name=system", "id=2 parent=1 name=main", "id=3 parent=2 name=workers"),
                types.sections.get("THREADGROUP"));
        // The descriptor's last-checkpoint field must point at the type checkpoint, the newest one
        // in the chain.
        assertEquals(types.offset, r.lastCheckpoint);
        assertEquals(List.of("1 jvm", "2 jdk"), r.producers);
        assertEquals(JfrExample.START_MILLIS, r.startMillis);
        assertEquals(JfrExample.END_MILLIS, r.endMillis);
        assertEquals(JfrExample.START_TICKS, r.startTicks);
        assertEquals("en_US", r.locale);
        assertEquals(JfrExample.TZ_OFFSET, r.tzOffset);
    }

    // ---- reading the recording back ----

    static class Checkpoint {
        /**
         * offset is where the checkpoint starts in the file; prev is the offset of the checkpoint
         * before it, and 0 ends the chain.
         */
        public long offset, time, prev;
        /**
         * Counts the whole checkpoint from its offset, so offset + size must land on the next
         * checkpoint or on the descriptor.
         */
        public int size;
        /** A string-pool checkpoint: the pool's next index, count and entries ("id string"). */
        public int index, count;
        public List<String> pool;
        /** The type checkpoint: rows per section, keyed by content type name. */
        public Map<String, List<String>> sections;
    }

    static class Recording {
        public String magic;
        public int major, minor, descriptorSize, tzOffset;
        public long descriptorOffset, startMillis, endMillis, startTicks, ticksPerSecond, lastCheckpoint;
        public byte[] events;
        public List<Checkpoint> checkpoints = new ArrayList<>(); // oldest first
        public List<String> producers = new ArrayList<>();
        public String locale;
    }

    /**
     * Parses a recording as the library writes it: the chunk header, raw events up to the oldest
     * checkpoint, the checkpoints chained back from the descriptor (every one but the last holds a
     * string pool, the last the stack traces, classes and thread groups), and the descriptor.
     */
    static Recording read(String path) throws IOException {
        byte[] all = Files.readAllBytes(Paths.get(path));
        ByteBuffer b = ByteBuffer.wrap(all);
        Recording r = new Recording();
        // The magic takes the first four bytes, then come the major and minor shorts and the
        // descriptor offset as a long, which fills the 16-byte header that events follow
        // (4+2+2+8).
        r.magic = new String(all, 0, 4, StandardCharsets.US_ASCII);
        b.position(4);
        r.major = b.getShort();
        r.minor = b.getShort();
        r.descriptorOffset = b.getLong();

        b.position((int) r.descriptorOffset);
        r.descriptorSize = b.getInt();
        // The descriptor's event id is 0 and a checkpoint's is 1, which is how the two are told
        // apart.
        check(b.getInt() == 0, "descriptor event id");
        for (int n = b.getInt(); n > 0; n--) {
            r.producers.add(b.getInt() + " " + string(b));
        }
        r.startMillis = b.getLong();
        r.endMillis = b.getLong();
        r.startTicks = b.getLong();
        r.ticksPerSecond = b.getLong();
        r.lastCheckpoint = b.getLong();
        // Java evaluates arguments left to right, so b.position() + 2 is taken before getShort
        // moves past the length, and it points at the first locale byte; the next line then skips
        // those bytes.
        r.locale = new String(all, b.position() + 2, b.getShort(), StandardCharsets.US_ASCII);
        b.position(b.position() + r.locale.length());
        r.tzOffset = b.getInt();
        // The descriptor must end the file, and its size must count from its own offset to that
        // end; for example, a descriptor at 44 in a 120-byte file needs a size of 76.
        check(b.position() - r.descriptorOffset == r.descriptorSize && !b.hasRemaining(), "descriptor size");

        // Checkpoints are reached only through the prev chain; each is inserted at the front, so
        // the list ends up oldest first.
        for (long p = r.lastCheckpoint; p != 0; ) {
            Checkpoint c = new Checkpoint();
            b.position((int) p);
            c.offset = p;
            c.size = b.getInt();
            check(b.getInt() == 1, "checkpoint event id at " + p);
            c.time = b.getLong();
            // The prev value both ends the loop when it is 0 and gives the next offset to visit.
            p = c.prev = b.getLong();
            r.checkpoints.add(0, c);
        }
        // Events fill the gap from the 16-byte header to the oldest checkpoint, or to the
        // descriptor when there is no checkpoint.
        long eventsEnd = r.checkpoints.isEmpty() ? r.descriptorOffset : r.checkpoints.get(0).offset;
        r.events = Arrays.copyOfRange(all, 16, (int) eventsEnd);
        // Each event begins with its own int size and the loop steps by it; the check runs before
        // the step and rejects a size of 0 or less, which would otherwise stall the loop or walk
        // it backwards.
        for (int i = 0; i < r.events.length; i += ByteBuffer.wrap(r.events, i, 4).getInt()) {
            check(ByteBuffer.wrap(r.events, i, 4).getInt() > 0, "event size at " + (16 + i));
        }
        for (int i = 0; i < r.checkpoints.size(); i++) {
            Checkpoint c = r.checkpoints.get(i);
            long end = c.offset + c.size;
            // The sizes must tile the file: each checkpoint ends exactly where the next one
            // starts, and the last ends where the descriptor starts.
            check(end == (i + 1 < r.checkpoints.size() ? r.checkpoints.get(i + 1).offset : r.descriptorOffset),
                    "checkpoint size at " + c.offset);
            // Skips the 24-byte header that every checkpoint shares: size int, event id int, time
            // long and prev long (4+4+8+8).
            b.position((int) c.offset + 24);
            // Every checkpoint but the last is read as a string pool: the next index, a count,
            // then that many entries of a long id and a string.
            if (i + 1 < r.checkpoints.size()) {
                c.index = b.getInt();
                c.count = b.getInt();
                c.pool = new ArrayList<>();
                for (int n = 0; n < c.count; n++) {
                    c.pool.add(b.getLong() + " " + string(b));
                }
            } else {
                c.sections = readSections(b, end);
            }
            // The decoded contents must use exactly size bytes, which catches a wrong row count or
            // string length.
            check(b.position() == end, "checkpoint contents at " + c.offset);
        }
        return r;
    }

    /**
     * Reads sections up to the checkpoint end; each section is an int content type, an int row
     * count, then rows in that type's layout. CLASS and METHOD rows refer to symbols by id and the
     * SYMBOL section may come after them, so their raw numbers are kept and formatted only after
     * the loop, and their sections stay empty lists until then.
     */
    private static Map<String, List<String>> readSections(ByteBuffer b, long end) throws IOException {
        Map<String, List<String>> sections = new LinkedHashMap<>();
        List<long[]> classes = new ArrayList<>(), methods = new ArrayList<>();
        Map<Long, String> symbols = new HashMap<>();
        while (b.position() < end) {
            int type = b.getInt(), count = b.getInt();
            List<String> rows = new ArrayList<>();
            for (int n = 0; n < count; n++) {
                switch (type) {
                case 9: // STACKTRACE
                    String row = "id=" + b.getLong() + " truncated=" + (b.get() != 0) + " frames=";
                    List<String> frames = new ArrayList<>();
                    for (int f = b.getInt(); f > 0; f--) {
                        // Each frame is a method id, two ints and one byte, printed as the id in
                        // hex and the rest in decimal, for example 0x30002:42:7:1.
                        frames.add(String.format("0x%x:%d:%d:%d", b.getLong(), b.getInt(), b.getInt(), b.get()));
                    }
                    rows.add(row + frames);
                    break;
                case 47: // FRAMETYPE
                    rows.add(b.get() + " " + string(b));
                    break;
                case 10: // CLASS
                    // id, loader and the name's symbol id as longs, then the short flags.
                    classes.add(new long[] { b.getLong(), b.getLong(), b.getLong(), b.getShort() });
                    break;
                case 32: // METHOD
                    // id, class, and the name and signature symbol ids, then the short flags and a
                    // final byte that is read to keep the position right.
                    methods.add(new long[] { b.getLong(), b.getLong(), b.getLong(), b.getLong(), b.getShort(), b.get() });
                    break;
                case 33: // SYMBOL
                    long id = b.getLong();
                    String s = string(b);
                    symbols.put(id, s);
                    rows.add(s);
                    break;
                case 31: // THREADGROUP
                    rows.add("id=" + b.getInt() + " parent=" + b.getInt() + " name=" + string(b));
                    break;
                default:
                    // Row sizes are not recorded, so an unknown type cannot be skipped; this
                    // throws on that type's first row, where position - 8 points back at the
                    // section's type field.
                    throw new IOException("unknown content type " + type + " at " + (b.position() - 8));
                }
            }
            // An empty section of an unknown type throws nothing and is stored under the key "?".
            sections.put(NAMES.getOrDefault(type, "?"), rows);
        }
        for (long[] c : classes) {
            // A symbol id missing from the SYMBOL section prints as null.
            sections.get("CLASS").add(String.format("id=0x%x loader=0x%x name=%s flags=0x%x", c[0], c[1], symbols.get(c[2]), c[3]));
        }
        for (long[] m : methods) {
            sections.get("METHOD").add(String.format("id=0x%x class=0x%x name=%s sig=%s flags=0x%x", m[0], m[1],
                    symbols.get(m[2]), symbols.get(m[3]), m[4]));
        }
        return sections;
    }

    private static final Map<Integer, String> NAMES = Map.of(9, "STACKTRACE", 47, "FRAMETYPE", 10, "CLASS", 32, "METHOD",
            33, "SYMBOL", 31, "THREADGROUP");

    private static String string(ByteBuffer b) {
        // A string is a short byte length followed by UTF-8 bytes, so the length counts bytes, not
        // chars.
        byte[] s = new byte[b.getShort()];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private static void check(boolean ok, String what) throws IOException {
        if (!ok) {
            throw new IOException("bad recording: " + what);
        }
    }
}
