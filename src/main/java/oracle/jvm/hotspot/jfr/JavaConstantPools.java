/*
 * Reads the head of a linked list of string constant pools from the native _pools field at
 * construction, and write_all_string_pools writes each pool as a checkpoint, following next
 * pointers until they run out. The head lives in a static field, so constructing another instance
 * replaces the pool that every instance sees.
 */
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

public class JavaConstantPools extends VMObject {
	private static AddressField poolsField;
	private static JavaStringConstantPool pool;

	static {
		VM.registerVMInitializedObserver(new Observer() {
			public void update(Observable o, Object data) {
				initialize(VM.getVM().getTypeDataBase());
			}
		});
	}

	public JavaConstantPools(Address addr) {
		super(addr);
		if(JFRDebug.SA_JFR_DEBUG) System.out.println("JavaConstantPools(): _pools pointer = " + poolsField.getValue(addr));
		pool = (JavaStringConstantPool)VMObjectFactory.newObject(JavaStringConstantPool.class, poolsField.getValue(addr));
	}

	private static synchronized void initialize(TypeDataBase db) {
		Type type = db.lookupType("JavaConstantPools");
		poolsField = type.getAddressField("_pools");
	}

	public JavaStringConstantPool getPool() {
		return pool;
	}

	public JavaStringConstantPool getNextPool(JavaStringConstantPool pl) {
		// A null next address yields null from VMObjectFactory, which ends the loop in
		// write_all_string_pools.
		return (JavaStringConstantPool)VMObjectFactory.newObject(JavaStringConstantPool.class, pl.getNext());
	}

	// walk the linked list of string pools and write each one
	public void write_all_string_pools(JFRStreamWriter sw) {
		JavaStringConstantPool pool = getPool();

		// Ends once getNextPool returns null for the last node.
		while(pool != null) {
			pool.write(sw);
			pool = getNextPool(pool);
		}
	}
}
