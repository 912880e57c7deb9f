package oracle.jvm.hotspot.jfr.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jvm.hotspot.jfr.example.JfrExample.Checkpoint;
import oracle.jvm.hotspot.jfr.example.JfrExample.Recording;

/** The README's example run: the recording holds exactly what the example put into the stand-in VM. */
class JfrExampleTest {

    @Test
    void recordingHoldsWhatTheVmHeld(@TempDir Path dir) throws Exception {
        String file = dir.resolve("out.jfr").toString();
        JfrExample.main(new String[] { file });
        Recording r = JfrExample.read(file); // fails on any size, chain or offset that does not add up

        assertEquals("FLR\0", r.magic);
        assertEquals(9, r.minor);
        assertArrayEquals(JfrExample.concat(JfrExample.EVENTS), r.events);
        assertEquals(2, r.checkpoints.size());
        Checkpoint pool = r.checkpoints.get(0), types = r.checkpoints.get(1);
        assertEquals(List.of("100 main", "101 worker-1", "102 Reference Handler"), pool.pool);
        assertEquals(103, pool.index);
        assertEquals(List.of("id=1 truncated=false frames=[0x30002:42:7:1, 0x30001:10:3:0]",
                "id=2049 truncated=true frames=[0x10007:1500:12:2, 0x30002:44:20:1, 0x30001:11:9:0]"),
                types.sections.get("STACKTRACE"));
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
        assertEquals(types.offset, r.lastCheckpoint);
        assertEquals(List.of("1 jvm", "2 jdk"), r.producers);
        assertEquals(JfrExample.START_MILLIS, r.startMillis);
        assertEquals(JfrExample.END_MILLIS, r.endMillis);
        assertEquals(JfrExample.START_TICKS, r.startTicks);
        assertEquals("en_US", r.locale);
        assertEquals(JfrExample.TZ_OFFSET, r.tzOffset);
    }
}
