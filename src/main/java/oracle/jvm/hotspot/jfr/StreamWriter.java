/*
 * Copies a native stream writer's buffered bytes, plus values serialized here, into a local
 * recording file. The first setFilePath call must come before any write or flush, because it opens
 * the RandomAccessFile. bufPos is a snapshot of the native _buf_pos taken at construction.
 * streamPos counts the bytes this object has written, starting at 0, so getCurrentPos gives the
 * logical offset with the unflushed native bytes placed after the file contents. All typed writes
 * go through RandomAccessFile's big-endian DataOutput methods and turn IOException into
 * UncheckedIOException.
 */
package oracle.jvm.hotspot.jfr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.CIntegerField;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class StreamWriter extends VMObject {

    private static AddressField bufferField;
    private static CIntegerField bufferSizeField;
    private static CIntegerField bufPosField;
    private static Field streamPosField;

    private long streamPos;
    private long bufPos;
    private String path;
    private RandomAccessFile out;

    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    public StreamWriter(Address addr) {
        super(addr);
        // This is read once; later changes to the native _buf_pos are not seen, and flush_buffer
        // resets only this local copy.
        bufPos = bufPosField.getValue(addr);
        // Starts at 0 whatever the native _stream_pos holds, because it tracks only bytes written
        // to the local file.
        streamPos = 0;
    }

    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("streamwriter");
        bufferField = type.getAddressField("_buffer");
        bufferSizeField = type.getCIntegerField("_buffer_size");
        bufPosField = type.getCIntegerField("_buf_pos");
        streamPosField = type.getField("_stream_pos");
    }

    public void setFilePath(String pathName) {
        path = pathName;
        try {
            File f = new File(path);
            // Any existing file is deleted so the recording starts empty, and "rwd" mode makes
            // each write of file content reach storage synchronously.
            if (f.exists()) f.delete();
            out = new RandomAccessFile(path, "rwd");
            if (JFRDebug.SA_JFR_DEBUG) {
                System.out.println("StreamWriter.setFilePath(): Opened recording file = " + out);
            }
        } catch (FileNotFoundException ex) { throw new UncheckedIOException(ex); }
    }

    public long getBufferSize() {
        return bufferSizeField.getValue(addr);
    }

    public long getBufferPos() {
        return bufPos;
    }

    public long getStreamPos() {
        return streamPos;
    }

    public long getCurrentPos() {
        if (JFRDebug.SA_JFR_DEBUG) {
            System.out.println("StreamWriter.getCurrentPos(): _stream_pos = " + streamPos + " _buf_pos = " + bufPos);
        }
        // For example, with 100 bytes already written and 40 bytes in the native buffer, the
        // current position is 140.
        return streamPos + bufPos;
    }

    public void setStreamPos(long pos) {
        streamPos = pos;
    }

    public byte[] getBuffer() {
        // Only the first bufPos bytes are copied, one target-memory read per byte; after
        // flush_buffer bufPos is 0, so this returns an empty array.
        int size = (int) getBufferPos();
        Address buf = bufferField.getValue(addr);
        byte[] buffer = new byte[size];

        for(int i=0; i<size; i++) {
            buffer[i] = buf.getJByteAt(i);
        }

        return buffer;
    }

    public void flush_buffer() {
        byte[] buffer = getBuffer();
        write(buffer);
        // write has already added the buffer length to streamPos, so zeroing bufPos keeps
        // getCurrentPos unchanged: 0 + 40 before the flush, 40 + 0 after it.
        bufPos = 0; /* this is to indicate that buffer is flushed */
    }
    
    public void write(byte[] bytes) {
        try {
            out.write(bytes, 0, bytes.length);
            streamPos += bytes.length;
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public void write(boolean b) {
        try {
            out.writeBoolean(b);
            streamPos++;
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public void write(byte b) {
        try {
            out.writeByte(b);
            streamPos++;
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public void write(char c) {
        try {
            // writeChar emits two bytes, high byte first, which is why the count grows by 2.
            out.writeChar(c);
            streamPos += 2;
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public void write(short b) {
        try {
            out.writeShort(b);
            streamPos += 2;
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public void write(int b) {
        try {
            out.writeInt(b);
            streamPos += 4;
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public void write(long b) {
        try {
            out.writeLong(b);
            streamPos += 8;
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public void writeString(String str) {
        try {
             byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
             // The prefix is the UTF-8 byte count, not the char count: "é" has length 1 as a
             // String but writes a prefix of 2, followed by 2 bytes.
             short len = (short) bytes.length;
             out.writeShort(len);
             out.write(bytes);
             streamPos += bytes.length + 2;
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    public void seek(long pos) {
        if (JFRDebug.SA_JFR_DEBUG) {
            System.out.println("StreamWriter.seek(): Seek to pos = " + pos);
        }
        try {
            out.seek(pos);
            // If seek throws, the exception is swallowed and streamPos keeps its old value.
            streamPos = pos; // update stream pos
        } catch(Exception e) { }
    }    

    public void close() {
        try {
            // Failures on close are ignored, so callers get no signal that the file did not close
            // cleanly.
            out.close();
        } catch (IOException ex) {}      
    }
}
