/*
 * Mirrors one node of a native producer list, with field offsets resolved when the VM is
 * initialized. getNext returns the next node's address. getDescValue copies getLen() bytes of the
 * descriptor stored inline in the node into a new array. Every value is read live from target
 * memory on each call.
 */
package oracle.jvm.hotspot.jfr;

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

public class Producer extends VMObject {
	private static AddressField nextField;
	private static Field descField;
	private static CIntegerField idField;
	private static CIntegerField eventsField;
	private static CIntegerField lenField;

	static {
		VM.registerVMInitializedObserver(new Observer() {
			public void update(Observable o, Object data) {
				initialize(VM.getVM().getTypeDataBase());
			}
		});
	}

	public Producer(Address addr) {
		super(addr);
	}

	private static synchronized void initialize(TypeDataBase db) {
		Type type = db.lookupType("JfrProducers::Producer");

		descField = type.getField("desc[1]");
		nextField = type.getAddressField("next");
		idField = type.getCIntegerField("id");
		eventsField = type.getCIntegerField("events");
		lenField = type.getCIntegerField("len");
	}

	public Address getNext() {
		return nextField.getValue(addr);
	}

	public long getLen() {
		return lenField.getValue(addr);
	}

	public byte[] getDescValue() {
		Address descAddress = this.addr.addOffsetTo(descField.getOffset() - 1);

		// The length is read again from the target on each loop test; a length of zero yields an
		// empty array.
		byte[] array = new byte[(int)getLen()];
		for(int i = 0; i < getLen(); i++)
			array[i] = descAddress.getJByteAt(i);

		return array;
	}
}
