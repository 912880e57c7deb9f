package oracle.jvm.hotspot.jfr;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.types.CIntegerField;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class JFRStackFrame extends VMObject {
    /**
     * Values found in _type; NUM_FRAME_TYPES is how many there are.
     */
    public static byte FRAME_INTERPRETER = 0;
    public static byte FRAME_JIT         = 1;
    public static byte FRAME_INLINE      = 2;
    public static int  NUM_FRAME_TYPES   = 3;

    private static Field methodIDField;
    private static CIntegerField lineField;
    private static CIntegerField bciField;
    private static Field typeField;

    /**
     * Grows by one entry per write(), and duplicates are kept. It is public and shared by all
     * frames.
     */
    public static ArrayList methodIDs = new ArrayList();

    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    public JFRStackFrame(Address addr) {
        super(addr);
    }

    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("JfrStackFrame");

        methodIDField = type.getField("_methodid");
        lineField = type.getCIntegerField("_line");
        bciField = type.getCIntegerField("_bci");
        typeField = type.getField("_type");
    }

    public long methodID() {
        return methodIDField.getJLong(addr);
    }

    public int line() {
        return (int)lineField.getValue(this.addr);
    }

    public int bci() {
        return (int)bciField.getValue(this.addr);
    }

    /**
     * Read as a signed byte.
     */
    public int type() {
        return typeField.getJByte(this.addr);
    }

    /**
     * Fields are written in a fixed order: method ID, line, bci, type byte. The method ID is read
     * from the target twice, once for the stream and once for methodIDs.
     */
    public void write(JFRStreamWriter writer) {
        writer.write(methodID());
        methodIDs.add(methodID());
        writer.write(line());
        writer.write(bci());
        writer.write((byte)type());
    }
}
