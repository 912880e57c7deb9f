/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.types.
 * TypeDataBase, the VM's description of its own types (filled by a program, see basic.BasicTypeDataBase).
 */
package sun.jvm.hotspot.types;

public interface TypeDataBase {
    /** The named type; an unknown name throws. */
    Type lookupType(String cppName);
}
