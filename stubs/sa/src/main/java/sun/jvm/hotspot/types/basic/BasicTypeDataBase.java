/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: the type database of the stand-in VM.
 * A program declares the VM's types and fields here (the real SA reads them from the target's
 * vmStructs tables) and hands it to VM.initialize.
 */
package sun.jvm.hotspot.types.basic;

import java.util.HashMap;
import java.util.Map;

import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

public class BasicTypeDataBase implements TypeDataBase {
    private final Map<String, BasicType> types = new HashMap<>();

    /** Declares a type; its fields are added on the returned object. */
    public BasicType addType(String cppName) {
        BasicType t = new BasicType(cppName);
        types.put(cppName, t);
        return t;
    }

    public Type lookupType(String cppName) {
        BasicType t = types.get(cppName);
        if (t == null) {
            throw new RuntimeException("No type named \"" + cppName + "\" in database");
        }
        return t;
    }
}
