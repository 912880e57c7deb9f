package oracle.jvm.hotspot.jfr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jvm.hotspot.jfr.example.JfrExample;

/** The stream writer's rules: checkpoint size patching and chaining, the empty-checkpoint rewind,
 *  the descriptor offset, string writing, file errors, and the byte counts of the buffer copies.
 *  The VM is the example's stand-in VM. */
class JFRStreamWriterTest {
    @TempDir
    Path dir;
    Path file;
    JFRStreamWriter w;

    @BeforeEach
    void open() {
        JfrExample.fillVM();
        file = dir.resolve("t.jfr");
        w = JFR.getJFREventWriter().getStreamWriter();
        w.setFilePath(file.toString());
        w.flush_buffer(); // the 16-byte chunk header
    }

    ByteBuffer closeAndRead() throws Exception {
        w.close();
        return ByteBuffer.wrap(Files.readAllBytes(file));
    }

    @Test
    void checkpointSizeIsPatchedAndChained() throws Exception {
        w.beginCheckpointWrite();
        w.write(7);
        assertEquals(28, w.endCheckpointWrite());
        assertEquals(44, w.getCurrentPos());
        w.beginCheckpointWrite();
        w.write(8);
        w.endCheckpointWrite();
        ByteBuffer b = closeAndRead();
        assertEquals(28, b.getInt(16));
        assertEquals(1, b.getInt(20));
        assertEquals(JFR.getStartMillis(), b.getLong(24));
        assertEquals(0, b.getLong(32)); // the VM's previous checkpoint
        assertEquals(7, b.getInt(40));
        assertEquals(16, b.getLong(44 + 16)); // the second links back to the first
    }

    @Test
    void emptyCheckpointIsRewound() throws Exception {
        w.beginCheckpointWrite();
        assertEquals(0, w.endCheckpointWrite());
        assertEquals(16, w.getCurrentPos());
        w.beginCheckpointWrite();
        w.write(7);
        w.endCheckpointWrite();
        ByteBuffer b = closeAndRead();
        assertEquals(28, b.getInt(16));
        assertEquals(0, b.getLong(32)); // not linked to the dropped one
    }

    @Test
    void descriptorOffsetPointsAtDescriptor() throws Exception {
        w.beginCheckpointWrite();
        w.write(7);
        w.endCheckpointWrite();
        w.writeDescriptorCheckpoint(JFR.getJFRProducers(), JFR.getLocale(), (int) JFR.getLocaleLen(), 1L, 2L, JFR.getTZOffset());
        ByteBuffer b = closeAndRead();
        assertEquals(44, b.getLong(8));
        assertEquals(b.limit() - 44, b.getInt(44)); // the size covers exactly what follows
        assertEquals(0, b.getInt(48));
        assertEquals(16, b.getLong(b.limit() - 4 - 5 - 2 - 8)); // previous checkpoint, before locale and tz
    }

    @Test
    void stringIsLengthPrefixed() throws Exception {
        w.writeString("Inlined");
        w.writeString("gr\u00fcppe");
        assertEquals(16 + 2 + 7 + 2 + 7, w.getCurrentPos());
        ByteBuffer b = closeAndRead();
        assertEquals(7, b.getShort(16));
        assertEquals("Inlined", new String(b.array(), 18, 7, "US-ASCII"));
        assertEquals(7, b.getShort(25)); // the UTF-8 bytes, not the 6 chars
        assertEquals("gr\u00fcppe", new String(b.array(), 27, 7, StandardCharsets.UTF_8));
    }

    @Test
    void fileErrorsAreThrown() {
        assertThrows(UncheckedIOException.class, () -> w.setFilePath(dir.resolve("missing/t.jfr").toString()));
        w.close(); // a closed file fails every write, as a full disk does
        assertThrows(UncheckedIOException.class, () -> w.write(7));
    }

    @Test
    void buffersReturnTheBytesWritten() {
        int written = JFR.getJFRBuffers().write_all_buffers(w);
        assertEquals(w.getCurrentPos() - 16, written);
    }
}
