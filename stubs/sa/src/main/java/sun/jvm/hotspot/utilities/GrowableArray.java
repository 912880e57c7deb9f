/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.utilities.GrowableArray,
 * a view of a VM GrowableArray of pointers. The length is GenericGrowableArray::_len, the elements
 * are the pointers at GrowableArray<int>::_data, each made a view by the given constructor.
 */
package sun.jvm.hotspot.utilities;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.InstanceConstructor;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObject;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.CIntegerField;
import sun.jvm.hotspot.types.TypeDataBase;

public class GrowableArray<T> extends VMObject {
    private static CIntegerField lenField;
    private static AddressField dataField;

    static {
        VM.registerVMInitializedObserver(new Observer() {
            public void update(Observable o, Object data) {
                initialize(VM.getVM().getTypeDataBase());
            }
        });
    }

    private static synchronized void initialize(TypeDataBase db) {
        lenField = db.lookupType("GenericGrowableArray").getCIntegerField("_len");
        dataField = db.lookupType("GrowableArray<int>").getAddressField("_data");
    }

    private final InstanceConstructor<T> virtualConstructor;

    public static <S> GrowableArray<S> create(Address addr, InstanceConstructor<S> v) {
        return new GrowableArray<S>(addr, v);
    }

    private GrowableArray(Address addr, InstanceConstructor<T> v) {
        super(addr);
        virtualConstructor = v;
    }

    public int length() {
        return (int) lenField.getValue(addr);
    }

    public T at(int i) {
        Address data = dataField.getValue(addr);
        return virtualConstructor.instantiateWrapperFor(data.getAddressAt(i * VM.getVM().getAddressSize()));
    }
}
