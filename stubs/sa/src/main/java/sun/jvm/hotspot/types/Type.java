/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.types.
 * Type, one VM type with its named fields. An unknown field name throws; getAddressField takes any
 * field as a pointer, getCIntegerField only a field of C integer type.
 */
package sun.jvm.hotspot.types;

public interface Type {
    Field getField(String fieldName);

    AddressField getAddressField(String fieldName);

    CIntegerField getCIntegerField(String fieldName);
}
