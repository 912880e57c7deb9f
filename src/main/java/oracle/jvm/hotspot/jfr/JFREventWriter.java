package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.runtime.VMObjectFactory;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

/**
 * View of the target's JfrEventWriter, used to reach its stream writer.
 */
public class JFREventWriter extends VMObject {

    private static AddressField writerField;

    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    public JFREventWriter(Address addr) {
        super(addr);
    }

    /**
     * Resolved after VM initialization; calling getStreamWriter before then hits a null field
     * handle.
     */
    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("JfrEventWriter");
        writerField = type.getAddressField("_streamwriter");
    }

    public JFRStreamWriter getStreamWriter() {
        // Reads the _streamwriter pointer fresh and wraps it in a new object on each call.
        return (JFRStreamWriter)VMObjectFactory.newObject(JFRStreamWriter.class, writerField.getValue(addr));
    }
}
