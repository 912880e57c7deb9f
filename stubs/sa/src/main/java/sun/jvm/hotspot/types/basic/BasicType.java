/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: one type of the stand-in VM's type
 * database, with instance fields at offsets and static fields at addresses.
 */
package sun.jvm.hotspot.types.basic;

import java.util.HashMap;
import java.util.Map;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.CIntegerField;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;

public class BasicType implements Type {
    private final String name;
    private final Map<String, BasicField> fields = new HashMap<>();

    BasicType(String name) {
        this.name = name;
    }

    /** An instance field at offset (a pointer or a Java-typed value). */
    public BasicType addField(String fieldName, long offset) {
        return add(new BasicField(fieldName, offset, null));
    }

    /** An instance field of C integer type, size bytes wide. */
    public BasicType addCIntegerField(String fieldName, long offset, int size, boolean unsigned) {
        return add(new BasicCIntegerField(fieldName, offset, null, size, unsigned));
    }

    /** A static field stored at addr. */
    public BasicType addStaticField(String fieldName, Address addr) {
        return add(new BasicField(fieldName, 0, addr));
    }

    public BasicType addStaticCIntegerField(String fieldName, Address addr, int size, boolean unsigned) {
        return add(new BasicCIntegerField(fieldName, 0, addr, size, unsigned));
    }

    private BasicType add(BasicField f) {
        fields.put(f.name, f);
        return this;
    }

    public Field getField(String fieldName) {
        BasicField f = fields.get(fieldName);
        if (f == null) {
            throw new RuntimeException("field \"" + fieldName + "\" not found in type " + name);
        }
        return f;
    }

    public AddressField getAddressField(String fieldName) {
        return new BasicAddressField((BasicField) getField(fieldName));
    }

    public CIntegerField getCIntegerField(String fieldName) {
        Field f = getField(fieldName);
        if (!(f instanceof CIntegerField)) {
            throw new RuntimeException("field \"" + fieldName + "\" in type " + name + " is not of C integer type");
        }
        return (CIntegerField) f;
    }
}
