/*
 * Exposes the native list of thread-group entries and writes it as one content section. list()
 * wraps the native _list as a GrowableArray whose elements are built as ThreadGroupEntry objects
 * through a shared StaticBaseConstructor. writeThreadGroupEntries emits the THREADGROUP content
 * type id and the entry count, then each entry's id, parent id and name in that order. The _list
 * descriptor is set only when the VM-initialized observer runs.
 */
package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.StaticBaseConstructor;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;
import sun.jvm.hotspot.utilities.GrowableArray;

public class ThreadGroupIDs extends VMObject {

    private static AddressField listField;
    /**
     * Turns each element address in the native array into a ThreadGroupEntry view, so list.at(i)
     * returns typed entries.
     */
    private static StaticBaseConstructor ThreadGroupEntryConstructor =
        new StaticBaseConstructor<>(ThreadGroupEntry.class);

    static {
        VM.registerVMInitializedObserver(new Observer() {
                public void update(Observable o, Object data) {
                    initialize(VM.getVM().getTypeDataBase());
                }
            });
    }

    private static synchronized void initialize(TypeDataBase db) {
        Type type = db.lookupType("ThreadGroupIDs");
        listField = type.getAddressField("_list");
    }

    public ThreadGroupIDs(Address addr) {
        super(addr);
    }

    public GrowableArray<ThreadGroupEntry> list() {
        Address listAddress = listField.getValue(addr);
        // The array is re-created from target memory on every call and is not cached.
        return (GrowableArray<ThreadGroupEntry>) GrowableArray.create(listAddress, ThreadGroupEntryConstructor);
    }

    // write thread group entries to the stream writer
    void writeThreadGroupEntries(JFRStreamWriter writer) {
        // The count is taken once, and the loop writes exactly that many entries after the header.
        GrowableArray<ThreadGroupEntry> list = list();

        int number_of_tg_entries = list.length();
        // The section starts with the type tag 31, then the count, so a reader knows how many id,
        // parent-id and name triples follow.
        writer.write(TraceTypes.CONTENT_TYPE_THREADGROUP);
        writer.write(number_of_tg_entries);

        for(int index = 0; index < number_of_tg_entries; index++) {
            ThreadGroupEntry curtge = list.at(index);
            writer.write(curtge.threadGroupID());
            writer.write(curtge.parentGID());
            writer.writeString(curtge.threadGroupName());
        }
    }


}
