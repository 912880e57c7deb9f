/*
 * Writes JFR chunk records through the inherited StreamWriter; the current and previous checkpoint
 * positions and the last position are copied from the native writer object at construction. Every
 * event starts with a header of size and event id, and each checkpoint links back to the previous
 * one by writing that checkpoint's position. beginCheckpointWrite and endCheckpointWrite must be
 * called as a pair: begin records the start and writes a zero size, and end seeks back to patch
 * the real size or discards an empty checkpoint. Descriptor checkpoints also store their own
 * position at a fixed offset in the stream.
 */
package oracle.jvm.hotspot.jfr;

import java.nio.ByteOrder;
import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class JFRStreamWriter extends StreamWriter {
	private static final int MAGIC_LEN = 4;
	private static final int CHUNK_FINALIZER_HEADER_SIZE = 58;
	private static final int CHECKPOINT_HEADER_SIZE = 24;
	private static final int DESCRIPTOR_OFFSET = 8;
	
	private static final int EVENT_PRODUCERS = 0;
	private static final int EVENT_CHECKPOINT = 1;
	private static final int EVENT_BUFFERLOST = 2;
	
	private static Field currentCheckpointField;
	private static Field previousCheckpointField;
	private static Field lastPositionField;
	private long currentCheckpoint;
	private long previousCheckpoint;
	private long lastPosition;
	
	static {
		VM.registerVMInitializedObserver(new Observer() {
			public void update(Observable o, Object data) {
				initialize(VM.getVM().getTypeDataBase());
			}
		});
	}
	
	public JFRStreamWriter(Address addr) {
		super(addr);

		// Requires initialize to have run, otherwise the static fields are still null.
		currentCheckpoint = currentCheckpointField.getJLong(addr);
		previousCheckpoint = previousCheckpointField.getJLong(addr);
		lastPosition = lastPositionField.getJLong(addr);
	}
	
	private static synchronized void initialize(TypeDataBase db) {
		Type type = db.lookupType("JfrStreamWriter");
		currentCheckpointField = type.getField("_current_checkpoint");
		previousCheckpointField = type.getField("_previous_checkpoint");
		lastPositionField = type.getField("_last_position");
	}
	
	private byte[] shortToBytes(short x) {
		  byte[] bytes = new byte[2];
		  if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
		    bytes[0] = (byte)x;
		    bytes[1] = (byte)(x >> 8);
		  } else {
		    bytes[0] = (byte)(x >> 8);
		    bytes[1] = (byte)x;
		  }
		  return bytes;
	}
	
	public void writeJavaConstantPoolCheckpoint(long event_size, byte[] buf, int buf_len, int index, int count) {
		long start = getCurrentPos();
		// Unlike beginCheckpointWrite, the size here comes from the caller and is never patched
		// afterwards.
		writeHeader(event_size, EVENT_CHECKPOINT);
		writeCurrentTime();
		writePrevCheckpoint();
		write(index);
		write(count);
		write(buf);
		// Makes this checkpoint the one the next checkpoint links back to.
		previousCheckpoint = start;
		
		long size_written = getCurrentPos() -start;
	}
	
	/**
	 * Records the start so endCheckpointWrite can measure and patch the size; the zero size
	 * written here is only a placeholder.
	 */
	public void beginCheckpointWrite() {
        // begin a new CP
        setCurrentCheckpoint(getCurrentPos());
        // header
        writeHeader(0, EVENT_CHECKPOINT);
        // begin time
        writeCurrentTime();
        // explicitly tag CP as new root
        writePrevCheckpoint();
	}
	
	public long endCheckpointWrite() {
        long end = getCurrentPos();
        long size_written = end - getCurrentCheckpoint();

		if(JFRDebug.SA_JFR_DEBUG) System.out.println("endCheckpointWrite(): end = " + end);
		if(JFRDebug.SA_JFR_DEBUG) System.out.println("endCheckpointWrite(): currentCheckpoint = " + getCurrentCheckpoint());
		if(JFRDebug.SA_JFR_DEBUG) System.out.println("endCheckpointWrite(): size_written = " + size_written);
		
        // The size field sits at the checkpoint start, so the stream is moved there before either
        // branch.
        seek(getCurrentCheckpoint());

        // A size equal to CHECKPOINT_HEADER_SIZE means only begin's fields were written; the
        // stream stays at the checkpoint start so later writes overwrite them, and the
        // previous-checkpoint link is left unchanged.
        if (size_written == CHECKPOINT_HEADER_SIZE) {
            /* nothing has been written apart from checkpoint header, rewind */
            setCurrentCheckpoint(0);
            return 0;
        }
        // patch the size field of the checkpoint header
        write((int) size_written);
        
        // Returns to the end after patching so later writes append instead of overwriting the
        // body.
        seek(end);
        // Must run before the current checkpoint is cleared, since it copies that position as the
        // next link target.
        setPrevCheckpoint(getCurrentCheckpoint());

        setCurrentCheckpoint(0);
        
        return size_written;
	
	}
	
	 /**
	  * Shared by every event type: the size is narrowed to int, then the event id follows.
	  */
	 public void writeHeader(long event_size, int event) {
	     write((int)event_size); // writes event size
	     write(event);  // writes event id
	 }

	private void writeCurrentTime() {
	    write(JFR.getStartMillis());
	}

	private void writePrevCheckpoint() {
		write(previousCheckpoint);
	}
	
	public long getCurrentCheckpoint() {
		return currentCheckpoint;
	}
	
	public void setCurrentCheckpoint(long pos) {
		currentCheckpoint = pos;
	}

	public void setPrevCheckpoint(long pos) {
		previousCheckpoint = pos;
	}
	
	public void writeDescriptorCheckpoint(JFRProducers producers, byte[] locale, int locale_len, long start_millis, long end_millis, int tz_off) {
		// For a 100-byte descriptor and a 5-byte locale the header size is 100 + 58 + 5 = 163.
		int size = producers.getDescriptorSize();
		// The total is descriptor bytes + CHUNK_FINALIZER_HEADER_SIZE + locale bytes.
		size += CHUNK_FINALIZER_HEADER_SIZE;
		size += locale_len;
		
		long pos = getCurrentPos();
		writeHeader(size, EVENT_PRODUCERS);
		producers.write_producers(this);
		write(start_millis);
		write(end_millis);
		write(JFR.getStartTicks());
		if(JFRDebug.SA_JFR_DEBUG) System.out.println("writeDescriptorCheckpoint(): Start millisecs = " + start_millis);
		if(JFRDebug.SA_JFR_DEBUG) System.out.println("writeDescriptorCheckpoint(): End millisecs = " + end_millis);
		if(JFRDebug.SA_JFR_DEBUG) System.out.println("writeDescriptorCheckpoint(): Start ticks = "  + JFR.getStartTicks());
		write(1000000000L);
		writePrevCheckpoint();
		// The locale length is written as a short before the locale bytes, so only the low 16 bits
		// are kept.
		write((short)locale_len);
		write(locale);
		write(tz_off);
		
		// store the position of this descriptor at the descriptor offset
		seek(DESCRIPTOR_OFFSET);
		// Stores the descriptor start position at DESCRIPTOR_OFFSET; the stream is then left just
		// after that slot, not at the end of the descriptor.
		write(pos);
		// Clearing the link makes the next checkpoint written start a new chain with previous
		// position 0.
		setPrevCheckpoint(0);
	}
}
