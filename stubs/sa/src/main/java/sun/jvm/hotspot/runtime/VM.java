/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.runtime.VM, the
 * attached VM. Here a program "attaches" by calling initialize with a type database, a system
 * dictionary and a symbol table it has filled. As in JDK 8, getVM throws before that, and
 * registerVMInitializedObserver calls the new observer at once (and again on each initialize).
 */
package sun.jvm.hotspot.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import sun.jvm.hotspot.debugger.AddressSpace;
import sun.jvm.hotspot.memory.SymbolTable;
import sun.jvm.hotspot.memory.SystemDictionary;
import sun.jvm.hotspot.types.TypeDataBase;

public class VM {
    private static VM soleInstance;
    private static final List<Observer> vmInitializedObservers = new ArrayList<>();

    private final TypeDataBase db;
    private final SystemDictionary dict;
    private final SymbolTable symbols;

    private VM(TypeDataBase db, SystemDictionary dict, SymbolTable symbols) {
        this.db = db;
        this.dict = dict;
        this.symbols = symbols;
    }

    public static void initialize(TypeDataBase db, SystemDictionary dict, SymbolTable symbols) {
        soleInstance = new VM(db, dict, symbols);
        for (Observer o : new ArrayList<>(vmInitializedObservers)) {
            o.update(null, null);
        }
    }

    public static VM getVM() {
        if (soleInstance == null) {
            throw new RuntimeException("VM.initialize() was not yet called");
        }
        return soleInstance;
    }

    public static void registerVMInitializedObserver(Observer o) {
        vmInitializedObservers.add(o);
        o.update(null, null);
    }

    public TypeDataBase getTypeDataBase() {
        return db;
    }

    public SystemDictionary getSystemDictionary() {
        return dict;
    }

    public SymbolTable getSymbolTable() {
        return symbols;
    }

    public long getAddressSize() {
        return AddressSpace.ADDRESS_SIZE;
    }

    public int getBytesPerWord() {
        return AddressSpace.ADDRESS_SIZE;
    }

    public long alignUp(long size, long alignment) {
        return (size + alignment - 1) & ~(alignment - 1);
    }
}
