/*
 * Dumps one native string constant pool as a checkpoint event. The pool's data block holds an int
 * _pos at offset 0, an int offset at 4 and the payload from 8. write reads these values and copies
 * the payload bytes up to _pos. It then passes them, with index and count, to
 * writeJavaConstantPoolCheckpoint.
 */
package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class JavaStringConstantPool extends VMObject  {

	private static long OFF_POS;
	private static long OFF_OFFSET;
	private static long OFF_DATA;
	private static long EVENT_HEADER_SIZE;
	
	static {
		OFF_POS = 4 * 0;
		OFF_OFFSET = 4 * 1;
		OFF_DATA = 4 * 2;
		EVENT_HEADER_SIZE = 32L;
		
		VM.registerVMInitializedObserver(new Observer() {
			public void update(Observable o, Object data) {
				initialize(VM.getVM().getTypeDataBase());
			}
		});
	}
	  
	private static AddressField dataField;
	private static AddressField nextField;
	
	public JavaStringConstantPool(Address addr) {
		super(addr);
	}
	
	private static synchronized void initialize(TypeDataBase db) {
	    Type type = db.lookupType("JavaConstantPools::JavaStringConstantPool");
	    dataField = type.getAddressField("_data");
	    nextField = type.getAddressField("_next");
	}

	public Address getNext() {
		return nextField.getValue(addr);
	}
	
	public Address getData() {
		return dataField.getValue(addr);
	}
	
	public boolean write(JFRStreamWriter sw) {
		int    pos;
	    int    count;
	    int    index;
	    int    offset;

	    System.out.println("JavStringConstantPool _data: " + getData());
	    pos = getData().getJIntAt(OFF_POS); // first 4 bytes of data = _pos
	    System.out.println("JavaStringConstantPool pos=" + pos);
	    
	    // A zero _pos means nothing was added to the pool, so no event is written and true is
	    // still returned.
	    if (pos == 0) { // No need to check limit
	      return true;
	    }
	    
	    offset = getData().getJIntAt(OFF_OFFSET);
	    // The index is read from the int at _pos, just past the written data, and count is its
	    // distance from the stored offset.
	    index = getData().getJIntAt(pos);
	    count = index - offset;
	    
	    // _pos tells how much data has been written to the constant pool
	     long event_size = EVENT_HEADER_SIZE + (pos - OFF_DATA);
	    
	    // Worked example: with _pos 40 the event size is 32 + (40 - 8) = 64 and 32 payload bytes
	    // are copied from data + 8.
	    Address buf = getData().addOffsetTo(OFF_DATA);
	    int buffer_len = (int)(pos - OFF_DATA);
	    byte[] buffer = new byte[buffer_len];
	    for(int i=0; i < buffer_len; i++) {
	    		buffer[i] = buf.getJByteAt(i);
	    }
	   
	    sw.writeJavaConstantPoolCheckpoint(event_size, buffer, buffer_len, index, count);
	    return true;
	}
}
