/*
 * Gives a read-only view of one native thread-group entry: its id, its parent's id and its name,
 * all read from target memory on each call. Field descriptors are cached by the VM-initialized
 * observer, so the accessors work only after the VM has initialized. The name is rebuilt from a
 * zero-terminated native byte string.
 */
package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class ThreadGroupEntry extends VMObject {
    private static Field threadGroupIDField;
    private static Field parentGroupIDField;
    private static AddressField threadGroupNameField;

    
    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("ThreadGroupIDs::ThreadGroupEntry");

        threadGroupIDField = type.getField("_thread_group_id");
        parentGroupIDField = type.getField("_parent_group_id");
        threadGroupNameField = type.getAddressField("_thread_group_name");
    }

    public ThreadGroupEntry(Address addr) {
        super(addr);
    }

    public int threadGroupID() {
        return threadGroupIDField.getJInt(addr);
    }

    public int parentGID() {
        return parentGroupIDField.getJInt(addr);
    }

    public String threadGroupName() {
        Address tgNameAddress = threadGroupNameField.getValue(addr);
        // A null name pointer yields null instead of an empty string.
        if (tgNameAddress == null) {
            return null;
        }

        // read the NUL-terminated native string byte by byte
        StringBuffer tgName = new StringBuffer();
        char c;
        int i=0;
        // Each byte is read before it is appended, so the terminating zero is never appended. An
        // empty native string gives "", and each byte becomes one char without any charset
        // decoding.
        for (c = (char)tgNameAddress.getJByteAt(i); c != 0; c = (char)tgNameAddress.getJByteAt(i)) {
            tgName.append(c);
            i++;
        }
        return new String(tgName);
    }
}
