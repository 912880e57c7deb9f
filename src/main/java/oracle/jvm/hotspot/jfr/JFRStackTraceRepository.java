/*
 * Mirrors a native stack trace repository in the target VM, reading its next-id counter, entry
 * count and bucket table through field offsets that are resolved once the VM is initialized. write
 * emits a stack-trace content tag and the entry count, then walks all TABLE_SIZE buckets. It
 * follows each bucket's chain of StackTrace objects and lets each one write itself, then appends
 * frame-type metadata. Nothing at all is written when the entry count is zero or negative.
 */
package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.runtime.VMObjectFactory;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.CIntegerField;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class JFRStackTraceRepository extends VMObject {
	private static int TABLE_SIZE = 2048;
	private static Field nextIDField;
	private static CIntegerField entriesField;
	private static AddressField tableField;

	static {
		// Field lookups wait for VM initialization because the type database is not available
		// earlier; the accessors below throw NullPointerException if used before then.
		VM.registerVMInitializedObserver(new Observer() {
			public void update(Observable o, Object data) {
				initialize(VM.getVM().getTypeDataBase());
			}
		});
	}

	public JFRStackTraceRepository(Address addr) {
		super(addr);
	}

	private static synchronized void initialize(TypeDataBase db) {
		Type type = db.lookupType("JfrStackTraceRepository");
		nextIDField = type.getField("_next_id");
		entriesField = type.getCIntegerField("_entries");
		tableField = type.getAddressField("_table[TABLE_SIZE]");
	}

	public long getNextID() {
		return nextIDField.getJLong(addr);
	}
	
	public int getEntries() {
		return (int) entriesField.getValue(addr);
	}
	
	public Address getTable() {
		return this.addr.addOffsetTo(tableField.getOffset() - (1L * VM.getVM().getAddressSize()));
	}
	
	public void write(JFRStreamWriter writer) {
		int entries = getEntries();
		Address table = getTable();
		
		if (table == null) {
			return;
		}
		
		if (entries > 0) {
			writer.write(TraceTypes.CONTENT_TYPE_STACKTRACE); 
			writer.write(entries);
		
			int n = 0;
			// Every bucket is scanned whatever the entry count; entries only supplies the count
			// written ahead of the traces.
			for (int i = 0; i < TABLE_SIZE; i++) {
				// get first stacktrace for index i
				Address stacktraceAddr = table.getAddressAt(i * VM.getVM().getAddressSize());
				// VMObjectFactory returns null for a null address, so an empty bucket skips the
				// while loop entirely.
				StackTrace stacktrace = (StackTrace)VMObjectFactory.newObject(StackTrace.class, stacktraceAddr);
				
				while(stacktrace != null) {
					n++;
					stacktrace.write(writer);
					
					stacktrace = stacktrace.next();
				}
			}
			
			writeMetaData(writer);
		}
	}
	
	// write metadata for this checkpoint of stacktraces
	void writeMetaData(JFRStreamWriter writer) {
		// The frame-type table is a tag and a count, then an id and display name for each of the
		// three frame kinds.
		writer.write(TraceTypes.CONTENT_TYPE_FRAMETYPE);
		writer.write(JFRStackFrame.NUM_FRAME_TYPES);
		writer.write(JFRStackFrame.FRAME_INTERPRETER);
		writer.writeString("Interpreted");
		writer.write(JFRStackFrame.FRAME_JIT);
		writer.writeString("JIT compiled");
		writer.write(JFRStackFrame.FRAME_INLINE);
		writer.writeString("Inlined");
	}
}
