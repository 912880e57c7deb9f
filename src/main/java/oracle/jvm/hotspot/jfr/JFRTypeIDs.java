package oracle.jvm.hotspot.jfr;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.memory.SymbolTable;
import sun.jvm.hotspot.memory.SystemDictionary;
import sun.jvm.hotspot.oops.InstanceKlass;
import sun.jvm.hotspot.oops.Klass;
import sun.jvm.hotspot.oops.Method;
import sun.jvm.hotspot.oops.Oop;
import sun.jvm.hotspot.oops.Symbol;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObjectFactory;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;
import sun.jvm.hotspot.utilities.MethodArray;

// mirror JfrTypeIDs class in HotSpot. Writes class, method and symbol
// metadata for classes that have a trace ID set on them.
public class JFRTypeIDs {

	private static AddressField threadGroupIDsField;
   	private static ThreadGroupIDs threadGroupIDs;
   	private static long classCount = 0;
   	private static long methodCount = 0;
   	private static long symbolCount = 0;
   	private static ArrayList usedSymbols = new ArrayList();
   	
   	static {
   	    VM.registerVMInitializedObserver(new Observer() {
   	      public void update(Observable o, Object data) {
   	        initialize(VM.getVM().getTypeDataBase());
   	      }
   	    });
   	  }

   	  private static synchronized void initialize(TypeDataBase db) {
   	    Type type = db.lookupType("JfrTypeIDs");
   	    threadGroupIDsField = type.getAddressField("_threadgroupids");
   	    
   	  }
   	  
