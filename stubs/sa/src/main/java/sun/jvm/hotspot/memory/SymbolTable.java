/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.memory.SymbolTable, the
 * symbols of the stand-in VM, each stored once in its AddressSpace and visited in the order added.
 */
package sun.jvm.hotspot.memory;

import java.util.LinkedHashMap;
import java.util.Map;

import sun.jvm.hotspot.debugger.AddressSpace;
import sun.jvm.hotspot.oops.Symbol;

public class SymbolTable {
    public interface SymbolVisitor {
        void visit(Symbol sym);
    }

    private final AddressSpace space;
    private final Map<String, Symbol> symbols = new LinkedHashMap<>();

    public SymbolTable(AddressSpace space) {
        this.space = space;
    }

    /** The symbol for name, stored on first use. */
    public Symbol intern(String name) {
        return symbols.computeIfAbsent(name, n -> Symbol.create(space, n));
    }

    public void symbolsDo(SymbolVisitor v) {
        for (Symbol s : symbols.values()) {
            v.visit(s);
        }
    }
}
