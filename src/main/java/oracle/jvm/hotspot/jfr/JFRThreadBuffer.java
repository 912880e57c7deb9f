/*
 * Snapshot of a thread's leased JFR buffer in the target VM: the constructor reads five pointers
 * from pointer-sized slots 2 to 6 of the native buffer. getBytesAtTop copies the bytes between top
 * and pos into a new array. resetBuffer rewinds only these local copies and leaves target memory
 * unchanged.
 */
package oracle.jvm.hotspot.jfr;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;

public class JFRThreadBuffer {
	Address buffer;
	
	Address start;
	Address top;
	Address end;
	
	Address pos;
	Address used;

	public JFRThreadBuffer(Address addr) {
		
		buffer = addr;
		
		// get base addresses of active leased buffer for this thread
		long addressSize = VM.getVM().getAddressSize();
		start = buffer.getAddressAt(2 * addressSize);
		top = buffer.getAddressAt(3 * addressSize);
		pos = buffer.getAddressAt(4 * addressSize);
		end = buffer.getAddressAt(5 * addressSize);
		used = buffer.getAddressAt(6 * addressSize);
		
		if(JFRDebug.SA_JFR_DEBUG) System.out.println("JFRThreadBuffer(): start=" + start + ", top= " + top + ", end= " + end + ", pos= " + pos );
	}
	
	public Address getStart() {
		return start;
	}
	
	public Address getTop() {
		return top;
	}
	
	public byte[] getBytesAtTop() {
		// Worked example: with pos 64 bytes past top the array holds 64 bytes, read one at a time
		// from top.
		int size = (int)usedSize();
		byte[] buffer = new byte[size];
		
		for(int i=0; i < size; i++) 
			buffer[i] = top.getJByteAt(i);
				
		return buffer;
	}
	
	public Address getEnd() {
		return end;
	}
	
	public Address getPos() {
		return pos;
	}
	
	public long usedSize() {
		return pos.minus(top);
	}
	
	public void resetBuffer() {
		top = start;
		pos = start;
	}
}