   	  /**
   	   * Writes class, method and symbol sections, each with a 4-byte count placeholder that is
   	   * patched at the end. The counts and usedSymbols are static and are not reset here, so a
   	   * second call continues from the earlier totals.
   	   */
   	  public static  void jfrFlushClasses(final JFRStreamWriter writer) {
   		  
   		  writer.getCurrentPos();
          long classcount_pos = 0, methodcount_pos = 0, symbolcount_pos = 0;
          
          final int ANY_USED = 3;//0x3;
          final int METHOD_USED = 2;//0x2;
          
          // write class metadata header
          writer.write(TraceTypes.CONTENT_TYPE_CLASS);
          
          // save current file pos to later write total number of classes
          classcount_pos = writer.getCurrentPos();
          // write dummy bytes
          writer.write(0);
          
          SystemDictionary.ClassAndLoaderVisitor visitor = new SystemDictionary.ClassAndLoaderVisitor() {
              public void visit(Klass k, Oop loader) {
            	  // The low two bits of traceID are usage tags; either bit selects the class.
            	  if( (k.traceID() & ANY_USED) != 0) {  // classId == ANY_USED or METHOD_USED
            		  classCount++;
            		  Symbol klassname = k.getName();
            		  
            		  long classid = k.traceID();
            		  long cl_classid = 0;
            		  // Get class loader trace ID and write class id
            		  if(loader != null) { // not null = instance  klass loader
            			  Klass class_loader_klass = loader.getKlass();
            			  cl_classid = class_loader_klass.traceID();
            		  }
            		  
            		  // Tag bits are cleared to form the id; trace ID 0x1403 is written as 0x1400.
            		  writer.write(classid & ~(0x03));  // 8
            		  writer.write(cl_classid & ~(0x03)); // 8
            		  
            		  // A symbol id is its address hash with bit 0 cleared. The method and symbol
            		  // passes use the same expression, so the ids match.
            		  writer.write( klassname.getAddress().hashCode() & ~(1L));  // 8
            		  
            		  // Access flags are truncated to 16 bits.
            		  writer.write( (short)k.getAccessFlags());
            		  
            		  // remember the symbol so the symbol pass writes it
            		  usedSymbols.add(klassname);
            	  }
              }
          };
          VM.getVM().getSystemDictionary().classesDo(visitor);
   
          // With no class selected, only the class section with its placeholder count of 0 is
          // written.
          if(classCount > 0) {
        	  // write metadata header
        	  writer.write(TraceTypes.CONTENT_TYPE_METHOD);
              
              // save current file pos to later write total number of methods
              methodcount_pos = writer.getCurrentPos();
              // write dummy bytes to be replaced later
              writer.write(0);
              
              SystemDictionary.ClassVisitor  classvisitor = new SystemDictionary.ClassVisitor() {
            	  public void visit(Klass k) {
            		  // only instance classes with the method-used bit set
            		  if( (k.traceID() & METHOD_USED) != 0 && k.getLayoutHelper() > 0) {
            			  InstanceKlass ik = (InstanceKlass)k;
            			  MethodArray methods = ik.getMethods();
            			  int length = methods.length();
            			  for(int index = 0; index < length; index++) {
            				  	
            				  	Method m = methods.at(index);
   		        			  	Symbol name = m.getName();
   		        			  	Symbol signature = m.getSignature();
   		        			  	
   		        			  	Klass method_holder = m.getMethodHolder();
   		        			  	
   		        			  	// only write methods that appear in recorded stack frames
   		        			  	long methodID = method_holder.traceID() & ~(0x03) | m.getConstMethod().getIdNum();
   								
		        			  	if(JFRStackFrame.methodIDs.contains(methodID)) {
   		        			  		methodCount++;
   		        			  		
   		        			  		writer.write(methodID); // id of method
	        			  		
   		        			  		if(JFRDebug.SA_JFR_DEBUG) System.out.println("Visiting Method: class trace_id: " + method_holder.traceID() + " method id num: " + m.getConstMethod().getIdNum());	
   		        			  		writer.write(method_holder.traceID() & ~(0x03)); // 8 // klass id of class which method is part of
   		        			  		writer.write(name.getAddress().hashCode() & ~(1L)); // 8 // symbol id of method
   		        			  		writer.write(signature.getAddress().hashCode() & ~(1L)); // 8 // symbol id of signature
   		        			  		writer.write( (short)m.getAccessFlags() );
   			        			  	// Trailing field, always written as 0.
   			        			  	writer.write( (byte)0 ); 
   			        			  
   			        			  	// remember the symbols so the symbol pass writes them
   			        			  	usedSymbols.add(name);
   			        			  	usedSymbols.add(signature);
   		        			  	
   		        			  	}
            				  
            			  }
            		  }
            	  }
              };

              VM.getVM().getSystemDictionary().classesDo(classvisitor);
              
              // write metadata heder
              writer.write(TraceTypes.CONTENT_TYPE_SYMBOL);
              
              symbolcount_pos = writer.getCurrentPos();
              // write dummy bytes to be replaced later
              writer.write(0);
          
              // write method and class names
              SymbolTable.SymbolVisitor symvisitor = new SymbolTable.SymbolVisitor() {
            	  public void visit(Symbol sym) {
            		  // usedSymbols may hold duplicates, but each table symbol is visited once, so
            		  // it is written at most once. contains() is a linear scan per symbol.
            		  if(!usedSymbols.contains(sym)) {
            			  return;
            		  }
            		  
            		  symbolCount++;
            		  writer.write(sym.getAddress().hashCode() & ~(1L)); //8
            		  writer.writeString(sym.asString());
            		  if(JFRDebug.SA_JFR_DEBUG) System.out.println("Visiting Symbol: " + sym.asString());
            	  }
              };
              VM.getVM().getSymbolTable().symbolsDo(symvisitor);

              // Counts are patched as 4-byte ints, then the writer returns to the end of the
              // sections.
              long end = writer.getCurrentPos();
              
              // write total number of classes
              writer.seek(classcount_pos);
              writer.write((int)classCount);
              
              // write number of methods emitted so far
              writer.seek(methodcount_pos);
              writer.write((int)methodCount);
              
              // write number of symbols emitted so far
              writer.seek(symbolcount_pos);
              writer.write((int)symbolCount);
              
              // go back to the file pos where we were at before
              writer.seek(end);
          }
   		  
   	  }
   	  public static void jfrWriteThreadGroups(JFRStreamWriter writer) {
   		  
   		ThreadGroupIDs threadgroups = threadGroupIDs();
   		  
   		// With no thread group ids in the VM, nothing is written.
   		if(threadgroups != null) {
   			threadgroups.writeThreadGroupEntries(writer);
   		}
   	  }
   	  
   	/**
   	 * Reads a static field, so no instance address is needed; the cached value is replaced on
   	 * every call.
   	 */
   	public static ThreadGroupIDs    threadGroupIDs() { 
   		  threadGroupIDs = null;
   		  
   		  if(JFRDebug.SA_JFR_DEBUG) System.out.println("threadGroupIDs(): threadGroupIDsField value = " + threadGroupIDsField.getValue());
   		  
   		  if(threadGroupIDsField.getValue() != null) {
   			threadGroupIDs = (ThreadGroupIDs)VMObjectFactory.newObject(ThreadGroupIDs.class, threadGroupIDsField.getValue());
   		  }
   		  
   		  return threadGroupIDs;
   	  }
}
